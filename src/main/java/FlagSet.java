/**
 * The story flags that events set; a new game and a loaded game start with all of them clear.
 */
final class FlagSet {
    static boolean[] flags = new boolean[8];

    /**
     * The loop runs to flags.length, so a larger array is cleared with no change here.
     */
    static void clearAll() {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
    }
}
