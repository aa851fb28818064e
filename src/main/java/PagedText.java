/*
 * Stores a list of text entries, wraps each into rows when it is added, and paints a clipped,
 * scrolled window of them with an optional selection highlight and scrollbar. Each entry is a char
 * array: its first six slots hold the pixel height, wrap width, text length, start and end of its
 * row pairs in charBuffer, and a marker, and the text begins at slot 6. addLine wraps against the
 * width set by setBounds at the time of the call, so bounds must be set first. Adding an entry
 * marks the layout dirty, and paint recomputes the content height and scroll limit before drawing.
 * Scrolling and selection clamp against maxScroll from the most recent layout.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PagedText {

    int x;
    int y;
    int width;
    int height;
    int scrollbarWidth;
    int contentHeight;
    /**
     * Pixels scrolled from the top, kept within 0..maxScroll by setScrollOffset.
     */
    int scrollOffset;
    int maxScroll;
    /**
     * Set to -1 when a selection is made on an empty list.
     */
    int selectedIndex;
    boolean scrollable;
    int lineHeight;
    /**
     * Graphics anchor bits; paint shifts x for HCENTER (1) and RIGHT (8) only.
     */
    int alignment;
    private Font font;
    private boolean dirty;
    /**
     * Copied into slot 5 of each new entry, where it chooses how that entry is split into rows.
     */
    private char markerChar;
    boolean centerContent;
    /**
     * Zero disables paging, so pageScroll does nothing and layout uses the plain limit.
     */
    int pageHeight;
    char[][] lines;
    private int capacity;
    int lineCount;
    /**
     * Holds pairs of (start slot in the entry, char count), one pair per wrapped row, for all
     * entries in the order they were added.
     */
    char[] charBuffer = new char[256];
    private int charBufferUsed;
    /**
     * Row-major table with cellColumns ints per entry slot.
     */
    private int[] cellData;
    private int cellColumns;
    /**
     * Static, so it is shared by every instance and survives between addLine calls: a colour
     * opened but not closed in one entry still counts when the next entry wraps.
     */
    private static boolean colorActive = false;
    private static char colorCode;
    private int savedColor;

    public PagedText(int capacity, int cellColumns, Font font) {
        this.capacity = capacity;
        this.lines = new char[this.capacity * 2][];
        this.cellColumns = cellColumns;
        this.cellData = new int[this.cellColumns * this.capacity];
        this.font = font;
        // Row spacing is 110% of the font height plus one; for example, a 12-pixel font gives
        // 132/10 + 1 = 14.
        this.lineHeight = (11 * font.getHeight() / 10) + 1;
        this.reset();
    }

    public final void reset() {
        this.lineCount = 0;
        this.charBufferUsed = 0;
        this.contentHeight = 0;
        this.scrollOffset = 0;
        this.maxScroll = 0;
        this.pageHeight = 0;
        // 20 is Graphics.TOP | Graphics.LEFT.
        this.alignment = 20;
        this.dirty = true;
        this.centerContent = true;
        this.markerChar = 0;
    }

    public final void setBounds(int x, int y, int width, int height, int scrollbarWidth) {
        this.scrollbarWidth = scrollbarWidth;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setBoundsFromArray(int[] bounds, int scrollbarWidth) {
        this.scrollbarWidth = scrollbarWidth;
        this.x = bounds[0];
        this.y = bounds[1];
        this.width = bounds[2];
        this.height = bounds[3];
    }

    public final void scrollBy(int delta) {
        this.setScrollOffset(this.scrollOffset + delta);
    }

    public final void pageScroll(int direction) {
        this.setScrollOffset(this.scrollOffset + direction * this.pageHeight);
    }

    public final void setScrollOffset(int offset) {
        if (offset < 0) {
            this.scrollOffset = 0;
        } else if (offset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        } else {
            this.scrollOffset = offset;
        }
    }

    /**
     * Stepping past either end wraps around, unlike select, which clamps.
     */
    public final void moveSelectionBy(int direction) {
        this.selectInternal(this.selectedIndex + direction, true);
    }

    /**
     * This is also true when nothing can scroll, because both values are then 0.
     */
    public final boolean isAtEnd() {
        return this.scrollOffset == this.maxScroll;
    }

    public final int select(int index) {
        return this.selectInternal(index, false);
    }

    /**
     * Sets the selection, then scrolls just far enough to show the whole selected entry, and
     * returns the previous index.
     */
    private int selectInternal(int index, boolean wrap) {
        int oldSelected = this.selectedIndex;

        if (this.lineCount == 0) {
            this.selectedIndex = -1;
        } else if (index == -2) {
            this.selectedIndex = this.lineCount - 1;
        } else if (index < 0) {
            // With 5 entries and wrap, -1 becomes 4; without wrap, it becomes 0.
            this.selectedIndex = wrap ? index + this.lineCount : 0;
        } else if (index >= this.lineCount) {
            this.selectedIndex = wrap ? index - this.lineCount : this.lineCount - 1;
        } else {
            this.selectedIndex = index;
        }


        if (this.lineCount != 0) {
            if (this.selectedIndex == -1) {
                this.setScrollOffset(0);
            } else {
                // Sums the heights of the earlier entries to get the selected entry's top edge
                // relative to the visible area.
                int accumulatedHeight = -this.scrollOffset;
                for (int i = 0; i < this.selectedIndex; i++) {
                    accumulatedHeight += this.lines[i][0];
                }
                if (accumulatedHeight < 0) {
                    this.scrollBy(accumulatedHeight);
                } else {
                    // Measures how far the entry's bottom edge lies below the view. For example,
                    // with height 100, offset 0 and entries 30 high, index 3 has its top at 90,
                    // giving an overshoot of 90 - 70 = 20.
                    int overshoot = accumulatedHeight - (this.height - this.lines[this.selectedIndex][0]);
                    if (overshoot > 0) {
                        this.scrollBy(overshoot);
                    }
                }
            }
        }
        return oldSelected;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void setCell(int row, int col, int value) {
        // With 3 columns, row 2 and column 1 map to index 7.
        this.cellData[row * this.cellColumns + col] = value;
    }

    public final int getCell(int row, int col) {
        return this.cellData[row * this.cellColumns + col];
    }

    public final int getSelectedValue(int column) {
        return this.selectedIndex == -1 ? -1 : this.getCell(this.selectedIndex, column);
    }

    public final void setAlignment(int align) {
        this.alignment = align;
    }

    /**
     * Appends an entry, or overwrites the last one when the list is full, splits it into rows in
     * charBuffer, and returns its index.
     */
    public final int addLine(String text, boolean uniformHeight) {
        int length = text == null ? 0 : text.length();
        // Adds room for the six header slots and caps the array at 256, which leaves at most 250
        // text chars.
        length += 6;
        if (length > 256) {
            length = 256;
        }
        int index = this.lineCount == this.capacity ? this.lineCount - 1 : this.lineCount++;
        if (this.lines[index] == null || this.lines[index].length < length) {
            this.lines[index] = new char[length];
        }
        length -= 6;
        this.lines[index][1] = 0;
        this.lines[index][0] = 0;
        this.lines[index][3] = 0;
        this.lines[index][4] = 0;
        this.lines[index][5] = this.markerChar;
        this.lines[index][2] = (char) length;
        this.dirty = true;

        int lineIndex = this.lineCount - 1;
        if (length > 0) {
            text.getChars(0, length, this.lines[lineIndex], 6);
        }

        int availableWidth = this.width - this.scrollbarWidth;
        this.lines[lineIndex][1] = (char) availableWidth;
        char textLength = this.lines[lineIndex][2];

        int numLines;

        // A line of up to 259 chars wraps into at most 260 rows, two chars of charBuffer each, so
        // the buffer grows before a line could overflow it.
        if (this.charBuffer.length < this.charBufferUsed + 520) {
            char[] grown = new char[(this.charBufferUsed + 520) * 2];
            System.arraycopy(this.charBuffer, 0, grown, 0, this.charBufferUsed);
            this.charBuffer = grown;
        }

        // Marker 0 selects the built-in per-character wrapping with colour codes.
        if (this.lines[lineIndex][5] == 0) {

            char[] buffer = this.charBuffer;
            int bufferPos = this.charBufferUsed;
            int textPos = 6;
            int textEnd = textLength + 6;
            char[] sourceText = this.lines[lineIndex];
            int currentLength = textLength;
            int currentWidth = 0;

            // The first row starts at the first text slot.
            buffer[bufferPos++] = 6;

            while (textPos < textEnd) {
                char ch = sourceText[textPos];
                if (ch != '\r' && ch != '\n') {
                    // 'r' together with the following char opens a colour, and 'g' closes it;
                    // neither adds width or ends a row.
                    if (ch == 'r' || ch == 'g') {
                        if (ch == 'r') {
                            colorCode = sourceText[textPos + 1];
                            textPos += 2;
                            colorActive = true;
                        } else {
                            textPos++;
                            colorActive = false;
                        }
                    } else {
                        int charW = this.font.charWidth(ch);
                        currentWidth += charW;
                        // The char that overflows starts the next row, and its width becomes that
                        // row's starting width.
                        if (currentWidth > availableWidth) {
                            if (!colorActive || currentLength + 3 >= 256) {
                                buffer[bufferPos] = (char) (textPos - buffer[bufferPos - 1]);
                                bufferPos++;
                                buffer[bufferPos++] = (char) textPos;
                                currentWidth = charW;
                            } else {
                                // Re-open the active color on the wrapped line: insert "gr" plus the color code
                                char[] expandedLine = new char[textEnd + 3];

                                System.arraycopy(sourceText, 0, expandedLine, 0, textEnd);
                                expandedLine[textPos++] = 'g';
                                expandedLine[textPos++] = 'r';
                                expandedLine[textPos++] = colorCode;

                                // Moves the overflowing char and everything after it three slots
                                // right, behind the inserted codes.
                                System.arraycopy(sourceText, textPos - 3, expandedLine, textPos, textEnd - textPos + 3);


                                textEnd += 3;
                                currentLength += 3;
                                this.lines[lineIndex] = expandedLine;
                                sourceText = expandedLine;

                                // The previous row ends just after the inserted 'g', and the new
                                // row starts at 'r', so both rows keep correct colours.
                                buffer[bufferPos] = (char) (textPos - 2 - buffer[bufferPos - 1]);
                                bufferPos++;
                                buffer[bufferPos++] = (char) (textPos - 2);
                                currentWidth = charW;
                            }
                        }
                        textPos++;
                    }
                } else {
                    // Ends the row before the line break char, then steps past that char.
                    buffer[bufferPos] = (char) (textPos++ - buffer[bufferPos - 1]);
                    bufferPos++;
                    if (textPos < textEnd) {
                        char nextChar = sourceText[textPos];
                        // A '\n' directly after '\r' is skipped so the pair makes a single break,
                        // while "\n\n" still gives an empty row.
                        if (nextChar == '\n' && nextChar != sourceText[textPos - 1]) {
                            ++textPos;
                        }
                        // A break at the very end of the text pushes no new start, so no empty
                        // trailing row is made.
                        buffer[bufferPos++] = (char) textPos;
                        currentWidth = 0;
                    }
                }
            }
            // An odd count means the last row has a start but no length yet, so it runs to the end
            // of the text.
            if (((bufferPos - this.charBufferUsed) & 1) != 0) {
                buffer[bufferPos] = (char) (textEnd - buffer[bufferPos - 1]);
                bufferPos++;
            }
            numLines = bufferPos - this.charBufferUsed >> 1;
            } else {

            // Marker 1 keeps the whole text as one unwrapped row; any other nonzero marker is
            // passed to BitmapFont.splitLines, which writes the rows.
            if (this.lines[lineIndex][5] != 1) {
                numLines = BitmapFont.splitLines(
                    this.font, availableWidth, this.lines[lineIndex][5], this.lines[lineIndex],
                    6, textLength + 6, this.charBuffer, this.charBufferUsed);
            } else {
                this.charBuffer[this.charBufferUsed] = 6;
                this.charBuffer[this.charBufferUsed + 1] = textLength;
                numLines = 1;
            }
            }

        // The line's rows span charBuffer from the old used mark to the new one; charBuffer is
        // only cleared by reset, so it fills as lines are added.
        this.lines[lineIndex][3] = (char) this.charBufferUsed;
        this.charBufferUsed += numLines << 1;
        this.lines[lineIndex][4] = (char) this.charBufferUsed;

        if (!uniformHeight) {
            // The height is the number of rows times lineHeight; with uniformHeight it is fixed at
            // 30.
            this.lines[lineIndex][0] = (char) ((this.lines[lineIndex][4] - this.lines[lineIndex][3] >> 1) * this.lineHeight);
        } else {
            this.lines[lineIndex][0] = 30;
        }
        return lineIndex;
    }

    public final void setMarkerChar(char marker) {
        this.markerChar = marker;
    }

    /**
     * Sums the entry heights, derives the scroll limit, re-clamps the current offset, and clears
     * the dirty flag.
     */
    protected final void layout() {
        this.contentHeight = 0;
        for (int i = 0; i < this.lineCount; i++) {
            this.contentHeight += this.lines[i][0];
        }

        this.maxScroll = this.contentHeight - this.height;
        if (this.pageHeight > 0) {
            // With paging, the limit is the start of the last whole page, e.g. content 250 and
            // pageHeight 100 give (349/100 - 1)*100 = 200.
            this.maxScroll = ((this.contentHeight + this.pageHeight - 1) / this.pageHeight - 1) * this.pageHeight;
        }

        if (this.maxScroll < 0) {
            this.maxScroll = 0;
        }

        this.setScrollOffset(this.scrollOffset);

        // The scrollbar appears and the half-bar indent is dropped only when some scrolling is
        // possible.
        this.scrollable = this.contentHeight > 0 && this.maxScroll > 0;
        this.dirty = false;
    }

    public final void paint(Graphics g, boolean coloredOnly) {
        if (this.dirty) {
            this.layout();
        }

        g.setClip(this.x, this.y, this.width, this.height);

        // Without a scrollbar, the text moves right by half the bar width so it sits centred in
        // the full width.
        int drawX = this.scrollable ? this.x : this.x + (this.scrollbarWidth >> 1);
        int usableWidth = this.width - this.scrollbarWidth;

        if ((this.alignment & 1) != 0) {
            drawX += usableWidth >> 1;
        } else if ((this.alignment & 8) != 0) {
            drawX += usableWidth;
        }

        int bottom = this.height + this.y;
        int drawY = this.y;
        drawY -= this.scrollOffset;

        // Short content is centred vertically; for example, content 60 in height 100 starts 20
        // pixels down.
        if (this.centerContent && this.height > this.contentHeight) {
            drawY += this.height - this.contentHeight >> 1;
        }

        // Drawing stops at the first entry whose top reaches the bottom edge.
        for (int i = 0; i < this.lineCount && drawY < bottom; i++) {
            int lineHeight = this.lines[i][0];
            // Skips entries that lie wholly above the visible area.
            if (drawY + lineHeight > this.y) {
                this.paintLine(i, g, drawX, drawY, this.alignment, this.selectedIndex == i, coloredOnly);
            }
            drawY += lineHeight;
        }

        if (this.scrollable && this.scrollbarWidth > 0) {
            this.paintScrollbar(g);
        }
    }

    protected void paintScrollbar(Graphics g) {
        if (this.contentHeight == 0) {
            return;
        }

        int sx = this.x + this.width - 4;
        // The thumb's size and position scale by height/contentHeight; for example, height 100,
        // content 400 and offset 300 give a thumb 25 high at 75.
        int thumbH = this.height * this.height / this.contentHeight;
        int thumbY = this.scrollOffset * this.height / this.contentHeight;

        g.setColor(15658734);
        g.drawLine(sx, this.y, sx, this.y + this.height);
        g.setColor(16777215);
        g.fillRect(sx - 2, this.y + thumbY, 4, thumbH);
    }

    /**
     * Draws an entry's rows one lineHeight apart, using the row pairs between slots 3 and 4 of the
     * entry.
     */
    protected void paintLine(int index, Graphics g, int x, int y, int align, boolean selected, boolean coloredOnly) {
        char[] line = this.lines[index];
        int start = line[3];
        int end = line[4];
        for (int i = start; i < end && y < this.y + this.height; i += 2) {
            // Rows partly above the top edge are skipped instead of being clipped.
            if (y >= this.y) {
                // Coloured mode draws char by char, turning the codes into colour changes; the
                // other mode draws each row slice as it is, codes included.
                if(coloredOnly) {
                    int startX = 0;
                    int anchor = align;
                    if ((align & Graphics.HCENTER) != 0) {
                        // A centred row starts half its drawn width left of x; colour codes take no width.
                        for (int j = this.charBuffer[i]; j < this.charBuffer[i] + this.charBuffer[i + 1]; j++) {
                            if (line[j] == 'r') {
                                j++;
                            } else if (line[j] != 'g') {
                                startX -= GameCanvas.font.charWidth(line[j]);
                            }
                        }
                        startX >>= 1;
                        // Swaps HCENTER for LEFT because startX already holds the centring offset;
                        // for example, 17 (HCENTER|TOP) becomes 20 (LEFT|TOP).
                        anchor = align ^ (Graphics.HCENTER | Graphics.LEFT);
                    }
                    for (int j = this.charBuffer[i]; j < this.charBuffer[i] + this.charBuffer[i + 1]; j++) {
                        if(line[j] == 'r') {
                            // 'r' is followed by a digit selecting the player color
                            int color = Integer.parseInt(line[j + 1] + "");
                            g.setColor(Hero.textColors[color]);
                            j++;
                        } else if(line[j] == 'g') {
                            g.setColor(2229762);
                        } else {
                            // Each char is drawn in the colour currently set on g, as chosen by
                            // the last code.
                            savedColor = g.getColor();
                            GameScreen.drawOutlinedText(g, line[j] + "", x + startX, y, 14794359,savedColor, anchor);
                            startX += GameCanvas.font.charWidth(line[j]);
                        }
                    }

                } else {
                    // This mode uses whatever savedColor the last coloured draw stored.
                    GameScreen.drawOutlinedText(g, String.valueOf(line)
                            .substring(this.charBuffer[i], this.charBuffer[i] + this.charBuffer[i + 1]), x, y + 10, 14794359,savedColor, align);

                }

            }

            // The next row goes one lineHeight lower.
            y += this.lineHeight;
        }
    }
}
