/**
 * Holds shared constant values, set once when the interface is first initialized. The scalar
 * fields are results of GameCanvas.toFixed on small integers. The larger integer tables have
 * lengths that are multiples of seven. Fields are initialized in declaration order, so every
 * helper method runs once, during that initialization. Each helper's return value comes only from
 * its final call. Interface fields are implicitly static and final, so the array references cannot
 * be reassigned, but any code that reaches an array can still write its elements.
 */
interface ValueTable {

    /**
     * Eight entries, 0 through 7 in order, so entry i equals i.
     */
    public final int[] indexSequence = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Each scaledN field is a single toFixed call on the number in its name. These fields are not
     * compile-time constants, so reading any one of them starts initialization of the whole
     * interface.
     */
    public final int scaled300 = GameCanvas.toFixed(300);
    public final int scaled480 = GameCanvas.toFixed(480);
    /**
     * The helper discards its earlier calls and returns toFixed(0), the same call used for scaled0
     * and secondScaled0.
     */
    public final int derived0 = computeDerived0();
    public final int derived80 = computeDerived80();
    public final int scaled0 = GameCanvas.toFixed(0);
    public final int scaled24 = GameCanvas.toFixed(24);
    public final int scaled500 = GameCanvas.toFixed(500);
    public final int derived12 = computeDerived12();
    public final int scaled9 = GameCanvas.toFixed(9);
    public final int derived15 = computeDerived15();
    public final int scaled6 = GameCanvas.toFixed(6);
    /**
     * Uses the same argument as scaled0 but is a separate field, so changing one initializer
     * leaves the other alone.
     */
    public final int secondScaled0 = GameCanvas.toFixed(0);
    public final int derived2 = computeDerived2();
    public final int derived89 = computeDerived89();
    public final int scaled54 = GameCanvas.toFixed(54);
    public final int scaled19 = GameCanvas.toFixed(19);
    public final int derived8 = computeDerived8();
    /**
     * Repeats scaled9's argument as an independent field.
     */
    public final int secondScaled9 = GameCanvas.toFixed(9);
    /**
     * Both this and derived15 end with toFixed(15), but through different helpers with different
     * discarded calls before it.
     */
    public final int secondDerived15 = computeSecondDerived15();
    public final int secondDerived12 = computeSecondDerived12();
    public final int derived60 = computeDerived60();
    public final int scaled23 = GameCanvas.toFixed(23);
    public final int derived70 = computeDerived70();
    public final int derived36 = computeDerived36();
    public final int derived293 = computeDerived293();
    /**
     * Holds the negation of toFixed(7), not a toFixed call on a negative argument.
     */
    public final int derivedMinus7 = computeDerivedMinus7();
    public final int derived10 = computeDerived10();
    public final int scaled40 = GameCanvas.toFixed(40);
    public final int scaled12 = GameCanvas.toFixed(12);
    public final int derived40 = computeDerived40();
    public final int derived200 = computeDerived200();
    public final int scaled150 = GameCanvas.toFixed(150);
    public final int scaled100 = GameCanvas.toFixed(100);
    public final int scaled80 = GameCanvas.toFixed(80);
    public final int scaled75 = GameCanvas.toFixed(75);
    public final int scaled10 = GameCanvas.toFixed(10);
    public final int scaled250 = GameCanvas.toFixed(250);
    public final int scaled25 = GameCanvas.toFixed(25);
    public final int scaled5 = GameCanvas.toFixed(5);
    public final int scaled200 = GameCanvas.toFixed(200);
    public final int scaled20 = GameCanvas.toFixed(20);
    public final int scaled60 = GameCanvas.toFixed(60);
    public final int derived30 = computeDerived30();
    public final int scaled700 = GameCanvas.toFixed(700);
    public final int scaled450 = GameCanvas.toFixed(450);
    /**
     * Seven rows of seven, 49 entries, taken from the literal that buildSevenRowTable returns.
     */
    public final int[] sevenRowTable = buildSevenRowTable();
    /**
     * Six groups of seven, 42 entries. The source line breaks do not follow the groups: the first
     * group ends with 37, and the second starts 59, 11, 70.
     */
    public final int[] sixRowTable = {
        87, 11, 32, 7, 25, 163, 37,
        59, 11, 70, 7, 63, 138, 20, 60, 11, 88, 7, 81, 138, 20, 62, 11, 110, 7, 100, 163, 27, 26, 11, 152, 7, 146, 106, 18, 36, 119, 174, 114, 166, 56, 23
    };
    /**
     * Five groups of seven, 35 entries. The first source line holds only six values, so the first
     * group ends with the 20 on the next line.
     */
    public final int[] fiveRowTable = {
        59, 11, 60, 7, 53, 109,
        20, 60, 11, 88, 7, 81, 130,
        20, 62, 11, 113, 7, 106, 130, 20, 26, 11, 152, 7, 146, 106, 18, 36, 141, 172, 135, 164, 40, 23
    };
    /**
     * Seven consecutive values, 39 to 45.
     */
    public final int[] indexRange39To45 = { 39, 40, 41, 42, 43, 44, 45 };
    /**
     * Six rows of seven, 42 entries.
     */
    public final int[] secondSixRowTable = buildSecondSixRowTable();
    /**
     * Three rows of seven, 21 entries, built by buildThreeRowTable.
     */
    public final int[] threeRowTable = buildThreeRowTable();
    /**
     * Three consecutive values, 48 to 50.
     */
    public final int[] indexRange48To50 = { 48, 49, 50 };

