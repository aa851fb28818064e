import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class MathUtil {

    /**
     * Table parameters
     */
    private static int tableBits;
    private static int tableSize;
    private static int amplitudeShift;
    private static int angleShift;

    /**
     * Define math tables
     */
    private static short[] sineTable;
    private static short[] atanTable;

    /* Random */
    private static Random random = new Random();

    /**
     * Read a bit set of the given size
     */
    public static int[] readBits(DataInputStream dis, int flagCount) throws IOException {

        // The word count is rounded up to whole 32-bit ints. For example, 33 flags read two ints
        // and 32 flags read one. A count of zero gives an empty array and reads nothing.
        int[] flags = new int[(flagCount >> 5)
                + ((flagCount & 0x1F) != 0 ? 1 : 0)];

        for (int i = 0; i < flags.length; i++) {
            flags[i] = dis.readInt();
        }

        return flags;
    }

    /**
     * Get bit as boolean value
     */
    public static boolean getBit(int[] flags, int flagIndex) {

        /* Shift-n-AND to extract bit value from buffer */
        return (flags[flagIndex >> 5] & (1 << (flagIndex & 0x1F))) != 0;
    }

    /**
     * Read int from byte array
     */
    static int readInt(byte[] data, int offset) {
        /* Bitshift and advance offset */
        return (data[offset++] & 0xFF) << 24
                | (data[offset++] & 0xFF) << 16
                | (data[offset++] & 0xFF) << 8
                | data[offset] & 0xFF;
    }

    /**
     * Bitshift int to byte array (write)
     */
    static void writeInt(byte[] data, int offset, int value) {
        /* Bitshift 4 times, advance offset */
        data[offset++] = (byte) (0xFF & value >> 24);
        data[offset++] = (byte) (0xFF & value >> 16);
        data[offset++] = (byte) (0xFF & value >> 8);
        data[offset] = (byte) (0xFF & value);
    }

    /**
     * Wrap value around min/max boundary
     */
    static int wrapRange(int value, int min, int max) {
        // Only one step past either bound wraps, and there is no modulo. With min 0 and max 5, 5
        // gives 0 and -1 gives 4, but -7 also gives 4 and 9 gives 0.
        return value >= max ? min
                : value < min ? max - 1 : value;
    }

    /**
     * Wrap array range
     */
    static int wrapIndex(int index, int maxIndex) {
        // Same one-step wrap as wrapRange with min 0. An index of 7 with maxIndex 5 gives 0, not
        // 2.
        return index >= maxIndex ? 0 : index < 0 ? maxIndex - 1 : index;
    }

    /**
     * Check for rectangular intersection
     */
    static boolean intersects(short[] rectA, short[] rectB) {
        /* Rectangles of zero width never intersect */
        if (rectA[0] != rectA[2] && rectB[0] != rectB[2]
                && rectA[0] < rectB[2]
                && rectA[2] > rectB[0]
                && rectA[1] < rectB[3]
                && rectA[3] > rectB[1]) {
            return true;
        }
        return false;
    }

    /* Same test as intersects */
    static boolean intersectsStrictly(short[] rectA, short[] rectB) {
        // A rectangle whose left and right edges are equal never counts as overlapping, even when
        // it lies inside the other.
        if (rectA[0] != rectA[2] && rectB[0] != rectB[2]) {
            if (rectA[0] != rectA[2] && rectB[0] != rectB[2]
                    && rectA[0] < rectB[2]
                    && rectA[2] > rectB[0] && rectA[1] < rectB[3]) {

                if (rectA[3] > rectB[1]) {
                    return true;
                }

            }
            return false;
        }
        return false;
    }

    /* grow currentRect to cover nextRect; an empty currentRect is replaced */
    static void unionRect(int[] currentRect, int[] nextRect) {
        // A rectangle whose left edge is greater than its right edge marks an empty accumulator,
        // so the first union simply copies nextRect into it.
        if (currentRect[0] > currentRect[2]) {
            System.arraycopy(nextRect, 0, currentRect, 0, 4);
            return;
        }

        currentRect[0] = currentRect[0] < nextRect[0] ? currentRect[0] : nextRect[0];
        currentRect[1] = currentRect[1] < nextRect[1] ? currentRect[1] : nextRect[1];
        currentRect[2] = currentRect[2] > nextRect[2] ? currentRect[2] : nextRect[2];
        currentRect[3] = currentRect[3] > nextRect[3] ? currentRect[3] : nextRect[3];
    }

    /* snap the rectangle outward to a 16-pixel grid */
    static void alignRect(short[] rect, int border, boolean isLowColor) {
        // The low edges round down to a multiple of 16, so 23 becomes 16 and 32 stays 32.
        rect[0] -= rect[0] & 15;

        rect[1] -= rect[1]&15;

        // The high edges round up, so 23 becomes 32 and 32 stays 32. The result is cast back to
        // short.
        rect[2] = (short)((rect[2] + 15) & ~15);

        rect[3] = (short)((rect[3] + 15) & ~15);
    }

    /* Check if point intersects */
    static boolean containsPoint(short[] rect, int x, int y) {
        // All four edges are inclusive, so a point lying on the border counts as inside.
        if (rect[0] <= x
                && rect[2] >= x
                && rect[1] <= y) {

            if (rect[3] >= y) {
                return true;
            }

            return false;
        }
        return false;
    }

    /* Check if point intersects */
    static boolean containsPointAt(short[] rect, int offset, int x, int y) {
        if (rect[offset + 0] <= x
                && rect[offset + 2] >= x
                && rect[offset + 1] <= y) {

            if (rect[offset + 3] >= y) {
                return true;
            }

            return false;
        }
        return false;
    }

    /**
     * Check if rectangle intersects with point
     */
    static boolean rectContainsPoint(int x1, int y1, int x2, int y2, int px, int py) {
        if (x1 <= px
                && x2 >= px
                && y1 <= py) {

            if (y2 >= py) {
                return true;
            }

            return false;
        }
        return false;
    }

    /**
     * Approximate length of vector
     */
    static int approxLength(int dx, int dy) {
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;

        int sum;

        /* dx becomes the smaller component */
        if (dx > dy) {
            // After this step dx holds the smaller component and sum holds both components added
            // together.
            dx = (sum = dx + dy) - dx;
        } else {
            sum = dx + dy;
        }

        // The result is sum minus 5/8 of the smaller component. For dx 3 and dy 4 the sum is 7,
        // and 7 - 1 - 0 + 0 gives 6, against an exact length of 5.
        return sum - (dx >> 1) - (dx >> 2) + (dx >> 3);
    }

    /**
     * Load trigonometric tables
     */
    public static void loadTables(DataInputStream dis) throws IOException {

        /* Get constants and shift values */
        tableBits = dis.readByte() & 0xFF;
        amplitudeShift = dis.readByte() & 0xFF;
        angleShift = dis.readByte() & 0xFF;

        /* Set table size, allocate used arrays */
        tableSize = 1 << tableBits;
        // Each table has one extra entry, so index tableSize stays valid when a quadrant is
        // mirrored. A quarter turn is tableSize units and a full turn is tableSize << 2.
        int length = tableSize + 1;
        sineTable = new short[length];
        atanTable = new short[length];

        /* Write to table */
        for (int i = 0; i < length; i++) {
            sineTable[i] = dis.readShort();
            atanTable[i] = dis.readShort();
        }
    }

    /**
     * Scale by the table value at the given angle
     */
    static int cosScaled(int baseScalar, int angle) {
        /* Offset to appropriate angle */
        if (angle < 0) angle += tableSize << 2;

        // Angles must lie in the range from -4 * tableSize up to, but not including, 4 *
        // tableSize. Anything outside that range gives a quadrant outside 0 to 3.
        int quadrant = angle >> tableBits;

        /* Get angle value from table */
        int angleIndex = angle & tableSize - 1;

        /* If quadrant is 1 or 3 (uneven), mirror */
        if ((quadrant & 1) != 0)
            angleIndex = tableSize - angleIndex;

        /* If quadrant >= 2 value should be negated (180+ deg) */
        int scalar = quadrant < 2 ? baseScalar : -baseScalar;

        // The product is taken in int before the shift, so a large baseScalar multiplied by a
        // table value can overflow.
        return scalar * sineTable[angleIndex] >> amplitudeShift;
    }

    /**
     * Scale by the table value at the given angle, read from the mirrored end
     */
    static int sinScaled(int baseScalar, int angle) {
        if (angle < 0) angle += tableSize << 2;
        int quadrant = angle >> tableBits;

        int angleIndex = angle & tableSize - 1;

        if ((quadrant & 1) != 0)
            angleIndex = tableSize - angleIndex;

        /* Quadrants 1 and 2 are negated */
        int scalar = quadrant == 1 || quadrant == 2 ? -baseScalar : baseScalar;

        // Reading the table from tableSize - angleIndex uses the same quarter-wave table shifted
        // by a quarter turn.
        return scalar * sineTable[tableSize - angleIndex] >> amplitudeShift;
    }

    /**
     * Get angle from arctan table
     */
    static int atan2Angle(int dx, int dy, boolean isOptimal) {
        // A zero dx would divide by zero, so vertical vectors return a quarter turn (tableSize) or
        // three quarters (tableSize * 3) directly. A zero vector returns 0.
        if (dx == 0) {

            if (dy == 0)
                return 0;

            return dy > 0 ? tableSize : tableSize * 3;
        }

        int ratio;

        // The ratio is scaled by angleShift before the integer division and only its magnitude is
        // kept. The sign is restored by the quadrant step below.
        if ((ratio = (dy << angleShift) / dx) < 0) {
            ratio = -ratio;
        }

        // Basic bisection method, no interpolation
        int low, high, index;
        low = 0;
        high = tableSize;

        for (index = tableSize >> 1; index != low; index = low + high >> 1) {
            short entry;
            if ((entry = atanTable[index]) > ratio) {
                high = index;
            } else if (entry >= ratio) {
                break;
            } else {
                low = index;
            }
        }

        // The search ends on an exact match at index, or with index equal to low and the value
        // bracketed between the low and high entries, and the nearer of index and high is kept.
        boolean closerToHigh = atanTable[high] - ratio < ratio - atanTable[index];

        index = closerToHigh ? high : index;

        /* Correct quadrant */
        if (dx < 0) {
            // The first-quadrant index is mapped onto the half or full turn that matches the signs
            // of dx and dy.
            index = dy >= 0 ? (tableSize << 1) - index : index + (tableSize << 1);
        } else if (dy < 0) {
            index = (tableSize << 2) - index;
        }

        return index;
    }

    /**
     * 'Random' number between min/max, inclusive
     *
     */
    static int randomRange(int min, int max) {
        /* Get inclusive range */
        int range = max - min + 1;

        /* Random positive number */
        int number = random.nextInt() >>> 1;

        /* Generate 'random' number with given range */
        int result = (number % range) + min;

        // The result is inclusive of both ends. For example, min 3 and max 5 give number % 3 + 3,
        // which is 3, 4 or 5.
        return result;
    }
}
