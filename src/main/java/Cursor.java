import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The item, skill and shop list: each row shows an item record's name and its count. Cell 0 of a
 * row is the record's offset in GameData.itemData, cell 1 the count (-1 none, -2 a skill). In text
 * mode the rows are plain text lines instead.
 */
public final class Cursor extends PagedText {

    boolean textMode;
    private BitmapFont digits;

    public Cursor(int capacity, SpriteSheet bar, BitmapFont digits, Font font) {
        super(capacity, 2, font);
        this.digits = digits;
    }

    public final void addCell(int recordOffset, int count, boolean uniformHeight) {
        int row = this.addLine(GameMain.texts[GameData.itemData[recordOffset + 4]], uniformHeight);
        this.setCell(row, 0, recordOffset);
        this.setCell(row, 1, count);
    }

    /**
     * The caller draws the list's scroll bar itself (GameScreen's drawProgressBar).
     */
    protected final void paintScrollbar(Graphics g) {
    }

    protected final void paintLine(int index, Graphics g, int x, int y, int align, boolean selected, boolean coloredOnly) {
        if (this.textMode) {
            super.paintLine(index, g, x, y, align, selected, coloredOnly);
            return;
        }
        // The right edge stops short of the scroll bar's width, so the count is drawn clear of the
        // bar the caller paints.
        int right = x + this.width - this.scrollbarWidth;
        if (selected) {
            g.setColor(3674113);
            // The highlight box is inset 2 px from the row's left edge and 3 px from its right
            // edge.
            g.drawRect(x + 2, y + 1, right - x - 5, this.lines[index][0] - 3);
        }
        super.paintLine(index, g, x + 6, y, align, selected, coloredOnly);
        // Only counts of 0 and up are drawn, so rows marked -1 (none) or -2 (a skill) show no
        // number.
        if (this.getCell(index, 1) >= 0) {
            // Anchor 24 is RIGHT|TOP, so the digits end 6 px inside the right edge.
            this.digits.drawString(String.valueOf(this.getCell(index, 1)), g, right - 6, y + 10, 24);
        }
    }
}