    // Only the last call's result is used; the earlier results are discarded.
    static int computeDerived0() {
        GameCanvas.toFixed(350);
        return GameCanvas.toFixed(0);
    }

    /**
     * Returns toFixed(80). The calls with 75 and 170 run first, but their results are not kept.
     */
    static int computeDerived80() {
        GameCanvas.toFixed(75);
        GameCanvas.toFixed(170);
        return GameCanvas.toFixed(80);
    }

    /**
     * Also calls scaledNinety once. Like the toFixed calls around it, its result is discarded, and
     * the method returns toFixed(12).
     */
    static int computeDerived12() {
        GameCanvas.toFixed(30);
        GameCanvas.scaledNinety(90);
        GameCanvas.toFixed(17);
        GameCanvas.toFixed(93);
        GameCanvas.toFixed(2);
        GameCanvas.toFixed(46);
        return GameCanvas.toFixed(12);
    }

    static int computeDerived15() {
        GameCanvas.toFixed(7);
        return GameCanvas.toFixed(15);
    }

    /**
     * Returns toFixed(2) after five discarded calls, two of them with -1.
     */
    static int computeDerived2() {
        GameCanvas.toFixed(4);
        GameCanvas.toFixed(1);
        GameCanvas.toFixed(1);
        GameCanvas.toFixed(-1);
        GameCanvas.toFixed(-1);
        return GameCanvas.toFixed(2);
    }

    /**
     * Returns toFixed(89) after two discarded calls with 1.
     */
    static int computeDerived89() {
        GameCanvas.toFixed(1);
        GameCanvas.toFixed(1);
        return GameCanvas.toFixed(89);
    }

    static int computeDerived8() {
        GameCanvas.toFixed(9);
        GameCanvas.toFixed(1);
        GameCanvas.toFixed(146);
        return GameCanvas.toFixed(8);
    }

    static int computeSecondDerived15() {
        GameCanvas.toFixed(38);
        return GameCanvas.toFixed(15);
    }

    static int computeSecondDerived12() {
        GameCanvas.toFixed(150);
        GameCanvas.toFixed(5);
        GameCanvas.toFixed(14);
        GameCanvas.toFixed(10);
        return GameCanvas.toFixed(12);
    }

    static int computeDerived60() {
        GameCanvas.toFixed(20);
        GameCanvas.toFixed(7);
        return GameCanvas.toFixed(60);
    }

    static int computeDerived70() {
        GameCanvas.toFixed(11);
        GameCanvas.toFixed(44);
        GameCanvas.toFixed(38);
        GameCanvas.toFixed(26);
        return GameCanvas.toFixed(70);
    }

    /**
     * Returns toFixed(36). The five calls before it, including 800 and 256, do not affect the
     * result.
     */
    static int computeDerived36() {
        GameCanvas.toFixed(800);
        GameCanvas.toFixed(12);
        GameCanvas.toFixed(66);
        GameCanvas.toFixed(220);
        GameCanvas.toFixed(256);
        return GameCanvas.toFixed(36);
    }

    static int computeDerived293() {
        GameCanvas.toFixed(100);
        return GameCanvas.toFixed(293);
    }

    /**
     * Negates the returned toFixed(7) value after three discarded calls, so the field's sign comes
     * from this minus.
     */
    static int computeDerivedMinus7() {
        GameCanvas.toFixed(9);
        GameCanvas.toFixed(25);
        GameCanvas.toFixed(19);
        return -GameCanvas.toFixed(7);
    }

    /**
     * Returns toFixed(10) after nine discarded calls. One of those calls already used 10, but only
     * the final call's value is returned.
     */
    static int computeDerived10() {
        GameCanvas.toFixed(20);
        GameCanvas.toFixed(31);
        GameCanvas.toFixed(140);
        GameCanvas.toFixed(720);
        GameCanvas.toFixed(720);
        GameCanvas.toFixed(1000);
        GameCanvas.toFixed(35);
        GameCanvas.toFixed(10);
        GameCanvas.toFixed(40);
        return GameCanvas.toFixed(10);
    }

    static int computeDerived40() {
        GameCanvas.toFixed(95);
        GameCanvas.toFixed(58);
        GameCanvas.toFixed(73);
        GameCanvas.toFixed(95);
        GameCanvas.toFixed(19);
        GameCanvas.toFixed(31);
        GameCanvas.toFixed(6);
        GameCanvas.toFixed(6);
        GameCanvas.toFixed(38);
        GameCanvas.toFixed(28);
        return GameCanvas.toFixed(40);
    }

