import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One record of /res/a: the frames cut from one image and the actions (frame sequences) that
 * play them. The records follow one another with no header, so load reads exactly one:
 * <pre>
 * u8  imageId                 index into GameMain.images (/res/i&lt;id&gt;.png)
 * u16 frameCount, then per frame ten s16:
 *     srcX, srcY, w, h        region in the image
 *     ox, oy                  region top-left relative to the drawing anchor, unflipped
 *     l, t, r, b              collision box relative to the anchor; all 0 for none
 * u16 actionCount, then per action:
 *     u16 stepCount, then per step: u16 frame, u8 ticks (frames to show the step, at least 1)
 * </pre>
 */
public final class SpriteSheet {

    int imageId;
    private short[] frames;
    // per action: frame and ticks of each step, in pairs
    private short[][] actions;

    public final void load(DataInputStream dis) throws IOException {
        this.imageId = dis.readUnsignedByte();
        // Frames are stored flat, ten shorts each, so frame f starts at index f * 10.
        this.frames = new short[dis.readUnsignedShort() * 10];
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = dis.readShort();
        }
        this.actions = new short[dis.readUnsignedShort()][];
        for (int a = 0; a < this.actions.length; a++) {
            // Two shorts per step, frame then ticks, so the length is stepCount * 2.
            short[] steps = this.actions[a] = new short[dis.readUnsignedShort() << 1];
            for (int s = 0; s < steps.length; s += 2) {
                // Read signed; stepFrame masks it back to the unsigned range 0..65535.
                steps[s] = dis.readShort();
                steps[s + 1] = (short) dis.readUnsignedByte();
            }
        }
    }

    /**
     * out[0], out[1] = the region's offset from the anchor, out[2] = width, out[3] = height.
     */
    public final void getFrameInfo(int[] out, int frame) {
        int base = frame * 10;
        out[0] = this.frames[base + 4];
        out[1] = this.frames[base + 5];
        out[2] = this.frames[base + 2];
        out[3] = this.frames[base + 3];
    }

    /**
     * x, y is the anchor. Flipped, the frame is mirrored about the anchor, so it extends to the
     * other side of x. The image is looked up now, since images are loaded and released per scene;
     * a frame whose image is not loaded is not drawn.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, boolean flip) {
        Image img = GameMain.images[this.imageId];
        if (img == null) {
            return;
        }
        int base = frame * 10;
        int w = this.frames[base + 2];
        // Transform 2 mirrors the region horizontally, and anchor 20 is top-left. Flipped, the
        // left edge is x - ox - w. With ox 2 and w 10 at x 100, the frame covers 102..112
        // unflipped and 88..98 flipped.
        g.drawRegion(img, this.frames[base], this.frames[base + 1], w, this.frames[base + 3], flip ? 2 : 0,
                flip ? x - this.frames[base + 4] - w : x + this.frames[base + 4], y + this.frames[base + 5], 20);
    }

    /**
     * Writes the frame's collision box relative to the anchor, mirrored when flipped.
     */
    final void getBox(int frame, short[] out, boolean flip) {
        int base = frame * 10 + 6;
        if (flip) {
            // Mirroring swaps the sides as well as the signs, so left stays at or below right: l
            // -3, r 5 becomes l -5, r 3.
            out[0] = (short) -this.frames[base + 2];
            out[2] = (short) -this.frames[base];
        } else {
            out[0] = this.frames[base];
            out[2] = this.frames[base + 2];
        }
        // A horizontal flip leaves top and bottom unchanged.
        out[1] = this.frames[base + 1];
        out[3] = this.frames[base + 3];
    }

    final int stepCount(int action) {
        return this.actions[action].length >> 1;
    }

    final int stepFrame(int action, int step) {
        return this.actions[action][step << 1] & 0xFFFF;
    }

    final int stepTicks(int action, int step) {
        return this.actions[action][(step << 1) + 1];
    }
}
