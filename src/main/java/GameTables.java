/**
 * Static lookup tables and counters. STEP_SIZES holds sixteen ascending values, and ALT_SIZE_TABLE
 * repeats its first twelve, then ends with 85. INITIAL_COUNT, BLOCK_SIZE and ALT_SIZE_TABLE are
 * not final, so other code can reassign them.
 */
final class GameTables {
    public static final int[] STEP_SIZES = {
            22, 26, 31, 35, 40, 43, 47, 51, 56, 62,
            69, 78, 90, 105, 126, 156
    };
    public static int[] ALT_SIZE_TABLE = {22, 26, 31, 35, 40, 43, 47, 51, 56, 62, 69, 78, 85};

    public static int INITIAL_COUNT = 12;
    public static int BLOCK_SIZE = 42;
    public static final int[] DELTA_OFFSETS = {0, -10, -36, 17, 0, 0, -19, -4, -3, -2, 9, -9, -5, 0, 0};
    public static final short[] FLAT_DATA = {20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
            20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
            100, 116, 46, 28, 26, 38, 100, 40, 80, 240, 0, 45, 80, 45, 150, 45, 80, 43, 50,
            43, 36, 36, 40};
}