    /**
     * Makes 31 discarded toFixed calls before returning toFixed(200). All of them run during
     * interface initialization.
     */
    static int computeDerived200() {
        GameCanvas.toFixed(24);
        GameCanvas.toFixed(110);
        GameCanvas.toFixed(66);
        GameCanvas.toFixed(63);
        GameCanvas.toFixed(150);
        GameCanvas.toFixed(15);
        GameCanvas.toFixed(50);
        GameCanvas.toFixed(20);
        GameCanvas.toFixed(153);
        GameCanvas.toFixed(67);
        GameCanvas.toFixed(10);
        GameCanvas.toFixed(250);
        GameCanvas.toFixed(150);
        GameCanvas.toFixed(75);
        GameCanvas.toFixed(35);
        GameCanvas.toFixed(24);
        GameCanvas.toFixed(20);
        GameCanvas.toFixed(40);
        GameCanvas.toFixed(25);
        GameCanvas.toFixed(2);
        GameCanvas.toFixed(20);
        GameCanvas.toFixed(38);
        GameCanvas.toFixed(19);
        GameCanvas.toFixed(24);
        GameCanvas.toFixed(127);
        GameCanvas.toFixed(191);
        GameCanvas.toFixed(10);
        GameCanvas.toFixed(60);
        GameCanvas.toFixed(3);
        GameCanvas.toFixed(3);
        GameCanvas.toFixed(19);
        return GameCanvas.toFixed(200);
    }

    static int computeDerived30() {
        GameCanvas.toFixed(80);
        return GameCanvas.toFixed(30);
    }

    /**
     * Returns a new 49-entry array from the literal below. None of the 23 toFixed calls before it
     * feed into that array.
     */
    static int[] buildSevenRowTable() {
        GameCanvas.toFixed(200);
        GameCanvas.toFixed(100);
        GameCanvas.toFixed(200);
        GameCanvas.toFixed(80);
        GameCanvas.toFixed(70);
        GameCanvas.toFixed(10);
        GameCanvas.toFixed(250);
        GameCanvas.toFixed(5);
        GameCanvas.toFixed(100);
        GameCanvas.toFixed(20);
        GameCanvas.toFixed(400);
        GameCanvas.toFixed(200);
        GameCanvas.toFixed(450);
        GameCanvas.toFixed(80);
        GameCanvas.toFixed(70);
        GameCanvas.toFixed(10);
        GameCanvas.toFixed(250);
        GameCanvas.toFixed(5);
        GameCanvas.toFixed(120);
        GameCanvas.toFixed(60);
        GameCanvas.toFixed(10);
        GameCanvas.toFixed(100);
        GameCanvas.toFixed(50);

        int[] unusedRow = new int[]{
            30, 11, 70, 6, 60, 162, 26
        };

        // Every row except the fourth and seventh has 10 or 11 as its second entry and 6 as its
        // fourth.
        return new int[]{
            58, 10, 70, 6, 60, 162, 26,
            28, 10, 94, 6, 87, 63, 35,
            38, 10, 130, 6, 121, 165, 22,
            62, 88, 101, 84, 86, 87, 34,
            37, 11, 152, 6, 143, 162, 23,
            98, 10, 175, 6, 165, 98, 24,
            36, 109, 170, 104, 164, 67, 25
        };
    }

    /**
     * Returns a new array each time it is called. The interface calls it once, for
     * secondSixRowTable.
     */
    static int[] buildSecondSixRowTable() {
        int[] unusedQuads = new int[]{
            34, 49, 109, 18,
            34, 49, 109, 18,
            34, 69, 109, 18,
            34, 69, 109, 18
        };

        // In every row the third entry is 4 more than the fifth, and the last entry is 16. From
        // the third row on, the third entry rises by 20 per row: 94, 114, 134, 154.
        return new int[]{
            13, 58, 54, 36, 50, 45, 16,
            99, 118, 54, 96, 50, 45, 16,
            47, 88, 94, 36, 90, 105, 16,
            52, 88, 114, 36, 110, 105, 16,
            34, 88, 134, 36, 130, 105, 16,
            32, 88, 154, 36, 150, 105, 16
        };
    }

    /**
     * Returns a new 21-entry array each time it is called.
     */
    static int[] buildThreeRowTable() {
        int[] unusedRows = new int[]{
            17, 58, 54, 36, 50, 45, 16,
            18, 118, 54, 96, 50, 45, 16,
            17, 58, 74, 36, 70, 45, 16,
            18, 118, 74, 96, 70, 45, 16,
            47, 88, 94, 36, 90, 105, 16,
            52, 88, 114, 36, 110, 105, 16,
            34, 88, 134, 36, 130, 105, 16,
            32, 88, 154, 36, 150, 105, 16
        };

        // The first two rows match the first two rows of buildSecondSixRowTable's array. The third
        // row differs from that array's third row only in its first value: 32 instead of 47.
        return new int[]{
            13, 58, 54, 36, 50, 45, 16,
            99, 118, 54, 96, 50, 45, 16,
            32, 88, 94, 36, 90, 105, 16
        };
    }
}
