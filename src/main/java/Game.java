/*
 * Holds the game's shared state as static fields of one canvas class, fills its fixed lookup
 * tables once when the class loads, and switches the active screen through setState. Nearly every
 * field is static, so all code reads and writes one shared copy whichever Game object exists, and
 * the static instance field can point at the canvas. Initializers written on the field
 * declarations run first, in source order, and the static block runs after them. Fields that have
 * no initializer and are not set in the block keep Java's defaults of zero, false or null.
 * setState touches only currentScreen, actionFlag, paused and, for screen 16, the unit list and
 * fadeY.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Main game canvas: static state, lookup tables and static setup of the game, plus a method that
// switches the active screen.
public final class Game extends Canvas implements Runnable {
    /**
     * currentState, screenState and currentScreen are three separate fields. setState writes only
     * currentScreen and leaves the other two as they were.
     */
    private static int currentState;
    public static int screenState;
    public static int currentScreen;
    static boolean paused;
    private static boolean flagQ2;
    private static int frameCount;
    private static int fadeTimer;
    private static int pendingArg1;
    private static int lastIndex;
    private static boolean flagR;
    private static int transitionType;
    private static int actionParam;
    private static int cursorX;
    private static int cursorY;
    private static boolean flagS;
    private static boolean flagT;
    private static byte[] flags;
    /**
     * This is a blank final, so the static block must assign it exactly once, and the compiler
     * rejects any second assignment. Final covers only the reference, so its elements can still be
     * written.
     */
    public static final int[] colorPalette;
    public static final int[] dataTableB;
    public static final int[] dataTableC;
    private static int[] buffer;
    public static final int[] menuIconsE;
    private static int[] itemIds;
    private static int[] keyBuffer;
    public static int[] activeItems;
    private static int[] buttonFlags;
    private static int cursor;
    private static int scrollOffset;
    private static int slotCount;
    private static int pageSize;
    private static int actionFlag;
    private static int loadProgress;
    private static boolean flagU;
    private static boolean flagV;
    public static boolean menuVisible;
    private static boolean actionPending;
    private static int menuMode;
    private static int lastKey;
    private static String loadText;
    static int cameraX;
    private static boolean backAllowed;
    static int cameraY;
    private static int[] menuItems;
    private static int coins;
    private static int hoverX;
    private static int energy;
    private static int ammo;
    private static boolean confirmFlag;
    /**
     * Starts null, and the static block sets it to null again, so any code that reads it before
     * another assignment must handle null.
     */
    static DialogBox activeDialog;
    static byte[][] cachedBlocks;
    public static boolean busy;
    public static boolean alternateMode;
    static boolean flagZ;
    public static boolean dirtyFlagD;
    public static boolean debugMode2;
    static boolean flagA;
    private static boolean flagB;
    private static byte[][] animTable;
    private static int lastChoice;
    private static boolean flagC;
    // scene is activeScene, the hero, declared in Game.2.java
    static int cursorIndex;
    static int stage;
    private static int difficulty;
    static byte[] dataBuffer;
    private static byte[] dirTable;
    public static final byte[][] frameTable;
    private static byte[][] commandTable;
    private static boolean[] enabledFlags;
    // currentMission is Game.2's bossFrame, wonStage its doubleUpdate, elapsedB its pauseStartTime
    public static Unit[] actors;
    private static Unit[] actorPool;
    static boolean lostStage;
    private static long lastTickMillis;
    private static long elapsedA;
    public static Cinematic activeMessage;
    public static boolean flagH;
    public static byte[][][] animFrames;
    public static short[] frameDelays;
    static final byte[] byteTable;
    public static boolean firstRun;
    public static int recordIndex;
    private static boolean compressedFlag;
    private static int freezeTimer;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static short[] columnMap;
    private static short[] headingBuffer;
    private static int[] buffers2;
    private static int[] dstRowStart;
    public static boolean fadeActive;
    public static int elapsedTicks;
    public static int fadeToColor;
    public static int fadeStep;
    private static int pendingMode;
    // sceneLimit is Game.2's warningAlpha
    private static int actionTimer;
    public static int bonusIndex;
    public static Entity engine;
    public static final int[] bitMasks;
    static int blockCount;
    static int heldKeys;
    static int combinedKeys;
    static int keyMask;
    static int inputFlags;
    private static int actionKeys;
    private static int clearMask;
    private static int holdStart;
    static int holdFrames;
    public static int[] geometryBounds;
    public static int[] geometryBounds2;
    public static int cameraX2;
    public static int cameraY2;
    public static int quarterTurn2;
    private static int healthValue;
    private static int savedCameraY;
    private static int powerValue;
    private static int shakeY;
    public static int goldEarned;
    public static int gemsEarned;
    public static int bonusGold;
    public static int bgOffsetX;
    private static int introTimer;
    private static int outroTimer;
    private static int shakeY2;
    public static TileMap selectedItem;
    private static TileMap filterCache;
    private static int unlockCount;
    public static Entity leftMission;
    public static Entity backCache;
    private static int deadline;
    private static long lastSaveTime;
    private static long lastLoadTime;
    public static int frameCounter2;
    public static int tileSize;
    private static int cameraLock;
    public static int zoom;
    private static int[] directionKeys;
    private static int spawnCounter;
    private static int spawnLimit;
    private static int dstWidth;
    private static int dstHeight;
    private static int enemyCount;
    public static int hitPoints;
    public static int prevSelection;
    public static int hoverSlot;
    private static int[] comboKeys;
    private static int comboIndex;
    private static boolean cheatsActive;
    private static boolean debugMode;
    private static int cheatIndex;
    private static int cheatIndex2;
    public static boolean[] cheatEnabled;
    private static String[] cheatNames;
    private static int[] sprayRects;
    private static boolean[] sprayEnabled;
    private static int[] gateRects;
    private static boolean[] gateEnabled;
    private static int[] hitboxTable;
    private static boolean[] hitboxFlags;
    private static int[] coinRects;
    private static boolean[] coinEnabled;
    private static int[] animBoxes;
    private static boolean[] animFlags;
    private static int[] doorRects;
    private static boolean[] doorEnabled;
    private static int[] spikeRects;
    private static boolean[] spikeEnabled;
    private static int[] ladderRects;
    private static boolean[] ladderEnabled;
    private static int[] exitBoxes;
    private static boolean[] exitFlags;
    private static boolean flagG;
    private static boolean enabled;
    private static int lastKey2;
    private static String pendingText;
    private static boolean flagI;
    private static int animPhase;
    private static int[] rankColumn;
    private static int[] rankRow;
    private static int[] blockPixels;
    private static int[] rankHeight;
    private static short[] levelTimeLimits;
    private static short[][] starThresholds;
    public static boolean soundOn;
    static final short[][] costTable;
    static final short[][] bonusTable;
    private static short[] bonusThresholds;
    private static short[] bonusCosts;
    static final short[] bonusStages;
    private static short[][] slotCosts;
    public static int sceneWidth;
    public static int stateFlags;
    private static boolean flagJ;
    public static TileMap[] spriteSheets;
    private static TileMap[] animations;
    private static String currentLabel;
    private static int drawPhase;
    private static int backgroundMode;
    public static short[] textWidths;
    public static boolean needsRedraw;
    private static boolean cameraLocked;
    private static boolean debugVisible;
    private static int fontHeight;
    private static int fontWidth;
    private static long fpsTimestamp;
    private static Image logoImage;
    private static int lastActionTick;
    private static int idleLimit;
    private static int lastStatus;
    public static Graphics screenGraphics = null;
    private static Graphics backBuffer = null;
    public static Graphics overlayGraphics = null;
    // debugSkip is suspended and exitCode is threadState, both declared in Game.12.java
    private static long currentTime;
    private static long lastPaintTime;
    private static boolean forceRedraw;
    /**
     * The width and height are copied from Config once, at class load. They do not follow any
     * later change to the Config values.
     */
    static int screenWidth = Config.screenWidth;
    static int screenHeight = Config.screenHeight;
    private static Display display;
    private static boolean flagN;
    private static MIDlet midlet;
    /**
     * This is the time per frame in whole milliseconds, found by integer division. For example,
     * Config.fps of 20 gives 50 and 30 gives 33, with the remainder dropped. A Config.fps of zero
     * would throw ArithmeticException during class initialization.
     */
    private static int frameInterval = 1000 / Config.fps;
    /**
     * This is the only instance field declared here, so each Game object keeps its own copy while
     * everything else is shared.
     */
    private long lastFrameTime;
    private static int nextSound = -1;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    /**
     * Starts true while the other drawing fields start null, so the first paint can be told apart
     * from later ones.
     */
    private static boolean firstPaint = true;
    static int frameDelta;
    private static long idleTime;
    private static int accumulatedTime;
    static int frameCounter;
    static Game instance;
    private static boolean dirty = false;
    private static String playerName = null;
    private static byte[] nameBytes;
    private static byte[] scoreBytes;
    private static int bitMask;
    private static int shakeOffsetY;
    private static int shakeTimerX;
    private static int shakeTimerY;
    private static int shakeTimerZ;
    private static int shakeDuration;
    private static Hashtable cacheTable;
    private static Hashtable keyToDirMap;
    private static int fontSize = 25;
    private static int marginLeft = Config.marginLeft;
    private static int marginTop = Config.marginTop;
    private static int marginRight = Config.marginRight;
    private static int marginBottom = 0;
    private static boolean flagQ = false;
    private static boolean flagR2 = true;
    private static int activeSlot = -1;
    /**
     * This is the number of angle steps, a power of two. With Config.angleBits of 8 it is 256, and
     * halfScale below is then 128.
     */
    static final int angleUnits = 1 << Config.angleBits;
    private static int halfScale = angleUnits >> 1;
    /**
     * No value is given here or in the static block, so it is null after class load until
     * something assigns it.
     */
    static Random random;
    static int gridCols;
    static int gridRows;
    static int gridOffsetX;
    static int gridOffsetY;
    static int gridSize;
    private static int[] colorTable;
    private static int[] saveSlotsB;
    private static int[] atanTable;
    /**
     * fixedOne is the fixed-point unit, 1 shifted left by Config.fixedShift. The turn constants
     * below multiply by degrees before dividing by 360 to keep integer precision. For a shift of
     * 10, fixedOne is 1024, quarterTurn 256, halfTurn 512, halfTurn2 768 and fullTurn2 1024. The
     * product 360 * fixedOne must fit in an int, which holds up to a shift of 22.
     */
    static final int fixedOne = 1 << Config.fixedShift;
    static final int quarterTurn = 90 * fixedOne / 360;
    private static int halfTurn = 180 * fixedOne / 360;
    private static int halfTurn2 = 270 * fixedOne / 360;
    /**
     * This is equal to fixedOne, because multiplying by 360 and then dividing by 360 cancels
     * exactly.
     */
    static final int fullTurn2 = 360 * fixedOne / 360;
    /**
     * Subtraction binds tighter than shift, so the shift distance is 29 minus Config.angleBits.
     * Java uses only the low five bits of an int shift distance, and >> keeps the sign bit.
     */
    private static int angleMask = 1686629713 >> 29 - Config.angleBits;
    private static int[][] clipPoints;
    private static String resourceName;
    private static InputStream inputStream;
    private static int resourceLength;
    private static byte[] data;
    private static int dataOffset;
    private static int bytesRead;
    private static short decodeState;
    private static int[] decodeTable;
    private static short decodeSymbol;
    private static short[] probs;
    private static int rangeInputPos;
    static int soundIndex;
    private static boolean soundLoaded;
    private static byte[] outputBuffer;
    private static byte[][] soundData;
    private static byte[] soundBuffer;
    private static int soundLength;
    private static long lastVibrateTime;
    private static long vibrateDuration;
    private static byte[] textBytes;
    private static int textOffset;
    private static short[] textOffsets;
    private static long textTimestamp;
    private static int cursor2;
    private static int textLength;
    private static String encoding;
    private static byte[] keyBytes;
    private static int[] stringOffsets;
    private static String[] strings;
    private static int[] stringIds;
    private static byte[][] blockBytes;
    private static int[] blockOffsets;
    // blockIndex is the int[] declared in Game.15.java
    private static String[][] stringTables;
    private static RecordStore recordStore;
    private static int recordId;
    private static int[] saveSlots;
    private static int[][] saveTable;
    private static boolean featureLocked;
    static final boolean isTestBuild;
    private static boolean flagU2;
    static int bannerX;
    static int[][] bannerTable;
    static boolean bannerShown;
    static int bannerY;
    static int bannerWidth;
    static int bannerHeight;
    static int bannerTimer;
    static Image backgroundImage;
    static Graphics offscreenGraphics;
    static Image frontImage;
    static int fadeX;
    static int fadeY;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutStep;
    private static int layoutCount;
    private static int layoutIndex;
    private static boolean layoutDirty;
    private static boolean layoutReady;
    private static boolean layoutVisible;
    private static int layoutMode;
    private static int[] rowX;
    private static int[] rowY;
    private static int[] rowWidth;
    private static int[] rowHeight;
    private static int[] rowColor;
    private static int[] rowState;
    private static int[] rowTimer;
    private static boolean[] rowVisible;
    private static boolean[] rowSelected;
    private static boolean[] rowEnabled;

    static {
        // This is a 2 by 2 array created once, with every entry zero after class load.
        clipPoints = new int[2][2];
        cursor2 = 0;
        encoding = "UTF-8";
        // This is true only when Config.lockFeatures is set and at least one of the listed variant
        // flags is also set. If lockFeatures is false, the variant flags do not matter.
        featureLocked = Config.lockFeatures && (Config.lockedVariantAlpha || Config.lockedVariantBeta
                || Config.lockedVariantGamma || Config.lockedVariantDelta || Config.lockedVariantEpsilon
                || Config.lockedVariantZeta || Config.sharedVariantAlpha || Config.sharedVariantBeta);
        // Both shared variants appear here and in featureLocked. With lockFeatures on, either
        // shared variant makes both fields true at once.
        isTestBuild = Config.sharedVariantAlpha || Config.sharedVariantBeta || Config.testVariantAlpha
                || Config.testVariantBeta || Config.testVariantGamma || Config.testVariantDelta;
        flagU2 = false;
        bannerX = 0;
        bannerTable = null;
        backgroundImage = null;
        offscreenGraphics = null;
        frontImage = null;
        fadeX = 0;
        fadeY = 0;
        // pendingArg1, lastIndex and the other -1 starts, such as lastChoice, prevSelection and
        // hoverSlot, begin outside every array index range. This keeps them distinct from the
        // default 0, which is a valid first index.
        pendingArg1 = -1;
        lastIndex = -1;
        flagR = false;
        // colorPalette, dataTableC and menuIconsE each hold seven entries, and dataTableB holds
        // ten. Their lengths are fixed here, so any index must stay below these counts.
        colorPalette = new int[]{267, 62, 268, 63, 66, 69, 75};
        dataTableB = new int[]{238, 239, 240, 241, 242, 243, 244, 245, 246, 247};
        dataTableC = new int[]{105, 100, 269, 101, 70, 60, 333};
        buffer = new int[]{229, 101, 60};
        // unused local tables
        int[] spareIds = {34, 35};
        int[] spareFrames = {6, 7};
        menuIconsE = new int[]{30, 291, 91, 46, 90, 73, 71};
        itemIds = new int[]{47, 48, 49};
        (new int[1])[0] = 10;
        // keyBuffer gets six zeroed slots and buttonFlags gets twenty. Their sizes never change
        // after class load.
        keyBuffer = new int[6];
        buttonFlags = new int[20];
        flagU = false;
        confirmFlag = false;
        cachedBlocks = null;
        // These are 48 pairs whose second value is always 1. The first 19 pairs are {1, 1}, and
        // from index 19 on the first value ranges from 2 to 5. Valid row indexes are 0 to 47.
        animTable = new byte[][]{{1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1},
                {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {2, 1}, {4, 1}, {2, 1}, {2, 1}, {2, 1},
                {2, 1}, {2, 1}, {4, 1}, {2, 1}, {2, 1}, {5, 1}, {3, 1}, {2, 1}, {4, 1}, {2, 1}, {2, 1}, {4, 1}, {5, 1},
                {2, 1}, {5, 1}, {2, 1}, {5, 1}, {2, 1}, {4, 1}, {3, 1}, {2, 1}, {5, 1}, {2, 1}, {2, 1}};
        lastChoice = -1;
        flagC = false;
        activeScene = null;
        cursorIndex = 0;
        stage = 0;
        // difficulty starts at 1 rather than the default 0, while stage and cursorIndex start at
        // 0.
        difficulty = 1;
        dataBuffer = null;
        // This holds ten bytes, each 0, 1 or 2, with the 2 at index 5.
        dirTable = new byte[]{0, 0, 1, 0, 0, 2, 0, 1, 0, 0};
        // There are ten rows. Rows 2 and 7 have length zero and every other row has twelve bytes.
        // Reading any index of rows 2 or 7 throws ArrayIndexOutOfBoundsException, so code indexing
        // this table must check the row length or avoid those rows.
        frameTable = new byte[][]{{1, 0, 3, 0, 2, 1, 3, 10, 0, 2, 0, 20}, {1, 0, 3, 0, 2, 1, 9, 10, 0, 2, 6, 20}, new byte[0],
                {1, 3, 3, 0, 2, 4, 15, 10, 0, 5, 12, 20}, {1, 6, 3, 0, 2, 7, 21, 10, 0, 8, 18, 20},
                {1, 3, 3, 0, 2, 1, 27, 10, 0, 2, 24, 20}, {1, 3, 3, 0, 2, 9, 33, 10, 0, 10, 30, 20}, new byte[0],
                {1, 6, 3, 0, 2, 7, 39, 10, 0, 8, 36, 20}, {1, 0, 3, 0, 2, 9, 45, 10, 0, 10, 42, 20}};
        // There are 22 triples. The first 17 have the form {12, i, i} for i from 0 to 16. The last
        // five use first values 30, 26 and 32, and their third values run 17, 18, 19, 20, 20, so
        // the final two share 20.
        commandTable = new byte[][]{{12, 0, 0}, {12, 1, 1}, {12, 2, 2}, {12, 3, 3}, {12, 4, 4}, {12, 5, 5}, {12, 6, 6},
                {12, 7, 7}, {12, 8, 8}, {12, 9, 9}, {12, 10, 10}, {12, 11, 11}, {12, 12, 12}, {12, 13, 13},
                {12, 14, 14}, {12, 15, 15}, {12, 16, 16}, {30, 0, 17}, {30, 1, 18}, {26, 0, 19}, {32, 0, 20},
                {32, 1, 20}};
        enabledFlags = null;
        doubleUpdate = false;
        lostStage = false;
        lastTickMillis = 0L;
        elapsedA = 0L;
        pauseStartTime = 0L;
        // This is sixteen bytes, so valid indexes run from 0 to 15.
        byteTable = new byte[]{8, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1};
        firstRun = true;
        recordIndex = 0;
        int[] spareSeeds = {-1027423550, -1229539658, -2021161081};
        compressedFlag = false;
        freezeTimer = 0;
        // These scratch arrays are allocated once at fixed sizes, 800 shorts for columnMap and 480
        // entries for each of the other three. Any index past those sizes throws rather than
        // growing the array.
        columnMap = new short[800];
        headingBuffer = new short[480];
        buffers2 = new int[480];
        dstRowStart = new int[480];
        pendingMode = 0;
        warningAlpha = 60;
        actionTimer = 0;
        bonusIndex = 0;
        engine = null;
        // There are ten masks, each with one or two bits set. For example, 1028 is 1024 plus 4 and
        // 2304 is 2048 plus 256, so one mask can match either of two bits.
        bitMasks = new int[]{1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512};
        geometryBounds = new int[4];
        geometryBounds2 = new int[4];
        cameraX2 = 0;
        cameraY2 = 0;
        quarterTurn2 = 0;
        healthValue = 0;
        savedCameraY = 0;
        powerValue = 0;
        shakeY = 0;
        goldEarned = 0;
        introTimer = 0;
        outroTimer = 0;
        shakeY2 = 0;
        unlockCount = 0;
        leftMission = null;
        backCache = null;
        deadline = 3;
        lastSaveTime = 0L;
        lastLoadTime = 0L;
        frameCounter2 = 0;
        cameraLock = 0;
        zoom = 0;
        // This holds twelve entries, every one also found in bitMasks. Several values appear twice
        // in a row, such as 2304 at indexes 2 and 3.
        directionKeys = new int[]{8256, 512, 2304, 2304, 128, 4112, 4112, 2, 1028, 1028, 8, 8256};
        enemyCount = 0;
        hitPoints = 0;
        prevSelection = -1;
        hoverSlot = -1;
        // This is a fixed sequence of seven key values, and comboIndex can walk through it
        // position by position.
        comboKeys = new int[]{524288, 4, 1, 2, 2, 1, 256};
        cheatIndex2 = 0;
        // cheatEnabled and cheatNames both hold 15 entries. The labels at indexes 12, 13 and 14
        // repeat those at 1, 4 and 5, so the same label names two separate flags.
        cheatEnabled = new boolean[15];
        cheatNames = new String[]{"FPS", "Unlock Levels", "FastMove", "OBJ ID And Maker", "Unlimited coins",
                "Unlimited Energy", "Invincible", "Mission Complete", "Mission Failed", "Add Enemy Pressing RS",
                "Super Attack", "Enable All Skills", "Unlock Levels", "Unlimited coins", "Unlimited Energy"};
        // Each of these int tables is laid out in records of five ints, many ending in -1, -1.
        // Every companion boolean array has ten entries no matter how many records its table
        // holds.
        sprayRects = new int[]{0, 9, 365, -1, -1};
        sprayEnabled = new boolean[]{false, false, false, false, false, false, false, false, false, false};
        gateRects = new int[]{3, 0, -1, -1, -1};
        gateEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true};
        // There are fifty ints, or ten five-int records. The first values run 0, 0, 1, 1 up to 4,
        // 4, and the second and third values alternate between the pairs 63/68 and 129/129.
        hitboxTable = new int[]{0, 63, 68, -1, -1, 0, 129, 129, -1, -1, 1, 63, 68, -1, -1, 1, 129, 129, -1, -1, 2, 63, 68, -1,
                -1, 2, 129, 129, -1, -1, 3, 63, 68, -1, -1, 3, 129, 129, -1, -1, 4, 63, 68, -1, -1, 4, 129, 129, -1, -1};
        hitboxFlags = new boolean[]{false, false, false, false, false, false, false, false, false, false};
        coinRects = new int[]{0, 87, 95, -1, 0, 0, 111, 121, -1, 0, 0, 132, 135, -1, -1};
        coinEnabled = new boolean[]{false, false, false, false, false, false, false, false, false, false};
        animBoxes = new int[]{0, 0, -1, -1, 0, 0, 107, 128, -1, 1, 0, 154, 155, -1, 5};
        animFlags = new boolean[]{true, false, false, false, false, false, false, false, false, false};
        // doorRects holds seven five-int records, spikeRects five and ladderRects four. In every
        // record the first value is the same for the whole table, 1 for doors and 0 for the
        // others.
        doorRects = new int[]{1, 5, 5, -1, -1, 1, 7, 7, -1, -1, 1, 9, 10, -1, -1, 1, 14, 24, -1, -1, 1, 27, 32, -1, -1, 1, 30,
                30, -1, -1, 1, 63, 65, -1, -1};
        doorEnabled = new boolean[]{false, false, false, false, false, false, false, false, false, false};
        spikeRects = new int[]{0, 1, 6, -1, -1, 0, 21, 22, -1, -1, 0, 26, 26, -1, -1, 0, 122, 122, -1, -1, 0, 119, 119, -1, -1};
        spikeEnabled = new boolean[]{false, false, false, false, false, false, false, false, false, false};
        ladderRects = new int[]{0, 3, 78, -1, -1, 0, 242, 253, -1, -1, 0, 295, 295, -1, -1, 0, 368, 381, -1, -1};
        ladderEnabled = new boolean[]{false, false, false, false, false, false, false, false, false, false};
        exitBoxes = new int[]{0, 0, -1, -1, 1, 0, 0, -1, -1, 4};
        exitFlags = new boolean[]{false, true, false, false, true, false, false, false, false, false};
        flagG = false;
        lastKey2 = -1;
        pendingText = null;
        rankHeight = new int[]{263, 295, 261, 262, 264, 536871177};
        // Both tables hold ten entries. Each starThresholds row decreases strictly from left to
        // right, for example 10000, 8000, 6000 in row 0.
        levelTimeLimits = new short[]{6, 6, 3, 8, 9, 6, 11, 3, 10, 10};
        starThresholds = new short[][]{{10000, 8000, 6000}, {6000, 4000, 2000}, {7000, 5000, 3000}, {8500, 6000, 4000},
                {5500, 4000, 3000}, {7000, 5000, 3000}, {7000, 5000, 3000}, {8000, 5000, 3000}, {9000, 7000, 5000},
                {8000, 5000, 3000}};
        // All three rows are the same {200, 300, 500}, so the row index does not change the value
        // read. bonusTable has three rows of five entries each.
        costTable = new short[][]{{200, 300, 500}, {200, 300, 500}, {200, 300, 500}};
        bonusTable = new short[][]{{285, 270, 271, 272, 273}, {286, 274, 275, 276, 277}, {287, 278, 279, 280, 281}};
        short[][] spareIcons = {{49, 50, 51}, {52, 53, 54}};
        // bonusThresholds and bonusCosts hold the same four values, but they are separate arrays,
        // so writing one leaves the other unchanged. bonusStages steps by 30 from 0 to 90.
        bonusThresholds = new short[]{0, 200, 500, 1000};
        bonusCosts = new short[]{0, 200, 500, 1000};
        bonusStages = new short[]{0, 30, 60, 90};
        // The values are consecutive, so row r, column c holds 300 + 3r + c. For example, row 2,
        // column 1 gives 307.
        slotCosts = new short[][]{{300, 301, 302}, {303, 304, 305}, {306, 307, 308}};
        logoImage = null;
        lastActionTick = 0;
        idleLimit = 5000;
        lastStatus = -1;
    }

    // Switches the active screen; entering screen 16 releases every unit of kind 17.
    public static void setState(int state) {
        // actionFlag is cleared on every switch, before the screen value changes.
        actionFlag = 0;
        currentScreen = state;
        // Only screen 16 runs the cleanup below. Any other value just records the screen and sets
        // paused.
        if (state == 16) {
            // This scans entries 0 to Unit.count - 1 of Unit.activeActors, so each of those
            // entries must be non-null or the kind read throws NullPointerException. For example,
            // with kinds 17, 4 and 17, the first and third units are released.
            for (int i = 0; i < Unit.unitCount; i++) {
                if (Unit.allUnits[i].kind2 == 17) {Unit.allUnits[i].release();}
            }
            // The selection is cleared after the loop, so no selected unit is kept when screen 16
            // starts, whether or not it was released.
            Unit.lastSelected = null;
            // fadeY is set only on the way into screen 16. For other screens it keeps its current
            // value.
            fadeY = 1;
        }
        // paused is set for every state, including 16. For example, setState(5) leaves
        // currentScreen 5, actionFlag 0 and paused true.
        paused = true;
    }
}
