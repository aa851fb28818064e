import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    SpriteSheet sheet;
    private static int glyphBounds[] = new int[4];
    /* [0] sheet index, [1] glyph count, then the sorted character codes, then their frame indexes */
    char glyphData[];
    private int lineHeight;
    private static short layoutBuffer[] = new short[64];
    private static int layoutPos;
    private static int glyphAdvance;

    /**
     * Create bitmap font.
     */
    public static BitmapFont load(DataInputStream dis, SpriteSheet[] sheets) throws IOException {

        BitmapFont bitmapfont;
        int length;

        if ((length = dis.readShort() & 0xFFFF) <= 0) {
            return null;
        }

        (bitmapfont = new BitmapFont()).glyphData = new char[length];

        for (int i = 0; i < length; i++) {
            bitmapfont.glyphData[i] = (char) dis.readShort();
        }

        if (sheets != null && bitmapfont.glyphData[0] < sheets.length && sheets[bitmapfont.glyphData[0]] != null) {
            bitmapfont.setSheet(sheets[bitmapfont.glyphData[0]]);
        }

        return bitmapfont;
    }

    /**
     * Set sprite sheet.
     */
    public final void setSheet(SpriteSheet spritesheetcopy) {
        sheet = spritesheetcopy;

        sheet.getFrameInfo(glyphBounds, 0);

        lineHeight = glyphBounds[3];
    }

    /**
     * Layout positions of string, returns its width
     */
    public final int layoutString(String s_string) {

        int width = 0;
        int index = 0;
        layoutPos = 0;

        int strlen;

        if ((strlen = s_string.length()) > 32) {
            layoutBuffer = new short[strlen << 1];
        }

        for (; index < strlen; index++) {

            char glyph;

            // binary search for the glyph's frame, checking the first entry directly
            int mid_index,
                    low_index = 2,
                    high_index = 2 + glyphData[1],
                    glyph_index = 0;

            if (glyphData[low_index] == (glyph = s_string.charAt(index))) {
                glyph_index = glyphData[glyphData[1] + low_index];
            } else {

                mid_index = low_index + glyphData[1] + 2 >> 1;

                for (glyph_index = 0; mid_index != low_index; mid_index = (low_index + high_index) >> 1) {

                    int char_offset;

                    if ((char_offset = glyphData[mid_index]) > glyph) {
                        high_index = mid_index;
                    } else {
                        if (char_offset >= glyph) {
                            glyph_index = glyphData[glyphData[1] + mid_index];
                            break;
                        } else {
                            low_index = mid_index;
                        }
                    }

                }
            }

            sheet.getFrameInfo(glyphBounds, glyph_index);

            // frame width is the advance to the next glyph
            width += glyphAdvance = glyphBounds[4 - 2];

            layoutBuffer[layoutPos++] = (short) (glyph_index);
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
    public final void drawString(String s, Graphics g, int x_align, int y_align, int flag) {

        int width = layoutString(s);
        int pos = 0;

        int x_off = x_align;
        int y_off = y_align;

        if ((flag & Graphics.HCENTER) != 0) {
            x_off -= width >> 1;
        } else if ((flag & Graphics.RIGHT) != 0) {
            x_off -= width;
        }

        if ((flag & Graphics.VCENTER) != 0) {
            y_off -= getLineHeight() >> 1;
        } else if ((flag & Graphics.BOTTOM) != 0) {
            y_off -= getLineHeight();
        }

        for (int i = 0, len = s.length(); i < len; i++) {
            sheet.drawFrame(g, layoutBuffer[pos++], x_off, y_off, false);
            x_off += layoutBuffer[pos++];
        }
    }

    /* 
     * Split text into lines, writing (start, length) pairs to output_lines;
     * returns the number of lines
     */
    public static int splitLines(Font font_smallPlain, int maxlength, char cSeperater, char text[], int startindex, int endindex, char output_lines[], int outputStart) {

        int linepos = outputStart;
        int linelen = 0;

        output_lines[linepos++] = (char) startindex;

        while (startindex < endindex) {

            char glyph;

            if ((glyph = text[startindex]) == cSeperater) {
                output_lines[linepos] = (char) (startindex++ - output_lines[linepos - 1]);
                linepos++;

                if (startindex < endindex) {
                    output_lines[linepos++] = (char) startindex;
                    linelen = 0;
                }
            } else {

                if ((linelen += font_smallPlain.charWidth(glyph)) > maxlength) {

                    output_lines[linepos] = (char) (startindex - output_lines[linepos - 1]);
                    linepos++;

                    output_lines[linepos++] = (char) startindex;
                    linelen = font_smallPlain.charWidth(glyph);
                }
                startindex++;
            }
        }

        // close the last line if it is still open
        if ((((linepos - outputStart) & 1) != 0)) {
            output_lines[linepos] = (char) (endindex - output_lines[linepos - 1]);
            linepos++;
        }

        return linepos - outputStart >> 1;
    }
}
