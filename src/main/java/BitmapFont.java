/*
 * Draws text with glyph frames from a sprite sheet: load reads sorted character codes and their
 * frame indexes, layoutString turns each character into a frame and advance in a static buffer,
 * and drawString shifts the start point by the anchor and draws from that buffer. The buffer and
 * bounds array are static and shared by all fonts, so drawString relies on layoutString having
 * just filled them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    SpriteSheet sheet;
    /**
     * Scratch array the sheet fills for a frame; index 2 is used as the advance and index 3 as the
     * line height.
     */
    private static int glyphBounds[] = new int[4];
    /* [0] sheet index, [1] glyph count, then the sorted character codes, then their frame indexes */
    char glyphData[];
    private int lineHeight;
    /**
     * Holds (frame, advance) pairs, so the initial 64 entries fit 32 characters.
     */
    private static short layoutBuffer[] = new short[64];
    private static int layoutPos;
    private static int glyphAdvance;

    /**
     * Create bitmap font.
     */
    public static BitmapFont load(DataInputStream dis, SpriteSheet[] sheets) throws IOException {

        BitmapFont font;
        int length;

        // The length is read unsigned, so only zero returns null; without a matching sheet the
        // font has no sheet until setSheet is called.
        if ((length = dis.readShort() & 0xFFFF) <= 0) {
            return null;
        }

        (font = new BitmapFont()).glyphData = new char[length];

        for (int i = 0; i < length; i++) {
            font.glyphData[i] = (char) dis.readShort();
        }

        if (sheets != null && font.glyphData[0] < sheets.length && sheets[font.glyphData[0]] != null) {
            font.setSheet(sheets[font.glyphData[0]]);
        }

        return font;
    }

    /**
     * Set sprite sheet.
     */
    public final void setSheet(SpriteSheet sheet) {
        this.sheet = sheet;

        sheet.getFrameInfo(glyphBounds, 0);

        lineHeight = glyphBounds[3];
    }

    /**
     * Layout positions of string, returns its width
     */
    public final int layoutString(String text) {

        int width = 0;
        int index = 0;
        layoutPos = 0;

        int length;

        // Longer strings replace the shared buffer with exactly two entries per character.
        if ((length = text.length()) > 32) {
            layoutBuffer = new short[length << 1];
        }

        for (; index < length; index++) {

            char glyph;

            // binary search for the glyph's frame, checking the first entry directly
            int mid,
                    low = 2,
                    high = 2 + glyphData[1],
                    frame = 0;

            // Codes must be sorted ascending, and an unknown character falls back to frame 0.
            // Example with codes A,B,C at 2..4 and frames at 5..7: for C, mid 3 holds B so low
            // becomes 3, mid 4 matches, and glyphData[3+4] is read.
            if (glyphData[low] == (glyph = text.charAt(index))) {
                frame = glyphData[glyphData[1] + low];
            } else {

                mid = low + glyphData[1] + 2 >> 1;

                for (frame = 0; mid != low; mid = (low + high) >> 1) {

                    int code;

                    if ((code = glyphData[mid]) > glyph) {
                        high = mid;
                    } else {
                        if (code >= glyph) {
                            frame = glyphData[glyphData[1] + mid];
                            break;
                        } else {
                            low = mid;
                        }
                    }

                }
            }

            sheet.getFrameInfo(glyphBounds, frame);

            // frame width is the advance to the next glyph
            width += glyphAdvance = glyphBounds[2];

            layoutBuffer[layoutPos++] = (short) (frame);
            layoutBuffer[layoutPos++] = (short) (glyphAdvance);


        }

        return width;
    }

    /**
     * Get line height.
     */
    public final int getLineHeight() {
        return lineHeight;
    }

    /**
     * Draw string using glyph sheet
     */
    public final void drawString(String s, Graphics g, int x, int y, int anchor) {

        int width = layoutString(s);
        int pos = 0;

        int drawX = x;
        int drawY = y;

        // Example: width 40 with HCENTER at x=100 starts at 80; with no flag the point is the left
        // or top edge.
        if ((anchor & Graphics.HCENTER) != 0) {
            drawX -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            drawX -= width;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            drawY -= getLineHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            drawY -= getLineHeight();
        }

        for (int i = 0, len = s.length(); i < len; i++) {
            sheet.drawFrame(g, layoutBuffer[pos++], drawX, drawY, false);
            drawX += layoutBuffer[pos++];
        }
    }

    /* 
     * Split text into lines, writing (start, length) pairs to output;
     * returns the number of lines
     */
    public static int splitLines(Font font, int maxWidth, char separator, char text[], int pos, int end, char output[], int outputStart) {

        int outPos = outputStart;
        int lineWidth = 0;

        // Each line first writes its start, so an odd entry count means a line is still open.
        output[outPos++] = (char) pos;

        while (pos < end) {

            char glyph;

            // The separator is left out of the line's length, and a separator at the end opens no
            // new line.
            if ((glyph = text[pos]) == separator) {
                output[outPos] = (char) (pos++ - output[outPos - 1]);
                outPos++;

                if (pos < end) {
                    output[outPos++] = (char) pos;
                    lineWidth = 0;
                }
            } else {

                // The overflowing character starts the next line and sets its width. Example:
                // maxWidth 10, each char 4 wide, text abcd: c brings 12, giving (0,2); the end
                // then closes (2,2) and 2 is returned.
                if ((lineWidth += font.charWidth(glyph)) > maxWidth) {

                    output[outPos] = (char) (pos - output[outPos - 1]);
                    outPos++;

                    output[outPos++] = (char) pos;
                    lineWidth = font.charWidth(glyph);
                }
                pos++;
            }
        }

        // close the last line if it is still open
        if ((((outPos - outputStart) & 1) != 0)) {
            output[outPos] = (char) (end - output[outPos - 1]);
            outPos++;
        }

        // Output needs two chars per line; empty input still gives one zero-length line.
        return outPos - outputStart >> 1;
    }
}
