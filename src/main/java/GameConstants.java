/**
 * Provides a fixed set of shared integer values and integer tables, held as interface fields so
 * any class can read them. Every scalar field comes from Screen.scale, either called inline or
 * through a static helper that returns one Screen.scale result. Field initializers run in
 * declaration order when the interface is first initialized, so every helper and Screen.scale call
 * here runs at that moment and not at compile time. The array fields are either literal tables
 * written inline or arrays built by helpers that return fresh literals, and none of their entries
 * go through Screen.scale.
 */
interface GameConstants {

    /**
     * Holds 0 through 7 in order, so indexSequence[i] == i for every valid i; final fixes only the
     * array reference, not its elements.
     */
    static final int indexSequence[] = {0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * Because the initializer is a method call, this is not a compile-time constant: reading it
     * triggers initialization of the interface instead of being inlined into the reader.
     */
    static final int maxWidth = Screen.scale(320);

    static final int maxHeight = Screen.scale(480);

    /**
     * Takes whatever computeBaseDelay returns, which is Screen.scale(0).
     */
    static final int baseDelay = computeBaseDelay();

    static final int retryLimit = computeRetryLimit();

    /**
     * Same argument as originX, so both hold whatever Screen.scale yields for 0.
     */
    static final int minOffset = Screen.scale(0);

    static final int defaultPadding = Screen.scale(24);

    static final int largeLimit = Screen.scale(500);

    static final int frameCount = computeFrameCount();

    static final int smallStep = Screen.scale(6);

    static final int stepCount = computeStepCount();

    static final int borderWidth = Screen.scale(4);

    static final int originX = Screen.scale(0);

    static final int bufferSize = computeBufferSize();

    static final int scaleFactor = Screen.scale(39);

    static final int tickRate = Screen.scale(13);

    static final int cursorLimit = computeCursorLimit();

    static final int gapSize = Screen.scale(6);

    static final int speedLimit = computeSpeedLimit();

    static final int weightValue = computeWeightValue();

    static final int shadowDepth = computeShadowDepth();

    static final int colorIndex = Screen.scale(17);

    static final int fadeTime = computeFadeTime();

    static final int spawnRate = computeSpawnRate();

    static final int dropChance = computeDropChance();

    /**
     * Holds the negation of Screen.scale(5), the only scalar here with a sign applied after
     * scaling.
     */
    static final int cooldownTime = computeCooldownTime();

    static final int healthLimit = computeHealthLimit();

    static final int ammoCount = Screen.scale(40);

    static final int levelCap = Screen.scale(9);

    static final int scoreBonus = computeScoreBonus();

    static final int rewardValue = computeRewardValue();

    static final int topThreshold = Screen.scale(150);

    static final int midThreshold = Screen.scale(100);

    static final int lowThreshold = Screen.scale(55);

    static final int pauseTime = Screen.scale(75);

    static final int hitCount = Screen.scale(10);

    static final int distanceLimit = Screen.scale(250);

    static final int lineSpacing = Screen.scale(25);

    static final int edgeMargin = Screen.scale(5);

    static final int burstLimit = Screen.scale(200);

    static final int shieldTime = Screen.scale(20);

    static final int turnTime = Screen.scale(60);

    static final int comboLimit = computeComboLimit();

    static final int extraLimit = Screen.scale(700);

    static final int nearLimit = Screen.scale(450);

    /**
     * The contents come from a literal inside computeLevelData, so unlike the scalar fields they
     * do not depend on Screen.scale.
     */
    static final int levelData[] = computeLevelData();

    /**
     * Literal table whose entries are stored exactly as written, with no scaling.
     */
    static final int pathData[] = {87, 4, 22, 1, 17, 126, 28, 59, 5, 47, 1, 42, 126, 15, 60, 5, 60, 1, 55, 126, 15, 62, 5, 73, 1, 68, 126, 15, 26, 5, 106, 1, 100, 126, 17, 36, 68, 124, 64, 119, 62, 15};

    static final int routeData[] = {59, 5, 40, 1, 35, 126, 15, 60, 5, 57, 1, 52, 126, 15, 62, 5, 73, 1, 68, 126, 15, 26, 5, 106, 1, 100, 126, 17, 36, 82, 124, 78, 119, 49, 15};

    /**
     * Seven consecutive values, 39 through 45.
     */
    static final int laneIndices[] = {39, 40, 41, 42, 43, 44, 45};

    /**
     * Built by computeWallData from a literal, so its entries are unscaled.
     */
    static final int wallData[] = computeWallData();

    static final int floorData[] = computeFloorData();

    /**
     * Three consecutive values, 48 through 50.
     */
    static final int bonusIndices[] = {48, 49, 50};

    /**
     * Not in ascending order: 22 comes first, then 1, then 0.
     */
    static final int exitIndices[] = {22, 1, 0};

    /**
     * The result is the value of the final call, Screen.scale(0); both calls run during interface
     * initialization, in the order written.
     */
    static int computeBaseDelay() {
        Screen.scale(350);
        return Screen.scale(0);
    }

    static int computeRetryLimit() {
        Screen.scale(75);
        Screen.scale(170);
        return Screen.scale(80);
    }

    /**
     * Mixes one Screen.scaleRaw call in with the Screen.scale calls; frameCount is the value of
     * the last call, Screen.scale(9).
     */
    static int computeFrameCount() {
        Screen.scale(30);
        Screen.scaleRaw(90);
        Screen.scale(12);
        Screen.scale(68);
        Screen.scale(2);
        Screen.scale(34);
        return Screen.scale(9);
    }

    static int computeStepCount() {
        Screen.scale(5);
        return Screen.scale(11);
    }

    /**
     * The result is the final call, Screen.scale(65), evaluated after the preceding calls in
     * order.
     */
    static int computeBufferSize() {
        Screen.scale(3);
        Screen.scale(0);
        Screen.scale(0);
        Screen.scale(0);
        Screen.scale(0);
        Screen.scale(0);
        Screen.scale(0);
        return Screen.scale(65);
    }

    static int computeCursorLimit() {
        Screen.scale(6);
        Screen.scale(1);
        Screen.scale(106);
        return Screen.scale(6);
    }

    static int computeSpeedLimit() {
        Screen.scale(27);
        return Screen.scale(11);
    }

    static int computeWeightValue() {
        Screen.scale(150);
        Screen.scale(5);
        Screen.scale(10);
        Screen.scale(7);
        return Screen.scale(9);
    }

    static int computeShadowDepth() {
        Screen.scale(20);
        Screen.scale(5);
        return Screen.scale(44);
    }

    static int computeFadeTime() {
        Screen.scale(8);
        Screen.scale(32);
        Screen.scale(27);
        Screen.scale(19);
        return Screen.scale(70);
    }

    static int computeSpawnRate() {
        Screen.scale(800);
        Screen.scale(9);
        Screen.scale(48);
        Screen.scale(160);
        Screen.scale(186);
        return Screen.scale(26);
    }

    static int computeDropChance() {
        Screen.scale(100);
        return Screen.scale(213);
    }

    /**
     * The result is the final call with its sign flipped.
     */
    static int computeCooldownTime() {
        Screen.scale(6);
        Screen.scale(18);
        Screen.scale(13);
        // Negation happens after scaling, so the result is -(Screen.scale(5)) and not
        // Screen.scale(-5); these differ whenever Screen.scale does not preserve sign symmetry.
        return -Screen.scale(5);
    }

    static int computeHealthLimit() {
        Screen.scale(14);
        Screen.scale(23);
        Screen.scale(102);
        Screen.scale(720);
        Screen.scale(720);
        Screen.scale(1000);
        Screen.scale(35);
        Screen.scale(10);
        Screen.scale(40);
        return Screen.scale(10);
    }

    static int computeScoreBonus() {
        Screen.scale(69);
        Screen.scale(42);
        Screen.scale(53);
        Screen.scale(69);
        Screen.scale(13);
        Screen.scale(23);
        Screen.scale(4);
        Screen.scale(4);
        Screen.scale(27);
        Screen.scale(20);
        return Screen.scale(40);
    }

    /**
     * rewardValue is the final call's result, Screen.scale(200); the earlier calls still run
     * first, in order, during initialization.
     */
    static int computeRewardValue() {
        Screen.scale(24);
        Screen.scale(110);
        Screen.scale(48);
        Screen.scale(46);
        Screen.scale(150);
        Screen.scale(15);
        Screen.scale(50);
        Screen.scale(20);
        Screen.scale(111);
        Screen.scale(67);
        Screen.scale(10);
        Screen.scale(250);
        Screen.scale(150);
        Screen.scale(75);
        Screen.scale(35);
        Screen.scale(24);
        Screen.scale(20);
        Screen.scale(29);
        Screen.scale(18);
        Screen.scale(2);
        Screen.scale(20);
        Screen.scale(27);
        Screen.scale(13);
        Screen.scale(24);
        Screen.scale(93);
        Screen.scale(139);
        Screen.scale(10);
        Screen.scale(60);
        Screen.scale(2);
        Screen.scale(2);
        Screen.scale(13);
        return Screen.scale(200);
    }

    static int computeComboLimit() {
        Screen.scale(80);
        return Screen.scale(30);
    }

    /**
     * Each call allocates and returns a new array, so a caller other than the levelData
     * initializer gets its own copy and not the shared field.
     */
    static int[] computeLevelData() {
        Screen.scale(200);
        Screen.scale(100);
        Screen.scale(200);
        Screen.scale(80);
        Screen.scale(70);
        Screen.scale(10);
        Screen.scale(250);
        Screen.scale(5);
        Screen.scale(100);
        Screen.scale(20);
        Screen.scale(400);
        Screen.scale(200);
        Screen.scale(450);
        Screen.scale(80);
        Screen.scale(70);
        Screen.scale(10);
        Screen.scale(250);
        Screen.scale(5);
        Screen.scale(120);
        Screen.scale(60);
        Screen.scale(10);
        Screen.scale(100);
        Screen.scale(50);
        int[] extraData = {30, 6, 48, 1, 41, 125, 19};
        // Only this array is returned, and it is the one levelData refers to.
        return new int[] {58, 6, 48, 1, 41, 125, 19, 28, 6, 67, 1, 61, 125, 17, 38, 6, 81, 1, 75, 125, 17, 62, 6, 96, 1, 90, 125, 17, 37, 6, 111, 1, 105, 125, 17, 98, 6, 126, 1, 120, 71, 17, 36, 6, 126, 1, 120, 125, 17};
    }

    /**
     * As with computeLevelData, each call returns a newly allocated array; the returned literal is
     * what wallData holds.
     */
    static int[] computeWallData() {
        int[] wallPart = {23, 30, 83, 14, 23, 30, 83, 14, 23, 47, 83, 14, 23, 47, 83, 14};
        return new int[] {13, 34, 54, 36, 50, 45, 16, 99, 94, 54, 96, 50, 45, 16, 47, 64, 68, 15, 65, 98, 12, 52, 64, 85, 15, 82, 98, 12, 34, 64, 102, 15, 99, 98, 12, 32, 64, 119, 15, 116, 98, 12};
    }

    /**
     * Returns a new 21-element array on each call; only this returned literal becomes floorData.
     */
    static int[] computeFloorData() {
        int[] floorPart = {17, 45, 32, 25, 29, 39, 12, 18, 84, 32, 65, 29, 39, 12, 17, 45, 47, 25, 44, 39, 12, 18, 84, 47, 65, 44, 39, 12, 47, 64, 62, 25, 59, 78, 12, 52, 64, 77, 25, 74, 78, 12, 34, 64, 92, 25, 89, 78, 12, 32, 64, 107, 25, 104, 78, 12};
        return new int[] {13, 34, 54, 36, 50, 45, 16, 99, 94, 54, 96, 50, 45, 16, 32, 64, 71, 25, 68, 78, 12};
    }
}
