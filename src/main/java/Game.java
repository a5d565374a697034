/*
 * Holds the game's shared state as static fields of one canvas class, fills its fixed lookup
 * tables once when the class loads, and switches the active screen through setState. Nearly every
 * field is static, so all code reads and writes one shared copy whichever Game object exists, and
 * the static instance field can point at the canvas. Initializers written on the field
 * declarations run first, in source order, and the static block runs after them. Fields that have
 * no initializer and are not set in the block keep Java's defaults of zero, false or null.
 * setState touches only nextScreen, queuedAction, screenSwitchPending and, for screen 16, the unit list and
 * offscreenOnce.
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
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.Command;


// Main game canvas: static state, lookup tables and static setup of the game, plus a method that
// switches the active screen.
public final class Game extends Canvas implements Runnable {
    /**
     * previousScreen, screenState and nextScreen are three separate fields. setState writes only
     * nextScreen and leaves the other two as they were.
     */
    private static int previousScreen;
    public static int screenState;
    public static int nextScreen;
    static boolean screenSwitchPending;
    private static boolean screenEntryPending;
    private static int frameCount;
    private static int screenTime;
    private static int leftSoftkeyId;
    private static int rightSoftkeyId;
    private static boolean flagR;
    private static int transitionType;
    private static int targetState;
    private static int cursorX;
    private static int loadingDuration;
    private static boolean loadCompletionPending;
    private static boolean loadingDone;
    /**
     * Per-slot request bits read by prepareResource: bits 0 and 2 request a load, bits 1 and 3
     * request an unload, and zero means nothing is pending.
     */
    private static byte[] flags;
    /**
     * This is a blank final, so the static block must assign it exactly once, and the compiler
     * rejects any second assignment. Final covers only the reference, so its elements can still be
     * written.
     */
    public static final int[] mainMenuEntries;
    public static final int[] stageSelectEntries;
    public static final int[] pauseMenuEntries;
    private static int[] buffer;
    public static final int[] optionsEntries;
    private static int[] difficultyEntries;
    /**
     * Indexed by the start argument of setEntries to give the cursor position a list opens at.
     */
    private static int[] savedSelections;
    /**
     * Working copy of the list entries: the low 28 bits hold an entry id and bit 31 marks the
     * entry. It must be at least as long as any array passed to setEntries, because nothing here
     * resizes it.
     */
    /**
     * Packed entries of the current menu; slotCount says how many are in use, and every
     * navigation, draw and edit method indexes this array.
     */
    private static int[] menuEntries;
    private static int cursor;
    /**
     * First visible entry; setEntries moves it so the cursor is on the last visible row when the
     * cursor starts past the first page.
     */
    private static int scrollOffset;
    private static int slotCount;
    /**
     * Number of entries visible at once.
     */
    private static int pageSize;
    private static int queuedAction;
    /**
     * Index of the entry that drawSelectionPulse is currently flashing.
     */
    private static int flashEntry;
    private static boolean flagU;
    /**
     * While set, handleInput ignores every key.
     */
    private static boolean dialogActive;
    public static boolean menuVisible;
    private static boolean actionPending;
    private static int dialogType;
    private static int dialogId;
    private static String dialogText;
    /**
     * In dialogs this holds the value passed as timer, or 3 for the slot screen.
     */
    // cameraX is the modal choice.
    static int cameraX;
    private static boolean backAllowed;
    /**
     * Height in pixels of the laid-out dialog text: textWidths[0] times the line height of
     * spriteSheets[1].
     */
    static int cameraY;
    private static int[] dialogItems;
    private static int flashTextY;
    private static int flashBoxY;
    private static int flashItem;
    /**
     * Count of usable dialog entries: 2 for the load screen, and for the slot screen items.length,
     * less one unless alternateMode is set.
     */
    private static int dialogChoiceCount;
    private static boolean confirmFlag;
    /**
     * Starts null, and the static block sets it to null again, so any code that reads it before
     * another assignment must handle null.
     */
    static DialogBox activeDialog;
    /**
     * Lazy cache indexed by block id and filled by ensureBlockLoaded.
     */
    static byte[][] cachedBlocks;
    /**
     * When true, markEntry skips the replacement of entry 267.
     */
    public static boolean busy;
    public static boolean alternateMode;
    static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean debugMode2;
    static boolean musicEnabled;
    private static boolean flagB;
    private static byte[][] cuePriorities;
    private static int lastCue;
    private static boolean flagC;
    static int progressStage;
    /**
     * Current stage number. It indexes the per-stage boolean tables and is matched against the
     * fifth int of each region record, so it must be a valid index into every one of those boolean
     * arrays.
     */
    static int stage;
    private static int difficulty;
    static byte[] dataBuffer;
    /**
     * Per-stage status indexed by stage: 1 means done, 2 means active.
     */
    private static byte[] stageKinds;
    public static final byte[][] frameTable;
    private static byte[][] moduleDataBlocks;
    private static boolean[] enabledFlags;
    public static Unit[] actors;
    private static Unit[] actorPool;
    static boolean stageWon;
    private static long levelStartTime;
    private static long pausedDuration;
    public static Cinematic activeMessage;
    public static boolean flagH;
    public static byte[][][] cinematicScripts;
    public static short[] cinematicIds;
    static final byte[] operandLengths;
    public static boolean zoomingIn;
    public static int recordIndex;
    private static boolean compressedFlag;
    private static int freezeTimer;
    /**
     * Source and destination sizes from the last scaleBitmap call; the lookup tables are rebuilt
     * only when one of these four differs.
     */
    private static int scaledSrcWidth;
    private static int scaledSrcHeight;
    private static int scaledDstWidth;
    private static int scaledDstHeight;
    /**
     * For each destination column, the source column it samples; it must hold at least dstW entries.
     */
    private static short[] columnMap;
    /**
     * For each destination row, the source row it samples; this and the next two arrays need at
     * least dstH entries.
     */
    private static short[] rowMap;
    private static int[] srcRowStart;
    private static int[] dstRowStart;
    public static boolean fadeActive;
    public static int fadeColor;
    public static int fadeToColor;
    public static int fadeStep;
    private static int screenFlashFrames;
    // sceneLimit is Game.2's warningAlpha
    private static int warningBorderFrames;
    public static int introPhase;
    public static Entity introEntity;
    public static final int[] bitMasks;
    static int framePressedKeys;
    static int pendingPressedKeys;
    static int combinedKeys;
    static int keyMask;
    static int inputFlags;
    private static int frameReleasedKeys;
    private static int pendingReleasedKeys;
    private static int holdStart;
    static int holdFrames;
    public static int[] geometryBounds;
    public static int[] geometryBounds2;
    public static int shownCameraX;
    public static int shownCameraY;
    public static int quarterTurn2;
    private static int savedCameraX;
    private static int savedCameraY;
    private static int powerValue;
    private static int shakeY;
    public static int goldEarned;
    public static int gemsEarned;
    public static int bonusGold;
    public static int backgroundScrollX;
    private static int introTimer;
    private static int outroTimer;
    private static int cameraShakeY;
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
    /**
     * Countdown for the selection flash: 3, 2 and 1 draw black, red and black, and 0 means no
     * flash.
     */
    private static int flashStepsLeft;
    public static int hitPoints;
    public static int prevSelection;
    public static int hoverSlot;
    private static int[] comboKeys;
    private static int comboIndex;
    private static boolean cheatsActive;
    private static boolean cheatMenuOpen;
    private static int cheatIndex;
    private static int cornerTapCount;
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
    private static boolean redrawLoadingLayer;
    private static boolean enabled;
    private static int lastKey2;
    private static String urlSupport;
    private static boolean switchAfterFlash;
    private static int animPhase;
    private static int[] rankColumn;
    private static int[] resultState;
    private static int[] blockPixels;
    private static int[] resultLines;
    private static short[] levelTimeLimits;
    private static short[][] starThresholds;
    public static boolean soundOn;
    static final short[][] costTable;
    static final short[][] bonusTable;
    private static short[] healthTierBonuses;
    private static short[] energyTierBonuses;
    static final short[] tierPercentBonuses;
    private static short[][] upgradeTextIds;
    public static int languageId;
    public static int stateFlags;
    private static boolean pauseHandled;
    public static TileMap[] spriteSheets;
    private static TileMap[] animations;
    private static String currentLabel;
    /**
     * Fade direction: positive ramps backgroundMode up to 600, negative ramps it down to 0, and
     * zero means idle.
     */
    private static int drawPhase;
    private static int backgroundMode;
    public static short[] textWidths;
    public static boolean needsRedraw;
    private static boolean cameraLocked;
    private static boolean debugVisible;
    private static int fpsFrameCount;
    private static int framesPerSecond;
    private static long fpsTimestamp;
    private static Image logoImage;
    private static int lastActionTick;
    private static int idleLimit;
    private static int interruptedCue;
    // screenGraphics: Graphics context drawn to in the current frame
    public static Graphics screenGraphics = null;
    private static Graphics backBuffer = null;
    // overlayGraphics: Graphics passed to paint(), null outside it
    public static Graphics overlayGraphics = null;
    // currentTime: Time at beginning of current frame
    private static long currentTime;
    // lastPaintTime: Time of last paint event
    private static long lastPaintTime;
    private static boolean forceRedraw;
    /**
     * The width and height are copied from Config once, at class load. They do not follow any
     * later change to the Config values.
     */
    static int screenWidth = Config.screenWidth;
    static int screenHeight = Config.screenHeight;
    private static Display display;
    // paintBusy: True if inside the paint() method
    private static boolean paintBusy;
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
    // frameDelta: Time between frames, in ms
    static int frameDelta;
    // previousFrameTime: Time of the previous frame
    private static long previousFrameTime;
    // accumulatedTime: Time animated so far
    private static int accumulatedTime;
    // frameCounter: Number of frames painted so far
    static int frameCounter;
    static Game instance;
    private static boolean dirty = false;
    private static String playerName = null;
    private static byte[] previousKeyCounters;
    private static byte[] keyCounters;
    private static int bitMask;
    private static int shakeOffsetY;
    private static int shakeTimerX;
    private static int shakeTimerY;
    private static int shakeTimerZ;
    private static int inputWipeTime;
    private static Hashtable keyCodeTable;
    private static Hashtable keyToDirMap;
    private static int keyCount = 25;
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
    private static int[] cosineTable;
    private static int[] sqrtTable;
    private static int[] atanTable;
    /**
     * fixedOne is the fixed-point unit, 1 shifted left by Config.fixedShift. The turn constants
     * below multiply by degrees before dividing by 360 to keep integer precision. For a shift of
     * 10, fixedOne is 1024, quarterTurn 256, halfTurn 512, threeQuarterTurn 768 and fullTurn2 1024. The
     * product 360 * fixedOne must fit in an int, which holds up to a shift of 22.
     */
    static final int fixedOne = 1 << Config.fixedShift;
    static final int quarterTurn = 90 * fixedOne / 360;
    private static int halfTurn = 180 * fixedOne / 360;
    private static int threeQuarterTurn = 270 * fixedOne / 360;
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
    //現在ストリームを開いているリソース名
    //読み込みに使うストリーム
    //リソースの起動元
    //リソースが置いてある場所がメモリなどの場合に備えて起動し直せる状態を残しておく
    private static String resourceName;
    private static InputStream inputStream;
    private static int resourceSource;
    private static byte[] data;
    private static int dataOffset;
    //ストリーム内の現在の読み込み位置
    /**
     * Count of bytes consumed by read8 and readFully; it is never reset in this class.
     */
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
    /**
     * Value of currentTime before which vibrate ignores requests.
     */
    private static long lastVibrateTime;
    private static long vibrateDuration;
    private static byte[] textBytes;
    private static int textOffset;
    private static short[] textOffsets;
    private static long textTimestamp;
    private static int fillColorSlot;
    private static int textLength;
    private static String encoding;
    private static byte[] keyBytes;
    private static int[] stringOffsets;
    private static String[] strings;
    private static int[] stringIds;
    private static byte[][] blockBytes;
    private static int[] blockOffsets;
    private static String[][] stringTables;
    private static RecordStore recordStore;
    private static int recordId;
    private static int[] saveSlots;
    private static int[][] saveTable;
    private static boolean featureLocked;
    static final boolean isTestBuild;
    private static boolean backBufferReady;
    /**
     * Effect flag bits. 0x2000 selects scaling, 0x1000 alpha, 0x200 gray, 0x400 shade, 0x20 and
     * 0x40 the sprite effects, and 0x4000 replace. 0x5600 is the union of alpha, gray, shade and
     * replace, the effects that need a pre-transformed source. Setting 0x10000 or 0x20000 turns
     * off every effect except scaling.
     */
    static int effectFlags;
    /**
     * Effect parameters, one row per effect: 5 and 6 for the sprite effects, 9 gray, 10 shade, 12
     * alpha, 13 scale, 14 replace. In rows 9, 10, 12 and 13, column 0 chooses blending: 1 forces
     * it off, 2 forces it on, and any other value uses the caller's outline flag.
     */
    static int[][] effectParams;
    static boolean effectUsesAlpha;
    static int effectSourceWidth;
    static int bannerWidth;
    static int bannerHeight;
    static int bannerTimer;
    static Image backgroundImage;
    static Graphics offscreenGraphics;
    static Image frontImage;
    static int offscreenEffectFlags;
    static int offscreenOnce;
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
        fillColorSlot = 0;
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
        backBufferReady = false;
        effectFlags = 0;
        effectParams = null;
        backgroundImage = null;
        offscreenGraphics = null;
        frontImage = null;
        offscreenEffectFlags = 0;
        offscreenOnce = 0;
        // leftSoftkeyId, rightSoftkeyId and the other -1 starts, such as lastCue, prevSelection and
        // hoverSlot, begin outside every array index range. This keeps them distinct from the
        // default 0, which is a valid first index.
        leftSoftkeyId = -1;
        rightSoftkeyId = -1;
        flagR = false;
        // mainMenuEntries, pauseMenuEntries and optionsEntries each hold seven entries, and stageSelectEntries holds
        // ten. Their lengths are fixed here, so any index must stay below these counts.
        mainMenuEntries = new int[]{267, 62, 268, 63, 66, 69, 75};
        stageSelectEntries = new int[]{238, 239, 240, 241, 242, 243, 244, 245, 246, 247};
        pauseMenuEntries = new int[]{105, 100, 269, 101, 70, 60, 333};
        buffer = new int[]{229, 101, 60};
        optionsEntries = new int[]{30, 291, 91, 46, 90, 73, 71};
        difficultyEntries = new int[]{47, 48, 49};
        // savedSelections gets six zeroed slots and menuEntries gets twenty. Their sizes never change
        // after class load.
        savedSelections = new int[6];
        menuEntries = new int[20];
        flagU = false;
        confirmFlag = false;
        cachedBlocks = null;
        // These are 48 pairs whose second value is always 1. The first 19 pairs are {1, 1}, and
        // from index 19 on the first value ranges from 2 to 5. Valid row indexes are 0 to 47.
        cuePriorities = new byte[][]{{1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1},
                {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {2, 1}, {4, 1}, {2, 1}, {2, 1}, {2, 1},
                {2, 1}, {2, 1}, {4, 1}, {2, 1}, {2, 1}, {5, 1}, {3, 1}, {2, 1}, {4, 1}, {2, 1}, {2, 1}, {4, 1}, {5, 1},
                {2, 1}, {5, 1}, {2, 1}, {5, 1}, {2, 1}, {4, 1}, {3, 1}, {2, 1}, {5, 1}, {2, 1}, {2, 1}};
        lastCue = -1;
        flagC = false;
        hero = null;
        progressStage = 0;
        stage = 0;
        // difficulty starts at 1 rather than the default 0, while stage and progressStage start at
        // 0.
        difficulty = 1;
        dataBuffer = null;
        // This holds ten bytes, each 0, 1 or 2, with the 2 at index 5.
        stageKinds = new byte[]{0, 0, 1, 0, 0, 2, 0, 1, 0, 0};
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
        moduleDataBlocks = new byte[][]{{12, 0, 0}, {12, 1, 1}, {12, 2, 2}, {12, 3, 3}, {12, 4, 4}, {12, 5, 5}, {12, 6, 6},
                {12, 7, 7}, {12, 8, 8}, {12, 9, 9}, {12, 10, 10}, {12, 11, 11}, {12, 12, 12}, {12, 13, 13},
                {12, 14, 14}, {12, 15, 15}, {12, 16, 16}, {30, 0, 17}, {30, 1, 18}, {26, 0, 19}, {32, 0, 20},
                {32, 1, 20}};
        enabledFlags = null;
        doubleUpdate = false;
        stageWon = false;
        levelStartTime = 0L;
        pausedDuration = 0L;
        pauseStartTime = 0L;
        // This is sixteen bytes, so valid indexes run from 0 to 15.
        operandLengths = new byte[]{8, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1};
        zoomingIn = true;
        recordIndex = 0;
        int[] spareSeeds = {-1027423550, -1229539658, -2021161081};
        compressedFlag = false;
        freezeTimer = 0;
        // These scratch arrays are allocated once at fixed sizes, 800 shorts for columnMap and 480
        // entries for each of the other three. Any index past those sizes throws rather than
        // growing the array.
        columnMap = new short[800];
        rowMap = new short[480];
        srcRowStart = new int[480];
        dstRowStart = new int[480];
        screenFlashFrames = 0;
        warningAlpha = 60;
        warningBorderFrames = 0;
        introPhase = 0;
        introEntity = null;
        // There are ten masks, each with one or two bits set. For example, 1028 is 1024 plus 4 and
        // 2304 is 2048 plus 256, so one mask can match either of two bits.
        bitMasks = new int[]{1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512};
        geometryBounds = new int[4];
        geometryBounds2 = new int[4];
        shownCameraX = 0;
        shownCameraY = 0;
        quarterTurn2 = 0;
        savedCameraX = 0;
        savedCameraY = 0;
        powerValue = 0;
        shakeY = 0;
        goldEarned = 0;
        introTimer = 0;
        outroTimer = 0;
        cameraShakeY = 0;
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
        flashStepsLeft = 0;
        hitPoints = 0;
        prevSelection = -1;
        hoverSlot = -1;
        // This is a fixed sequence of seven key values, and comboIndex can walk through it
        // position by position.
        comboKeys = new int[]{524288, 4, 1, 2, 2, 1, 256};
        cornerTapCount = 0;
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
        redrawLoadingLayer = false;
        lastKey2 = -1;
        urlSupport = null;
        resultLines = new int[]{263, 295, 261, 262, 264, 536871177};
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
        // healthTierBonuses and energyTierBonuses hold the same four values, but they are separate arrays,
        // so writing one leaves the other unchanged. tierPercentBonuses steps by 30 from 0 to 90.
        healthTierBonuses = new short[]{0, 200, 500, 1000};
        energyTierBonuses = new short[]{0, 200, 500, 1000};
        tierPercentBonuses = new short[]{0, 30, 60, 90};
        // The values are consecutive, so row r, column c holds 300 + 3r + c. For example, row 2,
        // column 1 gives 307.
        upgradeTextIds = new short[][]{{300, 301, 302}, {303, 304, 305}, {306, 307, 308}};
        logoImage = null;
        lastActionTick = 0;
        idleLimit = 5000;
        interruptedCue = -1;
    }

    // Switches the active screen; entering screen 16 releases every unit of kind 17.
    public static void setState(int state) {
        // queuedAction is cleared on every switch, before the screen value changes.
        queuedAction = 0;
        nextScreen = state;
        // Only screen 16 runs the cleanup below. Any other value just records the screen and sets
        // screenSwitchPending.
        if (state == 16) {
            // This scans entries 0 to Unit.count - 1 of Unit.activeActors, so each of those
            // entries must be non-null or the kind read throws NullPointerException. For example,
            // with kinds 17, 4 and 17, the first and third units are released.
            for (int i = 0; i < Unit.unitCount; i++) {
                if (Unit.allUnits[i].unitType == 17) {Unit.allUnits[i].release();}
            }
            // The selection is cleared after the loop, so no selected unit is kept when screen 16
            // starts, whether or not it was released.
            Unit.lastSelected = null;
            // offscreenOnce is set only on the way into screen 16. For other screens it keeps its current
            // value.
            offscreenOnce = 1;
        }
        // screenSwitchPending is set for every state, including 16. For example, setState(5) leaves
        // nextScreen 5, queuedAction 0 and screenSwitchPending true.
        screenSwitchPending = true;
    }
/*
 * Runs a MIDP game on a Canvas through one state machine: handleStateMessage reads initializeState
 * and routes each message (0 enter, 1 update, 2 draw, 3 exit, with 4 and 5 also handled by some
 * states) to inline code or to a per-state handler method. Almost all data lives in static fields
 * shared by every state, so what one state sets up (sprites in sprites[], the back buffer, the HUD
 * animations, scripts) is what later states draw with. Control starts in state 0, which hands over
 * to staged resource loading in state 1; that state enters the transition screen 3, and state 3
 * then switches to whatever nextState holds, such as the level (10) picked from menu 18. A move
 * through the transition screen is requested by setting stopReason and nextState before calling
 * toggleState(3). From the level, play goes on to the pause menu (7), mission failed (15) or
 * mission complete (16).
 */

/**
 * 游戏主类 - 继承Canvas提供全屏游戏渲染
 * 包含游戏状态机
 */

    // ===== 状态机 =====
    // 返回时要切换到的状态
    /**
     * Read on every message by handleStateMessage to pick the branch; a message sent while it
     * holds an unlisted number is ignored.
     */
    // 状态机当前状态
    // 加载经过的时间
    /**
     * Chooses the transition: 0 gives a 120-step bar over a darkened copy of sprite 3, 1 gives 78
     * steps, 2 gives 4, and any other value keeps the previous loadingDuration; leaving state 3
     * and entering state 10 both set it back to 3.
     */
    // 过渡方式
    /**
     * Target of the transition screen; set to -1 once the switch is made, and the value 10 turns
     * on the level-specific loading path with its scripted layer.
     */
    // 过渡结束后的状态
    /**
     * Shared counter: in state 1 it numbers the loading step run this update, and in state 3 it is
     * the progress that fills the bar against loadingDuration.
     */
    // 加载步骤计数器
    /**
     * Denominator for the progress bar width, so smaller values fill the bar in fewer steps.
     */
    // 进度条满所需的步数
    /**
     * Set on entering state 3 and cleared after the first switch once loading is done, so the
     * switch to nextState happens only once.
     */
    // 等待切换到下一个状态
    // 加载完成
    // 菜单选项
    private static boolean vibrationOn;
    // 菜单已确认
    // 当前菜单ID
    // 菜单选中项

    // ===== 剧情和对话 =====
    // 当前剧情
    // 剧情脚本数据
    // 当前音乐编号

    // ===== 游戏核心对象 =====
    static PlayerCharacter hero;                 // 主角
    // 当前关卡
    static Entity bossFrame;                       // Boss关卡标题动画
    // Boss关卡两侧的单位
    // Boss关卡两侧的远处单位
    /**
     * Cleared as soon as it is seen, so the extra scene update runs at most once per set.
     */
    static boolean doubleUpdate;                   // 本帧再更新一次
    // 关卡失败
    // 关卡开始时间
    /**
     * Total time spent paused, subtracted from wall-clock time when the level computes
     * GameSaveData.playTime.
     */
    // 累计暂停时间
    /**
     * Zero means not paused; messages 3 and 4 in the level record the pause start only if it is
     * still zero, and entering the level folds the gap into pausedDuration and clears it.
     */
    private static long pauseStartTime;            // 暂停开始时间
    // 当前对话框
    // 对话框正在显示

    // ===== 视觉效果 =====
    // 显示上下黑边
    /**
     * Grows or shrinks by 4 per drawn frame and stays within 0 to 36.
     */
    private static int letterboxHeight;            // 黑边高度
    private static int[] scoreTable;
    /**
     * Counts down once per drawn frame while not negative; its value modulo 4 picks black or white
     * full-screen flashes.
     */
    // 闪屏计数器
    private static int warningAlpha;               // 红色边框透明度
    /**
     * Frames of red border left; warningAlpha cycles 60, 50 … 10 and back to 60 while this is
     * positive.
     */
    // 红色边框剩余帧数
    /**
     * Negative means no intro; 0 through 7 are setup and fade frames, and 8 and above animate boss
     * until the count reaches 28.
     */
    // Boss登场阶段
    // Boss登场动画
    static int selectedIndex;
    public static int[] upgradeLevels;

    // ===== 相机和视图 =====
    public static int viewY;
    public static int mapLocation;
    public static int viewX;

    // ===== 界面 =====
    public static TileMap hudSprite;               // 按钮图片
    public static Entity buttonAnimation;          // 按钮动画
    /**
     * 0 draws the idle frame 9, 1 plays buttonAnimation animation 0, 2 plays animation 4; it is
     * recomputed every drawn frame of the level.
     */
    public static int attackButtonState;           // 攻击按钮状态
    /**
     * 0 draws frame 12, 1 plays animation 2 (also used when zoom is 1), 2 plays animation 3.
     */
    private static int cameraButtonState;          // 右侧按钮状态
    public static int cameraTarget;
    private static boolean menuOpen;
    // 关卡标志
    private static boolean[] unlockedFlags;
    /**
     * Lets the transition screen paint layer 2 once before loading completes, then only again
     * after loading is done.
     */
    // 过渡的第一帧
    private static boolean helpShown;
    // 语言编号
    /**
     * Stops a system interruption from opening the pause menu more than once; messages 4 and 5
     * clear and set it.
     */
    // 已处理暂停
    // 已加载的图片
    // 闪烁计时
    /**
     * Checked by the loading splash so that it redraws only when something changed.
     */
    // 需要重绘
    private static boolean screenDirty;

    // ===== 系统图形和显示 =====
    // 当前绘制目标
    // 屏幕图形上下文
    static int tickCount;
    // 被系统中断
    /**
     * Starts as the Display4 image size; the back buffer is created with these dimensions, swapped
     * when Display4.swapBackBufferSize is set.
     */
    // 帧间隔
    private static byte[] saveBuffer;
    static int soundVolume;
    private static long lastTickTime;
    // 文本编码
    /**
     * When false no back buffer Image is created, yet backBufferReady is still set to true after
     * loading step 5.
     */
    // 使用后台缓冲区
    // 后台缓冲区
    // 后台缓冲区图形上下文
    static int backBufferScroll;
    private static int backBufferWidth;
    private static int backBufferHeight;

    /**
     * 状态机：按当前状态处理消息
     * 消息：0 进入，1 更新，2 绘制，3 退出
     */
    private void handleStateMessage(int messageType) {
        // Each message draws through the current target and the loaded sheets.
        Graphics graphics = screenGraphics;
        TileMap[] sprites = spriteSheets;
        // Any exception thrown by a state is caught at the end and the message simply ends there,
        // leaving initializeState as it was.
        try {
            switch (screenState) {
                case 0: // 初始化
                    switch (messageType) {
                        case 0:
                            // Entering state 0 sets up the text encoding, the 64-slot sprite table
                            // indexed by resource number, and default flags; languageId 15 and 16
                            // later choose a different font sprite.
                            encoding = "UTF-8";
                            spriteSheets = new TileMap[64];
                            clearStrings();
                            flags = new byte[48];
                            busy = true;
                            soundEnabled = false;
                            vibrationEnabled = false;
                            pauseHandled = false;
                            languageId = 10;
                            break;
                        case 1:
                            // All setup happens on entry, so the first update moves straight on to
                            // resource loading.
                            setState(1);
                            break;
                        case 2:
                            graphics.setColor(0);
                            // The clip is reset to the full image before clearing, so a clip left
                            // by an earlier draw cannot leave part of the screen uncleared.
                            setClip(graphics, 0, 0, Config.screenWidth, Config.screenHeight, true);
                            fillRect(graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                            break;
                        case 4:
                            // Messages 4 and 5 only clear or set pauseHandled here; the level uses
                            // the same pair to guard its interruption check.
                            pauseHandled = false;
                            break;
                        case 5:
                            pauseHandled = true;
                            break;
                    }
                    return;
                case 1: // 加载资源
                    switch (messageType) {
                        case 0:
                            // loadSprite reads from the package opened most recently: /4 here, /2
                            // at step 6 and /4 again at step 7, so moving a load between steps can
                            // change where its data comes from.
                            setResource("/4");
                            // Sprite 9 is the splash drawn centred on black while loading runs; it
                            // is disposed when state 1 exits.
                            sprites[9] = loadSheet(9, 1, true, true);
                            hudSprite = new TileMap();
                            // Both HUD button animations are bound to sprite 62, the sheet the
                            // level draws its control frames from.
                            hudSprite = loadSheet(62, 1, true, true);
                            buttonAnimation = new Entity(hudSprite, 0, 0);
                            buttonAnimation.setSprite(hudSprite);
                            backCache = new Entity(hudSprite, 0, 0);
                            backCache.setSprite(hudSprite);
                            filterCache = new TileMap();
                            filterCache = loadSheet(63, 1, true, true);
                            // Resets the step counter; each update then advances it by one and
                            // runs at most one heavy loading step, spreading the work over several
                            // frames so the splash can keep drawing.
                            cursorX = 0;
                            needsRedraw = true;
                            break;
                        case 1:
                            // Steps 1 and 2 do nothing, 3 through 7 load resources, and from 8 on
                            // only the default branch runs until the exit check below passes.
                            switch (++cursorX) {
                                case 3:
                                    // For languageId 15 or 16, sprite 1 is loaded into slot 0 and
                                    // slot 1 shares that same object at step 4; for other
                                    // languages slots 0 and 1 get sprites 0 and 1.
                                    if (languageId != 15 && languageId != 16) {
                                        sprites[0] = loadSheet(0, 1, false, false);
                                        break;
                                    }
                                    sprites[0] = loadSheet(1, 1, false, false);
                                    break;
                                case 4:
                                    if (languageId != 15 && languageId != 16) {
                                        sprites[1] = loadSheet(1, 1, false, false);
                                    } else {
                                        sprites[1] = sprites[0];
                                    }
                                    sprites[2] = loadSheet(2, 1, true, true);
                                    break;
                                case 5:
                                    loadSprite(24);
                                    collectGarbage();
                                    effectFlags = 0;
                                    backBufferWidth = screenWidth;
                                    backBufferHeight = screenHeight;
                                    // Only the moduleData slots whose Display4 flag is set get an
                                    // array and an resetEffect call; the rest stay null, and boss
                                    // intro phase 0 writes moduleData[1][4], which exists only
                                    // when Display4.needNotifiedFreeze allocated it.
                                    effectParams = new int[18][];
                                    if (Config.effect0Enabled) {
                                        effectParams[0] = new int[5];
                                        resetEffect(0);
                                    }
                                    if (Config.effect1Enabled) {
                                        effectParams[1] = new int[6];
                                        resetEffect(1);
                                    }
                                    if (Config.effect9Enabled) {
                                        effectParams[9] = new int[3];
                                        resetEffect(9);
                                    }
                                    if (Config.effect10Enabled) {
                                        effectParams[10] = new int[6];
                                        resetEffect(10);
                                    }
                                    if (Config.effect11Enabled) {
                                        effectParams[11] = new int[20];
                                        resetEffect(11);
                                    }
                                    if (Config.effect12Enabled) {
                                        effectParams[12] = new int[2];
                                        resetEffect(12);
                                    }
                                    if (Config.effect13Enabled) {
                                        effectParams[13] = new int[5];
                                        resetEffect(13);
                                    }
                                    if (Config.effect14Enabled) {
                                        effectParams[14] = new int[1];
                                        resetEffect(14);
                                    }
                                    if (Config.effect5Enabled) {
                                        effectParams[5] = new int[1];
                                        resetEffect(5);
                                    }
                                    if (Config.effect6Enabled) {
                                        effectParams[6] = new int[1];
                                        resetEffect(6);
                                    }
                                    // With swapBackBufferSize the width and height trade places;
                                    // for an 800 by 480 screen the buffer becomes 480 by 800, the
                                    // region size the boss intro later draws from it.
                                    if (featureLocked) {
                                        if (Config.rotateScreen) {
                                            int width = backBufferWidth;
                                            backBufferWidth = backBufferHeight;
                                            backBufferHeight = width;
                                        }
                                        backgroundImage = Image.createImage(backBufferWidth, backBufferHeight);
                                        offscreenGraphics = backgroundImage.getGraphics();
                                    }
                                    backBufferScroll = 0;
                                    backBufferReady = true;
                                    break;
                                case 6:
                                    setResource("/2");
                                    // The table from resource 0 of /2 is given to the three text
                                    // sprites loaded at steps 3 and 4, so this step must come
                                    // after them or sprites[0..2] would still be null.
                                    short[] fontTable = (short[]) readObject(0);
                                    collectGarbage();
                                    sprites[1].setCharMap(fontTable);
                                    sprites[0].setCharMap(fontTable);
                                    sprites[2].setCharMap(fontTable);
                                    break;
                                case 7:
                                    setResource("/4");
                                    // Sprite 60 is the picture shown once loading time passes
                                    // 9000; sprite 3 is the image state 3 copies into the back
                                    // buffer as its darkened backdrop.
                                    sprites[60] = loadSheet(60, 1, true, true);
                                    sprites[3] = loadSheet(3, 1, true, true);
                                    collectGarbage();
                                    break;
                                default:
                                    // After the last step the splash is redrawn only once
                                    // loadingTime has passed 9000, which is when it switches from
                                    // sprite 9 to sprite 60.
                                    if (screenTime > 9000) {
                                        needsRedraw = true;
                                    }
                                    break;
                            }
                            // The splash stays up until every step has run and loadingTime exceeds
                            // 13000, even if the steps finish sooner; stopReason 0 then asks for
                            // the 120-step transition with a backdrop.
                            if (cursorX > 7 && screenTime > 13000) {
                                transitionType = 0;
                                setState(3);
                            }
                            break;
                        case 2:
                            // Drawing is skipped unless a repaint was requested or the game was
                            // interrupted, so the static splash is not redrawn every frame.
                            if (needsRedraw || forceRedraw) {
                                if (cursorX > 7 && screenTime > 9000) {
                                    // Colour -1 gives white and -16777216 gives black, because
                                    // setColor takes the low 24 bits as RGB; screenWidth >> 1 and
                                    // screenHeight >> 1 place sprite 9 at the centre.
                                    graphics.setColor(-1);
                                    fillRect(graphics, 0, 0, screenWidth, screenHeight);
                                    sprites[60].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                                } else {
                                    graphics.setColor(-16777216);
                                    fillRect(graphics, 0, 0, screenWidth, screenHeight);
                                    sprites[9].drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                                }
                                needsRedraw = false;
                            }
                            break;
                        case 3:
                            collectGarbage();
                            cursorX = 0;
                            // Unit is handed the current drawing context before the splash sprites
                            // are freed; sprite 3 stays loaded for the transition screen.
                            Unit.graphics = graphics;
                            sprites[9].dispose();
                            sprites[9] = null;
                            sprites[60].dispose();
                            sprites[60] = null;
                            break;
                    }
                    return;
                case 2:
                    updateSoundPrompt(messageType);
                    return;
                case 3: // 过渡和加载画面
                    switch (messageType) {
                        case 0:
                            redrawLoadingLayer = true;
                            setSoftkeys(-1, -1, false);
                            loadingDone = false;
                            loadCompletionPending = true;
                            cursorX = 0;
                            // Maps the transition reason to a bar length; an unlisted reason, such
                            // as the 3 set on exit, leaves loadingDuration at its previous value.
                            switch (transitionType) {
                                case 0:
                                    loadingDuration = 120;
                                    break;
                                case 1:
                                    loadingDuration = 78;
                                    break;
                                case 2:
                                    loadingDuration = 4;
                                    break;
                                default:
                                    break;
                            }
                            if (Entity.isActive(0)) {
                                stopSound();
                            }
                            // Going into a level frees sprite 3, because this path shows a
                            // scripted layer 2 sequence instead of a captured backdrop.
                            if (targetState == 10) {
                                if (sprites[3] != null) {
                                    sprites[3].dispose();
                                    sprites[3] = null;
                                }
                                Unit.clearAll(2);
                                // The tutorial stage always plays script 13; any other stage draws
                                // random indices from 9 to 34 until it gets an array that is not
                                // the same object as script 13.
                                if (isCurrentStageDone()) {
                                    loadScript(cachedBlocks[13], 2);
                                } else {
                                    // 随机选一段不同于教程的剧情
                                    byte[] script;
                                    while ((script = cachedBlocks[randomRange(9, 34)]) == cachedBlocks[13]) {
                                    }
                                    loadScript(script, 2);
                                }
                                // Set here and cleared on exit, so layer 2 runs in overlay mode
                                // for the whole level transition.
                                Unit.overlayMode = true;
                            } else if (transitionType == 0) {
                                // 把当前画面绘制到后台缓冲区并压暗
                                screenGraphics = offscreenGraphics;
                                sprites[3].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                                fillGradientRect(0, 0, screenWidth, screenHeight, 2130706432, 2130706432, 16);
                                screenGraphics = null;
                                screenGraphics = backBuffer;
                            }
                            break;
                        case 3:
                            // Leaving the transition screen turns overlay mode off, clears the
                            // scripted layer and sets stopReason to 3, so the next entry keeps the
                            // old bar length unless a caller sets a new reason.
                            Unit.overlayMode = false;
                            Unit.clearAll(2);
                            if (Config.resetKeyOnTransition) {
                                nextSound = -1;
                            }
                            transitionType = 3;
                            break;
                        case 1:
                            if (targetState == 10) {
                                // A level waits for a touch release after loading is done; it then
                                // vibrates, pauses 500 ms, switches state, turns off the intro and
                                // saves.
                                if (loadingDone && isPointerReleased(0)) {
                                    vibrate(33);
                                    try {
                                        Thread.sleep(500L);
                                    } catch (Exception exception) {
                                    }
                                    setState(targetState);
                                    targetState = -1;
                                    busy = false;
                                    GameSaveData.saveProgress(true);
                                }
                                // The scripted layer keeps updating on every update, both before
                                // and after the switch check.
                                Unit.updateAll(2);
                            }
                            // Called every update; the bar width and the loadingDone checks both
                            // read the progress it produces.
                            runLoadingStep();
                            // Other targets switch as soon as loading is done; a level target only
                            // clears the pending flag here and waits for the touch above.
                            if (loadCompletionPending && loadingDone) {
                                if (targetState != 10) {
                                    setState(targetState);
                                    targetState = -1;
                                }
                                loadCompletionPending = false;
                            }
                            break;
                        case 2:
                            graphics.setColor(0);
                            // Non-level transitions clear the full 800 by 480 area first; a level
                            // transition leaves it, since layer 2 is painted over it.
                            if (targetState != 10) {
                                fillRect(graphics, 0, 0, 800, 480);
                            }
                            // The bar width scales progress to 760 pixels: with loadingDuration
                            // 120 and progress 60 it is 380, and progress beyond 120 is held at
                            // 760.
                            int cropArea = 760 * cursorX / loadingDuration;
                            if (cropArea > 760) {
                                cropArea = 760;
                            }
                            // The layer is painted on the first frame while loading and again on
                            // frames after loading completes; in between it stays frozen on
                            // screen.
                            if (sprites[0] != null && targetState == 10 && (redrawLoadingLayer && !loadingDone || !redrawLoadingLayer && loadingDone)) {
                                redrawLoadingLayer = false;
                                Unit.paintAll(2);
                            }
                            if (transitionType == 0) {
                                // The darkened copy of sprite 3 made on entry is drawn underneath
                                // everything else on every frame when stopReason is 0.
                                graphics.drawImage(backgroundImage, 0, 0, 0);
                            }
                            if (targetState != -1) {
                                if (!loadingDone) {
                                    // 进度条
                                    sprites[24].drawFrame(graphics, 0, 0, 400, 445, 0, 0, 0);
                                    setClip(graphics, 20, 425, cropArea, 40, true);
                                    sprites[24].drawFrame(graphics, 2, 0, 400, 445, 0, 0, 0);
                                    setClip(graphics, 0, 0, 800, 480, true);
                                    sprites[24].drawFrame(graphics, 1, 0, 400, 445, 1, 0, 0);
                                }
                                if (sprites[0] != null) {
                                    if (Config.isHelpStage && blockSlots != null && Config.totalHelpStage > 0 && blockSlots[0] >= 0) {
                                        if (targetState == 10) {
                                            // The stage title comes from string 238 plus the
                                            // stage, so stage 3 shows string 241.
                                            sprites[0].drawText(graphics, getText(238 + stage), 60, 154, 6);
                                            sprites[0].setColorIndex(1);
                                            // currentTimeMillis & 0x200 flips every 512 ms, so
                                            // once loading is done string 38 blinks on and off at
                                            // that rate.
                                            if (loadingDone && (System.currentTimeMillis() & 0x200L) != 0L) {
                                                sprites[1].setColorIndex(1);
                                                String text = getText(38);
                                                short[] stops = sprites[1].wrapText(text, 350, false);
                                                sprites[1].drawWrappedText(graphics, text, stops, 595, 385, 0, 100, 17, -1, false);
                                            }
                                        }
                                        sprites[0].setColorIndex(1);
                                        // String 36 is shown at the bar only while loading is
                                        // still running, and rotated image mode is turned off
                                        // again afterwards.
                                        if (!loadingDone) {
                                            sprites[0].drawText(graphics, getText(36), 400, 443, 3);
                                        }
                                        sprites[0].setColorIndex(0);
                                    }
                                }
                            }
                            break;
                    }
                    return;
                case 4: // 剧情画面
                    switch (messageType) {
                        case 0:
                            setSoftkeys(-1, -1, false);
                            drawPhase = 1;
                            backgroundMode = 0;
                            // Plays opening script 0 in layer 1 with music 18; the same layer is
                            // updated and painted until the state exits.
                            loadScript(cachedBlocks[0], 1);
                            startMusic(18);
                            break;
                        case 1:
                            // Key mask 16416 or a touch release moves on to state 5.
                            if (isKeyDown(16416) || isPointerReleased(0)) {
                                setState(5);
                            }
                            // blinkTimer counts up to twice Display4.blinkPeriod and then restarts
                            // at 0; with a period of 10 it runs 1 to 20 before wrapping.
                            if (++backgroundMode > Config.blinkPeriod << 1) {
                                backgroundMode = 0;
                            }
                            Unit.updateAll(1);
                            needsRedraw = true;
                            break;
                        case 2:
                            Unit.paintAll(1);
                            break;
                        case 3:
                            Unit.clearAll(1);
                            // Exiting clears layer 1 and drops the reference to script 0.
                            cachedBlocks[0] = null;
                            break;
                        case 4:
                            // Message 4 restarts music 18 only when currentMusic is -1.
                            if (interruptedCue == -1) {
                                startMusic(18);
                            }
                            break;
                    }
                    return;
                case 5:
                    updateMainMenu(messageType);
                    return;
                case 6:
                    updateOptionsMenu(messageType);
                    return;
                case 7:
                    updatePauseMenu(messageType);
                    return;
                case 10: // 关卡进行中
                    switch (messageType) {
                        case 0:
                            // Re-entering the level adds the time spent away to pausedDuration: a
                            // pause started at 10000 and ended at 13000 adds 3000.
                            if (pauseStartTime != 0L) {
                                pausedDuration += System.currentTimeMillis() - pauseStartTime;
                                pauseStartTime = 0L;
                            }
                            setSoftkeys(-1, -1, false);
                            // Channels 0, 1 and 2 are stopped so that no sound from the previous
                            // state carries into the level.
                            for (int i = 0; i < 3; i++) {
                                Entity.cancelSlot(i);
                            }
                            // Tutorial setup runs only on a fresh entry, not when returning from
                            // camp.
                            if (!zoomingIn && isCurrentStageDone()) {
                                prepareTutorial();
                            }
                            if (musicEnabled) {
                                updateCamera();
                            }
                            resetHud();
                            transitionType = 3;
                            break;
                        case 1:
                            // Play time is wall time since startTime minus paused time, e.g. 90000
                            // elapsed with 15000 paused stores 75000.
                            GameSaveData.playTimeMillis = (int) (System.currentTimeMillis() - levelStartTime - pausedDuration);
                            gameTicks++;
                            // pauseTimer counts down once per update and Unit.resume is called
                            // exactly on the update it reaches 0; a value of 0 or less is left
                            // alone.
                            if (Unit.pauseTimer > 0 && --Unit.pauseTimer == 0) {
                                Unit.resume();
                            }
                            // With gameFlags[9] set and no dialog open, key mask 65536 spawns
                            // effect 30.
                            if (cheatEnabled[9] && isKeyDown(65536) && activeMessage == null) {
                                Unit.spawnEnemies(30, 0, 0, 2, 2, 2, 2, -1, 1, 1000);
                            }
                            // Labelled so that the dialog update can leave the whole scene update
                            // early while the pause check below still runs.
                            tick:
                            {
                                // cheatEnabled[7] or stageWon sends play to state 16, cheatEnabled[8] to
                                // state 15, and the tutorial reached from camp with
                                // tutorialProgress under 80 only runs updateScene at mapLocation
                                // 0.
                                if (!cheatEnabled[7] && !stageWon) {
                                    if (cheatEnabled[8]) {
                                        setState(15);
                                    } else if (isCurrentStageDone() && zoomingIn && recordIndex < 80) {
                                        mapLocation = 0;
                                        updateScene();
                                    } else {
                                        if (activeDialog != null) {
                                            activeDialog.update();
                                            // The skip needs an open dialog that is closeable and
                                            // either skippable or shown after the cutscene has
                                            // made progress.
                                            if ((isKeyDown(65536) || isPointerReleased(0)) && activeMessage != null
                                                    && (activeMessage.suspended || activeDialog.delay > 0) && activeMessage.skipAllowed) {
                                                if (isKeyDown(65536)) {
                                                    vibrate(33);
                                                }
                                                activeMessage.suspend();
                                                // skipAll stays set after the cutscene is finished,
                                                // so the dialog code below fast-forwards any
                                                // remaining dialog on the same update.
                                                Cinematic.skipping = true;
                                                activeDialog.reset();
                                                activeDialog = null;
                                            }
                                            if (activeDialog != null && !activeDialog.active) {
                                                activeDialog = null;
                                            }
                                        }
                                        // Reset on every update and set again only while a dialog
                                        // is still showing; the draw code hides the HUD controls
                                        // while it is true.
                                        flagH = false;
                                        if (activeMessage != null && activeMessage.isRunning()) {
                                            activeMessage.update(frameDelta);
                                            // dialog.update can clear the shared dialog field;
                                            // leaving the labelled block then skips the camera and
                                            // scene update for this update.
                                            if (activeMessage == null) {
                                                break tick;
                                            }
                                            if (activeMessage.isEnded()) {
                                                activeMessage = null;
                                            } else if (Cinematic.skipping) {
                                                // 跳过剩余对话
                                                boolean savedEffects = soundEnabled;
                                                soundEnabled = false;
                                                while (!activeMessage.isEnded()) {
                                                    activeMessage.update(frameDelta);
                                                }
                                                soundEnabled = savedEffects;
                                                activeMessage = null;
                                                effectFlags = 0;
                                                stopFade();
                                            } else {
                                                flagH = true;
                                            }
                                        }
                                        // Each update runs camera, scene, depth sort and layer 0
                                        // update in this order, and the doubleUpdate pass repeats
                                        // the last three.
                                        updateCamera();
                                        updateScene();
                                        Unit.sortByDepth();
                                        Unit.updateAll(0);
                                        if (doubleUpdate) {
                                            doubleUpdate = false;
                                            updateScene();
                                            Unit.sortByDepth();
                                            Unit.updateAll(0);
                                        }
                                    }
                                } else {
                                    setState(16);
                                }
                            }
                            // The pause menu opens on key mask 32768, a tap in the 100 by 100 box
                            // at (700, 10), or an interruption not yet handled; the input block is
                            // checked first each time.
                            if (!isTransitionActive() && (isKeyDown(32768) || !isTransitionActive() && isReleasedIn(700, 10, 100, 100) || forceRedraw && !pauseHandled)) {
                                // Channel 0 is stopped only when it is playing and musicTrack is
                                // between 0 and 18.
                                if (Entity.isActive(0) && lastCue >= 0 && lastCue <= 18) {
                                    stopSound();
                                }
                                vibrate(33);
                                // Marking the interruption handled before the 500 ms pause keeps
                                // the same interruption from reopening the menu.
                                pauseHandled = true;
                                try {
                                    Thread.sleep(500L);
                                } catch (Exception exception) {
                                }
                                setState(7);
                            }
                            break;
                        case 2:
                            // The clip is reset to the full 800 by 480 view before the background
                            // is drawn.
                            setClip(graphics, 0, 0, 800, 480, true);
                            Unit.paintBackground();
                            int introDrawn;
                            // introDrawn is 1 when an intro frame replaced the scene this frame;
                            // phase 0 only starts the intro and still lets the normal scene draw.
                            if (introPhase < 0) {
                                introDrawn = 0;
                            } else {
                                int drawn;
                                switch (introPhase) {
                                    case 0:
                                        effectParams[1][4] = 1;
                                        introPhase = 1;
                                        drawn = 0;
                                        break;
                                    case 1:
                                        // Phase 1 draws black and resets backgroundFrame, phase 2
                                        // draws white, and phases 3 to 7 redraw the back buffer
                                        // region, one phase per drawn frame.
                                        effectFlags = 0;
                                        introPhase++;
                                        graphics.setColor(0);
                                        fillRect(graphics, 0, 0, 800, 480);
                                        drawn = 1;
                                        break;
                                    case 2:
                                        introPhase++;
                                        graphics.setColor(-1);
                                        fillRect(graphics, 0, 0, 800, 480);
                                        drawn = 1;
                                        break;
                                    case 3:
                                        introPhase++;
                                        drawRegion(backgroundImage, 0, 0, 480, 800, 6, 0, 480, 36);
                                        drawn = 1;
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        introPhase++;
                                        drawRegion(backgroundImage, 0, 0, 480, 800, 6, 0, 480, 36);
                                        drawn = 1;
                                        break;
                                    default:
                                        drawRegion(backgroundImage, 0, 0, 480, 800, 6, 0, 480, 36);
                                        introEntity.advanceBy(frameDelta);
                                        introEntity.drawCurrentFrame();
                                        // The counter moves only on frames after boss.hasArrived;
                                        // since this branch starts at phase 8, the intro ends 20
                                        // arrived frames later with finishIntro(!hasSeenIntro()).
                                        if (introEntity.isAnimationDone() && ++introPhase >= 28) {
                                            resetState(!GameSaveData.isStateCaptured());
                                        }
                                        drawn = 1;
                                        break;
                                }
                                introDrawn = drawn;
                            }
                            if (introDrawn == 0) {
                                if (isStageComplete(stage)) {
                                    // The boss title animation is created once, with animation 1
                                    // on the final stage and 0 otherwise.
                                    if (bossFrame == null) {
                                        bossFrame = new Entity(sprites[37], 400, 240);
                                        bossFrame.setAnimation(isFinalStage() ? 1 : 0, -1);
                                    }
                                    bossFrame.drawCurrentFrame();
                                    bossFrame.advanceBy(frameDelta);
                                    // Boss关卡两侧的单位
                                    if (actors == null) {
                                        // Twelve rows of paired units, each pair placed 12800 left
                                        // and right of viewX shifted left by 8 bits; row r starts
                                        // at viewY plus r times 4189, so rows 0 and 11 sit 46079
                                        // apart.
                                        actors = new Unit[24];
                                        for (int i = 0; i < actors.length; i += 2) {
                                            actors[i] = Unit.createActor((viewX << 8) - 12800, 0, 42, -1, randomRange(2, 4), 20, -1);
                                            actors[i + 1] = Unit.createActor((viewX << 8) + 12800, 0, 42, -1, randomRange(0, 2), 20, -1);
                                            actors[i].unitType = actors[i + 1].unitType = 30;
                                            actors[i].posZ = actors[i + 1].posZ = viewY + i / 2 * 4189;
                                            actors[i].activate();
                                            actors[i + 1].activate();
                                            Unit.sortByDepth();
                                            actors[i].clearFlag(131072);
                                            actors[i + 1].clearFlag(131072);
                                            if (isFinalStage()) {
                                                actors[i].pinned = 1;
                                                actors[i + 1].pinned = 1;
                                            }
                                        }
                                    }
                                    // The side units are drawn only inside the strip from y 225 to
                                    // the bottom of the 480-pixel view.
                                    setClip(graphics, 0, 225, 800, 255, true);
                                    for (int i = 0; i < actors.length; i++) {
                                        if (actors[i].posZ < viewY) {
                                            // A unit that falls below viewY is moved 4189 past the
                                            // left unit of the row before it, (i/2 + 11) % 12
                                            // shifted left by 1: unit 0 follows unit 22 and unit 5
                                            // follows unit 2, so the rows recycle endlessly.
                                            actors[i].posZ = actors[(i / 2 + 12 - 1) % 12 << 1].posZ + 4189;
                                            actors[i].setAnimation(i % 2 == 0 ? randomRange(2, 4) : randomRange(0, 2), -1);
                                        }
                                        if (actors[i].isOnScreen()) {
                                            actors[i].drawCurrentFrame();
                                        }
                                    }
                                    // The second set uses six rows spaced 5632 apart with a 2560
                                    // offset and recycles the same way from row (i/2 + 5) % 6.
                                    if (actorPool == null) {
                                        actorPool = new Unit[12];
                                        for (int i = 0; i < actorPool.length; i += 2) {
                                            actorPool[i] = Unit.createActor((viewX << 8) - 46080, 15616, 39, -1, 0, 20, -1);
                                            actorPool[i + 1] = Unit.createActor((viewX << 8) + 46080, 15616, 39, -1, 1, 20, -1);
                                            actorPool[i].unitType = actorPool[i + 1].unitType = 31;
                                            actorPool[i].posZ = actorPool[i + 1].posZ = viewY + i / 2 * 5632 + 2560;
                                            actorPool[i].activate();
                                            actorPool[i + 1].activate();
                                            Unit.sortByDepth();
                                            actorPool[i].clearFlag(131072);
                                            actorPool[i + 1].clearFlag(131072);
                                        }
                                    }
                                    setClip(graphics, 0, 0, 800, 480, true);
                                    for (int i = 0; i < actorPool.length; i++) {
                                        if (actorPool[i].posZ < viewY + 2560) {
                                            actorPool[i].posZ = actorPool[(i / 2 + 6 - 1) % 6 << 1].posZ + 5632;
                                            actorPool[i].setAnimation(i % 2 == 0 ? 0 : 1, -1);
                                        }
                                        // Only the even (left) members of the second set are
                                        // drawn, although both members are moved and recycled.
                                        if (actorPool[i].isOnScreen() && i % 2 == 0) {
                                            actorPool[i].drawCurrentFrame();
                                        }
                                    }
                                }
                                Unit.paintAll(0);
                                // 绘制按键
                                if (!stageWon) {
                                    // Both button states are recomputed from the hero on every
                                    // drawn frame, and later checks override earlier ones.
                                    cameraButtonState = 0;
                                    if (hero.target == null) {
                                        cameraButtonState = 0;
                                        attackButtonState = 0;
                                    }
                                    if (hero.aimTarget != null && hero.aimTarget.unitType == 24 && hero.aimTarget.isInState(21)) {
                                        cameraButtonState = 2;
                                    }
                                    // Attack becomes 1 in states 99, 80, 81, 96 and 94, and in
                                    // state 3 unless typeId is one of the listed exceptions;
                                    // otherwise it drops to 0 unless it is already 2.
                                    if (hero.state != 99 && hero.state != 80 && hero.state != 81 && hero.state != 96 && hero.state != 94
                                            && (hero.state != 3 || hero.kind == 445
                                            || hero.kind == 446 || hero.kind == 413
                                            || hero.kind == 120 || hero.kind == 121
                                            || hero.kind == 57 || hero.kind == 58
                                            || hero.kind == 59)) {
                                        if (attackButtonState != 2) {
                                            attackButtonState = 0;
                                        }
                                    } else {
                                        attackButtonState = 1;
                                    }
                                    if (hero.target == null) {
                                        attackButtonState = 0;
                                    }
                                    // A leader of typeId 21 with flag 160 sets the right button to
                                    // 1, or to 2 while the hero is in state 47, 60, 61 or 16.
                                    if (hero.leader != null && hero.leader.kind == 21 && hero.leader.hasFlag(160)) {
                                        cameraButtonState = 1;
                                        if (hero.state == 47 || hero.state == 60 || hero.state == 61 || hero.state == 16) {
                                            cameraButtonState = 2;
                                        }
                                    }
                                    // On stage 1, once the hero's typeId is 21, the stage marker
                                    // and sprite slot 10 are dropped.
                                    if (stage == 1 && hero.kind == 21) {
                                        Unit.stageMarker = null;
                                        sprites[10] = null;
                                    }
                                    if (hero.target != null && hero.target.unitType == 14) {
                                        attackButtonState = 1;
                                    }
                                    if (hero.leader != null && hero.leader.kind == 26 && hero.state == 86) {
                                        attackButtonState = 1;
                                    }
                                    // While any projectile uses sprite 7, the right button shows 2
                                    // if aimTarget is of kind 12 or the hero is guarding.
                                    for (int i = 0; i < Unit.allUnits.length; i++) {
                                        if (Unit.allUnits[i] != null && Unit.allUnits[i].anims == sprites[7]) {
                                            if (hero.aimTarget != null && hero.aimTarget.unitType == 12) {
                                                cameraButtonState = 2;
                                            }
                                            if (hero.guarding) {
                                                cameraButtonState = 2;
                                            }
                                        }
                                    }
                                    // The controls are hidden while a dialog is active or while
                                    // the player is in state 25.
                                    if (!flagH && Unit.player.state != 25) {
                                        int down = getTouchDirection();
                                        int canShowButton = 1;
                                        // In the tutorial, the first unit using sprite 7 decides:
                                        // typeId 108 to 117, or typeId 21 or 163 with flag 160,
                                        // hides the extra tutorial buttons, and the search stops
                                        // at that unit.
                                        if (isCurrentStageDone()) {
                                            for (int i = 0; i < Unit.unitCount; i++) {
                                                if (Unit.allUnits[i] != null && Unit.allUnits[i].anims == sprites[7]) {
                                                    if (Unit.allUnits[i].kind >= 108 && Unit.allUnits[i].kind <= 117) {
                                                        canShowButton = 0;
                                                    }
                                                    if (Unit.allUnits[i].kind != 21 && Unit.allUnits[i].kind != 163
                                                            || !Unit.allUnits[i].hasFlag(160)) {
                                                        break;
                                                    }
                                                    canShowButton = 0;
                                                    break;
                                                }
                                            }
                                        }
                                        // The four tutorial buttons are drawn only with no
                                        // cutscene and the boss intro inactive; each shows its
                                        // pressed frame while touched.
                                        if (isCurrentStageDone() && activeDialog == null && introPhase <= 0 && canShowButton != 0) {
                                            if (isPressedIn(40, 360, 80, 80)) {
                                                hudSprite.drawFrame(graphics, 25, 40, 360, 0, 0, 0);
                                            } else {
                                                hudSprite.drawFrame(graphics, 24, 40, 360, 0, 0, 0);
                                            }
                                            if (isPressedIn(160, 360, 80, 80)) {
                                                hudSprite.drawFrame(graphics, 27, 160, 360, 0, 0, 0);
                                            } else {
                                                hudSprite.drawFrame(graphics, 26, 160, 360, 0, 0, 0);
                                            }
                                            if (isPressedIn(690, 360, 80, 80)) {
                                                hudSprite.drawFrame(graphics, 20, 690, 360, 0, 0, 0);
                                            } else {
                                                hudSprite.drawFrame(graphics, 19, 690, 360, 0, 0, 0);
                                            }
                                            if (isPressedIn(570, 360, 80, 80)) {
                                                hudSprite.drawFrame(graphics, 23, 570, 360, 0, 0, 0);
                                            } else {
                                                hudSprite.drawFrame(graphics, 22, 570, 360, 0, 0, 0);
                                            }
                                        }
                                        // Stages 2 and 7 draw no on-screen controls.
                                        if (stage != 2 && stage != 7) {
                                            // 方向键
                                            if (down != -1 && down != 4) {
                                                if (down == 2) {
                                                    hudSprite.drawFrame(graphics, 1, 105, 370, 0, 0, 0);
                                                } else if (down == 1028) {
                                                    hudSprite.drawFrame(graphics, 2, 105, 370, 0, 0, 0);
                                                } else if (down == 8) {
                                                    hudSprite.drawFrame(graphics, 3, 105, 370, 0, 0, 0);
                                                } else if (down == 8256) {
                                                    hudSprite.drawFrame(graphics, 4, 105, 370, 0, 0, 0);
                                                } else if (down == 512) {
                                                    hudSprite.drawFrame(graphics, 5, 105, 370, 0, 0, 0);
                                                } else if (down == 2304) {
                                                    hudSprite.drawFrame(graphics, 6, 105, 370, 0, 0, 0);
                                                } else if (down == 128) {
                                                    hudSprite.drawFrame(graphics, 7, 105, 370, 0, 0, 0);
                                                } else if (down == 4112) {
                                                    hudSprite.drawFrame(graphics, 8, 105, 370, 0, 0, 0);
                                                }
                                            } else {
                                                hudSprite.drawFrame(graphics, 0, 105, 370, 0, 0, 0);
                                            }
                                            // 攻击按钮
                                            if (isPressedIn(570, 355, 125, 125)) {
                                                if (attackButtonState == 1) {
                                                    hudSprite.drawFrame(graphics, 32, 600, 385, 0, 0, 0);
                                                } else if (attackButtonState != 2) {
                                                    hudSprite.drawFrame(graphics, 11, 600, 385, 0, 0, 0);
                                                }
                                            } else if (attackButtonState == 1) {
                                                buttonAnimation.setAnimation(0, -1);
                                                buttonAnimation.x = 600;
                                                buttonAnimation.y = 385;
                                                buttonAnimation.advanceBy(frameDelta);
                                                buttonAnimation.drawCurrentFrame();
                                            } else if (attackButtonState == 2) {
                                                buttonAnimation.setAnimation(4, -1);
                                                buttonAnimation.x = 600;
                                                buttonAnimation.y = 385;
                                                buttonAnimation.advanceBy(frameDelta);
                                                buttonAnimation.drawCurrentFrame();
                                            } else {
                                                hudSprite.drawFrame(graphics, 9, 600, 385, 0, 0, 0);
                                            }
                                            // 右侧按钮
                                            if (isPressedIn(675, 230, 120, 120)) {
                                                if (cameraButtonState != 1 && zoom != 1) {
                                                    hudSprite.drawFrame(graphics, 13, 705, 260, 0, 0, 0);
                                                } else {
                                                    hudSprite.drawFrame(graphics, 20, 705, 260, 0, 0, 0);
                                                }
                                            } else if (cameraButtonState != 1 && zoom != 1) {
                                                if (cameraButtonState == 2) {
                                                    buttonAnimation.setAnimation(3, -1);
                                                    buttonAnimation.x = 705;
                                                    buttonAnimation.y = 260;
                                                    buttonAnimation.advanceBy(frameDelta);
                                                    buttonAnimation.drawCurrentFrame();
                                                } else {
                                                    hudSprite.drawFrame(graphics, 12, 705, 260, 0, 0, 0);
                                                }
                                            } else {
                                                buttonAnimation.setAnimation(2, -1);
                                                buttonAnimation.x = 705;
                                                buttonAnimation.y = 260;
                                                buttonAnimation.advanceBy(frameDelta);
                                                buttonAnimation.drawCurrentFrame();
                                            }
                                            // 金币足够时显示技能按钮
                                            if (GameSaveData.chosenSpecial == 2 && GameSaveData.specialEnergy >= PlayerCharacter.lookupStat(23, 1)
                                                    || GameSaveData.chosenSpecial == 5 && GameSaveData.specialEnergy >= PlayerCharacter.lookupStat(1, 1)
                                                    || GameSaveData.chosenSpecial == 8 && GameSaveData.specialEnergy >= PlayerCharacter.lookupStat(36, 1)
                                                    || cheatEnabled[10]) {
                                                if (GameSaveData.chosenSpecial == 8) {
                                                    if (isPressedIn(720, 360, 70, 70)) {
                                                        hudSprite.drawFrame(graphics, 18, 720, 360, 0, 0, 0);
                                                    } else {
                                                        hudSprite.drawFrame(graphics, 17, 720, 360, 0, 0, 0);
                                                    }
                                                }
                                                if (GameSaveData.chosenSpecial == 5) {
                                                    if (isPressedIn(720, 360, 70, 70)) {
                                                        hudSprite.drawFrame(graphics, 42, 720, 360, 0, 0, 0);
                                                    } else {
                                                        hudSprite.drawFrame(graphics, 41, 720, 360, 0, 0, 0);
                                                    }
                                                }
                                                if (GameSaveData.chosenSpecial == 2) {
                                                    if (isPressedIn(720, 360, 70, 70)) {
                                                        hudSprite.drawFrame(graphics, 44, 720, 360, 0, 0, 0);
                                                    } else {
                                                        hudSprite.drawFrame(graphics, 43, 720, 360, 0, 0, 0);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                Unit.paintOverlay();
                                Unit.paintHud();
                                // Letterbox, flash and warning border are all skipped while the
                                // hero is in state 61.
                                if (hero == null || hero.state != 61) {
                                    // 上下黑边
                                    if (enabled) {
                                        if ((letterboxHeight += 4) > 36) {
                                            letterboxHeight = 36;
                                        }
                                    } else if ((letterboxHeight -= 4) < 0) {
                                        letterboxHeight = 0;
                                    }
                                    if (letterboxHeight > 0) {
                                        // Strips are 4 pixels tall and their alpha drops from 255
                                        // at i = 0 to 83 at i = 28; a full height of 36 draws
                                        // eight strips at the top and the bottom.
                                        int limit = letterboxHeight - 4;
                                        for (int i = 0; i < limit; i += 4) {
                                            setFillColor(((34 + 221 * (36 - i) / 36) & 0xff) << 24);
                                            fillAlphaRect(graphics, 0, i, Config.screenWidth, 4);
                                            fillAlphaRect(graphics, 0, Config.screenHeight - i, Config.screenWidth, 4);
                                        }
                                    }
                                    // 闪屏
                                    if (screenFlashFrames >= 0) {
                                        // Each drawn frame decrements first: starting from 8 the
                                        // frames give black at 7 and 3, white at 5 and 1, and stop
                                        // after reaching -1.
                                        if (--screenFlashFrames % 4 == 3) {
                                            graphics.setColor(0);
                                            fillRect(graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                                        }
                                        if (screenFlashFrames % 4 == 1) {
                                            graphics.setColor(-1);
                                            fillRect(graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                                        }
                                    }
                                    // 红色警告边框
                                    if (warningBorderFrames > 0) {
                                        warningBorderFrames--;
                                        // Alpha runs 50, 40 … 10 and then restarts at 60; 60
                                        // percent gives an alpha byte of 153 on pure red for the
                                        // four 5-pixel edges.
                                        if ((warningAlpha -= 10) <= 0) {
                                            warningAlpha = 60;
                                        }
                                        setFillColor((255 * warningAlpha / 100 << 24) | 0xff0000);
                                        fillAlphaRect(graphics, 5, 0, 790, 5);
                                        fillAlphaRect(graphics, 5, 475, 790, 5);
                                        fillAlphaRect(graphics, 0, 0, 5, 480);
                                        fillAlphaRect(graphics, 795, 0, 5, 480);
                                    }
                                }
                                // Floating texts, the dialog and the cutscene are drawn last so
                                // they sit on top of all effects.
                                Unit.paintTexts();
                                updateFade();
                                if (activeDialog != null) {
                                    activeDialog.paint();
                                }
                            }
                            // Called after every level draw, whether it showed an intro frame or
                            // the scene.
                            Unit.endFrame();
                            break;
                        case 4:
                            // Messages 4 and 3 record when the pause began, but only if no pause
                            // is already being timed; message 4 also clears pauseHandled.
                            pauseHandled = false;
                            if (pauseStartTime == 0L) {
                                pauseStartTime = System.currentTimeMillis();
                            }
                            break;
                        case 5:
                            pauseHandled = true;
                            break;
                        case 3:
                            if (pauseStartTime == 0L) {
                                pauseStartTime = System.currentTimeMillis();
                            }
                            break;
                    }
                    return;
                case 11: // 剧情画面
                    switch (messageType) {
                        case 0:
                            // Plays script 5 in layer 2 with both script layers cleared first.
                            setSoftkeys(-2, -1, false);
                            Unit.clearAll(1);
                            Unit.clearAll(2);
                            loadScript(cachedBlocks[5], 2);
                            break;
                        case 1:
                            // Key mask 65536 or a tap in the corner box returns to state 6 when
                            // returnState is 6, and to the pause menu otherwise.
                            if (isKeyDown(65536) || isReleasedIn(695, 433, 105, 105)) {
                                vibrate(33);
                                if (previousScreen == 6) {
                                    setState(6);
                                    return;
                                }
                                setState(7);
                                break;
                            }
                            // Overlay mode is switched on only around layer 2 calls, so other code
                            // never sees it set.
                            Unit.overlayMode = true;
                            Unit.updateAll(2);
                            Unit.overlayMode = false;
                            break;
                        case 2:
                            Unit.overlayMode = true;
                            Unit.paintAll(2);
                            Unit.overlayMode = false;
                            break;
                        case 3:
                            Unit.clearAll(1);
                            Unit.clearAll(2);
                            break;
                    }
                    return;
                case 12:
                    updateCredits(messageType);
                    return;
                case 13:
                    updatePromotionScreen(messageType);
                    return;
                case 15:
                    updateMissionFailed(messageType);
                    return;
                case 16:
                    updateResultScreen(messageType);
                    return;
                case 17:
                    updateSoundOptions(messageType);
                    return;
                case 18: // 选择菜单
                    switch (messageType) {
                        case 0:
                            setSoftkeys(-1, -1, false);
                            // Opens menu 46 from menuOptions; update waits for menuConfirmed
                            // before acting.
                            openListDialog(difficultyEntries, 46, true);
                            menuVisible = true;
                            drawPhase = 1;
                            backgroundMode = 0;
                            break;
                        case 1:
                            if (actionPending) {
                                actionPending = false;
                                if (dialogId == 46) {
                                    // Choice 3 records outcome 4 and leaves to state 5 without
                                    // saving.
                                    if (cameraX == 3) {
                                        queuedAction = 4;
                                        setState(5);
                                        break;
                                    }
                                    // Any other choice becomes the save slot and is saved at once;
                                    // menuResult[0] equal to 1 restarts from stage 0.
                                    GameSaveData.chosenDifficulty = cameraX;
                                    GameSaveData.saveProgress(true);
                                    if (savedSelections[0] == 1) {
                                        stage = 0;
                                    }
                                    queuedAction = 1;
                                    // Goes to the level through the transition screen with reason
                                    // 1, which gives a 78-step bar and no captured backdrop.
                                    targetState = 10;
                                    transitionType = 1;
                                    setState(3);
                                    return;
                                }
                            }
                            break;
                    }
                    return;
                case 19:
                    updateStageSelect(messageType);
                    return;
                case 20:
                    handleUpgradeState(messageType);
                    return;
                case 21:
                    updateEndingText(messageType);
                    return;
                default:
                    new StringBuffer().append("State [").append(screenState).append("] is undefined. Message sent was: ")
                            .append(messageType);
                    break;
            }
            return;
        } catch (Exception exception) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(messageType).append("] and stateID[")
                    .append(screenState).append("]");
            return;
        }
    }

    /**
     * The level's own step between the camera and the units (Unit.updateAll(0) moves the units, the
     * player among them): while no transition, cinematic or dialog box holds the sound, the music
     * cue of a stage of type 1 is asked for again.
     */
    private static void updateScene() {
        tryResumeMusic();
    }

    /**
     * Level entry: the attack button and the right-hand button start from their idle frames.
     */
    private static void resetHud() {
        attackButtonState = 0;
        cameraButtonState = 0;
    }

    /**
     * Fresh entry of a stage of type 1 (stages 2 and 7): the boss intro starts (resetScreen sets
     * introPhase 0 and builds introEntity). startLevel clears introEntity, so a return from the pause menu
     * does not start it again.
     */
    private static void prepareTutorial() {
        if (introEntity == null) {
            resetScreen();
        }
    }
/*
 * Runs a canvas game's per-frame screen logic and its step-by-step loading. updateFrame handles a
 * pending screen switch by running phase 3 on the old screen and phase 0 on the new one. It then
 * either processes a visible menu's touch and key input or runs phase 1 of the current screen, and
 * finally advances the frame and time counters. runLoadingStep performs one loading step per call,
 * chosen by transitionType and the cursorX counter, which climbs toward loadingDuration; loaders read
 * compressed blocks from the resource opened by setResource until resetStream. All state is static
 * and shared between these methods.
 */

  /**
   * Flag byte of the last block sought, less 127 when that block is compressed.
   */
  static int currentFlag;
  private static int touchX;
  private static int touchY;

  /**
   * Called once per frame; the switch block and the reset block run in order in the same call, so
   * a switch costs one frame, in which the old screen's phase 3 and the new screen's phase 0 both
   * run.
   */
  private void updateFrame() {
    // On a switch, the screen being left becomes previousScreen, the queued nextScreen becomes
    // screenState, and nextScreen drops back to -1 until another switch is queued.
    if (screenSwitchPending) {
      handleStateMessage(3);
      screenSwitchPending = false;
      screenEntryPending = true;
      previousScreen = screenState;
      screenState = nextScreen;
      nextScreen = -1;
    }
    // The counters are zeroed before phase 0, so the new screen's setup sees frameCount 0 and
    // screenTime 0.
    if (screenEntryPending) {
      screenEntryPending = false;
      frameCount = 0;
      screenTime = 0;
      handleStateMessage(0);
    }
    if (menuVisible) {
      // When dialogId is 42, the two-option hit rectangles below shift down by 20 pixels.
      int offsetY = 0;
      if (dialogId == 42) {
        offsetY = 20;
      }
      int index;
      // Touch on menu rows is ignored when dialogId is 94, and on screen 20 it is ignored unless
      // dialogId is 284 or 309; those cases are served by the hold test further down.
      if (dialogId != 94 && (screenState != 20 || (dialogId == 284 || dialogId == 309))) {
        if (dialogType == 2) {
          for (int item = 0; item < dialogItems.length; item++) {
            // Row rectangles are 289 wide and 70 high at x 254; item 0 starts at y 120, item 1 at
            // y 190, and so on.
            int y = 155 + item * 70 - 35;
            // Only entries whose top bit is clear react to touch; a press just moves the
            // highlight, since item % length is the item itself.
            if (isPressedIn(254, y, 289, 70) && (dialogItems[item] & 0x80000000) != Integer.MIN_VALUE) {
              cameraX = item % dialogItems.length;
            }
            // A hold on an enabled row confirms it with queuedAction 3; confirmFlag is set only when
            // dialogId is 46 and is otherwise left as it was.
            if (isReleasedIn(254, y, 289, 70) && (dialogItems[item] & 0x80000000) != Integer.MIN_VALUE) {
              playEffect(33);
              if (dialogId == 46) {
                confirmFlag = true;
              }
              queuedAction = 3;
              actionPending = true;
            }
          }
        } else {
          for (index = 0; index < 2; index++) {
            // Two fixed options at y 155 and 225 (plus offsetY); pressing option 0 sets cameraX to
            // 1 and option 1 sets it to 0, through (index + 1) % 2.
            int y = 185 + index * 70 - 30;
            if (isPressedIn(254, y + offsetY, 289, 70)) {
              cameraX = (index + 1) % 2;
            } else {
              if (isReleasedIn(254, y + offsetY, 289, 70)) {
                playEffect(33);
                queuedAction = 3;
                actionPending = true;
                confirmFlag = false;
              }
            }
          }
        }
      }
      if (actionPending) {
        clearKeyState();
      }
      if ((dialogType == 1 || dialogType == 2)) {
        index = cameraX;
        // cameraX wraps within dialogChoiceCount, which must be positive or the modulo throws
        // ArithmeticException; with dialogChoiceCount 4, moving down from 0 gives (-1 + 4) % 4 = 3, and moving
        // up from 3 gives 4 % 4 = 0.
        if (isKeyPressedNow(1028)) {
          cameraX = (--cameraX + dialogChoiceCount) % dialogChoiceCount;
        } else {
          if (isKeyPressedNow(2304)) {
            cameraX = ++cameraX % dialogChoiceCount;
          }
        }
        // Comparing with the saved value means playEffect(32) and a redraw happen only when the
        // highlight actually moved.
        if (cameraX != index) {
          playEffect(32);
          needsRedraw = true;
        }
      }
      // The confirm route covers key mask 49184 and a hold in the rectangle at x 0, y 433, 105 by
      // 47, the latter only in the cases where row touch was bypassed; in mode 0 it forces cameraX
      // to 1. dialogId keeps the dialog's id, which the screen's handler reads with the choice.
      if (isKeyPressedNow(49184) || (isReleasedIn(0, 433, 105, 47) && (dialogId == 94 || (screenState == 20 && (dialogId != 284 && dialogId != 309))))) {
        playEffect(33);
        queuedAction = 3;
        actionPending = true;
        if (dialogType == 0) {
          cameraX = 1;
        }
      }
      // The back route exists only while backAllowed is set; it selects 0 in mode 0 and 3 in the
      // other modes, and clears confirmFlag.
      if (backAllowed && (isKeyPressedNow(65536) || isReleasedIn(695, 433, 105, 105))) {
        confirmFlag = false;
        playEffect(33);
        actionPending = true;
        queuedAction = 3;
        if (dialogType == 0) {
          cameraX = 0;
        } else {
          cameraX = 3;
        }
      }
      // updateTransition runs before the visibility check below, so a menu hidden during this
      // frame has its key state cleared and dialogActive reset in the same frame.
      updateTransition(true);
      if (Config.touchEnabled && (forceRedraw && (menuVisible && dialogType == 1))) {
        if (dialogId == 28) {
          cameraX = 1;
        } else {
          cameraX = 0;
        }
        needsRedraw = true;
      }
      if (!menuVisible) {
        clearKeyState();
        dialogActive = false;
      }
    } else {
      // With touch enabled and forceRedraw set, touchX and touchY are reset to -1 before
      // the screen's phase 1 runs.
      if (Config.touchEnabled && forceRedraw) {
        touchX = -1;
        touchY = -1;
      }
      handleStateMessage(1);
    }
    // frameCount counts calls, while screenTime accumulates frameDelta and so tracks elapsed time.
    frameCount++;
    screenTime += frameDelta;
  }

  /**
   * Stores what drawSoftkeys paints: pendingArg for the left corner (-1 nothing, -2 an icon,
   * otherwise a string id), index for the right corner (-1 nothing, -3 and -2 special frames,
   * otherwise a default frame), and flag in flagR.
   */
  private static void setSoftkeys(int index, int pendingArg, boolean flag) {
    leftSoftkeyId = pendingArg;
    rightSoftkeyId = index;
    flagR = flag;
  }

  /**
   * Paints nothing from the stored ids unless sprite sheet 1 is loaded; each drawn icon uses a
   * frame pair in sheet 7, with the second frame while its rectangle is pressed.
   */
  private static void drawSoftkeys() {
    if (spriteSheets != null
         && (spriteSheets[1] != null)) {
      spriteSheets[1].setColorIndex(0);
      // The -2 icon (frames 294 and 295 at x 62, y 448) appears only on screen 16, on screen 20
      // with no menu or a mode 0 menu, or when dialogId is 94; any other id is drawn as text at x
      // 3, three pixels above the bottom edge.
      if (leftSoftkeyId != -1) {
        if (leftSoftkeyId == -2) {
          if ((screenState == 16)
               || ((screenState == 20)
               && (!menuVisible || dialogType == 0))
               || dialogId == 94) {
            if (isPressedIn(0, 433, 105, 47)) {
              spriteSheets[7].drawFrame(screenGraphics, 295, 62,
                   448, 0, 0, 0);
            } else {
              spriteSheets[7].drawFrame(screenGraphics, 294, 62,
                   448, 0, 0, 0);
            }
          }
        } else {
          int textId;
          spriteSheets[1].drawText(screenGraphics,
               getText(textId = leftSoftkeyId), 3,
               screenHeight - 3, 36);
        }
      }
      // -3 paints animation frame 136 at (775, 465) unconditionally, -2 paints frames 292 and 293
      // only on the listed screens, and any other id paints frames 370 and 371; all but -3 use the
      // rectangle at x 695, y 433.
      if (rightSoftkeyId != -1) {
        if (rightSoftkeyId == -3) {
          spriteSheets[7].drawFrame(screenGraphics,
               136, 0, 775, 465, 0, 0, 0);
        } else if (rightSoftkeyId == -2) {
          if ((screenState == 11)
               || (screenState == 17)
               || (screenState == 19)
               || (screenState == 20)
               || (screenState == 8)
               || (screenState == 16)
               || (screenState == 6)
               || (screenState == 18)
               || (screenState == 12)
               || (screenState == 20)) {
            if (isPressedIn(695, 433, 105, 47)) {
              spriteSheets[7].drawFrame(screenGraphics, 293, 736,
                   448, 0, 0, 0);
            } else {
              spriteSheets[7].drawFrame(screenGraphics, 292, 736,
                   448, 0, 0, 0);
            }
          }
        } else if (isPressedIn(695, 433, 105, 47)) {
          spriteSheets[7].drawFrame(screenGraphics, 371, 736,
               448, 0, 0, 0);
        } else {
          spriteSheets[7].drawFrame(screenGraphics, 370, 736,
               448, 0, 0, 0);
        }
      }
    }
    // activeMessage must be non-null whenever flagH is set on screen 10; the extra icon is skipped
    // while no unit is selected or the timer runs.
    if (flagH && (screenState == 10)
         && activeMessage.skipAllowed) {
      if (Unit.lastSelected == null || isTimerRunning()) {
        return;
      }
      if (isPressedIn(695, 433, 105, 47)) {
        spriteSheets[7].drawFrame(screenGraphics, 371, 736, 448,
             0, 0, 0);
      } else {
        spriteSheets[7].drawFrame(screenGraphics, 370, 736, 448,
             0, 0, 0);
      }
    }
  }

  /**
   * Each call runs the step numbered cursorX within the sequence chosen by transitionType (0
   * startup, 1 stage load, 2 teardown); any exception from a step is caught and discarded, and the
   * counter still advances.
   */
  private static void runLoadingStep() {
    try {
      if (transitionType == 0) {
        // Step 10 opens "/5", sizes a 57-slot block cache and loads block 0, steps 11 to 66 load
        // blocks 1 to 56, and step 67 closes the stream.
        if (cursorX >= 10 && cursorX <= 67) {
          if (cursorX == 10) {
            setResource("/5");
            cachedBlocks = new byte[57][];
            for (int i = 0; i < 57; i++) {
              cachedBlocks[i] = null;
            }
            ensureBlockLoaded(0);
          } else if (cursorX == 67) {
            resetStream();
          } else {
            ensureBlockLoaded(cursorX - 10);
          }
        }
        // Step 69 also loads the string table and sets up 48 slots; steps 69 to 116 prepare
        // resources 0 to 47, and step 117 does nothing.
        if (cursorX >= 69  && cursorX <= 117) {
          if (cursorX == 69) {
            loadStringTable("/0");
            Entity.initSlots(48);
            Entity.setMasterVolume(100);
            requestLoad(0, 0);
            prepareResource(0);
          } else if (cursorX != 117) {
            int slot;
            requestLoad(slot = cursorX - 69, 0);
            prepareResource(cursorX - 69);
          }
        } else switch (cursorX) {
          case 0:
            debugVisible = true;
            break;
          case 1:
            GameSaveData.loadSettings(true);
            GameSaveData.loadProgress(true);
            // The stored soundOnChoice is normalized to 0 or 1 and mirrored in soundOn; busy forces
            // it to 1.
            if (GameSaveData.soundOnChoice == 1 || busy) {
              soundOn = true;
              GameSaveData.soundOnChoice = 1;
            } else {
              soundOn = false;
              GameSaveData.soundOnChoice = 0;
            }
            break;
          case 2:
            {
              setResource("/1");
              cosineTable = (int[]) readObject(1);
              sqrtTable = (int[]) readObject(0);
              resetStream();
              break;
            }
          case 3:
            loadBlock("/EN", 0);
            break;
          case 4:
            setResource("/4");
            break;
          case 5:
            loadSprite(5);
            break;
          case 6:
            loadSprite(7);
            break;
          case 7:
            loadSprite(22);
            loadSprite(19);
            break;
          case 8:
            loadSprite(55);
            loadSprite(61);
            break;
          case 9:
            loadSprite(6);
            resetStream();
            break;
          case 118:
            {
              setResource("/11");
              int index = 0;
              byte data[];
              // Block 0 of "/11" is decoded as an encoded image with Image.createImage(byte[],
              // int, int).
              logoImage = Image.createImage(data = readCompressedBlock(0), 0, data.length);
              resetStream();
              Promotion.init(GloftTASM.instance, instance, screenWidth,
                   screenHeight);
              break;
            }
          case 119:
            // debugVisible, set by step 0, selects targetState 4 and sets soundEnabled and musicEnabled;
            // otherwise targetState is 2.
            targetState = 4;
            if (debugVisible != false) {
              soundEnabled = true;
              musicEnabled = true;
            } else {
              targetState = 2;
            }
            break;
          default:
            break;
        }
      } else if (transitionType == 1) {
        filterCache = null;
        // Unit images survive only when the stage being loaded is 2 or 7.
        if (stage != 2 && stage != 7) {
          Unit.extraImage = null;
          Unit.cursorImage = null;
          Unit.images = null;
        }
        if (stage != 2 && stage != 7) {
          Unit.animImages = null;
          Unit.altBodyFrames = null;
        }
        frameCounter2 = 0;
        cameraLock = 0;
        if (backCache != null) {
          backCache.setPosition(-1, -1);
        }
        // Step 9 opens "/4" and loads sprite 0, steps 10 to 72 load sprites 1 to 63, and step 73
        // closes the stream, covering the 64 sheets the unload loops walk.
        if (cursorX >= 9 && cursorX <= 73) {
          if (cursorX == 9) {
            setResource("/4");
            loadSprite(0);
          } else if (cursorX == 73) {
            resetStream();
          } else {
            loadSprite(cursorX - 9);
          }
        } else
          switch (cursorX) {
            case 0: {
              resetSession();

              // Sheets for which isSheetEnabledByDefault returns false are unloaded and dropped; for any
              // stage above 0, bit 1 of stateFlags is cleared.
              for (int i = 0; i < 64; i++) {
                if (!isSheetEnabledByDefault(i)) {
                  if (spriteSheets[i] != null) {
                    spriteSheets[i].dispose();
                    spriteSheets[i] = null;
                  }
                }
              }
              if (stage > 0) {
                stateFlags &= ~0x2;
              }
              break;
            }
            case 1: {
              // Text blocks are offset by one from the stage, so stage 0 reads block 1 of "/EN".
              loadBlock("/EN", 0 + stage + 1);
              break;
            }
            case 2: {
              // For a completed stage the counter is set to 5, and the increment at the end of
              // this call moves it to 6, so steps 3 to 5 are skipped along with their "/9" and
              // "/8" reads.
              if (isStageComplete(stage)) {
                cursorX = 5;
                break;
              }
              if (animations == null) {
                animations = new TileMap[3];
              }
              setResource("/9");
              // A frameTable row holds a slot and layer block at [0] and [1], then 4-byte entries
              // from [4]: slot, layer block, an unused byte here, and a base block for layer data;
              // the flags argument is a bitmask of cached palettes, 1 for palette 0 and 2 for
              // palette 1.
              animations[frameTable[stage][0]] = loadSheet(frameTable[stage][1], 1, true, true);
              break;
            }
            case 3: {
              if (isCurrentStageActive()) {
                animations[frameTable[stage][4]] = loadSheet(frameTable[stage][5], 2, true, true);
                animations[frameTable[stage][4]].setColorIndex(1);
                break;
              }
              animations[frameTable[stage][4]] = loadSheet(frameTable[stage][5], 1, true, true);
              break;
            }
            case 4: {
              for (int i = 8; i < frameTable[stage].length; i += 4) {
                byte id = frameTable[stage][i];
                if (isCurrentStageActive()) {
                  animations[id] = loadSheet(frameTable[stage][i + 1], 2, true, true);
                  animations[id].setColorIndex(1);
                } else {
                  // Layer block 8 is loaded without caching so its palette can be edited first;
                  // the cache for palette 0 is then built and marked by hand, in place of the
                  // build loadLayer would have done.
                  if (frameTable[stage][i + 1] == 8) {
                    animations[id] = loadSheet(frameTable[stage][i + 1], 1, false, false);
                    // Pure black palette entries get only the top bit set
                    for (int j = 0; j < animations[id].pixels[0][0].length; j++) {
                      if ((animations[id].pixels[0][0][j] & 0xffffff) == 0) {
                        animations[id].pixels[0][0][j] = 1 << 31;
                      }
                    }
                    animations[id].buildModuleImages(0, 0, -1, -1);
                    animations[id].setReady(true);
                  } else {
                    animations[id] = loadSheet(frameTable[stage][i + 1], 1, true, true);
                  }
                }
              }
              resetStream();
              break;
            }
            case 5: {
              setResource("/8");
              // For every 4-byte entry from [4], blocks base + 2, base and base + 1 are passed in
              // that order, with the entry's slot in animations as the tiles; the first entry's
              // slot byte is passed for every layer.
              Entity.initViewport(800, 480, 40, 40);
              for (int i = 4; i < frameTable[stage].length; i += 4) {
                Entity
                     .setupLayer(
                          frameTable[stage][i],
                          readCompressedBlock(frameTable[stage][i + 2] + 2),
                          readCompressedBlock(frameTable[stage][i + 2]),
                          readCompressedBlock(frameTable[stage][i + 2] + 1),
                          animations[frameTable[stage][i]], frameTable[stage][4], 16, 1, 2);
              }
              resetStream();
              break;
            }
            case 6: {
              setResource("/6");
              // dataBuffer, loaded here from "/6", is what steps 8 and 76 later read.
              dataBuffer = readCompressedBlock(stage);
              resetStream();
              break;
            }
            case 7: {
              // Splits every animation into its parts; each part gets its command offset appended
              setResource("/7");
              byte[] data = readCompressedBlock(stage);
              int index = 0;
              index++;
              short count;
              // Layout: a count byte; per entry a 2-byte delay, a part-count byte and 2 skipped
              // bytes; per part a type byte, one more byte, 2 extra bytes for types 2 and 3, a
              // 2-byte command count, then commands of 2 bytes, an op-count byte and the ops.
              cinematicScripts = new byte[count = (short) data[0]][][];
              cinematicIds = new short[count];
              Object object = null;
              for (int entry = 0; entry < count; entry++) {
                cinematicIds[entry] = readShort(data, index);
                index += 2;
                byte partCount = data[index++];
                index += 2;
                cinematicScripts[entry] = new byte[partCount][];
                int[] offsets = new int[partCount];
                for (int part = 0; part < partCount; part++) {
                  int start = index;
                  byte partType = data[index++];
                  index++;
                  switch (partType) {
                    case 2:
                      index += 2;
                      break;
                    case 3:
                      index += 2;
                      break;
                    default:
                      break;
                  }
                  short commandCount = readShort(data, index);
                  index += 2;
                  int commandStart = index;
                  for (int command = 0; command < commandCount; command++) {
                    index += 2;
                    byte opCount = data[index++];
                    for (int op = 0; op < opCount; op++) {
                      int compressionByte;
                      // Opcodes of 100 and above take their operand length from operandLengths[code -
                      // 100]; opcodes not listed below have no operand.
                      if ((compressionByte = (data[index++] & 0xff)) >= 100)
                        index += operandLengths[compressionByte - 100];
                      else
                        switch (compressionByte) {
                          case 11:
                          case 12:
                          case 21:
                          case 31:
                          case 41:
                            index += 2;
                            index += 2;
                            break;
                          case 22:
                          case 42:
                            index += 3;
                            break;
                          case 23:
                          case 24:
                          case 43:
                          case 44:
                            index += 4;
                            break;
                          case 32:
                            index += 2;
                            break;
                          case 34:
                          case 35:
                          case 36:
                            // Addition binds before the shift, so 34, 35 and 36 skip 4, 6 and 8
                            // bytes, while 37, 38 and 39 below skip 2, 4 and 6.
                            index += ((compressionByte - 34) % 3 + 1 << 1) + 2;
                            break;
                          case 37:
                          case 38:
                          case 39:
                            index += (compressionByte - 34) % 3 + 1 << 1;
                            break;
                          default:
                            break;
                        }
                    }
                  }
                  // Each part is copied whole with two trailing bytes holding the command-list
                  // offset, low byte first; a type 2 part has 6 header bytes, so its trailer is 06
                  // 00.
                  int length = index - start;
                  cinematicScripts[entry][part] = new byte[length + 2];
                  offsets[part] = commandStart - start;
                  System.arraycopy(data, start, cinematicScripts[entry][part], 0, length);
                  cinematicScripts[entry][part][length] = (byte) offsets[part];
                  cinematicScripts[entry][part][length + 1] = (byte) (offsets[part] >> 8);
                }
              }
              resetStream();
              break;
            }
            case 8: {
              loadStageFlags(dataBuffer);
              break;
            }
            case 74: {
              setResource("/10");
              // Each moduleDataBlocks row is [sheet, module, block]; the block is read from "/10" into
              // that module, skipping sheets not loaded.
              for (int i = 0; i < moduleDataBlocks.length; i++) {
                if (spriteSheets[moduleDataBlocks[i][0]] == null) {
                  continue;
                }
                byte[] objDef = readCompressedBlock(moduleDataBlocks[i][2]);
                spriteSheets[moduleDataBlocks[i][0]].setModuleData(moduleDataBlocks[i][1], objDef);
              }
              resetStream();
              break;
            }
            case 75: {
              loadLevelSprites();
              break;
            }
            case 76: {
              loadScript(dataBuffer, 0);
              break;
            }
            case 77: {
              startLevel(false);
              break;
            }
            default:
              break;
          }
      } else {
        if (transitionType == 2) {
          // The layer 63 sheet is loaded into filterCache only when absent, so it survives
          // repeated teardown passes until the stage load sequence clears it.
          if (filterCache == null) {
            setResource("/4");
            filterCache = new TileMap();
            filterCache = loadSheet(63, 1, true, true);
            resetStream();
          }
          switch (cursorX) {
            case 0:
              Unit.clearAllPools();
              resetSession();
              Unit.animImages = null;
              Unit.altBodyFrames = null;
              Unit.extraImage = null;
              Unit.cursorImage = null;
              Unit.images = null;
              break;
            case 1:
              releaseResources();
              break;
            case 2:
              // Sheets for which isSheetEnabledByDefault returns false are dropped here as well; the slot
              // is set to null even when it is already empty.
              for (int i = 0; i < 64; i++) {
                if (!isSheetEnabledByDefault(i)) {
                  if (spriteSheets[i] != null) {
                    spriteSheets[i].dispose();
                  }
                  spriteSheets[i] = null;
                }
              }
              break;
            case 3:
              setResource("/4");
              // Sheet 3 is reloaded with only palette 0 cached, and entries 0 and 2 of savedSelections
              // are zeroed.
              spriteSheets[3] = loadSheet(3, 1, true, true);
              resetStream();
              savedSelections[0] = 0;
              savedSelections[2] = 0;
              break;
            default:
              break;
          }
        }
      }
    } catch (Exception e) {
    }
    // The step at loadingDuration still runs, on the call that sets loadingDone; after that the counter stays at
    // loadingDuration.
    if (!loadingDone) {
      if (cursorX >= loadingDuration) {
        loadingDone = true;
      } else {
        cursorX++;
      }
    }
  }

  /**
   * Animation slots are unloaded and set to null but the array is kept, so stage step 2 reuses it
   * without reallocating.
   */
  private static void releaseResources() {
    if (animations != null) {
      for (int i = 0; i < animations.length; i++) {
        if (animations[i] != null) {
          animations[i].dispose();
          animations[i] = null;
        }
      }
    }
    for (int i = 0; i < 3; i++) {
      Entity.clearLayer(i);
    }
    Unit.clearView();
  }

  private static TileMap loadLayer(int index, int flags, boolean applyFrames, boolean playOnLoad, boolean locked) {
    // Delegates with param1 and param2 0 and keepLoaded, playOnLoad and keepJumpTable all true.
    return loadLayer(index, flags, 0, 0, true, true, true);
  }

  private static TileMap loadSheet(int index, int flags, boolean applyFrames, boolean playOnLoad) {
    // Same as the full form with param1 and param2 0 and the jump table not kept.
    return loadLayer(index, flags, 0, 0, applyFrames, playOnLoad, false);
  }

  /**
   * Reads block loadIndex from the currently opened resource, so callers open it with setResource
   * first and close it with resetStream afterwards. Each set bit k of framesIndexes builds cache
   * k: 5 (binary 101) builds 0 and 2, and 0 builds none. Block 51 also yields Unit.extraImage.
   */
  private static TileMap loadLayer(int loadIndex, int framesIndexes, int param1,
      int param2, boolean keepLoaded, boolean playOnLoad, boolean keepJumpTable) {
    TileMap sheet;
    int i = loadIndex;
    (sheet = new TileMap()).load(readCompressedBlock(i), 0);
    if (keepJumpTable) {
      sheet.setKeepJumpTable(true);
    }
    for (int bit = 0; framesIndexes >> bit != 0; bit++) {
      if ((framesIndexes >> bit & 0x1) != 0) {
        if (keepLoaded) {
          sheet.buildModuleImages(bit, 0, -1, -1);
        }
      }
    }
    // The sheet is marked cached only when caches were built and playOnLoad also holds.
    if (keepLoaded && playOnLoad) {
      (sheet).setReady(true);
    }
    if (i == 51) {
      Unit.extraImage = Unit.createScaledImage(sheet, 0, 32);
    }
    return sheet;
  }

/*
 * Builds and configures the per-index TileMap sheets for the current stage, keeps per-slot load
 * flags for Entity resources, and drives a paged list of entries with a cursor and marked items.
 * loadSprite reads the static stage value and the stage-keyed rectangle and flag tables to decide
 * how each sheet is loaded, which pixels get translucent black, and which regions are added.
 * prepareResource and requestLoad share the flags array: requestLoad requests a load and
 * prepareResource acts on it later. setEntries must run before isEntryDisabled, isAtCursor and markEntry,
 * because those read the menuEntries, slotCount and cursor values it fills in.
 */





    /**
     * Not read or written by any method here.
     */
    // buffer: declared in Game.java

    /**
     * The array most recently handed to setEntries; markEntry compares it by identity with
     * mainMenuEntries to tell which list is showing.
     */
    // activeItems: declared in Game.java as itemsState
    /**
     * Index of the selected entry in menuEntries, set by setEntries and compared by isAtCursor.
     */
    // cursor: declared in Game.java
    /**
     * Number of live entries in menuEntries; the query loops stop here, so any slots beyond it are
     * ignored.
     */
    // slotCount: declared in Game.java


    /**
     * Not read or written by any method here.
     */
    // cuePriorities: declared in Game.java


    /**
     * Per-sheet switch checked by loadSprite; a false entry leaves that sheet unloaded and null.
     */
    // enabledFlags: declared in Game.java


    /**
     * Each int table pairs with the boolean table beside it. The int table holds records of five
     * ints: four values passed straight to buildModuleImages, then a stage number, where -1 means every
     * stage. The boolean table is indexed by stage and says whether the sheet is set ready on that
     * stage.
     */
    // sprayRects/sprayEnabled … exitBoxes/exitFlags (the nine pairs): declared in Game.java

    /**
     * Loaded sheets by index. A null slot means not yet loaded, which is what lets loadSprite run
     * once per index.
     */
    // spriteSheets: declared in Game.java

    // Loads and prepares the sheet for the given index unless it is already loaded or disabled.
    private static void loadSprite(int index) {
        // Both guards run before any allocation, so calling again for a loaded or disabled index
        // does nothing.
        if (spriteSheets[index] != null) return;
        // Before loadStageFlags has run (start-up), the flags are first set from isSheetEnabledByDefault.
        if (enabledFlags == null) loadStageFlags(null);
        if (!enabledFlags[index]) return;
        // The shared 11000-byte scratch buffer is created on the first load that gets this far and
        // is then reused by every later load.
        if (TileMap.scratchBuffer == null) {
            TileMap.scratchBuffer = new byte[11000];
        }
        switch (index) {
            case 2: case 5: case 6: case 7: case 10: case 11:
            case 12: case 13: case 15: case 18: case 20: case 21:
            case 23: case 25: case 26: case 28: case 30: case 31:
            case 32: case 33: case 34: case 35: case 43: case 48:
            case 49: case 50: case 54: case 55: case 57: case 58:
                // Sheets on this early-exit list load with both boolean flags true and are marked
                // ready, skipping the pixel rewrite and region setup below. Index 11 takes this
                // path on every stage except 6; on stage 6 it goes through the general path.
                if (index == 11 && stage != 6) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 26) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 50) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 43) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 30) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 32) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 35) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 33 || index == 31) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                // General path: the sheet loads with both flags false, and every pixel whose RGB
                // part is zero, whatever its alpha, is rewritten as black with alpha 0x80, so
                // black areas draw as half-transparent shade.
                spriteSheets[index] = loadSheet(index, 1, false, false);
                int fc = spriteSheets[index].frameCount;
                for (int j = 0; j < fc; j++) {
                    for (int k = 0; k < spriteSheets[index].pixels[0][j].length; k++) {
                        if ((spriteSheets[index].pixels[0][j][k] & 0xffffff) == 0) {
                            spriteSheets[index].pixels[0][j][k] = (int) 0x80000000;
                        }
                    }
                }
                // Per-index region tables: each five-int record is added only when its stage field
                // is -1 or equals the current stage. For example, the record {3, 4, 10, 12, 2} is
                // added on stage 2 only, while {3, 4, 10, 12, -1} is added on all stages.
                if (index == 13) {
                    for (int j = 0; j < exitBoxes.length; j += 5) {
                        if (exitBoxes[j + 4] != -1 && stage != exitBoxes[j + 4]) continue;
                        spriteSheets[index].buildModuleImages(exitBoxes[j], exitBoxes[j + 1], exitBoxes[j + 2], exitBoxes[j + 3]);
                    }
                    // The loop index is not used in the test; the sheet is set ready whenever the
                    // flag for the current stage is true, and the repeated setReady calls all pass
                    // the same value.
                    for (int j = 0; j < exitFlags.length; j++) {
                        if (!exitFlags[stage]) continue;
                        spriteSheets[index].setReady(true);
                    }
                }
                if (index == 25) {
                    for (int j = 0; j < ladderRects.length; j += 5) {
                        if (ladderRects[j + 4] != -1 && stage != ladderRects[j + 4]) continue;
                        spriteSheets[index].buildModuleImages(ladderRects[j], ladderRects[j + 1], ladderRects[j + 2], ladderRects[j + 3]);
                    }
                    for (int j = 0; j < ladderEnabled.length; j++) {
                        if (!ladderEnabled[stage]) continue;
                        spriteSheets[index].setReady(true);
                    }
                }
                if (index == 18) {
                    for (int j = 0; j < animBoxes.length; j += 5) {
                        if (animBoxes[j + 4] != -1 && stage != animBoxes[j + 4]) continue;
                        spriteSheets[index].buildModuleImages(animBoxes[j], animBoxes[j + 1], animBoxes[j + 2], animBoxes[j + 3]);
                    }
                    for (int j = 0; j < animFlags.length; j++) {
                        if (!animFlags[stage]) continue;
                        spriteSheets[index].setReady(true);
                    }
                }
                if (index == 20) {
                    for (int j = 0; j < spikeRects.length; j += 5) {
                        if (spikeRects[j + 4] != -1 && stage != spikeRects[j + 4]) continue;
                        spriteSheets[index].buildModuleImages(spikeRects[j], spikeRects[j + 1], spikeRects[j + 2], spikeRects[j + 3]);
                    }
                    for (int j = 0; j < spikeEnabled.length; j++) {
                        if (!spikeEnabled[stage]) continue;
                        spriteSheets[index].setReady(true);
                    }
                }
                if (index == 7) {
                    for (int j = 0; j < hitboxTable.length; j += 5) {
                        if (hitboxTable[j + 4] != -1 && stage != hitboxTable[j + 4]) continue;
                        spriteSheets[index].buildModuleImages(hitboxTable[j], hitboxTable[j + 1], hitboxTable[j + 2], hitboxTable[j + 3]);
                    }
                    for (int j = 0; j < hitboxFlags.length; j++) {
                        if (!hitboxFlags[stage]) continue;
                        spriteSheets[index].setReady(true);
                    }
                }
                if (index == 58) {
                    for (int j = 0; j < doorRects.length; j += 5) {
                        if (doorRects[j + 4] != -1 && stage != doorRects[j + 4]) continue;
                        spriteSheets[index].buildModuleImages(doorRects[j], doorRects[j + 1], doorRects[j + 2], doorRects[j + 3]);
                    }
                    for (int j = 0; j < doorEnabled.length; j++) {
                        if (!doorEnabled[stage]) continue;
                        spriteSheets[index].setReady(true);
                    }
                }
                // Second pass by index: sets the drawing state of sheets that came through the
                // general path.
                switch (index) {
                    case 2: case 12: case 30: case 55: case 58:
                        // Index 55 first gets a fixed region of 0, 62, 62, -1, then takes the
                        // shared clear, dirty and offset steps below.
                        if (index == 55) {
                            spriteSheets[index].buildModuleImages(0, 62, 62, -1);
                        }
                        // Index 12 takes its regions and ready flag from the gate tables and
                        // breaks out before the layer clear that the other indices in this group
                        // get.
                        if (index == 12) {
                            for (int j = 0; j < gateRects.length; j += 5) {
                                if (gateRects[j + 4] != -1 && stage != gateRects[j + 4]) continue;
                                spriteSheets[index].buildModuleImages(gateRects[j], gateRects[j + 1], gateRects[j + 2], gateRects[j + 3]);
                            }
                            for (int j = 0; j < gateEnabled.length; j++) {
                                if (!gateEnabled[stage]) continue;
                                spriteSheets[index].setReady(true);
                            }
                            break;
                        }
                        // For these indices the layers are cleared and the sheet is marked dirty
                        // with offset (0, -1) and its cache dropped, which presumably forces a
                        // rebuild the next time it is drawn.
                        spriteSheets[index].clearLayers();
                        spriteSheets[index].setDirty(true);
                        spriteSheets[index].setOffset(0, -1);
                        spriteSheets[index].cache = null;
                        break;
                    case 57:
                        // Index 57 on every stage but 6 covers the full sheet and is ready. On
                        // stage 6 control falls into the next cases, where nothing matches index
                        // 57, so the sheet is left as the general path loaded it.
                        if (index == 57 && stage != 6) {
                            spriteSheets[index].buildModuleImages(0, 0, -1, -1);
                            spriteSheets[index].setReady(true);
                            break;
                        }
                    case 5:
                    case 32:
                        // Index 5 takes regions and readiness from the spray tables, filtered by
                        // stage in the same way as the other tables.
                        if (index == 5) {
                            for (int j = 0; j < sprayRects.length; j += 5) {
                                if (sprayRects[j + 4] != -1 && stage != sprayRects[j + 4]) continue;
                                spriteSheets[index].buildModuleImages(sprayRects[j], sprayRects[j + 1], sprayRects[j + 2], sprayRects[j + 3]);
                            }
                            for (int j = 0; j < sprayEnabled.length; j++) {
                                if (!sprayEnabled[stage]) continue;
                                spriteSheets[index].setReady(true);
                            }
                        }
                        break;
                    case 10:
                    case 49:
                        if (index == 53) {
                            spriteSheets[index].buildModuleImages(0, 0, -1, -1);
                            spriteSheets[index].setReady(true);
                            break;
                        }
                        // Indices 10 and 49 each get one full region and are marked ready, so the
                        // stride step after these checks is not reached for them.
                        if (index == 49) {
                            spriteSheets[index].buildModuleImages(0, 0, -1, -1);
                            spriteSheets[index].setReady(true);
                            break;
                        }
                        if (index == 10) {
                            spriteSheets[index].buildModuleImages(0, 0, -1, -1);
                            spriteSheets[index].setReady(true);
                            break;
                        }
                        spriteSheets[index].setStride(0, 1);
                        spriteSheets[index].buildModuleImages(0, 0, -1, -1);
                        spriteSheets[index].setReady(true);
                        break;
                    case 13:
                        break;
                    case 6:
                        // Index 6 sets frame ranges for frames 11 and 12 while opacity is 170,
                        // then sets opacity back to 255.
                        spriteSheets[index].setOpacity(0, 170);
                        spriteSheets[index].buildModuleImage(0, 11, -1);
                        spriteSheets[index].buildModuleImage(0, 11, -1);
                        spriteSheets[index].buildModuleImage(0, 12, -1);
                        spriteSheets[index].setOpacity(0, 255);
                        break;
                    // Indices 13, 25 and 18 need nothing more; their regions and readiness came
                    // from their own tables above.
                    case 25:
                        break;
                    case 18:
                        break;
                    case 28:
                        spriteSheets[index].buildModuleImages(0, 0, -1, -1);
                        spriteSheets[index].setReady(true);
                        break;
                    case 26:
                        // On stage 8 the full sheet is ready; on any other stage the layers are
                        // cleared and control falls into the default steps.
                        if (stage == 8) {
                            spriteSheets[index].buildModuleImages(0, 0, -1, -1);
                            spriteSheets[index].setReady(true);
                            break;
                        }
                        spriteSheets[index].clearLayers();
                    // Default: marks the sheet dirty at offset (0, -1) and drops its cache without
                    // clearing layers. The indices from the first list that have no case of their
                    // own, such as 15, 21, 23, 34 and 54, end here.
                    default:
                        spriteSheets[index].setDirty(true);
                        spriteSheets[index].setOffset(0, -1);
                        spriteSheets[index].cache = null;
                        break;
                    case 7: {
                        // With frameCount c the layer is rebuilt around c. For example, with c = 4
                        // the calls are setRect(0, 0, 0, 4), setStride(4, 1) and setRect(0, 4, 0,
                        // 1), followed by the usual dirty and offset reset.
                        int c = spriteSheets[index].frameCount;
                        spriteSheets[index].clearLayers();
                        spriteSheets[index].setRect(0, 0, 0, c);
                        spriteSheets[index].setStride(c, 1);
                        spriteSheets[index].setRect(0, c, 0, 1);
                        spriteSheets[index].setDirty(true);
                        spriteSheets[index].setOffset(0, -1);
                        spriteSheets[index].cache = null;
                        break;
                    }
                    case 48: {
                        // Same layout steps as index 7, except that the last setRect passes 0
                        // instead of 1 and the sheet is then given a full region and marked ready
                        // instead of being marked dirty.
                        int c = spriteSheets[index].frameCount;
                        spriteSheets[index].clearLayers();
                        spriteSheets[index].setRect(0, 0, 0, c);
                        spriteSheets[index].setStride(c, 1);
                        spriteSheets[index].setRect(0, c, 0, 0);
                        spriteSheets[index].buildModuleImages(0, 0, -1, -1);
                        spriteSheets[index].setReady(true);
                        break;
                    }
                    case 43:
                        // Whether index 43 is drawn ready or dirty depends on
                        // isCurrentStageActive.
                        if (isCurrentStageActive()) {
                            spriteSheets[index].buildModuleImages(0, 0, -1, -1);
                            spriteSheets[index].setReady(true);
                            break;
                        }
                        spriteSheets[index].setDirty(true);
                        spriteSheets[index].setOffset(0, -1);
                        spriteSheets[index].cache = null;
                }
                break;
            case 8:
            case 61:
                // Indices 8 and 61 use the same black-pixel rewrite with a darker alpha of 0xcc,
                // then the dirty and offset reset.
                spriteSheets[index] = loadSheet(index, 1, false, false);
                int fc8 = spriteSheets[index].frameCount;
                for (int j = 0; j < fc8; j++) {
                    for (int k = 0; k < spriteSheets[index].pixels[0][j].length; k++) {
                        if ((spriteSheets[index].pixels[0][j][k] & 0xffffff) == 0) {
                            spriteSheets[index].pixels[0][j][k] = (int) 0xcc000000;
                        }
                    }
                }
                spriteSheets[index].setDirty(true);
                spriteSheets[index].setOffset(0, -1);
                spriteSheets[index].cache = null;
                break;
            case 19:
            case 27:
                // Index 27 on stages 0 and 1 loads ready. Otherwise only frame 0 has its black
                // pixels rewritten, and the sheet is made visible only when isStageComplete
                // reports that the current stage is complete.
                if (index == 27 && (stage == 0 || stage == 1)) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                spriteSheets[index] = loadSheet(index, 1, false, false);
                for (int j = 0; j < spriteSheets[index].pixels[0][0].length; j++) {
                    if ((spriteSheets[index].pixels[0][0][j] & 0xffffff) == 0) {
                        spriteSheets[index].pixels[0][0][j] = (int) 0x80000000;
                    }
                }
                if (!isStageComplete(stage)) break;
                spriteSheets[index].setVisible(true);
                break;
            case 22:
                spriteSheets[index] = loadSheet(index, 1, false, false);
                // Sets a span of 9 on frame 0 and frame ranges on frames 0 and 9 before the dirty
                // reset.
                spriteSheets[index].setSpan(0, 0, 9, -1);
                spriteSheets[index].buildModuleImage(0, 0, -1);
                spriteSheets[index].buildModuleImage(0, 9, -1);
                spriteSheets[index].setDirty(true);
                spriteSheets[index].setOffset(0, -1);
                spriteSheets[index].cache = null;
                break;
            case 36:
                spriteSheets[index] = loadSheet(index, 1, true, true);
                spriteSheets[index].setReady(true);
                break;
            case 37:
                spriteSheets[index] = loadSheet(index, 1, true, true);
                spriteSheets[index].setReady(true);
                break;
            case 40:
                spriteSheets[index] = loadSheet(index, 1, false, false);
                // Builds 31 scaled image sets from this sheet: frame 33 for animImages and a
                // stage-dependent frame for altBodyFrames (0 by default, 23 on stage 2, 74 on
                // stage 7).
                Unit.animImages = new Image[31][];
                Unit.altBodyFrames = new Image[31][];
                int altIndex = 0;
                if (stage == 2) {
                    altIndex = 23;
                }
                if (stage == 7) {
                    altIndex = 74;
                }
                // Sizes grow as 10 + j * 7 / 4 with integer division, so j = 0 gives 10, j = 1
                // gives 11, j = 4 gives 17 and j = 28 gives 59. Slots 29 and 30 are then set to 80
                // and 90.
                for (int j = 0; j < 29; j++) {
                    Unit.animImages[j] = Unit.createScaledFrames(spriteSheets[40], 33, 10 + j * 7 / 4);
                    Unit.altBodyFrames[j] = Unit.createScaledFrames(spriteSheets[40], altIndex, 10 + j * 7 / 4);
                }
                Unit.animImages[29] = Unit.createScaledFrames(spriteSheets[40], 33, 80);
                Unit.altBodyFrames[29] = Unit.createScaledFrames(spriteSheets[40], altIndex, 80);
                Unit.animImages[30] = Unit.createScaledFrames(spriteSheets[40], 33, 90);
                Unit.altBodyFrames[30] = Unit.createScaledFrames(spriteSheets[40], altIndex, 90);
                // The cursor image is built from frame 54 at size 16. All of these Unit images are
                // made before the black-pixel rewrite below runs.
                Unit.cursorImage = Unit.createScaledImage(spriteSheets[40], 54, 16);
                int fc40 = spriteSheets[index].frameCount;
                spriteSheets[index].setVisible(true);
                for (int j = 0; j < fc40; j++) {
                    for (int k = 0; k < spriteSheets[index].pixels[0][j].length; k++) {
                        if ((spriteSheets[index].pixels[0][j][k] & 0xffffff) == 0) {
                            spriteSheets[index].pixels[0][j][k] = (int) 0x80000000;
                        }
                    }
                    // Each frame gets its own full region, so every frame of this sheet is
                    // drawable.
                    spriteSheets[index].buildModuleImages(j, 0, -1, -1);
                }
                spriteSheets[index].setReady(true);
                break;
            case 41:
                // Same as index 40, without the Unit images: black pixels are rewritten at alpha
                // 0x80 and every frame gets a full region before the sheet is set ready.
                spriteSheets[index] = loadSheet(index, 1, false, false);
                int fc41 = spriteSheets[index].frameCount;
                for (int j = 0; j < fc41; j++) {
                    for (int k = 0; k < spriteSheets[index].pixels[0][j].length; k++) {
                        if ((spriteSheets[index].pixels[0][j][k] & 0xffffff) == 0) {
                            spriteSheets[index].pixels[0][j][k] = (int) 0x80000000;
                        }
                    }
                    spriteSheets[index].buildModuleImages(j, 0, -1, -1);
                }
                spriteSheets[index].setReady(true);
                break;
            case 44: case 46: case 47:
                spriteSheets[index] = loadSheet(index, 1, true, true);
                // Unit.images is overwritten by whichever of sheets 44, 46 or 47 loads last.
                Unit.images = Unit.createSmallFrames(spriteSheets[index], 28);
                break;
            case 4:
                // Coin sheet: black-pixel rewrite, then regions and readiness from the coin
                // tables, filtered by stage in the same way as the others.
                spriteSheets[index] = loadSheet(index, 1, false, false);
                int fc4 = spriteSheets[index].frameCount;
                for (int j = 0; j < fc4; j++) {
                    for (int k = 0; k < spriteSheets[index].pixels[0][j].length; k++) {
                        if ((spriteSheets[index].pixels[0][j][k] & 0xffffff) == 0) {
                            spriteSheets[index].pixels[0][j][k] = (int) 0x80000000;
                        }
                    }
                }
                for (int j = 0; j < coinRects.length; j += 5) {
                    if (coinRects[j + 4] != -1 && stage != coinRects[j + 4]) continue;
                    spriteSheets[index].buildModuleImages(coinRects[j], coinRects[j + 1], coinRects[j + 2], coinRects[j + 3]);
                }
                for (int j = 0; j < coinEnabled.length; j++) {
                    if (!coinEnabled[stage]) continue;
                    spriteSheets[index].setReady(true);
                }
                break;
            case 38: case 42:
                // On the final stage these sheets load through loadLayer with 2 instead of 1,
                // and mode 1 is set on them.
                if (isFinalStage()) {
                    spriteSheets[index] = loadLayer(index, 2, true, true, true);
                    spriteSheets[index].setColorIndex(1);
                    break;
                }
                spriteSheets[index] = loadLayer(index, 1, true, true, true);
                break;
            case 45:
                spriteSheets[index] = loadSheet(index, 1, false, false);
                int fc45 = spriteSheets[index].frameCount;
                // Same layout steps as index 7, with an added frame range on frame 0.
                spriteSheets[index].clearLayers();
                spriteSheets[index].setRect(0, 0, 0, fc45);
                spriteSheets[index].setStride(fc45, 1);
                spriteSheets[index].setRect(0, fc45, 0, 1);
                spriteSheets[index].buildModuleImage(0, 0, -1);
                spriteSheets[index].setDirty(true);
                spriteSheets[index].setOffset(0, -1);
                spriteSheets[index].cache = null;
                break;
            case 53:
                spriteSheets[index] = loadSheet(index, 1, true, true);
                spriteSheets[index].setReady(true);
                break;
            case 56:
                // Same as indices 8 and 61, with an alpha of 0xbb.
                spriteSheets[index] = loadSheet(index, 1, false, false);
                int fc56 = spriteSheets[index].frameCount;
                for (int j = 0; j < fc56; j++) {
                    for (int k = 0; k < spriteSheets[index].pixels[0][j].length; k++) {
                        if ((spriteSheets[index].pixels[0][j][k] & 0xffffff) == 0) {
                            spriteSheets[index].pixels[0][j][k] = (int) 0xbb000000;
                        }
                    }
                }
                spriteSheets[index].setDirty(true);
                spriteSheets[index].setOffset(0, -1);
                spriteSheets[index].cache = null;
                break;
            case 59:
                spriteSheets[index] = loadSheet(index, 1, false, false);
                // The second load replaces the first one, so the sheet that is kept is the one
                // loaded with both flags true. It gets stride (0, 1), a full region and the dirty
                // reset.
                spriteSheets[index] = loadSheet(index, 1, true, true);
                spriteSheets[index].setStride(0, 1);
                spriteSheets[index].buildModuleImages(0, 0, -1, -1);
                spriteSheets[index].setDirty(true);
                spriteSheets[index].setOffset(0, -1);
                spriteSheets[index].cache = null;
                break;
            default:
                // Any index not listed above loads with both flags true and is not marked ready.
                spriteSheets[index] = loadSheet(index, 1, true, true);
                if (index == 6) {
                    spriteSheets[index].dispose();
                    spriteSheets[index] = null;
                }
                break;
        }
        return;
    }

    /**
     * Acts on the request bits in flags for one slot. It returns true when nothing is pending,
     * when the requested state already holds, or after an unload attempt, whether or not that
     * attempt threw. It returns false after a load attempt, even a successful one, and when only
     * bits outside 0 to 3 are set.
     */
    private static boolean prepareResource(int slotIndex) {
        if (flags[slotIndex] == 0) {
            return true;
        }
        // Load request: if the entry is already resident there is nothing to do. Otherwise it is
        // loaded from resource "/3" with mode 1 and bit 0 is cleared. Bit 2, if set, stays set, so
        // a later call finds the entry resident and returns true.
        if ((flags[slotIndex] & 5) != 0) {
            if (Entity.isResident(slotIndex)) {
                return true;
            }
            try {
                Entity.loadEntry("/3", slotIndex, false, 1);
                // Bit 0 is cleared only when loadEntry returns normally, so a failed load keeps
                // the request and a later call tries again.
                flags[slotIndex] = (byte) (flags[slotIndex] & 0xfffffffe);
                return false;
            }
            catch (Exception e) {
                return false;
            }
        }
        // Unload request: only reached when neither load bit is set. Exceptions from unloadEntry
        // are caught, and the result is true either way.
        if ((flags[slotIndex] & 0xa) != 0) {
            if (!Entity.isResident(slotIndex)) {
                return true;
            }
            try {
                Entity.unloadEntry(slotIndex);
                return true;
            }
            catch (Exception e) {
                return true;
            }
        }
        return false;
    }


    /**
     * Queues a load by setting flags to exactly 1 (bit 0), which replaces any other bits; a slot
     * whose entry is already resident is left untouched.
     */
    private static void requestLoad(int i, int key) {
        if (Entity.isResident(i)) {
            return;
        }
        flags[i] = 1;
    }

    /**
     * Copies the entries into menuEntries and opens the list at the position stored in
     * savedSelections[start], or at 0 when start is negative.
     */
    public static void setEntries(int start, int[] array, int size) {
        itemsState = array;
        slotCount = array.length;
        for (int j = 0; j < slotCount; j++) {
            menuEntries[j] = array[j];
        }
        scrollOffset = 0;
        cursor = start >= 0 ? savedSelections[start] : 0;
        pageSize = size;
        // A cursor greater than slotCount falls back to 0. A cursor equal to slotCount is reset.
        if (cursor >= slotCount) {
            cursor = 0;
        }
        // Scrolls so the cursor sits on the last visible row. For example, with pageSize 5 and
        // cursor 7, scrollOffset becomes 3, so rows 3 to 7 are shown.
        if (cursor > pageSize - 1) {
            scrollOffset = cursor - (pageSize - 1);
        }
    }

    /**
     * True when some live entry has this id in its low 28 bits and also has the mark bit (bit 31)
     * set.
     */
    public static boolean isEntryDisabled(int id) {
        for (int j = 0; j < slotCount; j++) {
            int flag = menuEntries[j] & 0xfffffff;
            if (flag != id || (menuEntries[j] & 0x80000000) == 0) continue;
            return true;
        }
        return false;
    }

    /**
     * True only if the entry at the cursor index carries this id; other entries with the same id
     * do not count.
     */
    public static boolean isAtCursor(int key) {
        for (int j = 0; j < slotCount; j++) {
            int flag = menuEntries[j] & 0xfffffff;
            if (flag != key || j != cursor) continue;
            return true;
        }
        return false;
    }

    /**
     * key is an index into menuEntries, and key2 is the id stored there. The return value is true
     * exactly when the current list is the mainMenuEntries array.
     */
    public static boolean markEntry(int key, boolean flag2) {
        boolean flag2b = false;
        int key2 = menuEntries[key] & 0xfffffff;
        if (itemsState == mainMenuEntries) {
            flag2b = true;
            // While Stopped.isActive() is true, entry 63 is replaced with 0x6000003f. Otherwise
            // entry 63 is removed only when it is the entry being marked.
            switch (Promotion.isActive() ? 0 : -1) {
                default:
                    replaceItem(63, 0x6000003f);
                    break;
                case -1:
                    if (key2 != 63) break;
                    removeItem(63, false);
            }
            // Entry 66 is always removed from this list. Entry 267 is replaced with 99 only when
            // it is the entry being marked and busy is false.
            removeItem(66, false);
            if (key2 == 267 && !busy) {
                replaceItem(267, 99);
            }
        }
        // Marking sets bit 31 on the entry at index key before removeItem is called with its id,
        // which leaves the id bits unchanged.
        if (flag2) {
            menuEntries[key] |= 0x80000000;
            removeItem(key2, false);
        }
        return flag2b;
    }


/*
 * Runs the menu, dialog, fade, level-loading and audio-cue layer of a MIDP Canvas game, with all
 * state held in static fields shared by every method. The current menu is a packed int array
 * (menuEntries). handleInput moves cursor and scrollOffset over it, drawMenu and drawItemList
 * render it, and disableMenuItem and replaceMenuItem edit it in place. updateTransition ramps
 * backgroundMode between 0 and 600, and when a fade-out ends it applies the action queued in
 * queuedAction. loadScript and loadStageFlags parse a stream of records (a count byte followed by
 * that many shorts) into waypoints, units and per-stage enable flags. Audio cues and rumble go
 * through slot 0 of Entity, gated by the sound, music and vibration switches.
 */

    // Menu entries hold a text id in the low 28 bits; bit 31 marks a disabled entry,
    // bit 29 a highlighted one and bit 30 an entry that carries an icon.

    private static boolean optionFlag;
    private static boolean pendingFlag;
    private static int[] indexTable;
    /**
     * Absolute index into menuEntries of the selected entry; scrollOffset is the index of the
     * first visible row and pageSize the number of rows shown.
     */
    // cursor: declared in Game.java
    /**
     * Queued transition action, read by updateTransition when a fade-out reaches 0: 1 goes to
     * state 3, 2 shows the menu, 3 hides it, 4 goes to targetState.
     */
    // queuedAction: declared in Game.java
    private static boolean secondColumn;
    /**
     * Kind of the open dialog: 0 from openTextDialog, 1 from openChoiceDialog, 2 from
     * openListDialog.
     */
    // dialogType is dialogType, declared in Game.java
    public static boolean featureFlag;
    public static boolean eventFlag;
    /**
     * One row per cue id; column 0 is the rank that playEffect compares and also passes to
     * startSlot.
     */
    // cuePriorities: declared in Game.java
    /**
     * Id of the last cue started on slot 0; startMusic will not interrupt cues 0 to 18 while
     * slot 0 is active.
     */
    // lastCue: declared in Game.java
    /**
     * When true, playEffect replaces whatever slot 0 is playing regardless of rank.
     */
    private static boolean soundStopped;
    public static Entity entity;
    private static boolean auxFlag;
    private static boolean holdFlag;
    private static boolean lockFlag;
    private static boolean resumeFlag;
    private static boolean iconDrawn;
    /**
     * Number of option buttons drawMenu lays out: 5 in the in-game layout (stateFlags bit 0),
     * else 8.
     */
    static int buttonCount;

    // Disables every entry with the given id; when remove is set, the entries after it move up one place.
    private static void removeItem(int id, boolean remove)
    {
        // The 0xfffffff mask ignores flag bits, so already-disabled entries still match. Once a
        // match is found with remove set, shifting stays on for the rest of the loop, so each
        // later slot takes its successor's value.
        boolean shifting = false;
        for(int i = 0; i < slotCount; i++)
        {
            if((menuEntries[i] & 0xfffffff) == id)
            {
                menuEntries[i] |= 0x80000000;
                if(remove)
                    shifting = true;
            }
            if(shifting)
                menuEntries[i] = menuEntries[i + 1];
        }
        if(shifting)
        {
            // One entry was dropped, so the count shrinks. A cursor past the new end goes back to
            // 0, and a cursor below the first page scrolls so it sits on the last visible row:
            // cursor 6 with pageSize 5 gives scrollOffset 2.
            slotCount--;
            if(cursor >= slotCount)
                cursor = 0;
            if(cursor > pageSize - 1)
                scrollOffset = cursor - (pageSize - 1);
        }
    }

    /**
     * Compares the whole packed value, flag bits included, so an entry matches only in the exact
     * flag state given; only the first match is replaced.
     */
    private static void replaceItem(int oldValue, int newValue)
    {
        for(int i = 0; i < slotCount; i++)
        {
            if(menuEntries[i] == oldValue)
            {
                menuEntries[i] = newValue;
                return;
            }
        }
    }

    /**
     * Moves the cursor from the current key state, skipping disabled entries and wrapping at both
     * ends, and adjusts scrollOffset so the cursor stays on the visible page. playEffect(32) plays
     * a cue whenever the cursor ends on a different index.
     */
    public static void handleInput()
    {
        if(dialogActive) return;

        int prevCursor = cursor;

        // On screen states 5 and 7 these two key masks jump the cursor instead of stepping it.
        if((screenState == 5 || screenState == 7) && (isKeyPressedNow(4112) || isKeyPressedNow(8256))) {
            boolean reverse = false;
            // The reverse jump exists only in state 5, and it searches backward for the entry
            // whose id is 69.
            if(isKeyPressedNow(8256) && screenState == 5) {
                reverse = true;
            }
            clearKeyState();
            if(reverse) {
                if((menuEntries[cursor] & 0xfffffff) != 69) {
                    playEffect(32);
                }
                boolean found = false;
                while(!found)
                {
                    // This loop ends only on an entry whose id is 69. Stepping below 0 wraps to
                    // the last slot with scrollOffset at slotCount - pageSize, floored at 0, so 10
                    // slots and a page of 4 give 6.
                    if((menuEntries[cursor] & 0xfffffff) == 69)
                    {
                        found = true;
                    } else {
                        cursor--;
                        if(cursor < scrollOffset)
                            scrollOffset--;
                        if(cursor < 0)
                        {
                            cursor = slotCount - 1;
                            scrollOffset = (0 > (slotCount - pageSize) ? 0 : slotCount - pageSize);
                        }
                    }
                }
            } else {
                // From an entry with id 69 or 75 the jump goes to the top. Otherwise key 4112
                // jumps near the end, to the second-to-last slot in state 5 and the last in state
                // 7, so 8 slots in state 5 give cursor 6.
                if((menuEntries[cursor] & 0xfffffff) == 69 || (menuEntries[cursor] & 0xfffffff) == 75) {
                    cursor = 0;
                    scrollOffset = 0;
                } else if(isKeyPressedNow(4112)) {
                    cursor = (screenState == 5 ? slotCount - 2 : slotCount - 1);
                    scrollOffset = (0 > (slotCount - pageSize) ? 0 : slotCount - pageSize);
                }
                // From the landing point the cursor walks backward past disabled entries until it
                // finds an enabled one, wrapping the same way.
                boolean found = false;
                while(!found)
                {
                    if((menuEntries[cursor] & 0x80000000) != 0x80000000)
                    {
                        found = true;
                    } else {
                        cursor--;
                        if(cursor < scrollOffset)
                            scrollOffset--;
                        if(cursor < 0)
                        {
                            cursor = slotCount - 1;
                            scrollOffset = (0 > (slotCount - pageSize) ? 0 : slotCount - pageSize);
                        }
                    }
                }
            }
            needsRedraw = true;
        }

        // Compares the raw value, so only an entry with id 69 and no flag bits blocks normal
        // stepping.
        if(menuEntries[cursor] == 69) return;

        // Steps up one entry, repeating while the entry is disabled or exactly 69; going below 0
        // wraps to the last slot with the page scrolled to the end.
        if(isKeyPressedNow(1028))
        {
            clearKeyState();
            boolean found = false;
            while(!found)
            {
                cursor--;
                if(cursor < scrollOffset)
                    scrollOffset--;
                if(cursor < 0)
                {
                    cursor = slotCount - 1;
                    scrollOffset = (0 > (slotCount - pageSize) ? 0 : slotCount - pageSize);
                }
                if((menuEntries[cursor] & 0x80000000) == 0x80000000 || menuEntries[cursor] == 69) {
                    found = false;
                } else {
                    found = true;
                }
            }
            needsRedraw = true;
        }
        // Steps down in the same way: scrollOffset grows once the cursor passes the last visible
        // row, and reaching slotCount wraps to index 0 with scrollOffset 0.
        if(isKeyPressedNow(2304))
        {
            clearKeyState();
            boolean found = false;
            while(!found)
            {
                cursor++;
                if(cursor > scrollOffset+pageSize-1)
                    scrollOffset++;
                if(cursor == slotCount)
                {
                    cursor = 0;
                    scrollOffset = 0;
                }
                if((menuEntries[cursor] & 0x80000000) == 0x80000000 || menuEntries[cursor] == 69) {
                    found = false;
                } else {
                    found = true;
                }
            }
            needsRedraw = true;
        }

        if(cursor != prevCursor) {
            playEffect(32);
        }
    }

    /**
     * Advances the fade by frameDelta and returns true only on the frame the fade reaches its end.
     */
    private static boolean updateTransition(boolean flag)
    {
        // A queued action with no fade running starts a fade-out, so the action takes effect only
        // when backgroundMode reaches 0.
        if(queuedAction != 0 && drawPhase == 0)
            drawPhase = -1;
        if(drawPhase > 0)
        {
            backgroundMode = backgroundMode + frameDelta;
            needsRedraw = true;
            // Clamped at 600: 580 plus a delta of 40 becomes 600 and ends the fade-in.
            if(backgroundMode > 600)
            {
                backgroundMode = 600;
                drawPhase = 0;
                return true;
            }
        }
        else
        if(drawPhase < 0)
        {
            backgroundMode = backgroundMode - frameDelta;
            needsRedraw = true;
            // At 0 the queued action runs. States switch through setState, while actions 2 and 3
            // change menuVisible and start a fade-in, so the menu changes while the screen is
            // fully faded.
            if(backgroundMode <= 0)
            {
                backgroundMode = 0;
                drawPhase = 0;
                if(queuedAction == 4)
                    setState(targetState);
                else
                if(queuedAction == 1)
                    setState(3);
                else
                if(queuedAction == 2)
                {
                    menuVisible = true;
                    drawPhase = 1;
                } else
                if(queuedAction == 3)
                {
                    menuVisible = false;
                    drawPhase = 1;
                }
                // Cleared last, so the next call does not start another fade-out for the same
                // action.
                queuedAction = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the touch highlights and then the visible rows. Rows start at y 195 and step by 95.
     * Toggle entries show their on or off word at x 287, other entries show their text at x 591,
     * and a few ids use fixed positions.
     */
    public static void drawMenu(TileMap s)
    {
        String s1 = "";
        int y = 195;
        // Bit 0 of stateFlags selects the five-button layout with a backdrop and heading;
        // otherwise eight buttons are checked.
        if((stateFlags & 1) != 0)
        {
            if(spriteSheets[55] != null)
                spriteSheets[55].drawFrame(screenGraphics, 44, 0, 400, 240, 0, 0, 0);
            s.setColorIndex(0);
            s.drawText(screenGraphics, Game.getText(69).toUpperCase(), 40, 144, Graphics.LEFT | Graphics.TOP);
        }
        if((stateFlags & 1) != 0)
            buttonCount = 5;
        else
            buttonCount = 8;
        // Game.buttonCount bounds this loop, and each index has its own touch box; index 6
        // has none.
        for(int i = 0; i < buttonCount; i++)
        {
            if(i < 3)
            {
                // The first three boxes stack at x 230, 95 pixels apart, so index 2 sits at y 378;
                // a pressed box is filled red (0xFF0000).
                if(isPressedIn(230, 188 + i * 95, 111, 51))
                {
                    screenGraphics.setColor(16711680);
                    fillRect(screenGraphics, 230, 188 + i * 95, 111, 51);
                }
            } else
            if(i == 3 || i == 4)
            {
                // Boxes 3 to 5 are skipped while their entry is disabled, so a disabled button
                // never shows a press.
                if((menuEntries[i] & 0x80000000) != 0x80000000 && isPressedIn(417, 30 + (i - 3) * 93, 346, 51))
                {
                    screenGraphics.setColor(16711680);
                    fillRect(screenGraphics, 417, 30 + (i - 3) * 93, 346, 51);
                }
            } else
            if(i == 5)
            {
                if((menuEntries[i] & 0x80000000) != 0x80000000 && isPressedIn(603, 224, 162, 51))
                {
                    screenGraphics.setColor(16711680);
                    fillRect(screenGraphics, 603, 224, 162, 51);
                }
            } else
            if(i == 7)
            {
                if(isPressedIn(558, 329, 206, 51))
                {
                    screenGraphics.setColor(16711680);
                    fillRect(screenGraphics, 558, 329, 206, 51);
                }
            }
        }

        // Shows at most pageSize rows, and the index wraps modulo slotCount: scrollOffset 3 and
        // row 2 with 4 slots give entry 1.
        for(int i = 0; i < (slotCount < pageSize ? slotCount : pageSize); i++)
        {
            int x = (scrollOffset + i) % slotCount;
            int k = 0;
            int id = menuEntries[x] & 0xfffffff;
            // Id 46 moves the row position back to 43, so it and the rows after it are drawn from
            // the top.
            if(id == 46)
                y = 43;
            if(x >= 0)
            {
                String s2 = Game.getText(menuEntries[x] & 0xfffffff);
                // Disabled entries use colour 3. The selected row keeps the current colour unless
                // it is highlighted. Other rows use 0, or 4 when highlighted.
                if((menuEntries[x] & 0x80000000) == 0x80000000)
                    s.setColorIndex(3);
                else
                if(i + scrollOffset == cursor)
                {
                    if((menuEntries[x] & 0x20000000) == 0x20000000)
                        s.setColorIndex(4);
                } else
                {
                    s.setColorIndex(0);
                    if((menuEntries[x] & 0x20000000) == 0x20000000)
                        s.setColorIndex(4);
                }
                switch(id)
                {
                // Toggle ids set k and s1 so the row shows the on word (34) or off word (35)
                // instead of its name; only k being positive matters below.
                case 30:
                    k = musicEnabled ? 253 : 376;
                    s1 = musicEnabled ? Game.getText(34) : Game.getText(35);
                    break;

                // Ids 71 and 73 are drawn at fixed spots and then continue, which skips both the
                // shared draw and the y step, so the next row reuses this y.
                case 71:
                    if((stateFlags & 1) != 0)
                    {
                        if(i + scrollOffset != cursor)
                            s.setColorIndex(0);
                        s.drawText(screenGraphics, s2, 600, 136, Graphics.HCENTER | Graphics.TOP);
                    } else
                    {
                        if(i + scrollOffset != cursor)
                            s.setColorIndex(0);
                        s.drawText(screenGraphics, s2, 662, 341, Graphics.HCENTER | Graphics.TOP);
                    }
                    s.setColorIndex(0);
                    continue;

                case 73:
                    if(i + scrollOffset != cursor)
                        s.setColorIndex(0);
                    s.drawText(screenGraphics, s2, 683, 238, Graphics.HCENTER | Graphics.TOP);
                    s.setColorIndex(0);
                    continue;

                case 91:
                    k = vibrationEnabled ? 253 : 376;
                    s1 = vibrationEnabled ? Game.getText(34) : Game.getText(35);
                    break;

                case 291:
                    k = soundEnabled ? 253 : 376;
                    s1 = soundEnabled ? Game.getText(34) : Game.getText(35);
                    break;

                default:
                    break;
                }
                if(k > 0)
                    s.drawText(screenGraphics, s1, 287, y + 7, Graphics.HCENTER | Graphics.TOP);
                else
                    s.drawText(screenGraphics, s2, 591, y, Graphics.HCENTER | Graphics.TOP);
                s.setColorIndex(0);
            }
            y += 95;
        }
    }

    /**
     * Draws every entry upper-cased at x i, starting at y j and stepping by l + k, with anchor i1.
     * When the list moves to the second column, i becomes 421 and y restarts at 36. secondColumn
     * is cleared at the end so the next call starts in the first column.
     */
    public static void drawItemList(TileMap s, int i, int j, int k, int l, int i1)
    {
        int l1 = j;
        int step = l + k;
        for(int i2 = 0; i2 < mainMenuEntries.length; i2++)
        {
            int j2 = i2;
            if(i2 >= 0)
            {
                String s1;
                // Toggle ids get their on or off word appended to the name.
                if((menuEntries[j2] & 0xfffffff) == 91)
                    s1 = Game.getText(91) + " " + (vibrationEnabled ? Game.getText(34) : Game.getText(35));
                else
                if((menuEntries[j2] & 0xfffffff) == 291)
                    s1 = Game.getText(291) + " " + (soundEnabled ? Game.getText(34) : Game.getText(35));
                else
                if((menuEntries[j2] & 0xfffffff) == 30)
                    s1 = Game.getText(30) + " " + (musicEnabled ? Game.getText(34) : Game.getText(35));
                else
                    s1 = Game.getText(menuEntries[j2] & 0xfffffff);
                String s2 = s1.toUpperCase();
                s.measureText(s2, null);
                int k2 = TileMap.measuredWidth;
                int l2 = TileMap.measuredHeight;
                // The selected row only triggers drawSelectionPulse and sets no colour, so it
                // draws in colour 0, which the previous row's reset left behind.
                if((menuEntries[j2] & 0x80000000) == 0x80000000)
                    s.setColorIndex(3);
                else
                if(i2 + scrollOffset == cursor)
                    drawSelectionPulse();
                else
                {
                    s.setColorIndex(0);
                    if((menuEntries[j2] & 0x20000000) == 0x20000000)
                        s.setColorIndex(4);
                }
                // Bit 30 adds an icon right-aligned at x 779; iconDrawn keeps the result of the
                // most recent icon draw.
                if((menuEntries[j2] & 0x40000000) == 0x40000000)
                    iconDrawn = Promotion.drawIcon(screenGraphics, logoImage, 779, l1 + 2, Graphics.RIGHT | Graphics.TOP);
                // On the primary list a non-zero save value picks backdrop frame value + 4, drawn
                // at i + 245 beside the row, so save value 2 gives frame 6.
                if(itemsState == mainMenuEntries && GameSaveData.getSaveValue(j2) != 0)
                    spriteSheets[55].drawFrame(screenGraphics, GameSaveData.getSaveValue(j2) + 4, 0, i + 245, l1 + 30, 0, 0, 0);
                s.drawText(screenGraphics, s2, i + 4, l1 + 4, i1);
                s.setColorIndex(0);
            }
            l1 += step;
            // after the fourth entry the list continues in a second column
            if(j2 >= 3 && !secondColumn)
            {
                secondColumn = true;
                i = 421;
                l1 = 36;
            }
        }
        secondColumn = false;
    }

    /**
     * Acts only on screen state 19. It gives each enabled entry a 192x48 touch box in a two-column
     * grid with rows 70 apart. A held box starts a three-step flash on that entry by setting
     * flashStepsLeft to 3 and flashEntry to its index.
     */
    private static void drawSelectionPulse()
    {
        if(screenState == 19)
        {
            int col = 0, x = 36, top = 166;
            for(int n = 0; n < mainMenuEntries.length; n++)
            {
                // Entries from 4 on sit in the right column at x 418, counting from top 26, so
                // entry 5 is at y 96, while left entry 2 is at y 306.
                if(n >= 4 && col == 0)
                {
                    x = 418;
                    top = 26;
                    col = 1;
                }
                if(col == 0)
                {
                    if((menuEntries[n] & 0x80000000) != 0x80000000 && isPressedIn(x, top + n * 70, 192, 48))
                    {
                        screenGraphics.setColor(16711680);
                        fillRect(screenGraphics, x, top + n * 70, 192, 48);
                    }
                    if((menuEntries[n] & 0x80000000) != 0x80000000 && isReleasedIn(x, top + n * 70, 192, 48))
                    {
                        flashStepsLeft = 3;
                        flashEntry = n;
                    }
                } else
                {
                    if((menuEntries[n] & 0x80000000) != 0x80000000 && isPressedIn(x, top + (n - 4) * 70, 192, 48))
                    {
                        screenGraphics.setColor(16711680);
                        fillRect(screenGraphics, x, top + (n - 4) * 70, 192, 48);
                    }
                    if((menuEntries[n] & 0x80000000) != 0x80000000 && isReleasedIn(x, top + (n - 4) * 70, 192, 48))
                    {
                        flashStepsLeft = 3;
                        flashEntry = n;
                    }
                }
            }

            // The flash draws black, red and black over successive calls, one step per call, and
            // stops at 0.
            if(flashStepsLeft > 0)
            {
                col = 0;
                x = 36;
                top = 166;
                if(flashEntry >= 4)
                {
                    x = 418;
                    top = 26;
                    col = 1;
                }
                if(col == 0)
                {
                    if(flashStepsLeft == 3)
                    {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, x, top + flashEntry * 70, 192, 48);
                    }
                    if(flashStepsLeft == 2)
                    {
                        screenGraphics.setColor(16711680);
                        fillRect(screenGraphics, x, top + flashEntry * 70, 192, 48);
                    }
                    if(flashStepsLeft == 1)
                    {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, x, top + flashEntry * 70, 192, 48);
                    }
                } else
                {
                    if(flashStepsLeft == 3)
                    {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, x, top + (flashEntry - 4) * 70, 192, 48);
                    }
                    if(flashStepsLeft == 2)
                    {
                        screenGraphics.setColor(16711680);
                        fillRect(screenGraphics, x, top + (flashEntry - 4) * 70, 192, 48);
                    }
                    if(flashStepsLeft == 1)
                    {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, x, top + (flashEntry - 4) * 70, 192, 48);
                    }
                }
                flashStepsLeft--;
                if(flashStepsLeft < 0)
                    flashStepsLeft = 0;
            }
        }
    }

    /**
     * Opens dialog type 2 over items, which becomes dialogItems and is edited in place; the title is
     * text 46.
     */
    private static void openListDialog(int items[], int slot, boolean flag)
    {
        dialogType = 2;
        backAllowed = true;
        dialogItems = items;
        dialogId = 46;
        dialogText = Game.getText(46);
        cameraX = 0;
        dialogChoiceCount = items.length;
        cameraX = 3;
        // In alternateMode the last entry is enabled and counted; otherwise it is disabled and
        // left out of dialogChoiceCount, so 4 items give dialogChoiceCount 3.
        if(alternateMode)
            dialogItems[dialogChoiceCount - 1] &= 0x7fffffff;
        else
        {
            dialogItems[dialogChoiceCount - 1] |= 0x80000000;
            dialogChoiceCount--;
        }

        currentLabel = dialogText;
        spriteSheets[1].setColorIndex(1);
        // Text wraps at 738 pixels, and cameraY becomes textWidths[0] times the line height, so 3
        // and 20 give 60.
        textWidths = spriteSheets[1].wrapText(currentLabel, 738, false);

        cameraY = textWidths[0] * spriteSheets[1].getLineHeight();
        needsRedraw = true;
    }

    /**
     * Opens dialog type 0 with text key and no back action; dialogActive keeps handleInput from
     * moving the menu cursor.
     */
    private static void openTextDialog(int key, boolean flag)
    {
        dialogActive = true;
        dialogType = 0;
        backAllowed = false;
        dialogId = key;
        dialogText = currentLabel = Game.getText(key);
        spriteSheets[1].setColorIndex(1);

        textWidths = spriteSheets[1].wrapText(currentLabel, 738, false);
        cameraY = textWidths[0] * spriteSheets[1].getLineHeight();

        needsRedraw = true;
    }

    /**
     * Opens dialog type 1: timer goes into cameraX, flag becomes backAllowed, and dialogChoiceCount is fixed at
     * 2.
     */
    private static void openChoiceDialog(int key, int timer, boolean flag)
    {
        dialogActive = true;
        dialogType = 1;
        backAllowed = flag;
        dialogId = key;
        dialogText = Game.getText(key);
        cameraX = timer;

        dialogChoiceCount = 2;
        currentLabel = dialogText;
        spriteSheets[1].setColorIndex(1);
        textWidths = spriteSheets[1].wrapText(currentLabel, 738, false);
        cameraY = textWidths[0] * spriteSheets[1].getLineHeight();

        needsRedraw = true;
    }

    /**
     * Walks records made of a count byte followed by that many values read with readShort; value 0
     * is the record kind. Kind 93 loads a waypoint, kinds 6 and 28 create the player brain, and
     * every other kind creates a unit in group.
     */
    static void loadScript(byte[] data, int group)
    {
        try {
            int k = 0;
            while(k < data.length)
            {
                // A count byte of 0 gives an empty array, so values[0] throws and the catch ends
                // parsing there.
                int l = k++;
                short values[] = new short[data[l] & 0xff];

                for(int i1 = 0; i1 < values.length; i1++)
                {
                    values[i1] = readShort(data, k);
                    k += 2;
                }

                short kind;
                switch(kind = values[0])
                {
                case 93:
                    SpriteData.register(values);
                    break;

                case 6:
                case 28:
                    // The same brain is stored as both hero and Unit.player; a finished
                    // stage sets flag 0x40 on it, otherwise 0xc0.
                    hero = Unit.player = (PlayerCharacter)PlayerCharacter.createInSlot(kind, group, values);
                    if(isCurrentStageDone())
                        hero.setFlags(0x40);
                    else
                        hero.setFlags(0xc0);
                    break;

                default:
                    Unit.createUnitOfKind(kind, group, values);
                    break;
                }
            }

        } catch(Exception exception) { }
        // Runs after the catch, so units created before a parse failure are still updated for the
        // group.
        Unit.updateAll(group);
    }

    public static void playCinematic(int i)
    {
        startCinematic(i, false);
    }

    /**
     * Negative ids do nothing. Otherwise any active enemy and any running cinematic are cleared
     * first. If flag is set, i is already the cinematic index; if not, findCinematic maps it. A
     * negative result leaves no cinematic playing.
     */
    public static void startCinematic(int i, boolean flag)
    {
        if(i < 0)
        {
            return;
        } else
        {
            if(Unit.activeEnemy != null)
            {
                Unit.clearAll(1);
                Unit.activeEnemy.state = 0;
                Unit.activeEnemy.unitFlags = 0;
                Unit.activeEnemy = null;
            }
            if(activeMessage != null)
            {
                activeMessage.end();
                activeMessage = null;
            }
            int j;
            if(flag)
                j = i;
            else
                j = Cinematic.indexOf(i);
            if(j >= 0)
            {
                // A target that is dying or dead is finished with die() before the cinematic
                // starts.
                if(hero != null && hero.target != null && (hero.target.isDying() || hero.target.isDead()))
                    hero.target.die();
                activeMessage = new Cinematic();
                activeMessage.play(j);
                activeMessage.begin();
            }
        }
    }

    /**
     * Clears frameCounter, audio and key state, drops the player, map and cinematic, and resets
     * the world. Sprites and units are rebuilt from dataBuffer when one is held, and then the
     * level restarts in state 10.
     */
    public static void resetGame()
    {
        frameCounter = 0;
        stopSoundIfEnabled();
        clearKeyState();
        if(hero != null)
            hero.release();
        Unit.player = null;
        hero = null;
        activeDialog = null;
        activeMessage = null;
        Unit.resetWorld();
        if(dataBuffer != null)
        {
            // Sprites are loaded first, then the script records are loaded into group 0.
            loadLevelSprites();
            loadScript(dataBuffer, 0);
        }
        startLevel(false);
        setState(10);
    }

    /**
     * Reads a block only once; while its cache slot is non-null, later calls return at once.
     */
    private static void ensureBlockLoaded(int id)
    {
        if(cachedBlocks[id] != null)
            return;
        cachedBlocks[id] = readCompressedBlock(id);
    }

    /**
     * The bar is always at x 255 and 50 pixels high. It is steady red while flashStepsLeft is 0 or
     * less, and black, red or black for counts 3, 2 and 1; the count is not changed here.
     */
    private static void drawHighlight(int x, int y, int width, int height)
    {
        if(flashStepsLeft <= 0)
        {
            screenGraphics.setColor(16711680);
            fillRect(screenGraphics, 255, y, width, 50);
        }
        if(flashStepsLeft > 0)
        {
            if(flashStepsLeft == 3)
            {
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 255, y, width, 50);
            }
            if(flashStepsLeft == 2)
            {
                screenGraphics.setColor(16711680);
                fillRect(screenGraphics, 255, y, width, 50);
            }
            if(flashStepsLeft == 1)
            {
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 255, y, width, 50);
            }
        }
    }

    /**
     * Does nothing during a transition, while a cinematic plays or while a map is loaded. On a
     * finished stage it requests cue 2 unless slot 0 is already active, and an exception from that
     * check also leads to the request.
     */
    private static void tryResumeMusic()
    {
        if(isTransitionActive())
            return;
        if(activeMessage != null)
            return;
        if(activeDialog != null)
            return;
        if(isCurrentStageDone())
        {
            try {
                if(Entity.isActive(0))
                    return;
            } catch(Exception e) { }
            startMusic(2);
            return;
        }
    }

    /**
     * Ignores cue 31 and does nothing with sound off. An idle slot 0 always gets the new cue. A
     * busy slot is restarted only under the test below, and otherwise the running cue keeps
     * playing. Any exception stops pending audio.
     */
    public static void playEffect(int instruction)
    {
        int priority = 100;
        if(instruction == 31)
            return;

        if(soundEnabled) {
            try {
                if(Entity.isActive(0)) {
                    int current = Entity.getActiveId(0);

                    // only interrupt the running sound for a more important one
                    if(cuePriorities[current][0] > cuePriorities[instruction][0] || soundStopped) {
                        Entity.cancelSlot(0);
                        lastCue = instruction;
                        soundStopped = false;
                        Entity.startSlot(0, instruction, 1, priority, cuePriorities[instruction][0]);
                        return;
                    }
                } else {
                    Entity.cancelSlot(0);
                    lastCue = instruction;
                    soundStopped = false;
                    Entity.startSlot(0, instruction, 1, priority, cuePriorities[instruction][0]);
                }
            } catch (Exception e) {
                stopSoundIfEnabled();
            }
        }
    }

    /**
     * Cues 1, 13, 14 and 16 are never played here. While slot 0 is active and the last cue was 0
     * to 18, the new cue is dropped.
     */
    public static void startMusic(int instruction)
    {
        if(instruction == 1 || instruction == 16 || instruction == 13 || instruction == 14) {
            return;
        }

        boolean skipInterrupt = false;
        try {
            if(Entity.isActive(0)) {
                if(lastCue >= 0 && lastCue <= 18) {
                    skipInterrupt = true;
                }
            }
        } catch (Exception e) {}

        // With music on, slot 0 is cancelled and lastCue updated even when suspended stops the
        // new cue from starting.
        if(!skipInterrupt) {
            if(musicEnabled) {
                Entity.cancelSlot(0);
                lastCue = instruction;
                soundStopped = false;
                int priority = 100;
                int level = 1;
                int rank = instruction;
                if(!suspended) {
                    Entity.startSlot(0, rank, level, priority, 0);
                    Entity.flush();
                }
            }
        }
    }

    /**
     * Marks audio as stopped so playEffect will replace whatever slot 0 holds, then clears and
     * flushes slot 0.
     */
    public static void stopSound()
    {
        soundStopped = true;
        Entity.cancelSlot(0);
        Entity.flush();
    }

    /**
     * Calls into Entity only when music or audio is on, but always sets soundStopped.
     */
    private static void stopSoundIfEnabled()
    {
        if(musicEnabled || flagB)
            stopSound();
        soundStopped = true;
    }

    /**
     * After one vibration, requests are dropped until currentTime passes the stamp plus 200: a
     * vibration at 1000 allows the next one only after 1200.
     */
    private static void vibrate(int ms)
    {
        if(vibrationEnabled && lastVibrateTime < currentTime) {
            display.vibrate(ms);
            lastVibrateTime = currentTime + 200L;
        }
    }

    private static boolean isStageComplete(int id)
    {
        if(stageKinds[id] == 1)
            return true;
        else
            return false;
    }

    static boolean isCurrentStageDone() {
        return isStageComplete(stage);
    }

    static boolean isCurrentStageActive()
    {
        if(stageKinds[stage] == 2) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isFinalStage()
    {
        if(stage == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Default enable flags for ids 0 to 63; id 48 is on only in stages 0 and 6.
     */
    private static boolean isSheetEnabledByDefault(int id)
    {
        switch(id)
        {
        case 0:
        case 1:
        case 2:
        case 5:
        case 6:
        case 7:
        case 8:
        case 14:
        case 17:
        case 19:
        case 21:
        case 22:
        case 24:
        case 27:
        case 28:
        case 29:
        case 55:
        case 56:
        case 59:
        case 61:
            return true;
        case 48:
            return stage == 0 || stage == 6;
        default:
            return false;
        }
    }

    /**
     * Resets all 64 flags to the defaults, then walks the same record format as loadScript. For
     * each record whose kind is not listed below, it sets the flag at index values[4], skipping
     * negative indices.
     */
    private static void loadStageFlags(byte[] data)
    {
        if(enabledFlags == null)
            enabledFlags = new boolean[64];
        for(int i = 0; i < 64; i++)
            enabledFlags[i] = isSheetEnabledByDefault(i);

        if(data == null)
            return;
        try {
            int i = 0;
            while(i < data.length)
            {
                int j = i++;

                short values[] = new short[data[j] & 0xff];
                for(int k = 0; k < values.length; k++)
                {
                    values[k] = readShort(data, i);
                    i += 2;
                }
                // Kinds in this list carry no flag; for other kinds, a record shorter than five
                // values, or an index of 64 or more, throws and ends the scan.
                switch(values[0])
                {
                case 1:
                case 2:
                case 7:
                case 8:
                case 11:
                case 93:
                case 94:
                case 95:
                case 96:
                    break;

                default:
                    if(values[4] >= 0)
                        enabledFlags[values[4]] = true;
                    break;
                }
            }
        } catch(Exception exception) { }
    }

    /**
     * Releases block stage + 1, drops the player and script data, clears the world, map and
     * cinematic, ends the session and stops audio.
     */
    private static void resetSession()
    {
        releaseBlock(0 + stage + 1);
        if(hero != null)
            hero.release();
        Unit.player = null;
        hero = null;
        dataBuffer = null;
        Unit.resetWorld();
        activeDialog = null;
        activeMessage = null;
        flagH = false;
        stopSoundIfEnabled();
    }

    /**
     * Restarts the level as resetGame does, but without tearing down any state first.
     */
    static void flushSession()
    {
        startLevel(false);
    }
/*
 * Holds the game's global state in static fields and drives level setup, full-screen zoom
 * transitions, a nearest-neighbour bitmap scaler, a mirrored sprite effect, an ARGB colour fade
 * and key and pointer input. startLevel and loadLevelSprites build a level from frameTable,
 * PlayerCharacter and GameSaveData values. The zoom starters set recordIndex, and each drawZoomedScreen
 * call steps it by 10. drawZoomedScreen and drawMirrorSprite both rely on scaleBitmap, whose
 * lookup tables are cached in static arrays. Key and pointer callbacks fold input into bit masks,
 * which the isKey methods then test, with a touch square at 570,355 standing in for the 0x4020
 * action keys.
 */

  /**
   * Start offset of each sampled source row, which is the source row times srcW.
   */
  // srcRowStart: declared in Game.java
  /**
   * Start offset of each destination row, which is the row times dstW.
   */
  // dstRowStart: declared in Game.java
  /**
   * Holds the current ARGB fade colour, which updateFade moves towards fadeToColor by fadeStep per
   * channel.
   */
  // fadeColor: declared in Game.java


  /**
   * keyPressed sets bits here and keyReleased does not clear them; only clearKeyState and
   * clearFireKeys remove them.
   */
  // pendingPressedKeys: declared in Game.java
  /**
   * isKeyRepeating reports true only while this is below 5.
   */
  // holdFrames: declared in Game.java

  public static int keyFireCode;
  /**
   * Together with savedCameraY, keeps the start camera position that startLevel computes, so it
   * can restore shownCameraX and shownCameraY after the camera update passes.
   */
  // savedCameraX: declared in Game.java
  private static boolean spareFlag;
  private static boolean extraFlag;


  /**
   * When resetAll is false, gold and keyFireCode are cleared, two save values are loaded unless
   * bit 4 of stateFlags is set, and all units are drawn before the camera update. When it is true,
   * those values are kept and the main unit is updated instead.
   */
  static void startLevel(boolean resetAll) {
    stateFlags |= 1;
    // Play begins; the player's special waits for gameTicks, counted in screen 10's update.
    gameStarted = true;
    gameTicks = 0;

    if (isCurrentStageActive()) {
      backgroundScrollX = 0;
    }

    if (!resetAll) {
      goldEarned = 0;
      keyFireCode = 0;
    }

    // The chained assignment saves the start camera position so the same value can be written back
    // at the end, whatever the update passes leave in shownCameraX and shownCameraY.
    shownCameraX = savedCameraX = hero.posX - 102400;
    shownCameraY = savedCameraY = hero.posY - 61440;

    if (!isStageComplete(stage)) {
      updateCamera();
    }

    if (resetAll) {
      updateCamera();
      Unit.player.runFrame();
    } else {
      if ((stateFlags & 4) == 0) {
        GameSaveData.energySpecialUnlocked = GameSaveData.getSaveValue(19) == 1;
        GameSaveData.chosenSpecial = GameSaveData.getSaveValue(23);
      }

      Unit.updateAll(0);
      Unit.updateAll(0);
      updateCamera();
    }

    if (!isStageComplete(stage)) {
      updateCamera();
    }

    shownCameraX = savedCameraX;
    shownCameraY = savedCameraY;
    shakeY = 0;
    powerValue = 0;
    enabled = false;
    zoomingIn = false;
    // 15 is the zoom percent at which drawZoomedScreen stops a zoom out, so the zoom starts from
    // its resting value.
    recordIndex = 15;

    Unit.refreshAll();

    fadeActive = false;

    if (spriteSheets[25] != null) {
      spriteSheets[25].flags |= 0x4000;
    }

    boolean shouldReset = stage == 4;
    if (shouldReset) {
      GameSaveData.isStateCaptured();
    }

    // Bit 4 of stateFlags being set skips the timer reset and the stage 0 attachment, which keeps
    // elapsed times across the restart.
    if ((stateFlags & 4) == 0) {
      pausedDuration = 0;
      pauseStartTime = 0;
      levelStartTime = System.currentTimeMillis();

      if (stage == 0) {
        hero.effect = new Entity(spriteSheets[7], 0, 0);
        hero.effect.setAnimation(132, 1);
      }
    }

    // resetState sets introPhase to -1, so isTransitionActive turns false. Clearing introEntity makes
    // resetScreen build a new one.
    resetState(false);
    introEntity = null;
    GameSaveData.resetCapturedState();

    // PlayerCharacter.maxEnergy is set in loadLevelSprites, so the phase timer takes the value from the
    // last loadLevelSprites run.
    if (Unit.startsWithFullEnergy()) {
      GameSaveData.specialEnergy = PlayerCharacter.maxEnergy;
    } else {
      GameSaveData.specialEnergy = 0;
    }
  }

  static void loadLevelSprites() {
    // Byte 0 of a stage row indexes animations. From offset 4, every 4 bytes form one record: the
    // first byte is a tile id and the fourth is passed as the fifth element. For example, a row of
    // length 12 has records at 4 and 8 and creates units 8000+id for both.
    for (int offset = 4; offset < frameTable[stage].length; offset += 4) {
      byte tileId = frameTable[stage][offset];
      Unit.createUnitOfKind(
          tileId + 8000,
          0,
          new short[] {
            tileId, (short) (tileId + 8000), 0, 0, frameTable[stage][offset + 3],
          });
    }

    // Unit 17 is always created. Unit 18 and the sheet binding happen only while the stage is not
    // complete.
    Unit.createUnitOfKind(
        17,
        0,
        new short[] {
          17, 6021, 0, 0, 59, -1, -1, 0,
          64, 200, -1, 100, -1, 3,
        });

    if (!isStageComplete(stage)) {
      Unit.createUnitOfKind(
          18, 0, new short[] {18, 6023, 0, 0, 7, -1, 0, 0, 64, 200, -1, 100, -1});

      TileMap la = animations[frameTable[stage][0]];
      Unit.bindSheet(la);
    }

    // Both results of countAffordableTiers must be valid indexes into healthTierBonuses and
    // energyTierBonuses.
    PlayerCharacter.maxPlayerHealth = PlayerCharacter.difficultyHealth[GameSaveData.chosenDifficulty] + healthTierBonuses[countAffordableTiers(0)];
    PlayerCharacter.maxEnergy = 800 + energyTierBonuses[countAffordableTiers(2)];
  }

  static boolean isTimerRunning() {
    // For example, with timeLimitSeconds 60 the threshold is 60000, so healthLimit must be below
    // that and Unit.bitSet(stateFlags, 2) must hold.
    if (GameSaveData.healthLimit < (Config.timeLimitSeconds * 1000)
        && Unit.bitSet(stateFlags, 2)) {
      return true;
    }

    return false;
  }

  public static void startZoomIn() {

    // A request is ignored while a message with progress under 10 is shown and the timer runs.
    if (activeMessage != null && isTimerRunning() && activeMessage.position < 10) {
      return;
    }

    // From 15, each drawZoomedScreen call adds 10, so frames are drawn at 25 through 75, and the
    // call that reaches 85 returns without drawing.
    zoomingIn = true;
    recordIndex = 15;
    playEffect(38);
  }

  public static void startZoomOut() {
    // From 80, each call subtracts 10, so frames are drawn at 70 through 25, and reaching 15 fills
    // the screen black instead.
    zoomingIn = false;
    recordIndex = 80;
    playEffect(38);
  }

  private static void drawZoomedScreen(Graphics graphics) {
    // The current clip is read before the clip is widened to the full 800x480 screen for the
    // transition.
    int clipX = getOrientedClipX(screenGraphics, true);
    int clipY = getOrientedClipY(screenGraphics, true);
    int clipHeight = getOrientedClipHeight(screenGraphics, true);
    int clipWidth = getOrientedClipWidth(screenGraphics, true);
    Game.setClip(screenGraphics, 0, 0, 800, 480, true);

    if (zoomingIn) {
      if ((recordIndex += 10) >= 80) {
        return;
      }
    } else if ((recordIndex -= 10) <= 15) {
      screenGraphics.setColor(0);

      fillRect(screenGraphics, 0, 0, 800, 480);
      return;
    }

    TileMap sheet = spriteSheets[22];
    int frameIdx = sheet.frameId(14, 0);
    int sheetWidth = sheet.frameWidth(frameIdx);
    int sheetHeight = sheet.frameHeight(frameIdx);
    int sheetRows = sheet.variant;

    // The decoded frame goes into pixels, and the spare buffer receives scaled output. 96000 is
    // 800 times 120, one band of the full-screen case.
    int[] pixels = sheet.decodeFrame(frameIdx, sheetRows, null, 2, 0);
    int[] scaled = TileMap.spareBuffer(pixels);

    if (scaled == null || scaled.length < 96000) {
      scaled = new int[96000];
    }

    // recordIndex is the picture size as a percent of the screen. For example, at 50 the picture
    // is 400x240 with offX 200 and offY 120.
    int zoomW = 800 * recordIndex / 100;
    int zoomH = 480 * recordIndex / 100;

    if (recordIndex <= 100) {
      int offX = (800 - zoomW) / 2;
      int offY = (480 - zoomH) / 2;

      // black borders around the shrunken picture
      screenGraphics.setColor(0);
      fillRect(screenGraphics, 0, 0, offX, 480);

      // The right and bottom black strips are 10 pixels larger than the margin they cover.
      fillRect(screenGraphics, offX + zoomW, 0, offX + 10, 480);

      fillRect(screenGraphics, 0, 0, 800, offY);

      fillRect(screenGraphics, 0, offY + zoomH, 800, offY + 10);

      // scaleBitmap receives sheetHeight as the source row length and strip as the row count. For
      // example, a sheetWidth of 480 gives four bands of 120 rows each.
      int strip = sheetWidth >> 2;
      int stripH = zoomH >> 2;
      int stripSize = sheetHeight * strip;

      // the picture is scaled and drawn in four horizontal bands
      for (int band = 0; band < 4; band++) {
        if (band != 0) {
          // Band k is moved to the front of pixels so scaleBitmap always reads from index 0. This
          // overwrites earlier bands, which are already drawn.
          System.arraycopy(pixels, band * stripSize, pixels, 0, stripSize);
        }

        scaleBitmap(pixels, scaled, sheetHeight, strip, zoomW, stripH);

        Game.drawTransformed(
            graphics,
            scaled,
            0,
            zoomW,
            offX,
            offY + stripH * band,
            zoomW,
            stripH,
            true,
            true,
            0,
            -1,
            true);
      }
    } else {
      // Above 100 percent, the picture is cropped instead of shrunk. For example, at 120 the zoom
      // size is 960x576, so cropX is 80 and cropY is 48, and 160 and 96 are cut from the two
      // source extents. Nothing is drawn if the crop leaves no pixels.
      int cropX = (zoomW - 800) / 2;
      int cropY = (zoomH - 480) / 2;

      int cropW = sheetHeight - (cropX << 1);
      int cropH = sheetWidth - (cropY << 1);

      if (cropW <= 0 || cropH <= 0) {
        return;
      }

      for (int row = 0; row < cropH; row++) {
        int dst = row * cropW;
        int src = (row + cropY) * sheetHeight + cropX;

        for (int col = 0; col < cropW; col++) {
          scaled[dst + col] = pixels[src + col];
        }
      }

      int cropSize = cropW * cropH;
      // The cropped block is copied back so the band loop can read it from index 0 with row length
      // cropW.
      for (int idx = 0; idx < cropSize; idx++) {
        pixels[idx] = scaled[idx];
      }

      int bandRows = cropH >> 2;
      int bandSize = cropW * bandRows;

      for (int band = 0; band < 4; band++) {
        if (band != 0) {
          System.arraycopy(pixels, band * bandSize, pixels, 0, bandSize);
        }

        // Each quarter of the crop is stretched to an 800x120 band, so four bands fill the
        // 480-pixel height.
        scaleBitmap(pixels, scaled, cropW, bandRows, 800, 120);

        Game.drawTransformed(
            graphics,
            scaled,
            0,
            800,
            0,
            band * 120,
            800,
            120,
            true,
            true,
            0,
            -1,
            true);
      }
    }

    Game.setClip(screenGraphics, clipX, clipY, clipWidth, clipHeight, true);
  }

  public static void noop() {
    // do nothing
  }

  public static void pass() {
    // do nothing
  }

  public static void ignore() {
    // do nothing
  }

  public static void idle() {
    // do nothing
  }

  public static void doNothing() {
    // do nothing
  }

  public static void skip() {
    // do nothing
  }

  // Cinematic control commands 13 and 14 freeze and release the game (flag enabled, which
  // useBaseBehaviour reports to the player and Game.2 shows as the letterbox).
  public static void startCutsceneMode() {
    // A repeated call while frozen does not restart freezeTimer. unfreezeFrame and startLevel
    // clear enabled.
    if (enabled) {
      return;
    }

    enabled = true;
    freezeTimer = 0;
  }

  public static void endCutsceneMode() {
    enabled = false;
  }

  // Nearest-neighbour scaling; the lookup tables are rebuilt only when the sizes change.
  static void scaleBitmap(int[] src, int[] dst, int srcW, int srcH, int dstW, int dstH) {

    // With equal sizes the pixels are copied directly and the cached tables are left as they are.
    // dst must hold dstW*dstH entries.
    if (srcW == dstW && srcH == dstH) {
      System.arraycopy(src, 0, dst, 0, srcW * srcH);
      return;
    }

    if (scaledSrcWidth != srcW || scaledSrcHeight != srcH || scaledDstWidth != dstW || scaledDstHeight != dstH) {
      for (int i = 0; i < dstW; i++) {
        // For example, with srcW 4 and dstW 8 the map becomes 0,0,1,1,2,2,3,3, so each source
        // pixel fills two columns.
        columnMap[i] = (short) (i * srcW / dstW);
      }

      for (int i = 0; i < dstH; i++) {
        rowMap[i] = (short) (i * srcH / dstH);
        srcRowStart[i] = rowMap[i] * srcW;
        dstRowStart[i] = i * dstW;
      }
    }

    // The sizes are stored after the check so the next call with the same sizes reuses the tables.
    scaledSrcWidth = srcW;
    scaledSrcHeight = srcH;
    scaledDstWidth = dstW;
    scaledDstHeight = dstH;

    for (int i = 0; i < dstH; i++) {
      int srcRow = srcRowStart[i];
      int dstRow = dstRowStart[i];

      // two destination rows from the same source row are filled together
      if (i < dstH - 1 && rowMap[i] == rowMap[i + 1]) {
        int dstRowNext = dstRowStart[i + 1];

        for (int x = 0; x < dstW; x++) {
          // When two neighbouring columns sample the same source pixel, both are written from one
          // read, and x++ skips the second.
          if (x < dstW - 1 && columnMap[x] == columnMap[x + 1]) {
            int pixel = src[srcRow + columnMap[x]];
            dst[dstRow + x + 1] = pixel;
            dst[dstRow + x] = pixel;
            dst[dstRowNext + x + 1] = pixel;
            dst[dstRowNext + x] = pixel;
            x++;
          } else {
            int pixel = src[srcRow + columnMap[x]];
            dst[dstRow + x] = pixel;
            dst[dstRowNext + x] = pixel;
          }
        }

        // Skips the next row, which the paired writes above already filled.
        i++;
      } else {
        for (int x = 0; x < dstW; x++) {
          if (x < dstW - 1 && columnMap[x] == columnMap[x + 1]) {
            int pixel = src[srcRow + columnMap[x]];
            dst[dstRow + x + 1] = pixel;
            dst[dstRow + x] = pixel;
            x++;
          } else {
            dst[dstRow + x] = src[srcRow + columnMap[x]];
          }
        }
      }
    }
  }

  static void drawMirrorSprite(Graphics graphics, Unit unit, int percent) {
    TileMap sprite = unit.anims;
    int frameNo = unit.currentFrame();
    int frameW = sprite.frameWidth(frameNo);
    int frameH = sprite.frameHeight(frameNo);
    // percent sets the shown share of the frame height. The sideways reach, shrunkW, grows as
    // percent falls. For example, with frameW 40, frameH 60 and percent 50, shrunkW is 40, shownH
    // is 30 and shownSize is 1200.
    int shrunkW = (frameW << 1) * (100 - percent) / 100;
    int shownH = frameH * percent / 100;
    int shownSize = frameW * shownH;

    unit.updateBox(2);

    int drawX = unit.toScreenX(unit.bounds[0], true);
    // The shortened image is centred vertically inside the full frame height.
    int drawY = unit.toScreenY(unit.bounds[1], true) + (frameH - shownH) / 2;

    int palette = sprite.paletteFor(unit.kind, unit.animStep, unit.unitFlags);
    int[] frames = sprite.decodeFrame(frameNo, 0, null, 2, palette);
    int[] scaledFrames = TileMap.spareBuffer(frames);

    if (scaledFrames == null || scaledFrames.length < shownSize) {
      scaledFrames = new int[shownSize];
    }

    // pixels in either key colour become transparent
    for (int p = 0; p < frames.length; p++) {
      // Only the low 24 bits are compared, so a key colour matches whatever its alpha.
      int rgb = frames[p] & 0xffffff;

      if (rgb == 8323199 || rgb == 16711935) {
        frames[p] = 0;
      }
    }

    // Only the height is scaled; each row keeps frameW pixels.
    scaleBitmap(frames, scaledFrames, frameW, frameH, frameW, shownH);

    int[] shadowBuf = TileMap.spareBuffer(scaledFrames);
    // Each output row is three frame widths long, leaving room for the sideways shift. The buffer
    // is zeroed so pixels no shifted row covers stay 0.
    int stride = frameW * 3;
    int shadowSize = shownH * stride;

    if (shadowBuf == null || shadowBuf.length < shadowSize) {
      shadowBuf = new int[shadowSize];
    }

    for (int k = 0; k < shadowSize; k++) {
      shadowBuf[k] = 0;
    }

    int halfH = shownH / 2;

    // each row is shifted sideways, more towards the top and bottom edges
    for (int row = 0; row < shownH; row++) {
      int dy = halfH - row;
      int abs = Math.abs(dy);
      // ratio runs from 0 at the middle row to 64 at the top and bottom rows. For example, with
      // halfH 15, row 0 gives abs 15 and ratio 64.
      int ratio = (abs << 6) / halfH;

      int shift = quarterTurn - ratio;
      int shiftAmount = cosFixed(shift);

      // The shift grows with the row's distance from the middle and with shrunkW.
      int shadowXGlobal = shiftAmount * abs * shrunkW / halfH >> 8;

      // The copy stays inside its row only while shadowXGlobal lies between 0 and 2*frameW.
      System.arraycopy(
          scaledFrames, row * frameW, shadowBuf, row * stride + shadowXGlobal, frameW);
    }

    Game.drawTransformed(
        graphics, shadowBuf, 0, stride, drawX, drawY, stride, shownH, true, true, 0, -1, true);
  }

  /**
   * A quarter of fullTurn, the angle unit passed to cosFixed.
   */
  // QUARTER_TURN is quarterTurn, declared in Game.java
  /**
   * touchX and touchY hold the latest position of the primary pointer. The three boolean
   * fields below record a press, a release and a drag for it.
   */
  private static boolean touchPressed;
  private static boolean touchReleased;
  private static boolean touchDragged;
  private static int activePointerId;

  /**
   * Per-pointer positions and press, release and drag flags, indexed by activePointerId.
   */
  private static int[] pointerTouchX;
  private static int[] pointerTouchY;
  private static boolean[] pointerPressedFlags;
  private static boolean[] pointerReleasedFlags;
  private static boolean[] pointerDraggedFlags;


  public static Unit startColorFade(int fromColor, int toColor, int step, int duration) {
    // The start colour is kept in fadeColor, and updateFade moves it each call while fadeActive
    // is set.
    fadeColor = fromColor;
    fadeToColor = toColor;
    fadeStep = step;

    // The returned unit carries the fade's duration. Its unitFlags and level values are set
    // right after creation.
    Unit fade = Unit.createActor(0, 0, -1, -1, 0, duration, 100);
    fade.unitFlags = 128;
    fade.level = 6005;
    fadeActive = true;

    return fade;
  }

  public static void stopFade() {
    fadeActive = false;
  }

  // Moves each ARGB channel of the current colour towards the target by fadeStep.
  public static void updateFade() {
    if (fadeActive) {
      if (fadeColor != fadeToColor) {
        // Alpha uses an unsigned shift so it reads 0 to 255. The other channels are masked to 8
        // bits.
        int a1 = fadeColor >>> 24;
        int r1 = (fadeColor >> 16) & 0xff;
        int g1 = (fadeColor >> 8) & 0xff;
        int b1 = fadeColor & 0xff;

        int a2 = fadeToColor >>> 24;
        int r2 = (fadeToColor >> 16) & 0xff;
        int g2 = (fadeToColor >> 8) & 0xff;
        int b2 = fadeToColor & 0xff;

        int da = a2 - a1;
        if (da != 0) {
          // A channel closer to its target than one step snaps to the target instead of passing
          // it. For example, r1 250, r2 255 and step 8 give 255.
          if (Math.abs(da) < fadeStep) {
            a1 = a2;
          } else if (da > 0) {
            a1 += fadeStep;
          } else {
            a1 -= fadeStep;
          }
        }

        int dr = r2 - r1;
        if (dr != 0) {
          if (Math.abs(dr) < fadeStep) {
            r1 = r2;
          } else if (dr > 0) {
            r1 += fadeStep;
          } else {
            r1 -= fadeStep;
          }
        }

        int dg = g2 - g1;
        if (dg != 0) {
          if (Math.abs(dg) < fadeStep) {
            g1 = g2;
          } else if (dg > 0) {
            g1 += fadeStep;
          } else {
            g1 -= fadeStep;
          }
        }

        int db = b2 - b1;
        if (db != 0) {
          if (Math.abs(db) < fadeStep) {
            b1 = b2;
          } else if (db > 0) {
            b1 += fadeStep;
          } else {
            b1 -= fadeStep;
          }
        }

        fadeColor = (a1 << 24) | (r1 << 16) | (g1 << 8) | b1;
      }

      // The screen is filled only while the current colour has nonzero alpha and the target's top
      // byte is 0xff. Once the alpha reaches 0, the fade ends.
      if ((fadeColor & 0xff000000) != 0) {
        if (fadeToColor >> 24 == -1) {
          int fillColor = fadeColor;

          screenGraphics.setColor(fillColor);
          int screenW = Config.screenWidth;
          int screenH = Config.screenHeight;
          fillRect(screenGraphics, 0, 0, screenW, screenH);
        }
      } else {
        fadeActive = false;
      }
    }
  }

  public static void setPendingMode(int mode) {
    screenFlashFrames = mode;
  }

  public static void startActionCooldown() {
    // Sets the cooldown to 5. resetActionCooldown ignores its argument and sets it back to 0.
    warningBorderFrames = 5;
  }

  public static void resetActionCooldown(int unused) {
    warningBorderFrames = 0;
  }


  public static void resetScreen() {
    // Clears the active enemy's state and reference before the screen restarts.
    if (Unit.activeEnemy != null) {
      Unit.clearAll(1);
      Unit.activeEnemy.state = 0;
      Unit.activeEnemy.unitFlags = 0;
      Unit.activeEnemy = null;
    }

    // A introPhase of 0 makes isTransitionActive report true until resetState sets it back to -1.
    introPhase = 0;

    // The introEntity entity is built once at 400,240 from sheet 56 and reused. Its animation counters
    // are reset on every call.
    if (introEntity == null) {
      introEntity = new Entity(spriteSheets[56], 400, 240);
    }

    introEntity.animTimer = 0;
    introEntity.animStep = 0;
    introEntity.setAnimation(Entity.noAnimation, 1);
    introEntity.setAnimation(0, 1);
    // Clears the masks so keys held before the reset do not act on the new screen.
    clearKeyState();

    offscreenOnce = 1;
    stopSound();
    startMusic(16);
    playEffect(44);
  }

  public static boolean isTransitionActive() {
    // Any introPhase other than -1 counts as an active transition.
    if (introPhase != -1) {
      return true;
    }

    return false;
  }

  private static void resetState(boolean reset) {
    effectFlags = 0;
    introPhase = -1;

    // The scene is reconfigured only when reset is true; its current state always becomes
    // states[9].
    if (reset && hero != null) {
      hero.isFreeMoveState();
    }

    hero.layer = hero.stats[9];
  }

  // Maps a device key code to its bit in the key masks.
  private static int keyCodeToMask(int keyCode) {
    // Digit codes 48 to 57 (Canvas.KEY_NUM0 to KEY_NUM9) map to bits 0 to 9, codes -1 to -8 map to
    // bits 10 to 17, KEY_STAR maps to bit 18 and KEY_POUND to bit 19. Other codes give 0 and leave
    // the masks unchanged. For example, -5 and 53 give 16384 and 32, which together make 16416, or
    // 0x4020.
    switch (keyCode) {
      case -8:
        return 131072;
      case -7:
        return 65536;
      case -6:
        return 32768;
      case -5:
        return 16384;
      case -4:
        return 8192;
      case -3:
        return 4096;
      case -2:
        return 2048;
      case -1:
        return 1024;
      case 35:
        return 524288;
      case 42:
        return 262144;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      default:
        return 0;
    }
  }

  protected final void keyPressed(int keyCode) {
    // keyMask and combinedKeys receive every bit in pendingPressedKeys, not only the new key's bit.
    pendingPressedKeys |= keyCodeToMask(keyCode);
    keyMask |= pendingPressedKeys;
    combinedKeys |= pendingPressedKeys;
  }

  protected final void keyReleased(int keyCode) {
    // Only combinedKeys loses released bits. pendingPressedKeys and keyMask keep reporting the key until
    // they are cleared elsewhere.
    pendingReleasedKeys |= keyCodeToMask(keyCode);
    combinedKeys &= ~pendingReleasedKeys;
  }

  public static boolean isKeyDown(int key) {

    if (!isStageComplete(stage)) {
      // While the stage is not complete, a hold or move of pointer 0 in the 125x125 square at
      // 570,355 on screen state 10 replaces keyMask with 16416.
      if (key == 16416) {
        if (!flagH
            && isPressedIn(570, 355, 125, 125)
            && screenState == 0xa) {
          if (isPointerDragged(0) || isPointerHeld(0)) {
            keyMask = 16416;
          }
        }
      }
    }

    // Any shared bit counts, so asking for 16416 matches either of its two keys.
    if ((keyMask & key) != 0) {
      return true;
    }

    return false;
  }

  public static boolean areBothKeysHeld(int keyA, int keyB) {
    if ((keyMask & keyA) != 0 && (keyMask & keyB) != 0) {
      return true;
    }

    return false;
  }

  public static boolean isKeyPressedNow(int key) {
    if (!isStageComplete(stage)) {
      if (key == 16416) {
        // A new press in the touch square sets framePressedKeys to the action pair, which the test below
        // reads.
        if (!flagH && isPressedIn(570, 355, 125, 125)
            && isPointerPressed(0)
            && screenState == 10) {
          framePressedKeys = 16416;
          pendingPressedKeys |= keyCodeToMask(16416);
          keyMask |= pendingPressedKeys;
          combinedKeys |= pendingPressedKeys;
        }
      }
    }

    if ((framePressedKeys & key) != 0) {
      return true;
    }

    return false;
  }

  public static boolean keyDown(int key) {
    if (!isStageComplete(stage)) {
      if (key == 16416) {
        if (!flagH && isPressedIn(570, 355, 125, 125)
            && screenState == 0xa) {
          framePressedKeys = 16416;
          keyMask = 16416;
        }
      }
    }

    // Passes if the key is in either framePressedKeys or keyMask. A touch in the square sets both.
    if ((framePressedKeys & key) != 0 || (keyMask & key) != 0) {
      return true;
    }

    return false;
  }

  public static boolean isKeyReleasedNow(int key) {
    if (!isStageComplete(stage)) {
      if (key == 16416) {
        if (!flagH
            && isReleasedIn(570, 355, 125, 125)
            && screenState == 0xa) {
          if (screenState == 0xa) {
            frameReleasedKeys = 16416;
          }
        }
      }
    }

    // Only frameReleasedKeys is tested, which a held touch in the square sets to 16416.
    if ((frameReleasedKeys & key) != 0) {
      return true;
    }

    return false;
  }

  public static boolean keyHeld(int key) {
    // True only in the first 5 hold frames, and only when framePressedKeys exactly equals holdStart and
    // shares a bit with key.
    if ((framePressedKeys & key) != 0) {
      if (framePressedKeys == holdStart) {
        if (holdFrames < 5) {
          return true;
        }
      }
    }

    return false;
  }

  public static boolean hasKeysDown() {
    if (framePressedKeys != 0) {
      return true;
    }
    return false;
  }

  public static void clearKeyState() {
    combinedKeys = 0;
    keyMask = 0;
    framePressedKeys = 0;
    pendingPressedKeys = 0;
    // frameReleasedKeys and pendingReleasedKeys restart at 1, not 0, while the other masks and inputFlags are
    // zeroed.
    frameReleasedKeys = 1;
    pendingReleasedKeys = 1;
    inputFlags = 0;
  }

  public static void clearFireKeys(int key) {
    // The argument is ignored; only the 0x4020 action bits are removed, and combinedKeys is left
    // as it is.
    keyMask &= ~0x4020;
    framePressedKeys &= ~0x4020;
    pendingPressedKeys &= ~0x4020;
    inputFlags = 0;
  }

  protected final void pointerPressed(int x, int y) {
    // activePointerId picks the slot for this event.
    int pointerId = activePointerId;

    if (Config.touchEnabled) {
      // With more than one pointer, every slot's position is stored and pointer 0 is also copied
      // to the primary fields. With one pointer, only the primary fields are used.
      if (Config.pointerCount > 1) {
        if (pointerId == 0) {
          touchX = x;
          touchY = y;
        }

        pointerTouchX[pointerId] = x;
        pointerTouchY[pointerId] = y;

        // mirrorPointerPosition runs after the raw position is stored, so it works on the stored
        // coordinates.
        if (Config.rotatedTouch) {
          mirrorPointerPosition(pointerId);
        }

        pointerPressedFlags[pointerId] = true;

        if (pointerId == 0) {
          touchPressed = true;
        }
      } else {
        touchX = x;
        touchY = y;

        if (Config.rotatedTouch) {
          mirrorPointerPosition(0);
        }

        touchPressed = true;
      }
    }

    // Screen state 13 receives the raw x and y arguments, not the mirrored values.
    if (screenState == 13) {
      Promotion.touchDown(x, y);
    }
  }

  protected final void pointerReleased(int x, int y) {
    int pointerId = activePointerId;

    if (Config.touchEnabled) {
      if (Config.pointerCount > 1) {
        if (pointerId == 0) {
          touchX = x;
          touchY = y;
        }

        pointerTouchX[pointerId] = x;
        pointerTouchY[pointerId] = y;

        if (Config.rotatedTouch) {
          mirrorPointerPosition(pointerId);
        }

        // Releases set the per-pointer done flag, and pointer 0 also sets touchReleased.
        pointerReleasedFlags[pointerId] = true;

        if (pointerId == 0) {
          touchReleased = true;
        }
      } else {
        touchX = x;
        touchY = y;

        if (Config.rotatedTouch) {
          mirrorPointerPosition(0);
        }

        touchReleased = true;
      }
    }

    if (screenState == 13) {
      Promotion.touchUp(x, y);
    }
  }

  protected final void pointerDragged(int x, int y) {
    int pointerId = activePointerId;

    if (Config.touchEnabled) {
      if (Config.pointerCount > 1) {
        if (pointerId == 0) {
          touchX = x;
          touchY = y;
        }

        pointerTouchX[pointerId] = x;
        pointerTouchY[pointerId] = y;

        if (Config.rotatedTouch) {
          mirrorPointerPosition(pointerId);
        }

        // Drags set the per-pointer loop flag, and pointer 0 also sets touchDragged.
        pointerDraggedFlags[pointerId] = true;

        if (pointerId == 0) {
          touchDragged = true;
        }
      } else {
        touchX = x;
        touchY = y;

        if (Config.rotatedTouch) {
          mirrorPointerPosition(0);
        }

        touchDragged = true;
      }
    }

    // Drags on screen state 13 are forwarded with the raw event coordinates.
    if (screenState == 13) {
      Promotion.touchMove(x, y);
    }
  }
/*
 * Runs the per-frame camera and touch input for the game canvas. updateCamera picks a target
 * position (cameraX, cameraY) from the active scene's unit according to the mode in cameraFollowMode,
 * clamps it to Unit.limits, and eases the shown camera (shownCameraX, shownCameraY) toward it. It then
 * adds shake, draws the stage's background frames and publishes the visible rectangles in
 * geometryBounds and geometryBounds2. The touch helpers turn pointer positions into key codes in
 * keyPressed, keyHeld and keyLatched, which the camera code checks through isKeyPressed. All state
 * is static and shared, so calls must stay on the one game thread.
 */



	private static boolean running;

	private static int[] stageValues;





	public static boolean gamePaused;

	public static boolean inputBlocked;

	private static byte[][] stageBytes;






	static Entity currentEntity;

	public static Unit[] units;

	public static boolean inputLocked;

	public static boolean touchEnabled;



	static int keyPressed;

	static int keyState;

	static int keyLatched;

	static int keyHeld;

	static int keyReleased;

	private static int buttonReleased;

	private static int releasedKeys;





	public static int autoScrollPos;

	/**
	 * Target camera position chosen each frame; shownCameraX and shownCameraY move toward it and are the
	 * values actually used for drawing.
	 */
	// cameraX, cameraY: declared in Game.java (while a menu is open they hold its choice and text height)


	/**
	 * Camera mode read by both switches in updateCamera: 0 tracks the active unit, 1 copies the
	 * scripted camera, 2 follows with a left limit that only moves right, and 3 adds
	 * autoScrollSpeed to autoScrollPos.
	 */
	public static int cameraFollowMode;

	/**
	 * Per-axis easing speeds in camera units. accelerateCamera treats them as non-negative; the
	 * other paths give them a sign.
	 */
	private static int camSpeedX;

	private static int camSpeedY;

	public static int autoScrollSpeed;

	public static int phaseTransitionDuration;

	public static int phaseEventArg;


	/**
	 * Frames of shake left; updateCamera counts it down and flips the sign of both offsets each
	 * frame.
	 */
	private static int shakeDurationRemaining;

	private static int shakeOffsetX;


	private static int touchHoldTime;

	public static int specialState;

	/**
	 * Read in groups of three: a base index of 0, 3, 6 or 9 picks the group, and the slope of the
	 * touch picks the entry.
	 */
	// directionKeys: declared in Game.java








	public static void setCameraMode(int mode) {
		if (cameraFollowMode != mode) {
			cameraFollowMode = mode;
		}
	}

	/**
	 * Ignored while a shake is still running, so a new shake never replaces or lengthens the
	 * current one. Offsets are in pixels; updateCamera shifts them left by 8 before adding them to
	 * the camera.
	 */
	public static void shakeScreen(int offsetX, int offsetY, int duration) {
		if (shakeDurationRemaining <= 0) {
			shakeOffsetX = offsetX;
			cameraShakeY = offsetY;
			shakeDurationRemaining = duration;

			vibrate(500);
		}
	}

	/**
	 * Stops the shake at once; updateCamera then adds zero offsets.
	 */
	public static void clearShake() {
		shakeOffsetX = cameraShakeY = shakeDurationRemaining = 0;
	}

	/**
	 * Sets the target as the unit position minus an on-screen anchor, only on the axes chosen by
	 * setTx and setTy. In scaled mode the anchor follows the pointer extent. With pointerX 800 the
	 * X anchor is 102400 + 20480 = 122880 when facing left and 81920 when facing right. With
	 * pointerY 480 the Y anchor is 61440 + 46080 = 107520. These match the fixed unscaled values.
	 */
	private static void setCameraTarget(int px, int py, int cx, int cy, boolean facingLeft, boolean setTx, boolean setTy) {
		if (Unit.scaled) {
			int dx = Unit.pointerX;
			int dy = Unit.pointerY;
			if (setTx) {
				cx = facingLeft ? 102400 + dx * 20480 / 800 : 102400 - dx * 20480 / 800;
			}
			if (setTy) {
				// In states 27 and 29 the Y anchor only moves while effectId is outside
				// timers[11]..timers[12]; inside that range cy keeps the value passed in.
				if (hero.state == 27 || hero.state == 29) {
					PlayerCharacter npc1 = hero;
					if (npc1.kind < hero.counters[11] || npc1.kind > hero.counters[12]) {
						cy = 61440 + dy * 46080 / 480;
					}
				} else {
					cy = 61440 + dy * 46080 / 480;
				}
			}
		} else {
			if (setTx) {
				cx = facingLeft ? 122880 : 81920;
			}
			if (setTy) {
				cy = 107520;
			}
		}
		if (setTx) {
			cameraX = px - cx;
		}
		if (setTy) {
			cameraY = py - cy;
		}
	}

	/**
	 * Resets easing so the next move starts from rest.
	 */
	public static void clearVelocity() {
		camSpeedX = camSpeedY = 0;
	}

	/**
	 * Drops the speed to zero when its sign differs from dir (a negative XOR means opposite
	 * signs), then adds 2560 toward dir, capped at ±25600. For example, speed 5120 with a negative
	 * dir becomes 0 and then -2560.
	 */
	private static int accelerate(int speed, int dir, int accel, int maxSpeed) {
		speed = (speed ^ dir) >= 0 ? speed : 0;
		speed += (dir >= 0) ? 2560 : -2560;
		if (Math.abs(speed) > 25600) {
			speed = (speed >= 0) ? 25600 : -25600;
		}
		return speed;
	}

	private static int decelerate(int speed, int dir, int accel, int threshold) {
		speed = (speed ^ dir) >= 0 ? speed : 0;
		speed += (dir >= 0) ? -768 : 768;
		if (Math.abs(speed) > 0) {
			speed = 0;
		}
		return speed;
	}

	/**
	 * Moves the shown camera by a fraction of the remaining distance. In scaled mode that is a
	 * third, or the whole X distance when stopped is 285; otherwise it is a fifth. If that step is
	 * below angleUnits, the step becomes min(|distance|, angleUnits) with the distance's sign, so
	 * small gaps close quickly instead of creeping.
	 */
	private static void followTarget() {
		int dx = cameraX - shownCameraX;
		int dy = cameraY - shownCameraY;

		if (Unit.scaled) {
			if (hero.kind == 285) {
				camSpeedX = dx;
			} else {
				camSpeedX = dx / 3;
			}
			camSpeedY = dy / 3;
		} else {
			camSpeedX = dx / 5;
			camSpeedY = dy / 5;
		}

		int adx = Math.abs(dx);
		int ady = Math.abs(dy);

		if (Math.abs(camSpeedX) < angleUnits && adx != 0) {
			if (adx > angleUnits) {
				adx = angleUnits;
			}
			camSpeedX = (dx > 0) ? adx : -adx;
		}

		if (Math.abs(camSpeedY) < angleUnits && ady != 0) {
			if (ady > angleUnits) {
				ady = angleUnits;
			}
			camSpeedY = (dy > 0) ? ady : -ady;
		}

		shownCameraX += camSpeedX;
		shownCameraY += camSpeedY;

		// While hidden is set, updateCamera keeps using this follow path; the flag clears once the
		// camera is within 10 horizontally and 5 vertically of the target.
		if (hero.hidden) {
			int dtx = 0;
			int dty = 0;
			if (Math.abs(dtx = cameraX - shownCameraX) <= 10 && Math.abs(dty = cameraY - shownCameraY) <= 5) {
				hero.hidden = false;
			}
		}
	}

	/**
	 * Unsigned ramp: each speed grows by 2560 up to 25600 until the condition below holds, then
	 * shrinks by 768 down to 0. Each axis steps toward the target and snaps onto it once the
	 * remaining distance is no more than the speed or no more than 2560, so it never overshoots.
	 */
	private static void accelerateCamera() {
		int dx = cameraX - shownCameraX;
		int dy = cameraY - shownCameraY;
		int adx = Math.abs(dx);
		int ady = Math.abs(dy);

		// Refreshes the touch-derived key state before the isKeyPressed check below.
		clampCameraBounds();

		// Settled when timers[27] is zero, the unit's bounds lie strictly inside last frame's
		// visible rectangle, and key 16350 is not pressed or the camera is already on target.
		boolean done = hero.counters[27] == 0 && hero.bounds[0] > geometryBounds[0] && hero.bounds[2] < geometryBounds[2] && hero.bounds[1] > geometryBounds[1] && hero.bounds[3] < geometryBounds[3]
				&& (!isKeyDown(16350) || (dx == 0 && dy == 0));

		if (!done) {
			camSpeedX += 2560;
			camSpeedX = Math.min(camSpeedX, 25600);
			camSpeedY += 2560;
			camSpeedY = Math.min(camSpeedY, 25600);
		} else {
			camSpeedX -= 768;
			camSpeedX = Math.max(camSpeedX, 0);
			camSpeedY -= 768;
			camSpeedY = Math.max(camSpeedY, 0);
		}

		if (adx > camSpeedX && adx > 2560) {
			shownCameraX += (dx > 0) ? camSpeedX : -camSpeedX;
		} else {
			shownCameraX = cameraX;
		}
		if (ady > camSpeedY && ady > 2560) {
			shownCameraY += (dy > 0) ? camSpeedY : -camSpeedY;
		} else {
			shownCameraY = cameraY;
		}
	}

	/**
	 * Per-frame order matters. It drops lock-ons, updates input and shake, picks a target, clamps
	 * it, moves the shown camera, adds shake, draws the backgrounds, and finally writes
	 * geometryBounds, which accelerateCamera reads on the next frame.
	 */
	private static void updateCamera() {
		int pt = 0;
		if (hero == null) {
			return;
		}
		// The touch pad and buttons join this frame's key state before the units read it (-1 is
		// no key).
		clampCameraBounds();
		if (keyPressed != -1) framePressedKeys |= keyPressed;
		if (keyHeld != -1) keyMask |= keyHeld;

		// Lock-ons are released, clearing their flag 64, once their bounds leave the active unit's
		// attackBox2.
		if (Unit.bossInstance != null && !Unit.intersects(hero.rangeBox, Unit.bossInstance.bounds)) {
			Unit.bossInstance.clearFlag(64);
			Unit.bossInstance = null;
		}
		if (Unit.current != null && !Unit.intersects(hero.rangeBox, Unit.current.bounds)) {
			Unit.current.clearFlag(64);
			Unit.current = null;
		}

		// A completed stage forces mode 3. Otherwise Unit's own clampCameraBounds runs, not the
		// method of the same name in this class.
		if (isStageComplete(stage)) {
			setCameraMode(3);
		} else {
			Unit.clampCameraBounds();
		}

		// 屏幕抖动
		if (shakeDurationRemaining > 0) {
			shakeDurationRemaining--;
			shakeOffsetX = -shakeOffsetX;
			cameraShakeY = -cameraShakeY;
		} else {
			shakeOffsetX = cameraShakeY = 0;
		}

		boolean done3 = false;
		boolean done0 = false;
		boolean trackTargetDone = true;
		int baseX = cameraX;
		int baseY = cameraY;

		switch (cameraFollowMode) {
		// Targets the active unit, with Y lifted by offsetY. done3 centres X directly (px -
		// 102400) instead of using the facing anchor, and done0 does the same for Y.
		case 0: {
			int px = hero.posX;
			int py = hero.posY;
			int py2 = py - hero.posZ;

			switch (hero.state) {
			case 4:
			case 27:
			case 30:
			case 64:
			case 72:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
				done3 = true;
				break;

			// States 12, 10 and 8 call hasSpecialFlag, then fall through to share the handling of
			// 11, 9 and 13.
			case 12:
			case 10:
			case 8:
				hero.hasSpecialFlag();
			case 11:
			case 9:
			case 13:
				done3 = !hero.armed;
				done0 = true;
				break;

			// X is centred when timers[13] is zero. Y is centred only when stopped equals the
			// target's stats[16]; otherwise the previous target is restored below, so the camera
			// holds still.
			case 54:
				done3 = hero.counters[13] == 0;
				short timerRef = -1;
				if (hero != null && hero.target != null) {
					timerRef = hero.target.stats[16];
				}
				if (hero.kind == timerRef) {
					done0 = true;
				} else {
					trackTargetDone = false;
				}
				break;

			// Sets the target and the shown camera together to px - 61440 (102400 minus 40960), so
			// the camera jumps with no easing.
			case 59:
				int tx = px - (1600 << 6);
				cameraX = shownCameraX = tx + (640 << 6);
				break;

			// Returns before clamping, before drawing and before geometryBounds is updated, so
			// those keep last frame's values.
			case 60:
			case 61:
				return;

			// When a second unit with the same stats[11] is within approximate distance 533 and
			// meets the type checks, the target becomes the midpoint. For example, px 1000 and a
			// partner at 3000 give 2000.
			default:
				if (hero.aimTarget != null && hero.stats[11] == hero.aimTarget.stats[11] && !hero.isBusy() && !hero.hasScript() && hero.state != 59
						&& Unit.approxDistanceBetween(hero.posX, hero.posY, hero.aimTarget.posX, hero.aimTarget.posY) < 533) {
					if ((hero.aimTarget.isMinion() && hero.aimTarget.isSpawnState()) || (hero.aimTarget.isSolid() && hero.aimTarget.canTarget())) {
						int s9 = px + hero.aimTarget.posX;
						int s13 = py2 + hero.aimTarget.posY;
						px = s9 >> 1;
						py2 = s13 >> 1;
						done3 = true;
					}
				}
				break;
			}

			if (done3) {
				cameraX = px - (1600 << 6);
			} else {
				setCameraTarget(px, py2, 102400, 61440, hero.isMirrored(), true, false);
			}

			if (done0) {
				cameraY = py2 - 61440;
			} else {
				setCameraTarget(px, py2, 102400, 61440, hero.isMirrored(), false, true);
			}

			if (!trackTargetDone) {
				cameraX = baseX;
				cameraY = baseY;
			}
			break;
		}

		// The scripted camera writes shownCameraX and shownCameraY. They are copied into the target so the
		// clamp below applies, then copied back in the second switch.
		case 1: {
			Unit.updateScriptedCamera();
			cameraX = shownCameraX;
			cameraY = shownCameraY;

			break;
		}

		// The left limit becomes max(selected hitBox[0], timers[10]). In scaled mode it is lowered
		// by half the unused pointer width; pointerX 600 gives (200 >> 1) << 8 = 25600. It is
		// stored back into Unit.limits[0] only when larger, so the limit only moves right.
		case 2: {
			setCameraTarget(hero.posX, hero.posY, 102400, 61440, false, true, true);
			int bmin = Unit.stageBoss.hitBox[0];
			int bone = Unit.stageBoss.counters[10];
			bmin = Math.max(bmin, bone);
			if (Unit.scaled) {
				bmin -= (((800 - Unit.pointerX) >> 1) << 8);
			}
			Unit.limits[0] = Math.max(bmin, Unit.limits[0]);
			if (cameraX < Unit.limits[0]) {
				cameraX = Unit.limits[0];
			}
			if (shownCameraX < cameraX) {
				shownCameraX = cameraX;
			}
			break;
		}

		// Stops early in bonus screen state 10. pt is still 0 here, so the shown camera is pinned
		// to the origin, phaseTransitionDuration becomes 400 and phaseEventArg becomes 220.
		case 3: {
			if (introPhase >= 0 && screenState == 10) {
				return;
			}
			autoScrollPos += autoScrollSpeed;
			shownCameraY = 0;
			shownCameraX = pt;
			phaseTransitionDuration = (pt >> 8) + 400;
			phaseEventArg = (shownCameraY >> 8) + 220;
			break;
		}
		}

		// ---- 计算相机限制 ----
		int currentEffectiveHScrollMin = Unit.limits[0];
		// The upper bounds subtract the view size (204800 by 122880), so the far edge of the view
		// stays within limits[2] and limits[3]. For kind 19 the minimum follows the selected
		// unit's target and pushes the active unit forward if it lags behind.
		int currentEffectiveHScrollMax = Unit.limits[2];
		currentEffectiveHScrollMin = Math.max(currentEffectiveHScrollMin, pt);
		if (Unit.stageBoss != null && Unit.stageBoss.unitType == 19) {
			int bmin = Unit.stageBoss.target.bounds[0] + (640 << 6);
			if (Unit.scaled) {
				bmin -= (((800 - Unit.pointerX) >> 1) << 8);
			}
			bmin = Math.max(Unit.limits[0], bmin);
			if (hero.posX < bmin) {
				hero.posX = bmin;
			}
			currentEffectiveHScrollMin = bmin;
		}
		int currentEffectiveVScrollMin = Math.max(Unit.limits[1], pt);
		int currentEffectiveVScrollMax = Unit.limits[3];
		int maxCam = currentEffectiveHScrollMax - 204800;
		int maxCamY = currentEffectiveVScrollMax - 122880;

		// ---- 钳制到限制 ----
		if (cameraX < currentEffectiveHScrollMin) {
			cameraX = currentEffectiveHScrollMin;
		} else if (cameraX > maxCam) {
			cameraX = maxCam;
		}

		if (cameraY < currentEffectiveVScrollMin) {
			cameraY = currentEffectiveVScrollMin;
		} else if (cameraY > maxCamY) {
			cameraY = maxCamY;
		}

		// ============ 相机位置应用 ============
		switch (cameraFollowMode) {
		case 1: {
			shownCameraX = cameraX;
			shownCameraY = cameraY;
			break;
		}

		// Chooses how the shown camera moves. A nonzero timers[27] sets a minimum speed for the
		// ramp. Special cases use the proportional follow. updateAnimation uses the ramp.
		// Everything else uses the signed easing below.
		case 0: {
			if (hero.counters[27] != 0) {
				if (camSpeedX < hero.counters[27]) {
					camSpeedX = hero.counters[27];
				}
				accelerateCamera();
			}

			else if (hero.target3 != null || hero.hidden || !Unit.enabled || done3 || hero.isOffGround() || hero.isCarriedByTarget() || hero.isCarryingTarget() || hero.isInState(96)
					|| hero.isInState(97) || (hero.isInState(3) && (hero.kind >= 373 && hero.kind <= 378))) {
				followTarget();
			} else if (hero.updateAnimation()) {
				accelerateCamera();
			} else {
				{
					int x = cameraX - shownCameraX;
					int y = cameraY - shownCameraY;
					int var_10 = Math.abs(x);
					int var_11 = Math.abs(y);
					int speed1 = camSpeedX;
					int speed2 = camSpeedY;
					int var_12 = Math.abs(speed1);
					int var_13 = Math.abs(speed2);

					// Units of type 0 ease by a fifth of the distance when farther than 2560.
					// Other units use accelerate, so their speed resets whenever the direction to
					// the target flips.
					if (hero.isInState(0)) {
						if (var_10 <= 2560) {
							camSpeedX = decelerate(camSpeedX, x, 768, 0);
							speed1 = camSpeedX;
							if (Math.abs(speed1) < 2560 && var_10 >= 2560) {
								camSpeedX = (x >= 0) ? 2560 : -2560;
								speed1 = camSpeedX;
							}
						} else {
							camSpeedX = x / 5;
							speed1 = camSpeedX;
						}
						var_12 = Math.abs(speed1);
					} else {
						camSpeedX = accelerate(camSpeedX, x, 2560, 25600);
						speed1 = camSpeedX;
					}

					if (hero.isInState(0)) {
						if (var_11 <= 2560) {
							camSpeedY = decelerate(camSpeedY, y, 768, 0);
							speed2 = camSpeedY;
							if (Math.abs(speed2) < 2560 && var_11 >= 2560) {
								camSpeedY = (y >= 0) ? 2560 : -2560;
							}
						} else {
							camSpeedY = y / 5;
							speed2 = camSpeedY;
						}
						var_13 = Math.abs(speed2);
					} else {
						camSpeedY = accelerate(camSpeedY, y, 2560, 25600);
						speed2 = camSpeedY;
						var_13 = Math.abs(speed2);
					}

					// An axis moves only while the remaining distance exceeds both the speed and
					// 2560; otherwise it snaps and zeroes its speed. When not armed, a speed
					// opposite in sign to the unit's velocity is zeroed instead of applied.
					if (var_10 > var_12 && var_10 > 2560) {
						if (!hero.armed) {
							int _a = hero.velX ^ camSpeedX;
							if ((_a >= 0) == false) {
								camSpeedX = 0;
							} else {
								shownCameraX += camSpeedX;
							}
						} else {
							shownCameraX += camSpeedX;
						}
					} else {
						shownCameraX = cameraX;
						camSpeedX = 0;
					}

					if (var_11 > var_13 && var_11 > 2560) {
						if (!hero.armed) {
							int _a = hero.velY ^ camSpeedY;
							if ((_a >= 0) == false) {
								camSpeedY = 0;
							} else {
								shownCameraY += camSpeedY;
							}
						} else {
							shownCameraY += camSpeedY;
						}
					} else {
						shownCameraY = cameraY;
						camSpeedY = 0;
					}
				}

			}
			break;
		}

		case 2: {
			followTarget();
			break;
		}

		default:
			break;
		}

		// This flag drops both lock-ons and snaps the shown camera onto the target every frame.
		if (cheatEnabled[2]) {
			Unit.bossInstance = null;
			Unit.current = null;
			shownCameraX = cameraX;
			shownCameraY = cameraY;
		}

		// Added after easing. Because the sign flips each frame, consecutive frames add opposite
		// amounts.
		shownCameraX += shakeOffsetX << 8;
		shownCameraY += cameraShakeY << 8;

		if (!isCurrentStageActive()) {
			if (shownCameraX < 0) {
				shownCameraX = 0;
			}
			if (shownCameraY < 0) {
				shownCameraY = 0;
			}
		}

		// Converts to rounded coarse coordinates by adding half a unit before shifting. With a
		// tileShift of 8, 384 becomes (384 + 128) >> 8 = 2.
		pt = shownCameraX + (1 << (Config.tileShift - 1)) >> Config.tileShift;
		int py = shownCameraY + (1 << (Config.tileShift - 1)) >> Config.tileShift;

		// Per-stage drawing style. Mode 0 draws every fourth frameTable entry from index 4 at the
		// camera position. Mode 2 scrolls 24 per frame and wraps at the first frame's
		// frameSizes[..][5] minus 800, independent of the camera's X.
		switch (stageKinds[stage]) {
		case 0: {
			for (int i = 4; i < frameTable[stage].length; i += 4) {
				byte n = frameTable[stage][i];
				Entity.setLayerCamera(n, pt, py);
			}
			break;
		}
		case 2: {
			backgroundScrollX += 24;
			int o = frameTable[stage][4];
			o = Entity.mapBounds[o][5] - 800;
			if (backgroundScrollX > o) {
				backgroundScrollX -= o;
			}
			for (int i = 4; i < frameTable[stage].length; i += 4) {
				byte n = frameTable[stage][i];
				Entity.setLayerCamera(n, backgroundScrollX, py);
			}
			break;
		}
		}

		// The second rectangle pads the view by 102400 horizontally and 61440 vertically on every
		// side.
		geometryBounds[0] = shownCameraX;
		geometryBounds[1] = shownCameraY;
		geometryBounds[2] = shownCameraX + 204800;
		geometryBounds[3] = shownCameraY + 122880;

		geometryBounds2[0] = shownCameraX - 102400;
		geometryBounds2[1] = shownCameraY - 61440;
		geometryBounds2[2] = shownCameraX + 204800 + 102400;
		geometryBounds2[3] = shownCameraY + 122880 + 61440;

		return;
	} // updateCamera()

	/**
	 * Edges are inclusive, so x 570 with width 125 covers 570..695. A press, a hold or a move all
	 * count.
	 */
	public static boolean isPressedIn(int x, int y, int width, int height) {

		if ((isPointerPressed(0) || isPointerDragged(0) || isPointerHeld(0)) && touchY >= y && touchY <= y + height && touchX >= x && touchX <= x + width) {
			return true;
		}

		return false;
	}

	private static boolean isTapInZone(int x, int y, int unused1, int unused2) {
		if (isPointerPressed(0) && touchY >= y && touchY <= y + 100 && touchX >= 550 && touchX <= 650) {
			return true;
		}
		return false;
	}

	/**
	 * Maps touches to key codes each frame and does nothing while inputLocked is set. During play
	 * it reads the virtual pad and two buttons; on a completed stage with no popup it reads four
	 * 80x80 buttons. A fresh press writes keyPressed, and a hold or move writes keyHeld.
	 */
	public static void clampCameraBounds() {
		if (inputLocked) {
			return;
		}
		if (!isStageComplete(stage)) {
			int direction = getTouchDirection();
			if (0L >= touchHoldTime || 0L >= touchHoldTime) {
				keyPressed = -1;
				keyHeld = -1;
			}
			// Pad directions are ignored while the player is in state 25.
			if (direction != -1 && Unit.player.state != 25) {
				if (isPointerPressed(0)) {
					keyPressed = direction;
				} else {
					keyHeld = direction;
				}
			}
			if (isPressedIn(570, 355, 125, 125)) {
				keyPressed = 16416;
				keyLatched = 16416;
				if (isPointerPressed(0)) {
					keyLatched |= keyState;
				}
			}
			// releasedKeys only gains bits here, and those bits are removed from keyLatched.
			if (isReleasedIn(570, 355, 125, 125)) {
				releasedKeys |= 0x4020;
				keyLatched &= ~releasedKeys;
			}
			if (isPressedIn(675, 230, 120, 120)) {
				// Returns early when specialState is set and the scene has a target, which skips
				// the release check below.
				if (specialState != 0 && hero.target != null) {
					return;
				}
				if (isPointerPressed(0)) {
					keyPressed = 1;
				}
				if (isPointerDragged(0) || isPointerHeld(0)) {
					keyHeld = 1;
				}
			}
			if (isReleasedIn(675, 230, 120, 120)) {
				buttonReleased = 1;
				return;
			}
		} else if (activeDialog == null) {
			if (isPressedIn(40, 360, 80, 80)) {
				if (isPointerPressed(0)) {
					keyPressed = 4112;
				}
				if (isPointerDragged(0) || isPointerHeld(0)) {
					keyHeld = 4112;
				}
			}
			if (isPressedIn(160, 360, 80, 80)) {
				if (isPointerPressed(0)) {
					keyPressed = 8256;
				}
				if (isPointerDragged(0) || isPointerHeld(0)) {
					keyHeld = 8256;
				}
			}
			if (isPressedIn(690, 360, 80, 80)) {
				if (isPointerPressed(0)) {
					keyPressed = 1028;
				}
				if (isPointerDragged(0) || isPointerHeld(0)) {
					keyHeld = 1028;
				}
			}
			if (isPressedIn(570, 360, 80, 80)) {
				if (isPointerPressed(0)) {
					keyPressed = 2304;
				}
				if (isPointerDragged(0) || isPointerHeld(0)) {
					keyHeld = 2304;
				}
			}
		}
	}

	// Maps the touch position around the virtual pad centre to a key code, or -1.
	private static int getTouchDirection() {
		if (!isPointerPressed(0) && !isPointerDragged(0) && !isPointerHeld(0)) {
			return -1;
		}
		// Offsets are taken from the pad centre at (105, 365).
		int dy = touchY - 365;
		int dx = touchX - 105;
		// Reflects the offset into the positive quadrant, swapping axes for the mixed-sign cases.
		// Each case sets a base index of 0, 3, 6 or 9 into directionKeys.
		int quadrant = 0;
		if (dx < 0 && dy < 0) {
			quadrant = 6;
			dx = -dx;
			dy = -dy;
		} else if (dx < 0) {
			quadrant = 3;
			int swap = -dx;
			dx = dy;
			dy = swap;
		} else if (dy < 0) {
			quadrant = 9;
			int swap = -dy;
			dy = dx;
			dx = swap;
		}
		// Touches more than 180 from the centre on either axis are ignored, as is a 15-pixel dead
		// zone.
		if (dx <= 180 && dy <= 180) {
			if (dx < 15 && dy < 15) {
				return -1;
			}
			if (dx != 0) {
				// slope is about 256·(dy/dx)² in fixed point. dx 100 with dy 20 gives ratio 51 and
				// slope 10, which picks the first entry. dx 100 with dy 100 gives slope 256, which
				// picks the second.
				int ratio = (dy << 8) / dx;
				int squared = ratio * ratio;
				int slope = squared >> 8;
				if (slope <= 71) {
					return directionKeys[quadrant];
				}
				if (slope <= 914) {
					return directionKeys[quadrant + 1];
				}
				return directionKeys[quadrant + 2];
			}
			// A zero dx would divide by zero, so it goes straight to the third entry.
			return directionKeys[quadrant + 2];
		}
		return -1;
	}

	/**
	 * Same inclusive rectangle as isPressedIn, but only a release event counts.
	 */
	public static boolean isReleasedIn(int x, int y, int width, int height) {
		if (isPointerReleased(0) && touchY >= y && touchY <= y + height && touchX >= x && touchX <= x + width) {
			return true;
		}
		return false;
	}

	/**
	 * Bits are only added here. The whole of keyState, not just the new keys, is copied into
	 * keyHeld and keyLatched.
	 */
	public static void addKeyState(int keys) {
		keyState |= keys;
		keyHeld |= keyState;
		keyLatched |= keyState;
	}

	public static void setKeyPressed(int key) {
		keyPressed = key;
	}

/*
 * Runs a main-menu screen on a Canvas, and also provides a pixel-scaling helper and a cheat/debug
 * overlay; all state lives in static fields that every method shares. updateMainMenu is driven by a
 * stage number. Stage 0 builds the menu entries, loads the script and restores the saved
 * selection. Stage 1 turns hover and tap regions into a selected index and synthetic key presses,
 * then acts on the chosen entry. Stage 2 redraws the off-screen buffer when it is dirty and paints
 * highlights and tap-flash feedback, and stage 3 stores the selection.
 */

/**
 * Every field is static, so all instances and static methods share one copy of the menu, input,
 * scaling and rendering state.
 */
    /**
     * Slot 0 carries this menu's selection from stage 3 to the next stage 0; stage 1 resets slot 1
     * to 0 when entry 69 is chosen.
     */
    /**
     * Each entry keeps an item id in its low 28 bits (read with mask 0xFFFFFFF), and a set top bit
     * marks the entry as hidden. entryCount bounds the used part, and visibleCount is the size of
     * the window that starts at scrollOffset.
     */
    /**
     * Geometry the lookup tables were last built for; scaleImage compares against these four
     * values to decide whether to rebuild.
     */
    private static int cachedSrcWidth;
    private static int cachedSrcHeight;
    private static int cachedDstWidth;
    private static int cachedDstHeight;
    /**
     * Per-destination column and row lookups into the source; they must be at least as long as the
     * largest dstWidth and dstHeight passed to scaleImage.
     */
    private static short[] xMap;
    private static short[] yMap;
    /**
     * srcRowOffsets[y] is the start of source row yMap[y] (multiplied by srcStride), and
     * dstRowOffsets[y] is y times the destination width.
     */
    private static int[] srcRowOffsets;
    private static int[] dstRowOffsets;
    /**
     * Key bits for the current frame. A tap in stage 1 writes 49184 into both this and pendingPressedKeys,
     * so the isKeyPressedNow(49184) check later in the same update activates the selected entry.
     */
    private static int wideSrcWidth;
    private static int wideSrcHeight;
    private static int wideDstWidth;
    private static int wideDstHeight;
    /**
     * Counts down a three-frame tap flash. Stage 1 sets it to 3, and stage 2 draws black at 3, red
     * at 2 and black at 1, then decrements it and clamps it at 0.
     */
    private static int flashCounter;
    /**
     * One flag per cheat. drawCheatMenu lists these against cheatNames and reads index 14 for
     * unit outlines; stage 0 reads index 1.
     */
    private static boolean[] extraFlags;
    private static int lastSelectedIndex;
    /**
     * Bit flags. Stage 0 reads 0x8 to restore currentSlot and then clears bits 0x01, 0x02, 0x08,
     * 0x10 and 0x20; choosing entry 267 sets 0x2.
     */
    /**
     * Requests a redraw of the units into the off-screen buffer on the next stage 2. alwaysRedraw
     * forces that redraw every frame, and forceRedraw is folded into this flag once.
     */
    /**
     * Target of the drawing helpers; stage 2 points it at bufferGraphics while units draw, then
     * back at screenGraphics for the overlays.
     */
    /**
     * Off-screen image copied to the screen every frame in stage 2; bufferGraphics draws into it.
     */

    // Nearest-neighbour scaling of a pixel buffer; pixels whose map entries coincide are written in pairs.
    static void scaleImage(int[] src, int[] dst, int srcStride, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // A 480x200 source is copied unscaled and the method returns early. The copy moves
        // srcWidth * srcHeight elements, so it treats the source as tightly packed.
        if (srcWidth == 480 && srcHeight == 200) {
            System.arraycopy(src, 0, dst, 0, srcWidth * srcHeight);
            return;
        }
        // A padded source wider than 680 pixels is first reduced to a fixed 480x200 target.
        // dstWidth and dstHeight are then replaced with 480 and 200, so the general pass below
        // also runs at that size.
        if (srcStride != srcWidth && srcWidth > 680) {
            for (int x = 0; x < 240; x++) {
                Game.xMap[x] = (short) (x * srcWidth / 480);
            }
            for (int y = 0; y < 100; y++) {
                Game.yMap[y] = (short) (y * srcHeight / 200);
                Game.srcRowOffsets[y] = Game.yMap[y] * srcStride;
                Game.dstRowOffsets[y] = y * 480;
            }
            Game.wideSrcWidth = srcWidth;
            Game.wideSrcHeight = srcHeight;
            Game.wideDstWidth = 480;
            Game.wideDstHeight = 200;
            // Uses the same pairing scheme as the general pass below, over 200 rows of 480
            // columns.
            for (int y = 0; y < 200; y++) {
                int srcRow = Game.srcRowOffsets[y];
                int dstRow = Game.dstRowOffsets[y];
                if (y < 199 && Game.yMap[y] == Game.yMap[y + 1]) {
                    int nextDstRow = Game.dstRowOffsets[y + 1];
                    for (int x = 0; x < 480 && x < Game.wideSrcWidth; x++) {
                        if (x < 479 && Game.xMap[x] == Game.xMap[x + 1]) {
                            int pixel = src[Game.xMap[x] + srcRow];
                            dst[x + 1 + dstRow] = pixel;
                            dst[x + dstRow] = pixel;
                            dst[x + 1 + nextDstRow] = pixel;
                            dst[x + nextDstRow] = pixel;
                            x++;
                        }
                        else {
                            int pixel = src[Game.xMap[x] + srcRow];
                            dst[x + dstRow] = pixel;
                            dst[x + nextDstRow] = pixel;
                        }
                    }
                    y++;
                    // Stops once the row counter passes the source height stored above.
                    if (y > Game.wideSrcHeight) {
                        break;
                    }
                }
                else {
                    for (int x = 0; x < 480; x++) {
                        if (x < 479 && Game.xMap[x] == Game.xMap[x + 1]) {
                            int pixel = src[Game.xMap[x] + srcRow];
                            dst[x + 1 + dstRow] = pixel;
                            dst[x + dstRow] = pixel;
                            x++;
                        }
                        else {
                            dst[x + dstRow] = src[Game.xMap[x] + srcRow];
                        }
                    }
                }
            }
            // The replaced size also feeds the cache check below, so the tables are rebuilt for
            // 480x200 before the general pass.
            dstWidth = Game.wideDstWidth;
            dstHeight = Game.wideDstHeight;
        }
        // rebuild the lookup tables only when the geometry changed
        if (Game.cachedSrcWidth != srcWidth || Game.cachedSrcHeight != srcHeight || Game.cachedDstWidth != dstWidth || Game.cachedDstHeight != dstHeight) {
            for (int x = 0; x < dstWidth; x++) {
                // Integer division truncates, so sampling takes the source column at or below each
                // position. Scaling 240 columns to 480 gives xMap[x] = x / 2, that is 0, 0, 1, 1,
                // 2, 2 and so on.
                Game.xMap[x] = (short) (x * srcWidth / dstWidth);
            }
            for (int y = 0; y < dstHeight; y++) {
                Game.yMap[y] = (short) (y * srcHeight / dstHeight);
                // Source rows are addressed by srcStride rather than srcWidth, so padding at the
                // end of each source row is skipped.
                Game.srcRowOffsets[y] = Game.yMap[y] * srcStride;
                // The destination is written as a packed buffer whose stride is dstWidth.
                Game.dstRowOffsets[y] = y * dstWidth;
            }
        }
        // The cache values are stored on every call, even when the tables were already current.
        Game.cachedSrcWidth = srcWidth;
        Game.cachedSrcHeight = srcHeight;
        Game.cachedDstWidth = dstWidth;
        Game.cachedDstHeight = dstHeight;
        for (int y = 0; y < dstHeight; y++) {
            int srcRow = Game.srcRowOffsets[y];
            int dstRow = Game.dstRowOffsets[y];
            // When the next row samples the same source row, both destination rows are filled in
            // one pass and y advances an extra step. With a 2x vertical scale, every second row is
            // handled this way.
            if (y < dstHeight - 1 && Game.yMap[y] == Game.yMap[y + 1]) {
                int nextDstRow = Game.dstRowOffsets[y + 1];
                for (int x = 0; x < dstWidth; x++) {
                    // Adjacent columns that share a source column get the same pixel. With both
                    // axes doubled, each source pixel fills a 2x2 block from a single read.
                    if (x < dstWidth - 1 && Game.xMap[x] == Game.xMap[x + 1]) {
                        int pixel = src[Game.xMap[x] + srcRow];
                        dst[x + 1 + dstRow] = pixel;
                        dst[x + dstRow] = pixel;
                        dst[x + 1 + nextDstRow] = pixel;
                        dst[x + nextDstRow] = pixel;
                        // Skips the column already filled.
                        x++;
                    }
                    else {
                        int pixel = src[Game.xMap[x] + srcRow];
                        dst[x + dstRow] = pixel;
                        dst[x + nextDstRow] = pixel;
                    }
                }
                // Skips the row already filled through nextDstRow.
                y++;
            }
            else {
                // Single-row case, where only horizontal pairs are merged.
                for (int x = 0; x < dstWidth; x++) {
                    if (x < dstWidth - 1 && Game.xMap[x] == Game.xMap[x + 1]) {
                        int pixel = src[Game.xMap[x] + srcRow];
                        dst[x + 1 + dstRow] = pixel;
                        dst[x + dstRow] = pixel;
                        x++;
                    }
                    else {
                        dst[x + dstRow] = src[Game.xMap[x] + srcRow];
                    }
                }
            }
        }
    }

    // Draws the cheat menu, or the cheat marker and unit outlines over the game screen.
    private static void drawCheatMenu() {
        // The cheat list covers the whole 800x480 area and returns early, so no in-game markers
        // are drawn with it.
        if (Game.cheatMenuOpen) {
            final TileMap font = Game.spriteSheets[1];
            Game.screenGraphics.setColor(0);
            fillRect(Game.screenGraphics, 0, 0, 800, 480);
            for (int idx = 0; idx < Game.cheatNames.length; idx++) {
                // Rows are 40 pixels apart starting at y = 10, so cheat index 3 draws at y = 130.
                int y = idx * 40 + 10;
                String name = Game.cheatNames[idx];
                String label;
                // Enabled cheats are labelled in red (setColor uses the low 24 bits, 0xFF0000) and
                // disabled ones in white.
                if (Game.cheatEnabled[idx]) {
                    label = new StringBuffer().append(name).append("->Enable").toString();
                    Game.screenGraphics.setColor(-65536);
                }
                else {
                    label = new StringBuffer().append(name).append("->Disable").toString();
                    Game.screenGraphics.setColor(-1);
                }
                font.drawText(Game.screenGraphics, label, 10, y, 6);
                // An asterisk just left of the label marks the cheat under the cursor.
                if (idx == Game.cheatIndex) {
                    drawChar('*', 3, y + 2, 6);
                }
            }
            // Bit 0x200 of the millisecond clock flips every 512 ms, so the exit hint blinks with
            // a period of about one second.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                Game.screenGraphics.setColor(-1);
                drawString("Press '0' to Exit", 400, 460, 3);
            }
            return;
        }
        // Outside the cheat list, a red asterisk blinks at the top right on the same 512 ms cycle
        // while cheats are active.
        if (Game.cheatsActive && (System.currentTimeMillis() & 0x200L) != 0L) {
            Game.screenGraphics.setColor(-65536);
            drawChar('*', 795, 10, 24);
        }
        // With cheat flag 14 on, every active unit of kind 95 or 94 gets a yellow outline.
        if (Game.cheatEnabled[14]) {
            for (int idx = 0; idx < Unit.unitCount; idx++) {
                final Unit unit = Unit.allUnits[idx];
                // Kind 95 holds four corner points in stats[6] to stats[13] as x/y pairs, joined
                // in order and closed back to the first.
                if (unit.unitType == 95) {
                    int x1 = unit.toScreenX(unit.stats[6], false);
                    int y1 = unit.toScreenY(unit.stats[7], false);
                    int x2 = unit.toScreenX(unit.stats[8], false);
                    int y2 = unit.toScreenY(unit.stats[9], false);
                    int x3 = unit.toScreenX(unit.stats[10], false);
                    int y3 = unit.toScreenY(unit.stats[11], false);
                    int x4 = unit.toScreenX(unit.stats[12], false);
                    int y4 = unit.toScreenY(unit.stats[13], false);
                    Game.screenGraphics.setColor(-256);
                    drawLine(Game.screenGraphics, x1, y1, x2, y2);
                    drawLine(Game.screenGraphics, x2, y2, x3, y3);
                    drawLine(Game.screenGraphics, x3, y3, x4, y4);
                    drawLine(Game.screenGraphics, x4, y4, x1, y1);
                }
                else if (unit.unitType == 94) {
                    // Kind 94 uses bounds as left, top, right, bottom; drawRect gets the
                    // screen-space differences as width and height.
                    int left = unit.toScreenX(unit.bounds[0], true);
                    int top = unit.toScreenY(unit.bounds[1], true);
                    int right = unit.toScreenX(unit.bounds[2], true);
                    int bottom = unit.toScreenY(unit.bounds[3], true);
                    Game.screenGraphics.setColor(-256);
                    drawRect(Game.screenGraphics, left, top, right - left, bottom - top);
                }
            }
        }
    }

    /**
     * Looks up the first entry whose id (low 28 bits) equals itemKey; if none matches, nothing
     * changes. Otherwise it marks that entry and adjusts the kind-42 units that hold a row number
     * in stats[8].
     */
    private static void removeItem(final int itemKey) {
        int newRow = -1;
        for (int idx = 0; idx < Game.slotCount; ++idx) {
            if ((Game.menuEntries[idx] & 0xFFFFFFF) == itemKey) {
                newRow = idx;
                break;
            }
        }
        if (newRow == -1) {
            return;
        }
        removeItem(itemKey, true);
        Unit effect2 = null;
        for (int idx2 = 0; idx2 < Unit.menuUnitCount; ++idx2) {
            effect2 = Unit.menuUnits[idx2];
            // Kind-42 units on the matched row get flag 131072, as does the unit stored right
            // after them. Units on later rows have their row number lowered by one: after removing
            // row 3, a unit on row 5 moves to row 4.
            if (effect2.unitType == 42) {
                if (effect2.stats[8] == newRow) {
                    effect2.setFlags(131072);
                    // Reads one slot past idx2, so a kind-42 unit on the matched row is expected
                    // to be followed by a companion unit in menuUnits.
                    Unit.menuUnits[idx2 + 1].setFlags(131072);
                }
                else if (effect2.stats[8] > newRow) {
                    final Unit unit = effect2;
                    --unit.stats[8];
                }
            }
        }
        // Runs once after the scan, whether or not any unit was flagged.
        Unit.compactExtra();
    }

    /**
     * The stage checks are separate ifs. Stage 0 sets up the menu, 3 keeps the selection and
     * clears units, 1 handles input and dialogs, and 2 draws.
     */
    private void updateMainMenu(final int stage) {
        if (stage == 0) {
            Game.switchAfterFlash = false;
            // Rebuilds the entries from menuTable; optional entries are then removed or marked
            // below, depending on feature state and save data.
            setEntries(0, Game.mainMenuEntries, 9);
            setSoftkeys(-1, -2, false);
            // Restarts the fade with direction 1 from step 0 and requests a full redraw.
            Game.drawPhase = 1;
            Game.backgroundMode = 0;
            Game.needsRedraw = true;
            // Bit 0x8 is read before the mask below clears it, so currentSlot is restored from
            // savedSlot once per time the bit is set.
            if ((Game.stateFlags & 0x8) != 0x0) {
                Game.stage = Game.progressStage;
            }
            // Clears bits 0x01, 0x02, 0x08, 0x10 and 0x20 (the complement of 0xFFFFFFC4),
            // including the 0x2 that entry 267 sets.
            Game.stateFlags &= 0xFFFFFFC4;
            Unit.clearAll(1);
            loadScript(Game.cachedBlocks[1], 1);
            // With the first feature off, entries 63 and 66 are both removed; with only the second
            // off, just 66 is removed. The tap handlers in stage 1 shift indices 3 to 6 by the
            // same rule.
            if (!Promotion.isFirstFeatureEnabled()) {
                removeItem(63);
                removeItem(66);
            }
            else if (!Promotion.isSecondFeatureEnabled()) {
                removeItem(66);
            }
            // In modes 3 and 13, a choice prompt for 18 is raised unless slot 0 is in use and at
            // stage 18.
            if ((Game.previousScreen == 3 || Game.previousScreen == 13) && (!Entity.isActive(0) || Entity.getActiveId(0) != 18)) {
                startMusic(18);
            }
            // Entry 268 is marked with false when save value 0 is zero and cheat flag 1 is off;
            // stage 1 acts on 268 only while isEntryDisabled(268) is false.
            if (GameSaveData.getSaveValue(0) == 0 && !Game.cheatEnabled[1]) {
                removeItem(268, false);
            }
            // Starts before the first row so the loop lands on the first visible entry. It scrolls
            // the window one step each time the index passes the window's bottom, and wraps to row
            // 0 with scroll reset when it reaches entryCount. At least one entry must be visible,
            // or the loop never exits.
            Game.cursor = -1;
            // entries with the top bit set are hidden and skipped
            do {
                if (++Game.cursor > Game.scrollOffset + Game.pageSize - 1) {
                    ++Game.scrollOffset;
                }
                if (Game.cursor == Game.slotCount) {
                    Game.cursor = 0;
                    Game.scrollOffset = 0;
                }
            } while ((Game.menuEntries[Game.cursor] & 0x80000000) == Integer.MIN_VALUE);
            // The index found above is replaced by the selection saved in stage 3; what the scan
            // leaves behind is the scroll offset.
            Game.cursor = Game.savedSelections[0];
            Game.stateFlags &= 0xFFFFFFF7;
        }
        // Stores the selection for the next stage 0 and zeroes the flash counter.
        if (stage == 3) {
            Game.savedSelections[0] = Game.cursor;
            Unit.clearAll(1);
            Game.flashCounter = 0;
        }
        if (stage == 1) {
            // A dialog has finished; its id and result choose the action, and the fade restarts
            // either way.
            if (Game.actionPending) {
                Game.actionPending = false;
                Game.backgroundMode = 0;
                Game.drawPhase = 1;
                // Dialog 39 answered with 1 writes progress and settings, waits one second, sets
                // runState to -1 and skips the transition update.
                if (Game.dialogId == 39 && Game.cameraX == 1) {
                    GameSaveData.saveProgress(true);
                    GameSaveData.saveSettings(true);
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (Exception ex) {}
                    Game.threadState = -1;
                    return;
                }
                // Dialog 42 answered with 1 switches to slot 0 with a fresh empty save, reloads
                // it, saves settings and switches to state 18.
                if (Game.dialogId == 42 && Game.cameraX == 1) {
                    Game.stage = 0;
                    GameSaveData.createEmptySave();
                    GameSaveData.loadProgress(false);
                    GameSaveData.saveSettings(true);
                    setState(18);
                    return;
                }
            }
            else {
                // Hover checks run in order, and later matches overwrite earlier ones. Entry 2's
                // region counts only while its top bit is clear. The index for the region at
                // 417,25 is 5 with both features on, 4 with only the first, and 3 otherwise.
                if (Game.isPressedIn(31, 143, 249, 51)) {
                    Game.cursor = 0;
                }
                if (Game.isPressedIn(32, 343, 166, 51)) {
                    Game.cursor = 1;
                }
                if ((Game.menuEntries[2] & 0x80000000) != Integer.MIN_VALUE && Game.isPressedIn(219, 280, 165, 51)) {
                    Game.cursor = 2;
                }
                if (Promotion.isFirstFeatureVisible() && Game.isPressedIn(409, 166, 171, 105)) {
                    Game.cursor = 3;
                }
                if (Promotion.isSecondFeatureEnabled() && Game.isPressedIn(414, 343, 161, 51)) {
                    Game.cursor = 4;
                }
                if (Game.isPressedIn(417, 25, 345, 51)) {
                    if (Promotion.isFirstFeatureVisible() && Promotion.isSecondFeatureEnabled()) {
                        Game.cursor = 5;
                    }
                    else if (Promotion.isFirstFeatureVisible()) {
                    	Game.cursor = 4;
                    }
                    else {
                    	Game.cursor = 3;
                    }
                }
                if (Game.isPressedIn(596, 382, 169, 51)) {
                    if (Promotion.isFirstFeatureVisible() && Promotion.isSecondFeatureEnabled()) {
                        Game.cursor = 6;
                    }
                    else if (Promotion.isFirstFeatureVisible()) {
                    	Game.cursor = 5;
                    }
                    else {
                    	Game.cursor = 4;
                    }
                }
                // A tap selects the same index as hovering, starts the three-frame flash, plays
                // sound 33 and writes key code 49184, so the activation check below treats the tap
                // as a key press. This first region also pauses for 500 ms.
                if (Game.isReleasedIn(31, 143, 249, 51)) {
                	Game.flashCounter = 3;
                    playEffect(33);
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception ex2) {}
                    Game.cursor = 0;
                    Game.framePressedKeys = 49184;
                    Game.pendingPressedKeys = 49184;
                }
                if (Game.isReleasedIn(32, 343, 166, 51)) {
                	Game.flashCounter = 3;
                    playEffect(33);
                    Game.cursor = 1;
                    Game.framePressedKeys = 49184;
                    Game.pendingPressedKeys = 49184;
                }
                if ((Game.menuEntries[2] & 0x80000000) != Integer.MIN_VALUE && Game.isReleasedIn(219, 280, 165, 51)) {
                	Game.flashCounter = 3;
                    playEffect(33);
                    Game.cursor = 2;
                    Game.framePressedKeys = 49184;
                    Game.pendingPressedKeys = 49184;
                }
                if (Promotion.isFirstFeatureVisible() && Game.isReleasedIn(409, 166, 171, 105)) {
                	Game.flashCounter = 3;
                    playEffect(33);
                    Game.cursor = 3;
                    Game.framePressedKeys = 49184;
                    Game.pendingPressedKeys = 49184;
                }
                if (Promotion.isSecondFeatureEnabled() && Game.isReleasedIn(414, 343, 161, 51)) {
                	Game.flashCounter = 3;
                    playEffect(33);
                    Game.cursor = 4;
                    Game.framePressedKeys = 49184;
                    Game.pendingPressedKeys = 49184;
                }
                if (Game.isReleasedIn(417, 25, 345, 51)) {
                	Game.flashCounter = 3;
                    playEffect(33);
                    if (Promotion.isFirstFeatureVisible() && Promotion.isSecondFeatureEnabled()) {
                        Game.cursor = 5;
                    }
                    else if (Promotion.isFirstFeatureVisible()) {
                    	Game.cursor = 4;
                    }
                    else {
                    	Game.cursor = 3;
                    }
                    Game.framePressedKeys = 49184;
                    Game.pendingPressedKeys = 49184;
                }
                if (Game.isReleasedIn(596, 382, 169, 51)) {
                	Game.flashCounter = 3;
                    playEffect(33);
                    if (Promotion.isFirstFeatureVisible() && Promotion.isSecondFeatureEnabled()) {
                        Game.cursor = 6;
                    }
                    else if (Promotion.isFirstFeatureVisible()) {
                    	Game.cursor = 5;
                    }
                    else {
                    	Game.cursor = 4;
                    }
                    Game.framePressedKeys = 49184;
                    Game.pendingPressedKeys = 49184;
                }
                // Only a change of selection marks the buffer dirty, so stage 2 redraws units just
                // when the highlight moves.
                if (Game.lastSelectedIndex != Game.cursor) {
                    Game.lastSelectedIndex = Game.cursor;
                    Game.needsRedraw = true;
                }
                // Units update and handleInput runs before the activation check reads key code
                // 49184.
                Unit.updateAll(1);
                handleInput();
                if (isKeyPressedNow(49184)) {
                    // Entries 99 and 267 both take action 1 to screen 10 with sub-state 1, and 267
                    // also sets stateFlags bit 0x2. Every other id goes through the chain below.
                    if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) != 99 && (Game.menuEntries[Game.cursor] & 0xFFFFFFF) != 267) {
                        if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 62) {
                            // When fresh starts are allowed and the current slot's save value is
                            // zero, the start is deferred until stage 2 finishes the flash;
                            // otherwise dialog 42 asks for confirmation first.
                            if (Game.busy && GameSaveData.getSaveValue(Game.stage) == 0) {
                            	Game.switchAfterFlash = true;
                            }
                            else {
                                Game.queuedAction = 2;
                                openChoiceDialog(42, 3, false);
                            }
                        }
                        else if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 268) {
                            // Entry 268 does nothing while isEntryDisabled(268) is true.
                            if (!isEntryDisabled(268)) {
                            	Game.queuedAction = 4;
                            	Game.targetState = 19;
                            }
                        }
                        else if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 63) {
                        	Game.queuedAction = 4;
                        	Game.targetState = 13;
                        }
                        else if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 66) {
                            // Entry 66 cancels any pending action and hands off to
                            // Promotion.launchSecondFeature instead of switching screens.
                            stopSound();
                            Promotion.launchSecondFeature();
                        }
                        else if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 69) {
                        	Game.queuedAction = 4;
                        	Game.targetState = 6;
                            // Choosing entry 69 also resets savedSelections[1] to 0.
                            Game.savedSelections[1] = 0;
                        }
                        else if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 71) {
                        	Game.queuedAction = 4;
                        	Game.targetState = 11;
                        }
                        else if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 73) {
                            Game.queuedAction = 4;
                            Game.targetState = 12;
                        }
                        else if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 75) {
                        	// Entry 75 opens dialog 39; its answer is handled by the
                        	// confirmPending branch above on a later update.
                        	Game.queuedAction = 2;
                            openChoiceDialog(39, 3, false);
                        }
                    }
                    else {
                    	Game.queuedAction = 1;
                        Game.targetState = 10;
                        Game.transitionType = 1;
                        if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 267) {
                            Game.stateFlags |= 0x2;
                        }
                    }
                }
            }
            // Runs on every update, including after a dialog result that did not return early.
            updateTransition(true);
        }
        if (stage == 2) {
            // forceRedraw is consumed here and folds into dirty for this frame only.
            if (Game.cameraLocked) {
                Game.needsRedraw = true;
                Game.cameraLocked = false;
            }
            if (Game.needsRedraw || Game.forceRedraw) {
                // When drawDisabled is set, dirty is still cleared, so the buffer keeps its
                // previous contents.
                if (!Game.menuVisible) {
                    // render the units into the off-screen buffer
                    Game.screenGraphics = Game.offscreenGraphics;
                    Unit.paintAll(1);
                    Game.screenGraphics = null;
                    // Units draw into the buffer; everything after this in the stage draws to the
                    // screen.
                    Game.screenGraphics = Game.backBuffer;
                }
                Game.needsRedraw = false;
            }
            // The buffer is copied every frame, even when nothing was redrawn, so the overlays
            // below always sit on a fresh copy.
            Game.screenGraphics.drawImage(Game.backgroundImage, 0, 0, 0);
            // Only the first hovered region in this order gets the red highlight; this order
            // differs from the hover checks in stage 1.
            if (Game.isPressedIn(31, 143, 249, 51)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 31, 143, 249, 51);
            }
            else if (Game.isReleasedIn(31, 143, 249, 51)) {
                Game.screenGraphics.setColor(0);
                fillRect(Game.screenGraphics, 31, 143, 249, 51);
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 31, 143, 249, 51);
            }
            else if (Game.isPressedIn(32, 343, 166, 51)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 32, 343, 166, 51);
            }
            else if (Game.isPressedIn(417, 25, 345, 51)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 417, 25, 345, 51);
            }
            else if (Promotion.isFirstFeatureVisible() && Game.isPressedIn(409, 166, 171, 105)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 409, 166, 171, 105);
            }
            else if (Promotion.isSecondFeatureEnabled() && Game.isPressedIn(414, 343, 161, 51)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 414, 343, 161, 51);
            }
            else if ((Game.menuEntries[2] & 0x80000000) != Integer.MIN_VALUE && Game.isPressedIn(219, 280, 165, 51)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 219, 280, 165, 51);
            }
            else if (Game.isPressedIn(596, 382, 169, 51)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 596, 382, 169, 51);
            }
            // Tap flash for the selected entry. The id picks the region (69 at 417,25; 62 at
            // 32,343; 63 at 409,166; 66 at 414,343; 268 at 219,280; 75 at 596,382), and counter
            // values 3, 2 and 1 draw black, red and black.
            if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 69 && Game.flashCounter > 0) {
                if (Game.flashCounter == 3) {
                    Game.screenGraphics.setColor(0);
                    fillRect(Game.screenGraphics, 417, 25, 345, 51);
                }
                else if (Game.flashCounter == 2) {
                    Game.screenGraphics.setColor(-65536);
                    fillRect(Game.screenGraphics, 417, 25, 345, 51);
                }
                else if (Game.flashCounter == 1) {
                    Game.screenGraphics.setColor(0);
                    fillRect(Game.screenGraphics, 417, 25, 345, 51);
                }
            }
            else if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) != 267 && ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) != 99 || Game.flashCounter <= 0)) {
                if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 62 && Game.flashCounter > 0) {
                    if (Game.flashCounter == 3) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 32, 343, 166, 51);
                    }
                    else if (Game.flashCounter == 2) {
                        Game.screenGraphics.setColor(-65536);
                        fillRect(Game.screenGraphics, 32, 343, 166, 51);
                    }
                    else if (Game.flashCounter == 1) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 32, 343, 166, 51);
                    }
                }
                else if (Promotion.isFirstFeatureVisible() && (Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 63 && Game.flashCounter > 0) {
                    if (Game.flashCounter == 3) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 409, 166, 171, 105);
                    }
                    else if (Game.flashCounter == 2) {
                        Game.screenGraphics.setColor(-65536);
                        fillRect(Game.screenGraphics, 409, 166, 171, 105);
                    }
                    else if (Game.flashCounter == 1) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 409, 166, 171, 105);
                    }
                }
                else if (Promotion.isSecondFeatureEnabled() && (Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 66 && Game.flashCounter > 0) {
                    if (Game.flashCounter == 3) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 414, 343, 161, 51);
                    }
                    else if (Game.flashCounter == 2) {
                        Game.screenGraphics.setColor(-65536);
                        fillRect(Game.screenGraphics, 414, 343, 161, 51);
                    }
                    else if (Game.flashCounter == 1) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 414, 343, 161, 51);
                    }
                }
                else if ((Game.menuEntries[2] & 0x80000000) != Integer.MIN_VALUE && (Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 268 && Game.flashCounter > 0) {
                    if (Game.flashCounter == 3) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 219, 280, 165, 51);
                    }
                    else if (Game.flashCounter == 2) {
                        Game.screenGraphics.setColor(-65536);
                        fillRect(Game.screenGraphics, 219, 280, 165, 51);
                    }
                    else if (Game.flashCounter == 1) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 219, 280, 165, 51);
                    }
                }
                else if ((Game.menuEntries[Game.cursor] & 0xFFFFFFF) == 75 && Game.flashCounter > 0) {
                    if (Game.flashCounter == 3) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 596, 382, 169, 51);
                    }
                    else if (Game.flashCounter == 2) {
                        Game.screenGraphics.setColor(-65536);
                        fillRect(Game.screenGraphics, 596, 382, 169, 51);
                    }
                    else if (Game.flashCounter == 1) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 596, 382, 169, 51);
                    }
                }
            }
            else if (Game.flashCounter == 3) {
                Game.screenGraphics.setColor(0);
                fillRect(Game.screenGraphics, 31, 143, 249, 51);
            }
            else if (Game.flashCounter == 2) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 31, 143, 249, 51);
            }
            else if (Game.flashCounter == 1) {
                Game.screenGraphics.setColor(0);
                fillRect(Game.screenGraphics, 31, 143, 249, 51);
            }
            // A deferred start fires once the flash has run out. A tap sets the counter to 3,
            // three flash frames follow, and the state change comes on the frame after the counter
            // reaches 0.
            if (Game.switchAfterFlash && Game.flashCounter == 0) {
                Game.switchAfterFlash = false;
                setState(18);
            }
            // Clamped at 0 so an idle counter stays at 0.
            --Game.flashCounter;
            if (Game.flashCounter < 0) {
                Game.flashCounter = 0;
            }
            // A collision target of kind 1 is drawn on top, with a variant chosen from its
            // stats[11]. Values 63 or 66 give 1 while the region at 409,166 is hovered and 4
            // otherwise; any other value gives 0.
            if (!Game.menuVisible && Unit.collisionTarget != null && Unit.collisionTarget.unitType == 1) {
                int drawCursor = 0;
                if (Unit.collisionTarget.stats[11] == 63 || Unit.collisionTarget.stats[11] == 66) {
                    if (Promotion.isFirstFeatureVisible() && Game.isPressedIn(409, 166, 171, 105)) {
                        drawCursor = 1;
                    }
                    else {
                        drawCursor = 4;
                    }
                }
                Unit.collisionTarget.render(Game.screenGraphics, drawCursor, null);
            }
            // With the first feature off, frame 39 of sheet 55 is drawn over the region at
            // 409,166; with only the second feature off, frame 40 is drawn there instead.
            if (!Promotion.isFirstFeatureEnabled()) {
                final TileMap bmpFont = Game.spriteSheets[55];
                bmpFont.drawFrame(Game.screenGraphics, 39, 0, 409, 166, 0, 0, 0);
            }
            else if (!Promotion.isSecondFeatureEnabled()) {
                final TileMap bmpFont = Game.spriteSheets[55];
                bmpFont.drawFrame(Game.screenGraphics, 40, 0, 409, 166, 0, 0, 0);
            }
        }
    }
/*
 * Runs two menu screens of a Canvas game, and all of its state lives in static fields. Each update
 * method takes a phase code. Phase 0 builds the screen: it clears units, loads a script block from
 * cachedBlocks and removes entries that don't apply. Phase 1 reads touch and keys, phase 2 draws,
 * and phase 3 clears or saves what the next visit needs. Input moves cursor, an index into
 * menuEntries whose low 28 bits hold item ids. The chosen id then opens another screen, queues
 * work in queuedAction/targetState, or changes state. Results come back on a later frame through
 * actionPending together with dialogId and cameraX.
 */

    /**
     * Shared drawing target for the helpers. The start-menu draw pass points it at
     * offscreenGraphics while units render, then back at backBuffer, so what it draws on depends
     * on where that pass is.
     */
    private static boolean isRunning = false;
    private static long lastTimeMs;

    /**
     * Only bit 0 is tested here. When set, the options menu removes or replaces items 46, 90, 71
     * and 73, shows 5 entries instead of 7, and goes back to state 7 instead of 5.
     */



    /**
     * Slot 2 keeps the start menu's cursor between visits: phase 3 saves it and phase 0 restores
     * it when it is non-zero.
     */
    /**
     * One word per menu entry. If the top bit is set, the touch tests skip that entry. The low 28
     * bits (mask 268435455, 0x0FFFFFFF) hold the item id that the confirm key compares. Example:
     * 0x8000005A is skipped for touch and reads as id 90.
     */
    /**
     * Index into menuEntries of the highlighted entry; both touch and the confirm key act on it.
     */
    /**
     * Read together with dialogId and cameraX. Both methods clear it before acting, so each result
     * is handled on one frame. dialogId is compared with the same ids these methods pass to
     * openChoiceDialog and openListDialog.
     */
    /**
     * In the start menu, a countdown for the flash on the last held entry. It is set to 3, drawn
     * black, red, black, and lowered by one per draw pass down to 0.
     */
    /**
     * Holds the URL-SUPPORT app property. Only the exact value "0" removes entry 105, which shifts
     * every later start-menu cursor index down by one.
     */
    /**
     * Set when entry 269 is confirmed; the start-menu draw pass turns it into setState(20) once
     * the flash countdown reaches 0.
     */


    /**
     * Options menu. Phase 1 returns as soon as a held toggle is handled, so that frame skips
     * updateTransition and the key checks.
     */
    private static void updateOptionsMenu(int state) {


        if (state == 0) {


            setSoftkeys(-2, -2, false);

            // The options list: three switches, difficulty, reset, credits and help; the cursor is kept
            // in savedSelections[1], which the main menu clears on entry 69.
            setEntries(1, optionsEntries, 9);


            // clearAll runs before loadScript with the same argument 1, so units from the previous
            // screen are gone before the script block is loaded.
            Unit.clearAll(1);


            loadScript(cachedBlocks[3], 1);


            // Item 90 is dropped while busy is set, unless alternateMode is on.
            if (busy && !alternateMode) {


                removeItem(90, false);


            }


            // With bit 0 set, confirmFlag is cleared, which lets the phase 2 branch below call
            // paintAll. Items 46, 71 and 73 are removed and 90 is replaced.
            if ((stateFlags & 1) != 0) {


                confirmFlag = false;


                removeItem(46, false);


                replaceItem(90, 71);


                removeItem(71, true);


                removeItem(73, true);


            }


            // Same draw-field reset as the confirmed-action path below.
            drawPhase = 1;


            backgroundMode = 0;


            needsRedraw = true;


        }


        if (state == 3) {


            Unit.clearAll(1);


        }


        if (state == 1) {


            // The count must match the entries that exist. With bit 0 set it is 5, so indices 5
            // and 6 are never tested.
            if ((stateFlags & 1) != 0) {


                slotCount = 5;


            } else {


                slotCount = 7;


            }


            for (int index = 0; index < slotCount; index++) {


                // The first three entries are toggles at x 230, 111x51, stacked 95 px apart. Index
                // 2 spans y 378 to 429 (188 + 2*95 = 378).
                if (index < 3) {


                    // A press only moves the cursor. The held test below performs the toggle and
                    // then returns.
                    if (isPressedIn(230, 188 + (index * 95), 111, 51)) {


                        cursor = index;


                    }


                    if (isReleasedIn(230, 188 + (index * 95), 111, 51)) {


                        cursor = index;


                        if (index == 0) {


                            stopSound();


                            musicEnabled = !musicEnabled;


                            // musicEnabled flips first; startMusic then gets 15 when stateFlags bit 0
                            // is set and 18 otherwise.
                            if ((stateFlags & 1) != 0) {


                                startMusic(15);


                                return;


                            }


                            startMusic(18);


                            return;


                        }


                        if (index == 1) {


                            // The assignment inside the condition flips soundEnabled and tests the new
                            // value, so stopSound runs only when it turns on.
                            if (soundEnabled = !soundEnabled) {


                                stopSound();


                            }


                            playEffect(33);


                            return;


                        }


                        if (index == 2) {


                            playEffect(33);


                            // Same pattern: vibrate(300) runs only when vibrationEnabled becomes true,
                            // while settings are saved either way.
                            if (vibrationEnabled = !vibrationEnabled) {


                                vibrate(300);


                            }


                            GameSaveData.saveSettings(true);


                        }


                        return;


                    }


                } else if (index == 3 || index == 4) {
                    // Entries 3 and 4 sit at x 417, 95 px apart from y 30, so index 4 is at y 125.
                    // Entries with the top bit set cannot take the cursor.
                    if ((menuEntries[index] & 0x80000000) != Integer.MIN_VALUE && isPressedIn(417, 30 + (index - 3) * 95, 346, 51)) {

                        cursor = index;

                    }

                    if ((menuEntries[index] & 0x80000000) != Integer.MIN_VALUE && isReleasedIn(417, 30 + (index - 3) * 95, 346, 51)) {

                        cursor = index;

                        // Holding stores 49184 in framePressedKeys, the same value that isKeyPressedNow
                        // is asked about for confirm below; nothing is dispatched here.
                        framePressedKeys = 49184;

                    }


                } else if (index == 5) {


                    // Fixed boxes for indices 5 and 6, reached only when itemCount is 7.
                    if ((menuEntries[index] & 0x80000000) != Integer.MIN_VALUE && isPressedIn(603, 224, 162, 51)) {

                        cursor = index;

                    }


                    if ((menuEntries[index] & 0x80000000) != Integer.MIN_VALUE && isReleasedIn(603, 224, 162, 51)) {

                        cursor = index;

                        framePressedKeys = 49184;
                    }


                } else if (index == 6) {


                    if ((menuEntries[index] & 0x80000000) != Integer.MIN_VALUE && isPressedIn(558, 329, 206, 51)) {

                        cursor = index;

                    }

                    if ((menuEntries[index] & 0x80000000) != Integer.MIN_VALUE && isReleasedIn(558, 329, 206, 51)) {

                        cursor = index;

                        framePressedKeys = 49184;
                    }

                }


            }


            if (actionPending) {


                actionPending = false;


                backgroundMode = 0;


                drawPhase = 1;


                // 93 is the id given to openChoiceDialog for item 90 below. With cameraX 1 the
                // flags go off, the save buffer is cleared, soundOnChoice becomes 1 and sound comes
                // on. Settings are then saved and progress reloaded before item 90 is removed and
                // text screen 94 opens.
                if (dialogId == 93 && cameraX == 1) {


                    alternateMode = false;


                    vibrationEnabled = false;


                    GameSaveData.clearSaveBuffer();


                    GameSaveData.soundOnChoice = 1;


                    soundOn = true;


                    GameSaveData.saveSettings(true);


                    GameSaveData.loadProgress(true);


                    removeItem(90, false);


                    cursor = 0;


                    openTextDialog(94, false);


                    menuVisible = true;


                } else if (dialogId == 46 && cameraX != 3) {


                    // 46 matches openListDialog(difficultyEntries, 46, ...). Any cameraX except 3 is stored
                    // and saved; for example, cameraX 2 sets chosenDifficulty 2, then state 17 follows.
                    GameSaveData.chosenDifficulty = cameraX;


                    GameSaveData.saveProgress(true);


                    setState(17);


                }


            } else {


                // Unit.paused is true only for the duration of updateAll and is reset right after.
                Unit.paused = true;


                Unit.updateAll(1);


                Unit.paused = false;


                if (isKeyPressedNow(49184) || isKeyPressedNow(4112) || isKeyPressedNow(8256)) {


                    // Item 46 answers to any of the keys 49184, 4112 and 8256, but items 90, 73
                    // and 71 below answer only to 49184.
                    if ((menuEntries[cursor] & 268435455) == 46) {


                        playEffect(33);


                        queuedAction = 2;


                        openListDialog(difficultyEntries, 46, true);


                    }


                    if (isKeyPressedNow(49184)) {


                        if ((menuEntries[cursor] & 268435455) == 90) {


                            playEffect(33);


                            queuedAction = 2;


                            openChoiceDialog(93, 3, true);


                        } else if ((menuEntries[cursor] & 268435455) == 73) {


                            playEffect(33);


                            queuedAction = 4;


                            targetState = 12;


                        } else if ((menuEntries[cursor] & 268435455) == 71) {


                            playEffect(33);


                            queuedAction = 4;


                            targetState = 11;


                        }


                    }


                    // Set for any of the three keys, even when the cursor's item matched nothing.
                    needsRedraw = true;


                } else if (isKeyPressedNow(65536) || isReleasedIn(695, 433, 105, 47)) {


                    // Back is key 65536 or holding the box at (695,433), 105x47; the target state
                    // depends on stateFlags bit 0.
                    playEffect(33);


                    if ((stateFlags & 1) != 0) {


                        setState(7);


                    } else {


                        setState(5);


                    }


                }


            }


            // Runs on every input frame that did not return from a held toggle.
            updateTransition(true);


        }


        // Units are sorted only when neither menuVisible nor confirmFlag is set.
        if (state == 2 && !menuVisible && !confirmFlag) {


            Unit.paintAll(1);
            drawMenu(spriteSheets[1]);


        }


    }

    /**
     * Start menu with the same phase codes. Phase 1 handles touch boxes, then either a pending
     * result or the confirm key. Phase 2 draws units offscreen, then the background, press and
     * flash highlights, and collisionTarget.
     */
    private void updatePauseMenu(int state) {


        int left;


        if (state == 0) {


            switchAfterFlash = false;


            resetState(false);


            setEntries(2, pauseMenuEntries, 9);


            Unit.clearAll(1);


            loadScript(cachedBlocks[2], 1);


            // A null property, or any value other than "0", keeps entry 105 and starts the cursor
            // at 1.
            if ((urlSupport = midlet.getAppProperty("URL-SUPPORT")) == null || urlSupport.compareTo("0") != 0) {


                cursor = 1;


            } else {


                removeItem(105, true);


            }


            if (GameSaveData.chosenSpecial == 0) {


                // Entry 269 is removed when GameSaveData.chosenSpecial is 0.
                removeItem(269, false);


            }


            setSoftkeys(-1, -2, false);


            // Negated test: interruptedCue becomes -1 only when previousScreen is not 6, entity 0 is
            // unlocked and getStatus(0) returns 16. getStatus runs only if the first two tests
            // pass, and otherwise interruptedCue keeps its old value. A status of 12 leaves interruptedCue
            // at 12.
            if (!(previousScreen == 6 || !Entity.isActive(0) || (interruptedCue = Entity.getActiveId(0)) != 16)) {


                interruptedCue = -1;


            }


            // left only holds lastCue for the range check. stopSound runs for values 0 to
            // 18 inclusive; -1 or 19 skip it.
            if (Entity.isActive(0) && (left = lastCue) >= 0 && left <= 18) {


                stopSound();


            }


            clearKeyState();


            drawPhase = 1;


            backgroundMode = 0;


            needsRedraw = true;


            // Restores the cursor saved in phase 3. A saved 0 is not restored, so the cursor keeps
            // the value set above.
            if (savedSelections[2] != 0) {


                cursor = savedSelections[2];


            }


        }


        if (state == 3) {


            // Resets the flash counter and clears units. If there is an active enemy, it reloads
            // that enemy's script from the block indexed by stats[14].
            flashStepsLeft = 0;


            pauseHandled = false;


            Unit.clearAll(1);


            if (Unit.activeEnemy != null) {


                loadScript(cachedBlocks[Unit.activeEnemy.stats[14]], 1);


            }


            // Screen 10 discards the cursor; any other screen keeps it for the next phase 0.
            if (nextScreen == 10) {


                savedSelections[2] = 0;


            } else {


                savedSelections[2] = cursor;


            }


        }


        // Every phase except 1 ends at the return below after its own branch.
        if (state != 1) {


            if (state == 2 && nextScreen == -1) {


                if (!menuVisible) {


                    // Units render through screenGraphics while it points at offscreenGraphics
                    // with an 800x480 clip. It must be pointed back at backBuffer with a
                    // full-screen clip before the background is drawn, or drawImage would also go
                    // to the offscreen context.
                    Graphics offscreen = offscreenGraphics;


                    screenGraphics = offscreen;


                    Graphics graphics = offscreen;


                    int i_setclip = 0;


                    setClip(offscreen, i_setclip, i_setclip, 800, 480, true);


                    Unit.paintAll(1);


                    screenGraphics = null;


                    screenGraphics = backBuffer;


                    int i2 = screenWidth;


                    int i_setclip3 = 0;


                    Graphics target;


                    setClip(target = screenGraphics, i_setclip3, i_setclip3, i2, screenHeight, true);


                }


                needsRedraw = false;


                // When menuVisible is set, the pass ends after the background, with no highlights,
                // no countdown and no collisionTarget.
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);


                if (menuVisible) {


                    return;


                }


                // When urlSupport is exactly "0", frame 41 of spriteSheets[55] is drawn at
                // (33,175).
                if (!(urlSupport == null || urlSupport.compareTo("0") != 0)) {


                    TileMap sprite = spriteSheets[55];


                    Graphics g = screenGraphics;


                    int sel_index = 0;


                    TileMap spriteCopy = sprite;


                    sprite.drawFrame(g, 41, sel_index, 33, 175, sel_index, sel_index, 0);


                }


                if (!(urlSupport == null || urlSupport.compareTo("0") == 0)) {


                    // Per button: a press fills its box red (setColor -65536, low 24 bits
                    // 0xFF0000). Otherwise, if the cursor's item is this button's id and the
                    // countdown is running, 3 fills black, 2 red and 1 black.
                    if (isPressedIn(37, 180, 341, 51)) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 37, 180, 341, 51);


                    } else if (!((menuEntries[cursor] & 268435455) != 105 || flashStepsLeft <= 0)) {


                        if (flashStepsLeft == 3) {


                            screenGraphics.setColor(0);


                            fillRect(screenGraphics, 37, 180, 341, 51);


                        } else if (flashStepsLeft == 2) {


                            screenGraphics.setColor(-65536);


                            fillRect(screenGraphics, 37, 180, 341, 51);


                        } else if (flashStepsLeft == 1) {


                            screenGraphics.setColor(0);


                            fillRect(screenGraphics, 37, 180, 341, 51);


                        }


                    }


                }


                if (isPressedIn(37, 334, 205, 51)) {


                    screenGraphics.setColor(-65536);


                    fillRect(screenGraphics, 37, 334, 205, 51);


                } else if (!((menuEntries[cursor] & 268435455) != 100 || flashStepsLeft <= 0)) {


                    if (flashStepsLeft == 3) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 37, 334, 205, 51);


                    } else if (flashStepsLeft == 2) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 37, 334, 205, 51);


                    } else if (flashStepsLeft == 1) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 37, 334, 205, 51);


                    }


                }


                // Entry 269 is drawn only while the top bit of menuEntries[2] is clear.
                if ((menuEntries[2] & 0x80000000) != Integer.MIN_VALUE && isPressedIn(419, 120, 341, 51)) {


                    screenGraphics.setColor(-65536);


                    fillRect(screenGraphics, 419, 120, 341, 51);


                } else if (!((menuEntries[2] & 0x80000000) == Integer.MIN_VALUE || (menuEntries[cursor] & 268435455) != 269 || flashStepsLeft <= 0)) {


                    if (flashStepsLeft == 3) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 120, 341, 51);


                    } else if (flashStepsLeft == 2) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 419, 120, 341, 51);


                    } else if (flashStepsLeft == 1) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 120, 341, 51);


                    }


                }


                if (isPressedIn(419, 28, 205, 51)) {


                    screenGraphics.setColor(-65536);


                    fillRect(screenGraphics, 419, 28, 205, 51);


                } else if (!((menuEntries[cursor] & 268435455) != 101 || flashStepsLeft <= 0)) {


                    if (flashStepsLeft == 3) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 28, 205, 51);


                    } else if (flashStepsLeft == 2) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 419, 28, 205, 51);


                    } else if (flashStepsLeft == 1) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 28, 205, 51);


                    }


                }


                if (isPressedIn(419, 238, 244, 48)) {


                    screenGraphics.setColor(-65536);


                    fillRect(screenGraphics, 419, 238, 244, 48);


                } else if (!((menuEntries[cursor] & 268435455) != 70 || flashStepsLeft <= 0)) {


                    if (flashStepsLeft == 3) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 238, 244, 48);


                    } else if (flashStepsLeft == 2) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 419, 238, 244, 48);


                    } else if (flashStepsLeft == 1) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 238, 244, 48);


                    }


                }


                if (isPressedIn(419, 305, 244, 50)) {


                    screenGraphics.setColor(-65536);


                    fillRect(screenGraphics, 419, 305, 244, 50);


                } else if (!((menuEntries[cursor] & 268435455) != 60 || flashStepsLeft <= 0)) {


                    if (flashStepsLeft == 3) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 305, 244, 50);


                    } else if (flashStepsLeft == 2) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 419, 305, 244, 50);


                    } else if (flashStepsLeft == 1) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 305, 244, 50);


                    }


                }


                if (isPressedIn(591, 376, 168, 51)) {


                    screenGraphics.setColor(-65536);


                    fillRect(screenGraphics, 591, 376, 168, 51);


                } else if (!((menuEntries[cursor] & 268435455) != 333 || flashStepsLeft <= 0)) {


                    if (flashStepsLeft == 3) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 591, 376, 168, 51);


                    } else if (flashStepsLeft == 2) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 591, 376, 168, 51);


                    } else if (flashStepsLeft == 1) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 591, 376, 168, 51);


                    }


                }


                // Checked before the decrement. A hold sets 3, then frames draw 3, 2 and 1. The
                // frame showing 1 drops the counter to 0, and the next frame calls setState(20) if
                // switchAfterFlash is set.
                if (switchAfterFlash && flashStepsLeft == 0) {


                    setState(20);


                    switchAfterFlash = false;


                }


                flashStepsLeft--;


                if (flashStepsLeft < 0) {


                    flashStepsLeft = 0;


                }


                // Drawn last so it sits on top of the highlights.
                Unit.collisionTarget.render(screenGraphics, 0, null);


            }


            return;


        }


        // The (37,180) box exists only when urlSupport is non-null and not "0". As for every box
        // below, a press moves the cursor. Holding also starts the 3-frame flash, calls
        // playEffect(33) and stores 49184 in framePressedKeys.
        if (urlSupport != null && urlSupport.compareTo("0") != 0 && isPressedIn(37, 180, 341, 51)) {

            cursor = 0;

        }

        if (urlSupport != null && urlSupport.compareTo("0") != 0 && isReleasedIn(37, 180, 341, 51)) {

            flashStepsLeft = 3;

            playEffect(33);

            cursor = 0;

            framePressedKeys = 49184;

        }

        // Indices are one lower when urlSupport is "0" because entry 105 was removed. The
        // (37,334) box gives 1 normally and 0 without it, and (419,28) gives 3 or 2.
        if (isPressedIn(37, 334, 205, 51)) {

            if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                cursor = 0;
            } else {
                cursor = 1;
            }

        }

        if (isReleasedIn(37, 334, 205, 51)) {

            flashStepsLeft = 3;

            playEffect(33);

            if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                cursor = 0;
            } else {
                cursor = 1;
            }

            framePressedKeys = 49184;

        }

        // Like the draw pass, this box needs the top bit of menuEntries[2] clear.
        if ((menuEntries[2] & 0x80000000) != Integer.MIN_VALUE && isPressedIn(419, 120, 341, 51)) {

            if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                cursor = 1;
            } else {
                cursor = 2;
            }

        }

        if ((menuEntries[2] & 0x80000000) != Integer.MIN_VALUE && isReleasedIn(419, 120, 341, 51)) {

            flashStepsLeft = 3;

            playEffect(33);

            if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                cursor = 1;
            } else {
                cursor = 2;
            }

            framePressedKeys = 49184;

        }

        if (isPressedIn(419, 28, 205, 51)) {

            if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                cursor = 2;
            } else {
                cursor = 3;
            }

        }

        if (isReleasedIn(419, 28, 205, 51)) {

            flashStepsLeft = 3;

            playEffect(33);

            if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                cursor = 2;
            } else {
                cursor = 3;
            }

            framePressedKeys = 49184;

        }

        if (isPressedIn(419, 238, 244, 48)) {

            if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                cursor = 3;
            } else {
                cursor = 4;
            }

        }

        if (isReleasedIn(419, 238, 244, 48)) {

            flashStepsLeft = 3;

            playEffect(33);

            if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                cursor = 3;
            } else {
                cursor = 4;
            }

            framePressedKeys = 49184;

        }

        if (isPressedIn(419, 305, 244, 50)) {

            if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                cursor = 4;
            } else {
                cursor = 5;
            }

        }

        if (isReleasedIn(419, 305, 244, 50)) {

            flashStepsLeft = 3;

            playEffect(33);

            if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                cursor = 4;
            } else {
                cursor = 5;
            }

            framePressedKeys = 49184;

        }

        if (isPressedIn(591, 376, 168, 51)) {

            if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                cursor = 5;
            } else {
                cursor = 6;
            }

        }

        if (isReleasedIn(591, 376, 168, 51)) {

            flashStepsLeft = 3;

            playEffect(33);

            if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                cursor = 5;
            } else {
                cursor = 6;
            }

            framePressedKeys = 49184;

        }

        if (actionPending) {

            actionPending = false;

            backgroundMode = 0;

            drawPhase = 1;

            // 103 matches the openChoiceDialog id for item 60. With cameraX 1, settings are saved
            // and state 3 follows with transitionType 2 and targetState 5.
            if (dialogId == 103 && cameraX == 1) {

                GameSaveData.saveSettings(true);

                transitionType = 2;

                targetState = 5;

                setState(3);

                return;

            }

            // 102 matches the openChoiceDialog id for item 101.
            if (dialogId == 102 && cameraX == 1) {

                resetGame();

                return;

            }

            // 39 matches the id for item 333. Progress and settings are saved, the thread waits
            // one second with any interruption ignored, and threadState becomes -1.
            if (dialogId == 39 && cameraX == 1) {

                GameSaveData.saveProgress(true);

                GameSaveData.saveSettings(true);

                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }

                threadState = -1;

                return;

            }

        } else {

            // handleMenuInput runs before the confirm key is read, so it can move the cursor
            // first.
            Unit.updateAll(1);

            handleInput();

            if (isKeyPressedNow(49184)) {

                if ((menuEntries[cursor] & 268435455) == 100) {

                    queuedAction = 4;

                    targetState = 10;

                } else if ((menuEntries[cursor] & 268435455) == 101) {

                    queuedAction = 2;

                    openChoiceDialog(102, 3, false);

                } else if ((menuEntries[cursor] & 268435455) == 70) {

                    queuedAction = 4;

                    targetState = 6;

                } else if ((menuEntries[cursor] & 268435455) == 71) {

                    queuedAction = 4;

                    targetState = 11;

                } else if ((menuEntries[cursor] & 268435455) == 60) {

                    queuedAction = 2;

                    openChoiceDialog(103, 3, false);

                } else if ((menuEntries[cursor] & 268435455) == 105) {

                    // Entry 105 reads the property again through GloftTASM.instance and calls
                    // platformRequest only when it is non-null. debugMode2 is set and settings
                    // saved even if it is missing. Any exception is printed and dropped.
                    prepareForPlatformRequest();

                    try {
                        String url;

                        if ((url = GloftTASM.instance.getAppProperty("URL-SUPPORT")) != null) {
                            midlet.platformRequest(url);
                        }

                        debugMode2 = true;

                        GameSaveData.saveSettings(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if ((menuEntries[cursor] & 268435455) == 333) {

                    queuedAction = 2;

                    openChoiceDialog(39, 3, false);

                } else if ((menuEntries[cursor] & 268435455) == 269) {

                    // Only sets switchAfterFlash; the state change happens in the draw pass once the flash
                    // countdown ends.
                    switchAfterFlash = true;

                }

            }

            // Runs on every input frame that had no pending result.
            updateTransition(true);

        }


    }

    /**
     * Entry 105 leaves the game for the support page: the sound is stopped before the request.
     */
    private static void prepareForPlatformRequest() {
        stopSound();
    }
/*
 * Runs several full-screen menu states of a game on a MIDP Canvas: a scrolling credits/title text,
 * a three-entry level menu, an animated stage-result screen and a sound-option prompt. Each update
 * method is called with an actionId: 0 sets the screen up, 1 reads input and advances, 2 paints,
 * and 3 releases what 0 allocated. Together they share static state such as cursor, drawPhase,
 * menuEntries and resultState. They leave a screen through setState, after setting transitionType and
 * targetState where a transition is wanted. Confirmation prompts are opened with
 * openChoiceDialog(id, default, ...) and their outcome arrives later through actionPending, dialogId
 * and cameraX.
 */


    /**
     * Read by the title and level screens to choose behaviour; value 21 makes the credits stop at
     * the end and wait for confirmation instead of looping.
     */
    /**
     * On the title screen this is the vertical drawing position of the scrolling text: it starts
     * at screenHeight and is decreased every update.
     */

    // 菜单项标志：最高位表示不可选，低 28 位为动作 ID
    /**
     * Index into menuEntries; the level menu's setup loop keeps it between 0 and slotCount - 1 and
     * never leaves it on an entry whose top bit is set.
     */
    /**
     * Number of visible menu rows; when cursor passes scrollOffset + pageSize - 1 the list scrolls
     * down by one.
     */

    // 结算界面动画阶段

    // 结算界面数据：[0]-[3] 位置与尺寸，[4] 动画计数，[5] 按键结果，[7] 当前项，[8] 统计项序号，[9] 关卡，[10] 得分

    // 结算界面背景像素
    private static int[] screenPixels;

    // 统计项列表：低 28 位为文字 ID，0x20000000 为高亮标记
    /**
     * Per-stage time allowance in minutes, compared against the play time in getScore.
     */
    /**
     * Indexed as [stage][rank]; getStarCount checks rank 0, 1 and 2 in order against the stage's
     * score.
     */
    /**
     * On the title screen, 1 means the text has scrolled fully out in state 21 and the screen now
     * waits for a confirm key or tap.
     */
    /**
     * Target of the level menu's paint pass, while offscreenGraphics receives the sorted units
     * first.
     */
    private static long  rangeSize;
    /**
     * The result screen draws persistent items (icons, stats, final rank) here as well as on
     * screenGraphics, because every paint pass starts by redrawing backgroundImage.
     */

    private static void updateCredits(int actionId) {
          if(actionId == 0) {
               // The left action is -2 outside state 21 and 5 in state 21; the right action is
               // always -1.
               setSoftkeys(previousScreen != 21 ? -2 : 5, -1, false);
               String template = getText(147);
               currentLabel = template;
               // The application's version string becomes the only argument for the placeholder
               // replacement below.
               String version = midlet.getAppProperty("MIDlet-Version");
               String pattern = template;
               String args[] = {version};
               String source = pattern;
               String result = "";
               int pos;
               // 将 "%s0".."%s9" 替换为对应参数
               if((pos = source.indexOf('%')) < 0) {
                    result = source;
               } else {
                    int start = 0;
                    pos = 0;
                    // Walks each '%': when it is followed by 's' and a digit, the text since start
                    // plus args[digit] is appended and scanning resumes three characters later;
                    // any other '%' is stepped over. At the end, or on a trailing '%', the rest is
                    // appended and pos = -1 stops the loop. With args {"X"}, "Ver %s0!" becomes
                    // "Ver X!".
                    do {
                         if((pos = source.indexOf('%', pos)) < 0 || pos == source.length() - 1) {
                              result += source.substring(start);
                              pos = -1;
                         } else if(source.charAt(pos + 1) == 's') {
                              int argIndex = -1;
                              if(pos + 2 < source.length())
                                   argIndex = source.charAt(pos + 2) - 48;
                              if(argIndex < 0 || argIndex > 9) {
                                   pos++;
                              } else {
                                   result += source.substring(start, pos);
                                   result += args[argIndex];
                                   start = pos = pos + 3;
                              }
                         } else {
                              pos++;
                         }
                    } while(pos >= 0);
               }
               currentLabel = result;
               // The first element of the returned widths array is used below as the line count,
               // so textHeight = lines × line height.
               textWidths = spriteSheets[1].wrapText(currentLabel, screenWidth - 435, false);
               cursorX = screenHeight;
               drawPhase = 0;
               startMusic(18);
          }
          if(actionId == 1)
          {
               if(!Entity.isActive(0))
                    startMusic(18);
               // Scroll speed in pixels per update: 10 by default, 20 while the lower arrow zone
               // or its keys are active, 5 for the upper one.
               int step = 10;
               int textHeight = textWidths[0] * spriteSheets[1].getLineHeight();
               // The confirm key or the bottom-right zone skips the credits in state 21, and in
               // any other state leaves for state 6.
               if(isKeyPressedNow(65536) || isReleasedIn(695, 433, 105, 47))
               {
                    if(previousScreen == 21)
                    {
                         if(drawPhase != 1)
                         {
                              playEffect(33);
                              if(Promotion.isEnabled())
                              {
                                   // Puts the text 30 pixels above the loop threshold below, so it
                                   // still scrolls for three more updates at step 10 before
                                   // drawPhase turns 1.
                                   cursorX = -textHeight - screenHeight * 3 / 2 - 600;
                                   setSoftkeys(-1, -1, false);
                              } else
                              {
                                   transitionType = 2;
                                   targetState = 5;
                                   setState(3);
                              }
                         }
                    } else
                    {
                         playEffect(33);
                         setState(6);
                    }
               } else
               if(drawPhase == 1 && (isKeyPressedNow(16416) || isPointerReleased(0)) && previousScreen == 21)
               {
                    // Once the text has ended in state 21, a different key mask or a pointer
                    // release moves on: to state 13 when Feature is enabled, otherwise to state 3.
                    playEffect(33);
                    if(Promotion.isEnabled())
                    {
                         setState(13);
                    } else
                    {
                         transitionType = 2;
                         targetState = 5;
                         setState(3);
                    }
               } else
               if(isKeyPressedNow(2304) || isKeyDown(2304) || isPressedIn(550, 380, 100, 100))
               {
                    // The sound plays only on the first press, while speed 20 applies for as long
                    // as the key or zone is held.
                    if(isKeyPressedNow(2304))
                         playEffect(32);
                    step = 20;
               } else
               if(isKeyDown(1028) || isKeyPressedNow(1028) || isPressedIn(550, 0, 100, 100))
               {
                    if(isKeyPressedNow(1028))
                         playEffect(32);
                    step = 5;
               }
               // A tap in either arrow zone only plays the sound; speed changes come from the
               // press checks above.
               if(isTapInZone(550, 380, 100, 100))
               {
                    playEffect(32);
               } else
               if(isTapInZone(550, 0, 100, 100))
               {
                    playEffect(32);
               }
               // 文字滚动，滚出顶部后从底部重新开始
               if(cursorX > -textHeight - screenHeight * 3 / 2 - 30 - 600)
               {
                    // The threshold is -textHeight - 1.5 × screenHeight - 630: with 20 lines of 24
                    // pixels and a 480-pixel screen that is -1830, so the text scrolls until
                    // cursorX is at or below that value.
                    cursorX -= step;
               } else
               if(previousScreen != 21)
               {
                    cursorX = screenHeight;
               } else
               {
                    drawPhase = 1;
               }
          }
          if(actionId == 2)
          {
               screenGraphics.setColor(0);
               fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
               spriteSheets[55].drawFrame(screenGraphics, 33, 0, 400, 240, 0, 0, 0);
               spriteSheets[1].setColorIndex(5);
               if(drawPhase != 1 || previousScreen != 21)
                    spriteSheets[1].drawText(screenGraphics, getText(73), 60, 154, 6);
               // The text is clipped to a 400 × 370 window at (400, 50); the clip is then reset to
               // the full 800 × 480 before the gradient is drawn.
               setClip(screenGraphics, 400, 50, 400, 370, true);
               spriteSheets[1].setColorIndex(0);
               spriteSheets[1].drawWrappedText(screenGraphics, currentLabel, textWidths, (screenWidth >> 1) + 195, cursorX, 0, 999, 17, -1, false);
               setClip(screenGraphics, 0, 0, 800, 480, true);
               // A gradient over the lower half of the screen, drawn after the text, so it lies on
               // top of it.
               fillGradientRect(0, screenHeight >> 1, screenWidth, screenHeight >> 1, 0xff000000, 0, 16);
               if(drawPhase == 1 && previousScreen == 21)
               {
                    setSoftkeys(-1, -1, false);
                    if(Promotion.isEnabled())
                    {
                         String hint = getText(322);
                         spriteSheets[1].setColorIndex(5);
                         textWidths = spriteSheets[1].wrapText(hint, screenWidth - 435, false);
                         spriteSheets[1].drawWrappedText(screenGraphics, hint, textWidths, (screenWidth >> 1) + 195, 240, 0, 999, 3, -1, false);
                    }
                    // Bit 9 of the clock flips every 512 ms, so the prompt blinks on and off at
                    // that rate.
                    if((System.currentTimeMillis() & 512L) != 0L)
                    {
                         spriteSheets[1].setColorIndex(0);
                         String prompt = getText(38);
                         short[] promptWidths = spriteSheets[1].wrapText(prompt, 350, false);
                         spriteSheets[1].drawWrappedText(screenGraphics, prompt, promptWidths, 595, 385, 0, 100, 17, -1, false);
                    }
               } else
               {
                    int top = 390;
                    int left = 233;
                    int arrowX = 600;
                    int offset = 0;
                    // The arrows bob by 2 pixels every 256 ms; a pressed zone swaps frames 35/36
                    // for 37/38.
                    if((System.currentTimeMillis() & 256L) != 0L)
                        offset = 2;
                    if(screenState == 7)
                        arrowX = 790;
                    if(isPressedIn(550, 0, 100, 100))
                        spriteSheets[55].drawFrame(screenGraphics, 37, 0, arrowX, 38 - offset, 0, 0, 0);
                    else
                        spriteSheets[55].drawFrame(screenGraphics, 35, 0, arrowX, 38 - offset, 0, 0, 0);
                    if(isPressedIn(550, 380, 100, 100))
                    {
                        spriteSheets[55].drawFrame(screenGraphics, 38, 0, arrowX, 428 + offset, 0, 0, 0);
                    } else
                    {
                        spriteSheets[55].drawFrame(screenGraphics, 36, 0, arrowX, 428 + offset, 0, 0, 0);
                    }
                }
          }
     }
     /**
      * Runs the three-entry menu: touch zones or keys move the cursor, confirming either restores
      * a captured world (entry ID 229) or opens prompt 41, and the prompt's answer is handled when
      * actionPending is next seen.
      */
     private void updateMissionFailed(int actionId)
     {
          if(actionId == 0)
          {
               // Reloads the menu entries and units from cachedBlocks[7]; entry 229 is removed
               // when no world state was captured, so it cannot be chosen.
               setEntries(2, buffer, 9);
               Unit.clearAll(1);
               loadScript(cachedBlocks[7], 1);
               if(!GameSaveData.isStateCaptured())
                    removeItem(229, false);
               setSoftkeys(-1, -2, false);
               drawPhase = 1;
               backgroundMode = 0;
               cursor = -1;
               // 跳到第一个可选的菜单项
               do
               {
                    // Starting from -1, the first pass reaches 0; entries with the top bit set are
                    // skipped and the index wraps to 0 at slotCount. At least one entry must be
                    // selectable or the loop never ends.
                    if(++cursor > scrollOffset + pageSize - 1)
                         scrollOffset++;
                    if(cursor == slotCount)
                    {
                         cursor = 0;
                         scrollOffset = 0;
                    }
               } while((menuEntries[cursor] & 0x80000000) == 0x80000000);
               stopSound();
               try
               {
                    // Pauses 300 ms before the screen begins; an interrupt is ignored.
                    Thread.sleep(300L);
               }
               catch(Exception ignored) { }
               startMusic(17);
               needsRedraw = true;
          }
          if(actionId == 3)
          {
               pauseHandled = false;
               Unit.clearAll(1);
          }
          if(actionId == 1)
          {
               frameCounter2 = 0;
               // A press moves the cursor onto a selectable zone, and a hold also stores 49184 in
               // framePressedKeys, the same mask that is tested with isKeyPressedNow below.
               if(isPressedIn(33, 192, 351, 109) && (menuEntries[0] & 0x80000000) != 0x80000000)
                    cursor = 0;
               if(isReleasedIn(33, 192, 351, 109) && (menuEntries[0] & 0x80000000) != 0x80000000)
               {
                    cursor = 0;
                    framePressedKeys = 49184;
               }
               if(isPressedIn(427, 33, 330, 50) && (menuEntries[1] & 0x80000000) != 0x80000000)
                    cursor = 1;
               if(isReleasedIn(427, 33, 330, 50) && (menuEntries[1] & 0x80000000) != 0x80000000)
               {
                    cursor = 1;
                    framePressedKeys = 49184;
               }
               if(isPressedIn(427, 243, 330, 50) && (menuEntries[2] & 0x80000000) != 0x80000000)
                    cursor = 2;
               if(isReleasedIn(427, 243, 330, 50) && (menuEntries[2] & 0x80000000) != 0x80000000)
               {
                    cursor = 2;
                    framePressedKeys = 49184;
               }
               // The answer to prompt 41 arrives here: with choice 1, entry ID 101 resets the game
               // and ID 60 goes to state 3; anything else only returns to the menu.
               if(actionPending)
               {
                    actionPending = false;
                    backgroundMode = 0;
                    drawPhase = 1;
                    if(dialogId == 41 && cameraX == 1)
                    {
                         if((menuEntries[cursor] & 0xfffffff) == 101)
                         {
                              resetGame();
                              return;
                         }
                         if((menuEntries[cursor] & 0xfffffff) == 60)
                         {
                              transitionType = 2;
                              targetState = 5;
                              setState(3);
                         }
                         return;
                    } else
                    {
                         return;
                    }
               } else
               {
                    Unit.updateAll(1);
                    handleInput();
                    // Entry 229 goes straight to state 10 and restores the saved world; every
                    // other entry first asks through prompt 41, marked with queuedAction 2.
                    if(isKeyPressedNow(49184))
                    {
                         playEffect(33);
                         if((menuEntries[cursor] & 0xfffffff) == 229)
                         {
                              queuedAction = 4;
                              setState(10);
                              GameSaveData.restoreWorldState();
                         } else
                         {
                              openChoiceDialog(41, 3, false);
                              queuedAction = 2;
                         }
                    }
                    updateTransition(true);
                    return;
               }
          }
          if(actionId == 2)
          {
               if(nextScreen != -1)
                    return;
               // Units are sorted and drawn into offscreenGraphics first, then the back buffer is
               // painted with backgroundImage; nothing is painted while nextScreen is not -1.
               setClip(screenGraphics = offscreenGraphics, 0, 0, screenWidth, screenHeight, true);
               Unit.paintAll(1);
               screenGraphics = null;
               setClip(screenGraphics = backBuffer, 0, 0, screenWidth, screenHeight, true);
               needsRedraw = false;
               screenGraphics.drawImage(backgroundImage, 0, 0, 0);
               if(!menuVisible)
               {
                    // The zone under the pointer is filled red as pressed feedback; the cursor's
                    // unit is rendered on top.
                    if((menuEntries[0] & 0x80000000) != 0x80000000 && isPressedIn(33, 192, 351, 109))
                    {
                         screenGraphics.setColor(0xffff0000);
                         fillRect(screenGraphics, 33, 192, 351, 109);
                    }
                    if(isPressedIn(427, 33, 330, 50))
                    {
                         screenGraphics.setColor(0xffff0000);
                         fillRect(screenGraphics, 427, 33, 330, 50);
                    }
                    if(isPressedIn(427, 243, 330, 50))
                    {
                         screenGraphics.setColor(0xffff0000);
                         fillRect(screenGraphics, 427, 243, 330, 50);
                    }
                    Unit.collisionTarget.render(screenGraphics, 0, null);
               }
          }
     }
     /**
      * Returns the stage score, never below 0. A completed stage counts defeatCount × 10 plus
      * healthLimit × 1000, minus restoreCount × 1000: 50, 3 and 1 give 2500. Otherwise hitStreak
      * × 100 and reactionBonus are added, and then the time penalty applies.
      */
     private static int getScore()
     {
          int score = 0;
          // playTimeMillis is in milliseconds; 190000 gives 3 whole minutes.
          int minutes = GameSaveData.playTimeMillis / 1000 / 60;
          if(isStageComplete(stage))
               score = GameSaveData.defeatCount * 10 + GameSaveData.healthLimit * 1000 - GameSaveData.restoreCount * 1000;
          else
          {
               score = GameSaveData.defeatCount * 10 + GameSaveData.healthLimit * 1000 + GameSaveData.hitStreak * 100 + GameSaveData.reactionBonus - GameSaveData.restoreCount * 1000;
               // 超出关卡时限的每分钟扣 1000 分
               if(minutes > levelTimeLimits[stage])
               {
                    // With 3 minutes against a limit of 2, 1 minute over takes 1000 points off.
                    int overtime = minutes - levelTimeLimits[stage];
                    score -= overtime * 1000;
               }
          }
          return score <= 0 ? 0 : score;
     }

     /**
      * Converts playTimeMillis milliseconds to m:ss, padding seconds below 10; 65000 gives "1:05".
      */
     private static String formatTime()
     {
          int totalSeconds = GameSaveData.playTimeMillis / 1000;
          int minutes = totalSeconds / 60;
          int seconds = totalSeconds % 60;
          if(seconds < 10)
               return minutes + ":0" + seconds;
          else
               return minutes + ":" + seconds;
     }

     /**
      * Returns a rank frame from 2 to 5, where lower is better. Rank 0 is only possible when
      * restoreCount ≤ 0 and healthLimit ≥ 3; otherwise the first threshold of the stage that the
      * score reaches decides.
      */
     private static int getStarCount() {
          int score = resultState[10];
          int rank;
          // With thresholds {30000, 20000, 10000} and a score of 25000, rank 0 fails, rank 1
          // passes and the result is 3; a score under every threshold leaves rank 3 and returns 5.
          for( rank = 0; rank < 3; rank++)
               if(rank != 0 || GameSaveData.restoreCount <= 0 && GameSaveData.healthLimit >= 3)
                    if(score >= starThresholds[resultState[9]][rank])
                         break;

          // The +2 makes the result usable directly as a sprite frame of sheet 55 in the result
          // animation.
          return rank + 2;
     }

     /**
      * Draws the next stat line, one per call, and returns true once resultState[8] has moved past the
      * last entry; it must not be called again after that, because resultLines[index] would be out
      * of range.
      */
     private static boolean animateStats()
     {
          int index = resultState[8]; // 当前显示到第几项
          int statType = resultLines[index] & 0xfffffff;
          String s = null;
          switch(statType)
          {
          default:
               break;

          case 265:
               s = formatNumber(getScore(), languageId);
               break;

          case 262:
               int restoreCount = GameSaveData.restoreCount;
               s = formatNumber(restoreCount, languageId);
               break;

          case 295:
               int chapter = GameSaveData.reactionBonus;
               s = formatNumber(chapter, languageId);
               break;

          case 264:
               s = formatTime();
               break;

          case 261:
               int cachedValue = GameSaveData.hitStreak;
               s = formatNumber(cachedValue, languageId);
               break;

          case 263:
               int total = GameSaveData.defeatCount + resultState[10] / 1000;
               s = formatNumber(total, languageId);
               break;
          }
          // Clears the per-phase counter that phase 1 used for icons, and advances to the next
          // stat.
          resultState[7] = 0;
          resultState[8]++; // 显示下一项
          // The stats stack downward 22 pixels apart from y 305; the label is drawn left-aligned
          // at x 143 and the value right-aligned at x 383.
          int y = 305 + index * 22;
          if((resultLines[index] & 0x20000000) != 0)
               spriteSheets[1].setColorIndex(4);
          else
               spriteSheets[1].setColorIndex(1);
          spriteSheets[1].drawText(screenGraphics, getText(statType), 143, y, 20);
          spriteSheets[1].drawText(screenGraphics, s, 383, y, 24);
          // Drawn into the offscreen image as well, so the line survives the background redraw of
          // the next paint.
          spriteSheets[1].drawText(offscreenGraphics, getText(statType), 143, y, 20);
          spriteSheets[1].drawText(offscreenGraphics, s, 383, y, 24);
          spriteSheets[1].setColorIndex(0);
          // Returns true once every entry in resultLines has been drawn.
          if(resultState[8] >= resultLines.length)
               return true;
          else
               return false;
     }

     /**
      * Runs the stage-result screen: setup saves progress and snapshots the background, input only
      * records the last recognised key in resultState[5], and painting steps animPhase 0→1→2 (or
      * 3)→4→7 one frame at a time before waiting for a choice.
      */
     private static void updateResultScreen(int actionId)
     {
          if(actionId == 0)
          {
               if(stageWon)
               {
                    stageWon = false;
               }
               // Left action -2, right action -1.
               setSoftkeys(-2, -1, false);
               releaseResources();
               drawPhase = 1;
               backgroundMode = 0;
               animPhase = 0;

               // 初始化结算数据
               resultState = new int[11];
               resultState[4] = 10;    // 动画计时器
               resultState[5] = 0;
               resultState[0] = 0;
               resultState[1] = 0;
               resultState[9] = stage;
               resultState[10] = getScore();
               // Every 1000 score points add one bonus; a score of 2500 adds 2.
               GameSaveData.shopPoints += resultState[10] / 1000;
               effectFlags = 0;
               stopSound();
               try
               {
                    if(isStageComplete(stage))
                         Thread.sleep(300L);
                    else
                         Thread.sleep(200L);
               }
               catch(Exception ignored) { }
               startMusic(15);
               // Unless bit 3 of stateFlags is set, the stage advances. Passing the tenth stage
               // clamps it to 9 and sets bit 4; it also sets bit 5 and alternateMode when
               // chosenDifficulty is 1 and alternateMode was still off.
               if((stateFlags & 8) == 0)
               {
                    stage++;
                    if(stage >= 10)
                    {
                         stage = 9;
                         stateFlags |= 0x10;
                         if(!alternateMode && GameSaveData.chosenDifficulty == 1)
                         {
                              stateFlags |= 0x20;
                              alternateMode = true;
                         }
                         if(GameSaveData.chosenSpecial == 0)
                              GameSaveData.chosenSpecial = 8;
                    }
               }
               // 只保存更好的评级
               int rank = getStarCount();
               // A stored value of 0 means no record; otherwise the lower, better rank replaces
               // it, so a worse result never overwrites a better one.
               int savedRank = GameSaveData.getSaveValue(resultState[9]);
               if(savedRank == 0 || savedRank > rank)
                    GameSaveData.setSaveValue(resultState[9], rank);
               GameSaveData.saveProgress(true);
               GameSaveData.saveSettings(true);

               // 保存当前背景像素
               screenPixels = new int[384000];
               // The 384000 ints are 480 × 800; with scan length 480 the whole image is read row
               // by row.
               backgroundImage.getRGB(screenPixels, 0, 480, 0, 0, 480, 800);

               // 按需加载资源
               if(spriteSheets[55] == null)
               {
                    setResource("/4");
                    spriteSheets[55] = loadSheet(55, 1, false, false);
                    resetStream();
               }
               // The background image and the title text are drawn into the offscreen image once,
               // so every later paint starts from them.
               spriteSheets[55].drawFrame(offscreenGraphics, 1, 0, 400, 240, 0, 0, 0);
               spriteSheets[1].drawText(offscreenGraphics, getText(320), 125, 154, 6);
               needsRedraw = true;
          }
          if(actionId == 3)
          {
               GameSaveData.saveProgress(true);
               pauseHandled = false;
               resultState = null;
               screenPixels = null;
               blockPixels = null;
          }
          if(actionId == 1)
          {
               if(isKeyPressedNow(16416))
               {
                    resultState[5] = 16416;
               } else
               if(isKeyPressedNow(0x8000) || isReleasedIn(0, 433, 105, 105) && animPhase == 7)
               {
                    // The 0x8000 key counts in any phase, but the held zone at (0, 433) counts
                    // only in phase 7, because && binds tighter than ||.
                    resultState[5] = 0x8000;
               } else
               if(isKeyPressedNow(65536) || isReleasedIn(695, 433, 105, 105))
               {
                    resultState[5] = 65536;
               }
          }
          if(actionId == 2)
          {
               // Every paint starts from backgroundImage; persistent items were drawn into it
               // through offscreenGraphics.
               screenGraphics.drawImage(backgroundImage, 0, 0, 0);
               switch(animPhase)
               {
               case 0: // 背景逐帧缩小
                    resultState[4]--;
                    // resultState[4] counts down from 10. The snapshot is always scaled to 240 × 364
                    // and only its position moves: at 9 it is y 41 and x offset 3, and at 0 it is
                    // y 410 and x offset 28, so its left edge lands at x 212.
                    int shrinkY = 410 * resultState[4] / 10;
                    int shrinkX = 28 * resultState[4] / 10;

                    if(resultState[4] == 0)
                    {
                         resultState[0] = 410;
                         resultState[1] = 28;
                         resultState[3] = 364;
                         resultState[2] = 240;
                         resultState[7] = 0;
                         animPhase = 1;
                    } else
                    {
                         resultState[0] = 410 - shrinkY;
                         resultState[1] = 28 - shrinkX;
                         resultState[3] = 364;
                         resultState[2] = 240;
                    }
                    // 将背景缩放显示到屏幕
                    int size = resultState[2] * resultState[3];
                    blockPixels = null;
                    blockPixels = new int[size];
                    scaleBitmap(screenPixels, blockPixels, 480, 800, resultState[2], resultState[3]);
                    // The scaled bitmap is reallocated and redrawn every frame at x = 480 - 240 -
                    // resultState[1].
                    screenGraphics.drawRGB(blockPixels, 0, resultState[2], 480 - resultState[2] - resultState[1], resultState[0], resultState[2], resultState[3], true);

                    // 动画结束后将缩放后的背景写入离线缓冲
                    if(resultState[4] == 0)
                    {
                         // Only the final frame is written into the offscreen image, so the
                         // earlier positions do not remain.
                         offscreenGraphics.drawRGB(blockPixels, 0, resultState[2], 480 - resultState[2] - resultState[1], resultState[0], resultState[2], resultState[3], true);
                         return;
                    }
                    break;

               case 1: // 依次绘制图标
                    // One icon per frame, 60 pixels apart from x 241: with healthLimit 3 they land
                    // at 241, 301 and 361. With healthLimit 0 nothing is drawn and the phase ends
                    // after one frame.
                    int x = 241 + resultState[7] * 60;
                    if(resultState[7] < GameSaveData.healthLimit)
                        spriteSheets[55].drawFrame(offscreenGraphics, 10, 0, x, 198, 0, 0, 0);
                    resultState[7]++;
                    if(resultState[7] >= GameSaveData.healthLimit)
                    {
                         resultState[4] = 6;
                         animPhase = 2;
                         return;
                    }
                    break;

               case 2: // 逐项显示统计
                    // A recorded key moves on to phase 3, which keeps drawing the remaining stats
                    // without checking keys again.
                    if(resultState[5] == 16416 || resultState[5] == 65536)
                    {
                         animPhase = 3;
                         playEffect(33);
                         return;
                    }
                    if(animateStats())
                    {
                         resultState[4] = 6;
                         animPhase = 4;
                         return;
                    }
                    break;
               case 3: // 跳过后继续显示剩余统计项
                    if(animateStats())
                    {
                         resultState[4] = 6;
                         animPhase = 4;
                         return;
                    }
                    break;

               case 4: // 评级图标缩放到最终位置
               {
                    int step = resultState[4];
                    // Over 7 frames (resultState[4] from 6 to 0) the scale goes from 2200 to 100 and
                    // the position from (-7, 130) to (83, 400); only the last frame also goes into
                    // the offscreen image.
                    int scale = 100 + step * 350;
                    int iconX = 83 - step * 15;
                    int iconY = 400 - step * 45;
                    int rank = getStarCount();
                    spriteSheets[55].drawFrameScaled(screenGraphics, rank, 0, iconX, iconY, 0, scale);
                    if(resultState[4] == 0)
                    {
                         playEffect(37);
                         resultState[6] = 0;
                         resultState[7] = 0;
                         // A 16416 press that moved the screen past phase 2 is cleared here, so it
                         // does not count as a choice in phase 7.
                         resultState[5] = resultState[5] != 16416 ? resultState[5] : 0;
                         animPhase = 7;
                         spriteSheets[55].drawFrameScaled(offscreenGraphics, rank, 0, iconX, iconY, 0, scale);
                         return;
                    }
                    resultState[4]--;
                    return;
               }
               case 7: // 动画完成，等待用户选择
                    // While the stage advances, the key 0x8000 leads to state 20 when chosenSpecial
                    // is non-zero and otherwise to state 3 with parameters 10 and 1. The key 65536
                    // always goes to state 3 with transition 2, parameter 5.
                    if((stateFlags & 8) == 0)
                        setSoftkeys(-2, -2, false);
                    if(resultState[5] == 0x8000 && (stateFlags & 8) == 0)
                    {
                         playEffect(33);
                         if(GameSaveData.chosenSpecial != 0)
                         {
                              setState(20);
                              return;
                         }
                         targetState = 10;
                         transitionType = 1;
                         setState(3);
                         return;
                    }
                    if(resultState[5] == 65536)
                    {
                         playEffect(33);
                         transitionType = 2;
                         targetState = 5;
                         setState(3);
                    }
                    break;
               default:
                    break;
               }
          }
     }

     /**
      * Opens prompt 232 with the current sound setting as its default, then applies the answer
      * once actionPending is seen: choice 1 or 0 sets soundOn, stores the choice in soundOnChoice and
      * saves.
      */
     private static void updateSoundOptions(int actionId)
     {
          if(actionId == 0)
          {
               setSoftkeys(-1, -1, false);
               openChoiceDialog(232, soundOn ? 1 : 0, false);
               menuVisible = true;
               backAllowed = true;
               drawPhase = 1;
               backgroundMode = 0;
          }
          if(actionId == 1 && actionPending)
          {
               actionPending = false;
               if(dialogId == 232)
               {
                    if(cameraX == 1)
                    {
                         soundOn = true;
                         // The chosen value is stored as is; 1 means sound on and 0 means off.
                         GameSaveData.soundOnChoice = cameraX;
                         GameSaveData.saveProgress(true);
                    } else
                    if(cameraX == 0)
                    {
                         soundOn = false;
                         GameSaveData.soundOnChoice = cameraX;
                         GameSaveData.saveProgress(true);
                    }
                    if(cameraX == 3)
                    {
                         menuVisible = true;
                         drawPhase = 1;
                         queuedAction = 4;
                         // Choice 3 opens the slot list with queuedAction 4 and re-enters the
                         // current state instead of going to state 6.
                         openListDialog(difficultyEntries, 46, true);
                         setState(previousScreen);
                         return;
                    }
                    setState(6);
               }
          }
     }

/*
 * Runs a full-screen MIDP Canvas game as a set of screen handlers that all share static state.
 * Each handler takes a phase code: 0 enters the screen, 1 reads input and updates, 2 draws, 3
 * leaves, and 4/5 do handler-specific work. The handlers do not return a next screen. They call
 * setState, set fadeSteps/fadeMode and raise dialogs through openChoiceDialog, whose result comes
 * back later through updateRequested, dialogId and dialogChoice. The upgrade screen works on a
 * three-type, three-tier economy from costTable. Its budget is the value stored in GameSaveData
 * plus points still pending on screen, and Player limits are rebuilt from the number of tiers the
 * budget covers.
 */


/**
 * Static fields hold nearly all game state, so every handler and helper reads and writes the same
 * values no matter which instance is running.
 */
    /**
     * Read in order as button ids by the intro screen, one per slot. Its length also sets how many
     * slots the two-column touch layout tests.
     */
    private static int[] intBuffer;
    /**
     * Upgrade-screen scratch, recreated on every entry: [0] the selected type row (0..2), [1] the
     * tier column (0..2), [2] points placed but not yet committed, [3] set to 1 once a point is
     * placed, [5] a wrapped target row with [4] flagging it, [7] set by key navigation, and [9] a
     * snapshot of chosenSpecial used to detect a change.
     */
    public static int[] itemsState;
    /**
     * A set high bit marks an entry that the cursor scan skips and that touch hit-tests ignore.
     */
    private static boolean screenLocked;
    public static boolean inputEnabled;
    private static int clearedStageCount;
    private static boolean[] entityLoaded;
    public static byte[][][] levelLayers;
    public static int distanceTraveled;
    static int pointerX;
    static int pointerY;
    public static int offsetX;
    public static int offsetY;
    public static int limitX;
    public static int limitY;
    public static int mouseDragging;
    /**
     * Indexed [upgradeType][tier] with three tiers per type. Every affordability helper sums a row
     * from tier 0 upward, so costs are cumulative.
     */
    /**
     * The drawing size comes from Config. The message screen centres its text and sets its wrap
     * width from these values.
     */
    /**
     * Both tables are filled once in the constructor. They map Integer key codes to Integer action
     * numbers.
     */

    /**
     * Intro slot screen. Phase 0 builds the slot list and places the cursor, phase 1 handles touch
     * and key selection, phase 2 draws the units, and phase 3 clears them.
     */
    private static void updateStageSelect(int state) {
        if (state == 0) {
            clearedStageCount = 0;

            // Counts leading non-zero save values, stopping at the first zero or after ten. For
            // example, values 5, 3, 0 give clearedStageCount 2.
            for (int ix = 0; ix < 10 && GameSaveData.getSaveValue(ix) != 0; ix++) {
                clearedStageCount++;
            }
            setSoftkeys(-2, -2, false);
            // The ten stage buttons, strings 238 to 247; the scan below places the cursor.
            setEntries(-1, stageSelectEntries, 10);
            Unit.clearAll(1);
            loadScript(cachedBlocks[6], 1);

            // With at most one slot in use, releases every kind-0 extra unit that comes after the
            // first kind-2 one. compactExtra then closes the gaps left by the released units.
            if (clearedStageCount <= 1) {
                int usedFlag = 0;

                for (int jx = 0; jx < Unit.menuUnitCount; jx++) {
                    Unit stuff;
                    if ((stuff = Unit.menuUnits[jx]).unitType == 2) {
                        usedFlag = 1;
                    } else if (usedFlag != 0 && stuff.unitType == 0) {
                        stuff.release();
                    }
                }
                Unit.compactExtra();
            }
            // Adds a button for each slot from clearedStageCount to 9 unless cheatEnabled[1] is
            // set.
            if (!cheatEnabled[1]) {
                for (int ixx = clearedStageCount; ixx < 10; ixx++) {
                    removeItem(stageSelectEntries[ixx], false);
                }
            }
            drawPhase = 1;
            backgroundMode = 0;
            needsRedraw = true;
            // Starting at -1 makes the first pass land on entry 0. Moving past the last visible
            // row scrolls by one: with maxVisible 4 and scrollOffset 0, cursor 4 raises
            // scrollOffset to 1. Reaching itemCount wraps both values back to 0.
            cursor = -1;
            // Advance to the first entry whose high bit (locked) is clear, scrolling as needed
            do {
                if (++cursor > scrollOffset + pageSize - 1) {
                    scrollOffset++;
                }

                if (cursor == slotCount) {
                    cursor = 0;
                    scrollOffset = 0;
                }
            } while ((menuEntries[cursor] & 0x80000000) == Integer.MIN_VALUE);
            // The previous slot is recorded here so that later code can compare it with the new
            // selection.
            stateFlags |= 8;
            progressStage = stage;
        }
        if (state == 1) {
            // Slots 0..3 sit in a left column at x=36, y=166+i*70. From slot 4 on, the right
            // column starts at x=421, y=36+(i-4)*70, so slot 5 is at (421,106). Every hit box is
            // 192x48.
            boolean secondColumn = false;
            int buttonX = 36;
            int buttonY = 166;

            for (int i = 0; i < stageSelectEntries.length; i++) {
                if (i >= 4 && !secondColumn) {
                    buttonX = 421;
                    buttonY = 36;
                    secondColumn = true;
                }

                if (!secondColumn) {
                    // A press only moves the highlight. The held test below commits the slot, then
                    // starts a 10-step fade and leaves through setState(3).
                    if ((menuEntries[i] & 0x80000000) != Integer.MIN_VALUE
                            && isPressedIn(buttonX, buttonY + i * 70, 192, 48)) {
                        cursor = i;
                    }

                    if ((menuEntries[i] & 0x80000000) != Integer.MIN_VALUE
                            && isReleasedIn(buttonX, buttonY + i * 70, 192, 48)) {
                        playEffect(33);
                        cursor = i;
                        stage = i;
                        queuedAction = 1;

                        targetState = 10;
                        transitionType = 1;
                        setState(3);
                    }
                } else {
                    if ((menuEntries[i] & 0x80000000) != Integer.MIN_VALUE
                            && isPressedIn(buttonX, buttonY + (i - 4) * 70, 192, 48)) {
                        cursor = i;
                    }

                    if ((menuEntries[i] & 0x80000000) != Integer.MIN_VALUE
                            && isReleasedIn(buttonX, buttonY + (i - 4) * 70, 192, 48)) {
                        playEffect(33);
                        cursor = i;
                        stage = i;
                        queuedAction = 1;

                        targetState = 10;
                        transitionType = 1;
                        setState(3);
                    }
                }
            }

            // A pending dialog result only restarts the background animation here; nothing else
            // reads it on this screen.
            if (actionPending) {
                actionPending = false;
                backgroundMode = 0;
                drawPhase = 1;
            }

            Unit.updateAll(1);

            // Key mask 49184 commits the highlighted slot. Key mask 65536, or the 105x105 box at
            // (695,433), sets menuAction 4 with a 5-step fade but no state change. Any other input
            // goes to handleInput.
            if (isKeyPressedNow(49184)) {
                playEffect(33);
                stage = cursor;
                queuedAction = 1;

                targetState = 10;
                transitionType = 1;
                setState(3);
            } else if (!isKeyPressedNow(65536) && !isReleasedIn(695, 433, 105, 105)) {
                handleInput();
            } else {
                playEffect(33);
                queuedAction = 4;

                targetState = 5;
            }
            updateTransition(true);
        }

        if (state == 2 && !menuVisible) {
            Unit.paintAll(1);
        }

        if (state == 3) {
            flashStepsLeft = 0;
            Unit.clearAll(1);
        }
    }

    /**
     * Returns the budget minus the cost of the first upToLevel tiers, excluding that tier itself.
     * With a row {2,3,5}, budget 4 and upToLevel 2, the result is 4-5 = -1, so it can be negative.
     */
    static int getAvailableAfterSpend(int upgradeType, int upToLevel) {
        int spent = 0;

        for (int i = 0; i < upToLevel; i++) {
            spent += costTable[upgradeType][i];
        }
        int budget = getBudget(upgradeType);
        return budget - spent;
    }

    /**
     * Types outside 0..2 start from 0. The pending on-screen points in itemsState[2] are added
     * only for the type currently selected in itemsState[0].
     */
    static int getBudget(int upgradeType) {
        int budget = 0;

        switch (upgradeType) {
            case 0:
                budget = GameSaveData.healthUpgradePoints;
                break;
            case 1:
                budget = GameSaveData.attackUpgradePoints;
                break;
            case 2:
                budget = GameSaveData.energyUpgradePoints;
                break;
            default:
                break;
        }

        // Points spent in the open upgrade screen count for the selected type
        if (upgradeType == itemsState[0]) {
            budget += itemsState[2];
        }
        return budget;
    }

    /**
     * True only when the budget covers the cumulative cost of all three tiers, unless
     * cheatEnabled[11] makes every check pass.
     */
    static boolean isFullyUnlocked(int upgradeType) {
        return canAffordUpgrade(upgradeType, 0)
                && canAffordUpgrade(upgradeType, 1)
                && canAffordUpgrade(upgradeType, 2);
    }

    /**
     * Required is the sum of tiers 0..upToLevel inclusive, one tier more than
     * getAvailableAfterSpend counts. chosenSpecial packs type*3+tier, so chosenSpecial 7 splits into
     * type 2, tier 1.
     */
    static boolean canAffordUpgrade(int upgradeType, int upToLevel) {
        if (cheatEnabled[11]) {
            return true;
        }
        int selectedType = GameSaveData.chosenSpecial / 3;
        int selectedTier = GameSaveData.chosenSpecial % 3;
        int budget = getBudget(upgradeType);
        int required = 0;
        for (int i = 0; i <= upToLevel; i++) {
            required += costTable[upgradeType][i];
        }
        if (upToLevel == 2) {
            if (upToLevel == selectedTier && selectedType == upgradeType && budget >= required) {
                return true;
            }
        }

        return budget >= required;
    }

    /**
     * Unpacks a flat index the same way as chosenSpecial. For example, 5 means type 1, tier 2.
     */
    static boolean hasPerk(int upgradeIndex) {
        return canAffordUpgrade(upgradeIndex / 3, upgradeIndex % 3);
    }

    /**
     * Adds tier costs until the running total passes the budget and returns that total. The result
     * is therefore the cost of the next tier boundary, or the full row once all tiers are covered.
     * With {2,3,5}: budget 4 gives 5, and budget 10 gives 10.
     */
    static int getCumulativeCost(int upgradeType) {
        int total = 0;

        int budget = getBudget(upgradeType);

        for (int i = 0; i < 3; i++) {
            total += costTable[upgradeType][i];

            if (budget < total) {
                break;
            }
        }
        return total;
    }

    /**
     * Returns the tier whose cumulative cost equals the budget exactly, or -1 when the budget
     * falls between boundaries. With {2,3,5}, budget 5 gives 1 and budget 4 gives -1.
     */
    private static int findCurrentLevelIndex(int upgradeType) {
        int budget = getBudget(upgradeType);
        int total = 0;

        for (int i = 0; i < 3; i++) {
            if ((total += costTable[upgradeType][i]) == budget) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the tiers whose cumulative cost stays within the budget, giving 0..3. With {2,3,5}
     * and budget 4 the count is 1. ammoBonuses and timeBonuses are indexed by this count, so they
     * need four entries.
     */
    static int countAffordableTiers(int upgradeType) {
        int budget = getBudget(upgradeType);
        int tiers = 0;
        int total = 0;

        for (; tiers < 3; tiers++) {
            if ((total += costTable[upgradeType][tiers]) > budget) {
                break;
            }
        }
        return tiers;
    }

    /**
     * Upgrade screen. The same code serves state 7 and other states. Outside state 7 it saves
     * progress on exit and returns through a back button. In state 7 it may leave only when no
     * points are pending.
     */
    private void handleUpgradeState(int state) {
        if (state == 0) {
            if (previousScreen == 7) {
                setSoftkeys(-2, -1, false);
            } else {
                setSoftkeys(-1, -2, false);
            }
            mouseDragging = 0;
            Unit.clearAll(1);
            loadScript(cachedBlocks[8], 1);

            drawPhase = 1;
            backgroundMode = 0;
            needsRedraw = true;
            // Pending points and selection start at zero on every entry, so points left
            // uncommitted from an earlier visit are not carried over.
            itemsState = new int[10];
        }

        if (state == 3) {
            if (previousScreen != 7) {
                GameSaveData.saveProgress(true);
            }
            Unit.clearAll(1);
        }

        if (state == 1) {
            // Without a pending dialog result this runs the interactive pass. With one, the else
            // branch applies the dialog outcome instead.
            if (!actionPending) {
                Unit.paused = true;

                Unit.updateAll(1);
                Unit.paused = false;

                // Snapshots of the previous row and column. The hit tests compare against them so
                // the sound plays only when the selection really changes.
                prevSelection = itemsState[1];
                hoverSlot = itemsState[0];

                // Each row i is 140 pixels below the previous one. A row has an icon box at x=460
                // that starts dragging, then three tier boxes at x=531, 614 and 679 that pick
                // column 0, 1 or 2. The first matching box ends the scan.
                for (int i = 0; i < 3; i++) {
                    if (isPressedIn(460, 16 + i * 140, 80, 80)) {
                        itemsState[0] = i;
                        itemsState[1] = 0;

                        if (hoverSlot != itemsState[0]) {
                            playEffect(33);
                        }
                        // mouseDragging is 1 on a press and 2 while held. Both are cleared when
                        // the type has nothing left to unlock.
                        mouseDragging = 1;

                        if (isFullyUnlocked(itemsState[0])) {
                            mouseDragging = 0;
                        }
                        break;
                    }
                    if (isReleasedIn(460, 16 + i * 140, 80, 80)) {
                        itemsState[0] = i;
                        itemsState[1] = 0;

                        mouseDragging = 2;

                        if (isFullyUnlocked(itemsState[0])) {
                            mouseDragging = 0;
                        }
                        break;
                    }
                    if (isPressedIn(531, 16 + i * 140, 83, 89)) {
                        itemsState[0] = i;
                        itemsState[1] = 0;

                        if (prevSelection != itemsState[1] || hoverSlot != itemsState[0]) {
                            playEffect(32);
                        }
                        break;
                    }
                    if (isReleasedIn(531, 16 + i * 140, 83, 89)) {
                        itemsState[0] = i;
                        itemsState[1] = 0;
                        break;
                    }
                    if (isPressedIn(614, 59 + i * 140, 63, 86)) {
                        itemsState[0] = i;
                        itemsState[1] = 1;

                        if (prevSelection != itemsState[1] || hoverSlot != itemsState[0]) {
                            playEffect(32);
                        }
                        break;
                    }
                    if (isReleasedIn(614, 59 + i * 140, 63, 86)) {
                        itemsState[0] = i;
                        itemsState[1] = 1;
                        break;
                    }
                    if (isPressedIn(679, 20 + i * 140, 80, 80)) {
                        itemsState[0] = i;
                        itemsState[1] = 2;

                        if (prevSelection != itemsState[1] || hoverSlot != itemsState[0]) {
                            playEffect(32);
                        }
                        break;
                    }
                    if (isReleasedIn(679, 20 + i * 140, 80, 80)) {
                        itemsState[0] = i;
                        itemsState[1] = 2;
                        break;
                    }
                    // This is reached only for rows where no box matched, so a press turns into
                    // the held state after one row. Having no bonus points left always cancels
                    // dragging.
                    if (mouseDragging == 1) {
                        mouseDragging = 2;
                    }

                    if (GameSaveData.shopPoints <= 0) {
                        mouseDragging = 0;
                    }
                }

                done:
                {
                    // Key navigation runs only when the confirm mask 16416 is neither pressed nor
                    // down and nothing is being dragged. Otherwise the else branch spends points.
                    if (!isKeyDown(16416) && !isKeyReleasedNow(16416) && mouseDragging == 0) {
                        if (isKeyPressedNow(4112)) {
                            playEffect(32);
                            clearKeyState();
                            // Adding 3 before the modulo keeps the wrap non-negative: column 0
                            // moved left becomes 2.
                            itemsState[1] -= 1;
                            itemsState[1] = (itemsState[1] + 3) % 3;
                            itemsState[7] = 1;

                            needsRedraw = true;
                        } else if (isKeyPressedNow(8256)) {
                            playEffect(32);
                            clearKeyState();
                            itemsState[1] += 1;
                            itemsState[1] = itemsState[1] % 3;
                            itemsState[7] = 1;

                            needsRedraw = true;
                        } else if (isKeyPressedNow(1028)) {
                            playEffect(32);
                            clearKeyState();
                            // Up and down do not change the row directly. They store the wrapped
                            // target in [5] and raise [4] for other code to act on.
                            itemsState[5] = itemsState[0];
                            itemsState[5] -= 1;
                            itemsState[5] = (itemsState[5] + 3) % 3;
                            itemsState[4] = 1;

                            itemsState[7] = 1;
                            needsRedraw = true;
                        } else if (isKeyPressedNow(2304)) {
                            playEffect(32);
                            clearKeyState();
                            itemsState[5] = itemsState[0];
                            itemsState[5] += 1;
                            itemsState[5] = itemsState[5] % 3;
                            itemsState[4] = 1;

                            itemsState[7] = 1;
                            needsRedraw = true;
                        }
                    } else {
                        boolean softKeyDown = isKeyReleasedNow(16416);
                        int upgradeType = itemsState[0];
                        int totalCost = 0;

                        for (int tier = 0; tier < 3; tier++) {
                            totalCost += costTable[upgradeType][tier];
                        }

                        int budget = getBudget(itemsState[0]);
                        // The points still missing to reach the next tier boundary. With {2,3,5}
                        // and budget 4, getCumulativeCost gives 5, so remaining is 1.
                        int remaining = getCumulativeCost(itemsState[0]) - budget;

                        // When the key is held down or the drag is in state 2, points are still
                        // short, and the type is not complete, placing stops. If some points are
                        // pending, dialog 284 is raised to confirm them.
                        if ((softKeyDown || mouseDragging == 2) && remaining > 0
                                && (GameSaveData.shopPoints > 0 || itemsState[3] == 1)
                                && !isFullyUnlocked(itemsState[0])) {
                            if (itemsState[2] > 0) {
                                openChoiceDialog(284, 3, false);
                                menuVisible = true;

                                drawPhase = 1;
                                backgroundMode = 0;
                            }
                            mouseDragging = 0;
                            break done;
                        }

                        // Moves one bonus point into the pending count. The budget was read before
                        // the increment, so the point is taken back when the budget already
                        // reaches the whole row. cheatEnabled[4] leaves shopPoints unchanged.
                        if (GameSaveData.shopPoints > 0) {
                            itemsState[2] += 1;

                            if (budget >= totalCost) {
                                itemsState[2] -= 1;
                                break done;
                            }

                            if (!cheatEnabled[4]) {
                                GameSaveData.shopPoints -= 1;
                            }
                            remaining -= 1;
                            itemsState[3] = 1;

                            // Reaching a boundary opens the confirm dialog at once. Flat index 8
                            // (type 2, tier 2) uses dialog 284 with argument 0, and every other
                            // boundary uses 309.
                            if (remaining == 0) {
                                int upgradeIndex;
                                if ((upgradeIndex = itemsState[0] * 3 + findCurrentLevelIndex(itemsState[0])) != 8) {
                                    openChoiceDialog(309, 3, false);
                                } else {
                                    openChoiceDialog(284, 0, false);
                                }
                                menuVisible = true;

                                drawPhase = 1;
                                backgroundMode = 0;
                                clearKeyState();
                            }
                        }
                        needsRedraw = true;
                    }
                    // Snapshot chosenSpecial so that a change made below plays sound 33.
                    itemsState[9] = GameSaveData.chosenSpecial;

                    boolean selectTier = false;

                    // Only the tier-2 column that can be afforded, or index 8 when energySpecialUnlocked is
                    // set, is written back to chosenSpecial as type*3+tier. For example, row 1 column
                    // 2 stores 5.
                    if (itemsState[1] == 2) {
                        if (canAffordUpgrade(itemsState[0], itemsState[1])) {
                            selectTier = true;
                        }
                    }

                    if (GameSaveData.energySpecialUnlocked && itemsState[0] * 3 + itemsState[1] == 8) {
                        selectTier = true;
                    }

                    if (selectTier) {
                        GameSaveData.chosenSpecial = itemsState[0] * 3 + itemsState[1];
                    }

                    if (itemsState[9] != GameSaveData.chosenSpecial) {
                        playEffect(33);
                    }
                }

                // In state 7 the back action just re-enters the same state, and only while nothing
                // is pending. The pending action shown depends on whether points are pending.
                if (previousScreen == 7) {
                    if (itemsState[2] == 0) {
                        if (isKeyPressedNow(65536) || isReleasedIn(695, 433, 105, 47)) {
                            playEffect(33);
                            setState(previousScreen);
                        }
                    }
                    setSoftkeys(itemsState[2] != 0 ? -1 : -2, -1, false);
                } else if (isKeyPressedNow(32768) || isReleasedIn(0, 433, 105, 47)) {
                    playEffect(33);

                    // The sleep blocks the calling thread for half a second before the screen
                    // changes.
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ignored) {
                    }

                    // Without flag 0x10 the screen fades out to state 3; with it, it jumps
                    // straight to state 21.
                    if ((stateFlags & 0x10) == 0) {
                        targetState = 10;
                        transitionType = 1;
                        setState(3);
                    } else {
                        setState(21);
                    }
                }
                updateTransition(true);
            } else {
                actionPending = false;
                backgroundMode = 0;
                drawPhase = 1;

                // When lastAction is 0, the tier bonus for the current type is added straight to
                // ammo or time left. Both maxima are then rebuilt from the number of affordable
                // tiers.
                if (dialogType == 0) {
                    if (itemsState[0] == 0) {
                        hero.health += healthTierBonuses[countAffordableTiers(0)];
                        PlayerCharacter.maxPlayerHealth = PlayerCharacter.difficultyHealth[GameSaveData.chosenDifficulty] + healthTierBonuses[countAffordableTiers(0)];
                    } else if (itemsState[0] == 2) {
                        GameSaveData.specialEnergy += energyTierBonuses[countAffordableTiers(2)];
                        PlayerCharacter.maxEnergy = 800 + energyTierBonuses[countAffordableTiers(2)];
                    }
                    PlayerCharacter.maxPlayerHealth = PlayerCharacter.difficultyHealth[GameSaveData.chosenDifficulty] + healthTierBonuses[countAffordableTiers(0)];
                    PlayerCharacter.maxEnergy = 800 + energyTierBonuses[countAffordableTiers(2)];
                    return;
                }

                // Choice 1 of dialog 284/309 commits the pending points through addToCounter; any
                // other choice returns them to shopPoints. Both paths clear the pending count.
                if (dialogId == 284 || dialogId == 309) {
                    if (cameraX == 1) {
                        GameSaveData.addToCounter(itemsState[0], itemsState[2]);
                    } else {
                        GameSaveData.shopPoints += itemsState[2];
                    }
                    itemsState[2] = 0;
                    itemsState[3] = 0;
                    int tier;

                    // itemsState[2] is already 0 here, so findCurrentLevelIndex sees only the
                    // stored budget. The tier message appears only when that budget lands exactly
                    // on a tier boundary.
                    if (cameraX == 1 && (tier = findCurrentLevelIndex(itemsState[0])) != -1) {
                        openTextDialog(upgradeTextIds[itemsState[0]][tier], false);
                        menuVisible = true;

                        drawPhase = 1;
                        backgroundMode = 0;
                        mouseDragging = 0;
                    }
                    PlayerCharacter.maxPlayerHealth = PlayerCharacter.difficultyHealth[GameSaveData.chosenDifficulty] + healthTierBonuses[countAffordableTiers(0)];
                    PlayerCharacter.maxEnergy = 800 + energyTierBonuses[countAffordableTiers(2)];
                    return;
                }
            }
        }

        // A forced redraw draws the units once into offscreenGraphics, then points screenGraphics
        // back at backBuffer with a full-screen clip. Every frame then draws backgroundImage and
        // the units on top.
        if (state == 2) {
            Unit.paused = true;
            if (needsRedraw || forceRedraw) {
                if (!menuVisible) {
                    screenGraphics = offscreenGraphics;
                    Unit.paintAll(1);
                    screenGraphics = null;
                    screenGraphics = backBuffer;
                    setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                }
                needsRedraw = false;
            }
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            Unit.paintAll(1);
            Unit.paused = false;
        }

        if (cheatEnabled[4]) {
            // Bit 512 of the clock flips every 512 ms, which makes the banner blink.
            if ((System.currentTimeMillis() & 512L) != 0L) {
                spriteSheets[1].setColorIndex(5);
                spriteSheets[1].drawText(screenGraphics, "CHEAT MAX COINS", 400, 20, 17);
                spriteSheets[1].setColorIndex(0);
            }
        }
        // Phase 4 drops held keys and sends a synthetic release for key code 53.
        if (state == 4) {
            clearKeyState();
            keyReleased(53);
        }
    }

    /**
     * Text screen. Phase 0 picks string 106 when flag 32 is set, or otherwise 330 plus the current
     * level, and wraps it to the screen width minus 20. Phase 1 moves on to state 12 on the
     * confirm mask or a pointer release. Phase 2 draws the text centred with a blinking prompt.
     */
    private static void updateEndingText(int state) {
        if (state == 0) {
            setSoftkeys(-1, -1, false);

            if ((stateFlags & 32) != 0) {
                currentLabel = getText(106);
            } else {
                currentLabel = getText(330 + GameSaveData.chosenDifficulty);
            }
            textWidths = spriteSheets[1].wrapText(currentLabel, screenWidth - 20, false);

            drawPhase = 0;
            stopSound();
        }

        if (state == 1) {
            if (isKeyPressedNow(16416) || isPointerReleased(0)) {
                playEffect(33);
                setState(12);
            }
        }

        if (state == 2) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);

            spriteSheets[1].setColorIndex(0);
            spriteSheets[1].drawWrappedText(screenGraphics, currentLabel,
                    textWidths, screenWidth >> 1, screenHeight >> 1, 0, 999, 17, -1, false);
            spriteSheets[1].endBatch();

            if ((System.currentTimeMillis() & 512L) != 0) {
                spriteSheets[1].setColorIndex(0);
                spriteSheets[1].drawText(screenGraphics, getText(38), 400, 385, 17);
            }
        }
    }

    /**
     * Phase 0 raises dialog 28. Phase 1 always moves to state 4 on its first update, and applies
     * the answer first when one is already pending.
     */
    private static void updateSoundPrompt(int state) {
        if (state == 0) {
            setSoftkeys(-1, -1, false);
            openChoiceDialog(28, 1, false);
            menuVisible = true;

            drawPhase = 1;
            backgroundMode = 0;
        }

        if (state == 1) {
            if (actionPending) {
                actionPending = false;

                if (dialogId == 28) {
                    // Choice 1 turns music, sound and effects on together, and any other choice
                    // turns all three off. vibrationEnabled is not changed here.
                    if (cameraX == 1) {
                        musicEnabled = true;
                        soundEnabled = true;
                        flagB = true;
                    } else {
                        musicEnabled = false;
                        soundEnabled = false;
                        flagB = false;
                    }
                }
            }
            setState(4);
        }

        if (state == 2) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 800, 480);
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        }
    }

    /**
     * Phase 1 turns the first matching key mask into a dialog code: 21, 32, 23, 24, 25 or 26, or 0
     * when no key matches. Once selectOption reports true, the screen moves to state 5.
     */
    private static void updatePromotionScreen(int state) {
        if (state == 0) {
            setSoftkeys(-1, -1, false);
            stopSound();
            Promotion.open(getText(36), 0);
        }

        if (state == 1) {
            int key = 0;

            if (isKeyPressedNow(1028)) {
                key = 21;
            } else if (isKeyPressedNow(2304)) {
                key = 32;
            } else if (isKeyPressedNow(4112)) {
                key = 23;
            } else if (isKeyPressedNow(8256)) {
                key = 24;
            } else if (isKeyPressedNow(49184)) {
                key = 25;
            } else if (isKeyPressedNow(65536)) {
                key = 26;
            }
            boolean closed;

            if (closed = Promotion.selectOption(key)) {
                setState(5);
            }
        }

        if (state == 2) {
            Promotion.draw(screenGraphics);
        }

        // Phases 4 and 5 only hide and show the dialog. Its contents and selection stay as they
        // were.
        if (state == 4) {
            Promotion.setVisible(false);
        }
        if (state == 5) {
            Promotion.setVisible(true);
        }
    }

    /**
     * The arguments arrive as Object and are cast here, so anything other than a MIDlet and a
     * Display fails with ClassCastException.
     */
    Game(Object midletObject, Object displayObject) {
        instance = this;
        threadState = -1;
        paintBusy = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;

        setFullScreenMode(true);

        keyToDirMap = new Hashtable();
        (keyCodeTable = new Hashtable()).put(new Integer(48), new Integer(6));
        keyCodeTable.put(new Integer(49), new Integer(7));
        keyCodeTable.put(new Integer(50), new Integer(1));
        keyCodeTable.put(new Integer(51), new Integer(9));
        keyCodeTable.put(new Integer(52), new Integer(3));
        keyCodeTable.put(new Integer(53), new Integer(5));
        keyCodeTable.put(new Integer(54), new Integer(4));
        keyCodeTable.put(new Integer(55), new Integer(13));
        keyCodeTable.put(new Integer(56), new Integer(2));
        keyCodeTable.put(new Integer(57), new Integer(15));
        keyCodeTable.put(new Integer(35), new Integer(17));
        keyCodeTable.put(new Integer(42), new Integer(16));

        // SWAP_SOFT_KEYS exchanges the actions 18 and 19 of the two soft keys, to suit devices
        // whose soft keys are reversed.
        if (Config.SWAP_SOFT_KEYS) {
            keyCodeTable.put(new Integer(Config.KEY_LEFT_SOFT), new Integer(18));
            keyCodeTable.put(new Integer(Config.KEY_RIGHT_SOFT), new Integer(19));
        } else {
            keyCodeTable.put(new Integer(Config.KEY_LEFT_SOFT), new Integer(19));
            keyCodeTable.put(new Integer(Config.KEY_RIGHT_SOFT), new Integer(18));
        }
        keyCodeTable.put(new Integer(Config.KEY_BACK), new Integer(24));
        // The centre key and the arrow keys go into a separate table with values 1-5.
        keyToDirMap.put(new Integer(Config.KEY_CENTER), new Integer(5));
        keyToDirMap.put(new Integer(Config.KEY_UP), new Integer(1));
        keyToDirMap.put(new Integer(Config.KEY_LEFT), new Integer(2));
        keyToDirMap.put(new Integer(Config.KEY_RIGHT), new Integer(3));
        keyToDirMap.put(new Integer(Config.KEY_DOWN), new Integer(4));

        // Both timestamps start at the same instant, so the first frame and the first idle
        // measurement begin together.
        lastFrameTime = previousFrameTime = System.currentTimeMillis();

        screenState = 0;
        // previousScreen starts at -1, so checks such as previousScreen == 7 fail until a real state
        // is entered. skipRedraw starts true.
        previousScreen = -1;
        nextScreen = -1;
        screenSwitchPending = false;
        screenEntryPending = true;

        frameCount = 0;

        screenTime = 0;
    }

    /**
     * Called by GloftTASM.destroyApp after it has saved the progress: ends the game loop as the
     * exit confirmations do, and run() then lets the MIDlet go.
     */
    void shutdown() {
        threadState = -1;
    }
/*
 * Runs a MIDP canvas from its own thread. startGameThread seeds the shared Random and starts run,
 * which loops while threadState is non-negative: it repaints, rolls the per-frame key state,
 * handles the debug cheat menu, calls updateFrame, and then waits out the rest of frameInterval.
 * renderFrame draws one of three things: the cheat menu, a modal menu overlay in one of three
 * layouts, or the normal softkeys. It then adds optional heap and FPS bars. hideNotify and
 * showNotify pause and resume the loop through the shared static suspended flag, keeping a status
 * from Entity to replay on resume. When the loop ends, buffers are dropped and the MIDlet
 * is told it was destroyed.
 */


/**
 * Main game canvas: runs the frame loop, draws menus and debug overlays,
 * and handles the MIDP lifecycle notifications.
 */
  /**
   * Values 10, 15 and 20 pick special handling in renderFrame and showNotify.
   */
  // screenState … framePressedKeys (39 fields): declared in Game.java
  /**
   * Key bits gathered since the last frame. Each frame run copies them, minus pendingReleasedKeys, into
   * framePressedKeys and then zeroes them.
   */
  // pendingPressedKeys, combinedKeys, keyMask: declared in Game.java
  /**
   * Counts frames the same key mask stays held. If combinedKeys differs from keyMask it becomes
   * -1, and it gains one when the old mask was non-zero. Holding mask 4 gives -1, then 0, then 1
   * on later frames.
   */
  // inputFlags … holdStart (4 fields): declared in Game.java
  /**
   * Frames since framePressedKeys was last non-zero; holdStart keeps that value.
   */
  // holdFrames, flashStepsLeft, comboKeys: declared in Game.java
  /**
   * Position reached in the comboKeys sequence that opens the debug menu.
   */
  // comboIndex … cheatIndex (4 fields): declared in Game.java
  /**
   * Progress through the corner-tap sequence, from 0 up to 10.
   */
  // cornerTapCount: declared in Game.java
  /**
   * Index 0 turns on the FPS bar, 11 overrides GameSaveData.energySpecialUnlocked and chosenSpecial, and 12 turns on the
   * heap bar.
   */
  // cheatEnabled … screenGraphics (17 fields): declared in Game.java
  // suspended: True to skip painting
  static boolean suspended;
  // threadState: Exit code
  static int threadState;
  /**
   * Milliseconds per frame, using integer division; a targetFps of 25 gives 40.
   */
  // lastFrameTime: declared in Game.java; frameInterval: declared in Game.java
  /**
   * Negative means no override. 0 makes run yield each frame, and a positive value is a fixed
   * sleep in ms.
   */
  private static int sleepOverride = -1;
  private static boolean flagO = true;
  private static boolean flagP = false;
  private static int pressedBits;
  private static byte[][] byteTables;
  private static int touchState;
  private static int[] lastTapX;
  private static int[] lastTapY;
  private static int[] pointerStates;
  private static int[] lastTapStateX;
  private static int[] lastTapStateY;

private void renderFrame() {
      // highest pressed key slot, or -1 when none is down
      int pressedKey = -1;
      // With perKeyCounters, previousKeyCounters holds one byte per slot, and 1 marks a pressed slot. Otherwise
      // bits of pressedBits are scanned from bit keyCount-1 down, so pressedBits 0b1010 gives
      // pressedKey 3.
      if (Config.perKeyCounters) {
         for (int index = keyCount - 1; index >= 0; index--) {
            if (previousKeyCounters[index] == 1) {
               pressedKey = index;
               break;
            }
         }
      } else if (pressedBits != 0) {
         for (int index = keyCount - 1; index >= 0; index--) {
            if ((pressedBits & 1 << index) != 0) {
               pressedKey = index;
               break;
            }
         }
      }

      if (pressedKey != -1) {
         lastActionTick = tickCount;
      }

      // After more than idleLimit ticks with no input, the idle marker is reset to 0.
      if (tickCount - lastActionTick > idleLimit) {
         lastActionTick = 0;
      }

      // The debug menu replaces the whole frame, so overlays and Entity.onFrameDrawn are
      // skipped.
      if (cheatMenuOpen) {
         drawCheatMenu();
         return;
      }

      // The screen is cleared to black only when a redraw was requested, and never while
      // screenState or targetState is 10.
      if (screenState != 10 && (needsRedraw || forceRedraw) && targetState != 10) {
         screenGraphics.setColor(0);
         fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
      }

      if (menuVisible) {
         // The clip goes to the full screen first, so the overlay's fill covers everything. The
         // color is saved and restored around the fill.
         setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
         int color = screenGraphics.getColor();
         screenGraphics.setColor(0);
         fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
         screenGraphics.setColor(color);

         if (dialogType == 2) {
            // Estimated height of the list: cameraY plus 16 per item plus 172. The block is
            // centred on y 200; with cameraY 0 and 3 items, height is 220 and y is 90.
            int height = cameraY + (dialogItems.length << 4) + 172;
            spriteSheets[55].drawFrame(screenGraphics, 13, 0, 400, 240, 0, 0, 0);
            int y = 200 - (height >> 1) + (cameraY >> 1);
            // Moves the title up 16 to leave room for hint 324, which is drawn under the list on
            // the same condition.
            if (!alternateMode && dialogId == 46) {
               y -= 16;
            }

            spriteSheets[1].setColorIndex(1);
            textWidths = spriteSheets[1].wrapText(currentLabel, 738, false);
            spriteSheets[1].drawWrappedText(screenGraphics, currentLabel, textWidths, screenWidth >> 1, y, 0, 999, 3, -1, false);

            // The first item centre sits 86 plus cameraY/2 below the title, and items step 70
            // pixels. With y 90 the first centre is 176 and its box top is 126.
            int itemY = y + ((cameraY >> 1) + 16 + 70);
            for (int item = 0; item < dialogItems.length; item++) {
               screenGraphics.setColor(12632256);
               // Each button is drawn in layers: a shadow fill, an outline, a frame (the selected
               // item gets its own color), then the inner fill.
               fillRect(screenGraphics, 255, itemY - 25 - 25 + 3, 296, 53);
               screenGraphics.setColor(0);
               drawRect(screenGraphics, 251, itemY - 25 - 25 - 4, 297, 57);
               screenGraphics.setColor(16777215);
               if (item == cameraX) {
                  screenGraphics.setColor(16711680);
               }
               fillRect(screenGraphics, 252, itemY - 25 - 25 - 3, 296, 56);
               screenGraphics.setColor(0);
               fillRect(screenGraphics, 255, itemY - 25 - 25, 290, 50);
               spriteSheets[1].setColorIndex(0);

               // Hover highlight applies only to the item whose index equals cameraX and whose
               // menuEntries bit 31 is clear.
               if (item == cameraX && (menuEntries[item] & 0x80000000) != Integer.MIN_VALUE && isPressedIn(255, itemY - 25 - 25, 289, 50)) {
                  drawHighlight(255, itemY - 25 - 25, 290, 50);
                  spriteSheets[1].setColorIndex(0);
               }

               // Bit 31 of a menu entry selects style 2. The low 28 bits are the string id passed
               // to getString.
               if ((dialogItems[item] & 0x80000000) != 0) {
                  spriteSheets[1].setColorIndex(2);
               }

               spriteSheets[1].drawText(screenGraphics, getText(dialogItems[item] & 0xfffffff), screenWidth >> 1, itemY - 1 - 25, 3);

               // Tapping the focused item starts a 3-frame highlight. It keeps the box top, index
               // and text y so the item can be redrawn after the loop.
               if (item == cameraX && (menuEntries[item] & 0x80000000) != Integer.MIN_VALUE && isReleasedIn(255, itemY - 25 - 25, 289, 50)) {
                  flashStepsLeft = 3;
                  flashBoxY = itemY - 25 - 25;
                  flashItem = item;
                  flashTextY = itemY - 1 - 25;
               }

               itemY += 70;
            }

            // keep the tapped item highlighted for a few frames
            if (flashStepsLeft > 0) {
               drawHighlight(255, flashBoxY, 289, 50);
               spriteSheets[1].setColorIndex(0);
               spriteSheets[1].drawText(screenGraphics, getText(dialogItems[flashItem] & 0xfffffff), screenWidth >> 1, flashTextY, 3);
               // The countdown is clamped at zero; a value of 3 shows the highlight on three
               // frames.
               if (--flashStepsLeft < 0) {
                  flashStepsLeft = 0;
               }
            }

            if (!alternateMode && dialogId == 46) {
               String hint = getText(324);
               spriteSheets[1].setColorIndex(1);
               textWidths = spriteSheets[1].wrapText(hint, 738, false);
               spriteSheets[1].drawWrappedText(screenGraphics, hint, textWidths, screenWidth >> 1, itemY + 70 - 95, 0, 999, 3, -1, false);
            }
         } else if (dialogType == 0) {
            // Layout 0 shows only the wrapped label, centred at y 200.
            spriteSheets[55].drawFrame(screenGraphics, 13, 0, 400, 240, 0, 0, 0);
            spriteSheets[1].setColorIndex(1);
            textWidths = spriteSheets[1].wrapText(currentLabel, 738, false);
            spriteSheets[1].drawWrappedText(screenGraphics, currentLabel, textWidths, screenWidth >> 1, 200, 0, 999, 3, -1, false);
            spriteSheets[1].setColorIndex(0);
         } else if (dialogType == 1) {
            // Layout 1 is a two-button prompt. Its height counts dialogChoiceCount lines at 16 each, and
            // dialogId 232 lifts the block 20 pixels.
            int height = cameraY + (dialogChoiceCount << 4) + 204;
            spriteSheets[55].drawFrame(screenGraphics, 13, 0, 400, 240, 0, 0, 0);
            int y = 200 - (height >> 1) + 16 + (cameraY >> 1) + (dialogId == 232 ? -20 : 0);

            spriteSheets[1].setColorIndex(1);
            textWidths = spriteSheets[1].wrapText(currentLabel, 738, false);
            spriteSheets[1].drawWrappedText(screenGraphics, currentLabel, textWidths, screenWidth >> 1, y, 0, 999, 3, -1, false);

            int itemY = y + ((cameraY >> 1) + 70 + 16);
            screenGraphics.setColor(12632256);
            fillRect(screenGraphics, 255, itemY - 25 + 3, 296, 53);
            fillRect(screenGraphics, 255, itemY - 25 + 70 + 3, 296, 53);
            screenGraphics.setColor(0);
            drawRect(screenGraphics, 251, itemY - 25 - 4, 297, 57);
            drawRect(screenGraphics, 251, itemY - 25 + 70 - 4, 297, 57);
            screenGraphics.setColor(16777215);
            fillRect(screenGraphics, 252, itemY - 25 - 3, 296, 56);
            fillRect(screenGraphics, 252, itemY - 25 + 70 - 3, 296, 56);

            if (!actionPending && (dialogId == 46 || dialogId == 232)) {
               screenGraphics.setColor(16711680);
               // cameraX 1 marks the top button (offset 0); any other value marks the bottom one,
               // 70 lower.
               int offset = cameraX == 1 ? 0 : 70;
               fillRect(screenGraphics, 253, itemY - 25 - 2 + offset, 293, 54);
            }

            screenGraphics.setColor(0);
            fillRect(screenGraphics, 255, itemY - 25, 290, 50);
            fillRect(screenGraphics, 255, itemY - 25 + 70, 290, 50);

            // cameraX 3 stops hover highlighting, but a tap on the bottom button still starts the
            // countdown.
            if (cameraX != 3 && isPressedIn(255, itemY - 25 + (cameraX == 1 ? 0 : 70), 289, 50)) {
               drawHighlight(255, itemY - 25 + (cameraX == 1 ? 0 : 70), 290, 50);
            }

            if (isReleasedIn(255, itemY - 25 + (cameraX == 1 ? 0 : 70), 289, 50)) {
               flashStepsLeft = 3;
            }

            if (flashStepsLeft > 0) {
               drawHighlight(255, itemY - 25 + (cameraX == 1 ? 0 : 70), 290, 50);
               if (--flashStepsLeft < 0) {
                  flashStepsLeft = 0;
               }
            }

            spriteSheets[1].setColorIndex(0);
            // dialogId 232 swaps the labels to strings 298 and 299 and adds a hint below: 329 when
            // cameraX is 0, otherwise 328.
            spriteSheets[1].drawText(screenGraphics, dialogId == 232 ? getText(298) : getText(6), screenWidth >> 1, itemY, 3);
            itemY += 70;
            spriteSheets[1].setColorIndex(0);
            spriteSheets[1].drawText(screenGraphics, dialogId == 232 ? getText(299) : getText(7), screenWidth >> 1, itemY, 3);

            if (dialogId == 232) {
               String hint = getText(328);
               if (cameraX == 0) {
                  hint = getText(329);
               }

               // An empty string stands in for a missing text, so wrapText always gets a String.
               if (hint == null) {
                  hint = "";
               }

               spriteSheets[1].setColorIndex(1);
               textWidths = spriteSheets[1].wrapText(hint, 738, false);
               spriteSheets[1].drawWrappedText(screenGraphics, hint, textWidths, screenWidth >> 1, itemY + 70 - 20, 0, 999, 3, -1, false);
            }

            spriteSheets[1].setColorIndex(0);
         }

         // Softkeys are drawn with a temporary pending action picked from backAllowed and dialogId.
         // The saved rightSoftkeyId, leftSoftkeyId and flagR are then put back, so the game's own pending
         // action survives the overlay.
         int savedPending = leftSoftkeyId;
         int savedIndex = rightSoftkeyId;
         boolean savedFlag = flagR;
         if (backAllowed) {
            if (dialogId == 28) {
               setSoftkeys(-3, -2, true);
            } else {
               setSoftkeys(-2, -2, true);
            }
         } else {
            setSoftkeys(-1, -2, true);
         }

         drawSoftkeys();
         setSoftkeys(savedIndex, savedPending, savedFlag);
         // Cleared so the black clear at the top of renderFrame waits for the next request.
         needsRedraw = false;
      } else {
         handleStateMessage(2);
         drawSoftkeys();
      }

      // Heap bar across the top 20 pixels, where used memory is total minus free in KB. Total
      // 2048K and free 512K prints HEAP = 1536K / 2048K.
      if (cheatEnabled[12]) {
         int freeKb = (int) (Runtime.getRuntime().freeMemory() / 1024L);
         int totalKb = (int) (Runtime.getRuntime().totalMemory() / 1024L);
         // Drawn only once sprite sheet 1 and its image exist.
         if (spriteSheets != null && spriteSheets[1] != null && spriteSheets[1].cache != null) {
            setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
            screenGraphics.setColor(-16777216);
            fillRect(screenGraphics, 0, 0, screenWidth, 20);
            screenGraphics.setColor(-1);
            drawString(new StringBuffer().append("HEAP = ").append(totalKb - freeKb).append("K / ").append(totalKb).append("K")
                  .append("    usetime :").append(formatTime()).toString(), 5, 5, 20);
         }
      }

      // fpsFrameCount counts frames and framesPerSecond holds the rate. After over a second, the rate is
      // frames times 1000 divided by the elapsed ms, so 30 frames in 1200 ms gives 25.
      if (cheatEnabled[0]) {
         fpsFrameCount++;
         long now = System.currentTimeMillis();
         if (now - fpsTimestamp > 1000L) {
            framesPerSecond = 1000 * fpsFrameCount / (int) (now - fpsTimestamp);
            fpsFrameCount = 0;
            fpsTimestamp = now;
         }

         if (spriteSheets != null && spriteSheets[1] != null && spriteSheets[1].cache != null) {
            // When both bars are shown, the FPS box goes under the heap bar.
            int top = cheatEnabled[12] ? 20 : 0;
            setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
            screenGraphics.setColor(-16777216);
            fillRect(screenGraphics, 0, top, screenWidth / 3, 20);
            screenGraphics.setColor(-1);
            drawString(new StringBuffer().append("FPS = ").append(framesPerSecond).toString(), 5, top + 5, 20);
         }
      }

      Entity.onFrameDrawn();
      // The cheat menu is drawn over the finished frame while any cheat is on.
      if (cheatsActive) {
         drawCheatMenu();
      }
   }

public final void hideNotify() {
      // redrawLoadingLayer keeps the opposite of loadingDone at the moment the canvas was hidden.
      if (loadingDone) {
         redrawLoadingLayer = false;
      } else {
         redrawLoadingLayer = true;
      }

      // A second hide while already suspended changes nothing more.
      if (suspended) {
      } else {
         try {
            // A missing status, code 16 or any exception all become -1, which showNotify treats as
            // nothing to replay.
            if (Entity.isActive(0)) {
               interruptedCue = Entity.getActiveId(0);
               if (interruptedCue == 16) {
                  interruptedCue = -1;
               }
            } else {
               interruptedCue = -1;
            }
         } catch (Exception e) {
            e.printStackTrace();
            interruptedCue = -1;
         }

         // Pending work is aborted before the loop and Entity are paused, and only then
         // is event 5 sent.
         stopSoundIfEnabled();
         suspendGame();
         handleStateMessage(5);
      }
   }

public final void showNotify() {
      // Acts only on a real resume, that is, while suspended.
      if (!suspended) {
      } else {
         // Timers are reset before events go out, so the time spent hidden is not counted as frame
         // time.
         this.resumeGame();
         handleStateMessage(4);
         if (screenState == 20) {
            handleStateMessage(1);
         }

         if (screenState != 10) {
            // Replays the status saved by hideNotify through startMusic.
            if (interruptedCue != -1) {
               startMusic(interruptedCue);
            }

            if (screenState == 15) {
               // In screenState 15 the cursor starts at 1 when bit 31 of menuEntries[0] is set,
               // and at 0 otherwise.
               if ((menuEntries[0] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                  cursor = 1;
               } else {
                  cursor = 0;
               }
            }
            needsRedraw = true;
         } else if (!isTransitionActive()) {
            pauseHandled = true;
            setState(7);
         }

         // The two-button prompt gets its focus back: dialogId 28 picks the top button (cameraX 1),
         // anything else the bottom (0).
         if (menuVisible && dialogType == 1) {
            if (dialogId == 28) {
               cameraX = 1;
            } else {
               cameraX = 0;
            }

            needsRedraw = true;
         }

      }
   }

protected final void startGameThread() {
      // Does nothing unless threadState is negative. Setting it to 0 before the thread starts lets
      // run's loop run and blocks a second start until run ends.
      if (threadState < 0) {
         screenWidth = Config.defaultWidth;
         screenHeight = Config.defaultHeight;

         // Sized to keyCount slots, matching the scan in renderFrame.
         if (Config.perKeyCounters) {
            previousKeyCounters = new byte[keyCount];
            keyCounters = new byte[keyCount];
         }

         if (Config.touchSetupEnabled && Config.touchSetupEnabled) {
            touchState = 0;
            if (Config.pointerArrayLength > 1) {
               // Per-layer arrays are made only while pointerPressedFlags is null. pointerStates is zeroed
               // on every start.
               if (pointerPressedFlags == null) {
                  pointerTouchX = new int[Config.pointerArrayLength];
                  pointerTouchY = new int[Config.pointerArrayLength];
                  lastTapX = new int[Config.pointerArrayLength];
                  lastTapY = new int[Config.pointerArrayLength];
                  lastTapStateX = new int[Config.pointerArrayLength];
                  lastTapStateY = new int[Config.pointerArrayLength];
                  pointerStates = new int[Config.pointerArrayLength];
                  pointerPressedFlags = new boolean[Config.pointerArrayLength];
                  pointerReleasedFlags = new boolean[Config.pointerArrayLength];
                  pointerDraggedFlags = new boolean[Config.pointerArrayLength];
               }

               for(int layer = 0; layer < Config.pointerArrayLength; ++layer) {
                  pointerStates[layer] = 0;
               }
            }
         }

         long now = System.currentTimeMillis();
         // Reseeded from the clock on every start, including when the Random already exists.
         if (random == null) {
            random = new Random(now);
         } else {
            random.setSeed(now);
         }

         threadState = 0;
         (new Thread(this)).start();
      }
   }

private static void suspendGame() {
      // Pauses Entity once per suspension, however often it is called.
      if (!suspended) {
         suspended = true;
         Entity.pauseAll();
      }

   }

private void resumeGame() {
      if (suspended) {
         // All timestamps move to now, so the next frame's wait is measured from the resume.
         currentTime = System.currentTimeMillis();
         previousFrameTime = currentTime;
         lastFrameTime = currentTime;
         suspended = false;
         maximize();
         // Makes the next renderFrame clear the screen; run resets it after that frame.
         forceRedraw = true;
         // paintBusy is set false when run starts.
         if (Config.repaintOnResume && !paintBusy) {
            this.repaint();
         }

         clearBuffers();
      }

   }

public final void sizeChanged(int width, int height) {
      // With fixedScreenSize, the size set at thread start is kept.
      if (!Config.fixedScreenSize) {
         screenWidth = width;
         screenHeight = height;
      }

   }

private void maximize() {
      this.setFullScreenMode(true);
      // The canvas is made current only when a Display is known and another displayable is
      // showing.
      if (display != null && display.getCurrent() != this) {
         display.setCurrent(this);
      }
   }

public final void run() {
      try {
         maximize();
         paintBusy = false;
         // The loop ends when threadState turns negative. An exception also sets it to -1 and
         // falls through to the cleanup below.
         while (threadState >= 0) {
            if (!suspended) {
               this.repaint();
               // serviceRepaints makes the pending paint finish before input and update run for
               // this frame.
               if (Config.serviceRepaints) {
                  this.serviceRepaints();
               }

               if (framePressedKeys != 0) {
                  holdStart = framePressedKeys;
                  holdFrames = 0;
               }
               holdFrames++;
               if (keyMask != combinedKeys) {
                  inputFlags = -1;
               }
               if (keyMask != 0) {
                  inputFlags++;
               }
               keyMask = combinedKeys;
               // framePressedKeys gets this frame's new keys without pendingReleasedKeys bits, and frameReleasedKeys gets
               // pendingReleasedKeys. Those bits leave combinedKeys, and pendingPressedKeys and pendingReleasedKeys start empty
               // for the next frame.
               framePressedKeys = pendingPressedKeys & ~pendingReleasedKeys;
               frameReleasedKeys = pendingReleasedKeys;
               combinedKeys &= ~pendingReleasedKeys;
               pendingPressedKeys = 0;
               pendingReleasedKeys = 0;

               if (cheatMenuOpen) {
                  // While the menu is open, cheat 11 holds GameSaveData.chosenSpecial at 2; otherwise the level
                  // comes from option 23.
                  if (cheatEnabled[11]) {
                     GameSaveData.chosenSpecial = 2;
                  } else {
                     GameSaveData.chosenSpecial = GameSaveData.getSaveValue(23);
                  }

                  // Twelve rows, 40 pixels tall, in the left 220-pixel column. A tap toggles that
                  // row's cheat, and cheatsActive becomes the OR of all of them.
                  for (int row = 0; row < 12; row++) {
                     if (isReleasedIn(0, row * 40, 220, 40)) {
                        cheatIndex = row;
                        new StringBuffer().append("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXxx======cheat=")
                              .append(cheatIndex).append(" ").append(row);
                        cheatEnabled[cheatIndex] = !cheatEnabled[cheatIndex];
                        cheatsActive = false;
                        for (int n = 0; n < cheatNames.length; n++) {
                           cheatsActive |= cheatEnabled[n];
                        }
                     }
                  }

                  // Two key masks move the selection with wrap-around and a third toggles it. Any
                  // other key, or a tap in the right-hand area, closes the menu.
                  if (isKeyDown(1028)) {
                     if (--cheatIndex < 0) {
                        cheatIndex = cheatNames.length - 1;
                     }
                  } else if (isKeyDown(2304)) {
                     if (++cheatIndex >= cheatNames.length) {
                        cheatIndex = 0;
                     }
                  } else if (isKeyDown(16416)) {
                     cheatEnabled[cheatIndex] = !cheatEnabled[cheatIndex];
                     cheatsActive = false;
                     for (int n = 0; n < cheatNames.length; n++) {
                        cheatsActive |= cheatEnabled[n];
                     }

                     // Turning cheat 11 on unlocks and sets level 8; turning it off restores both
                     // from options 19 and 23.
                     if (cheatIndex == 11) {
                        if (cheatEnabled[11]) {
                           GameSaveData.energySpecialUnlocked = true;
                           GameSaveData.chosenSpecial = 8;
                        } else {
                           GameSaveData.energySpecialUnlocked = GameSaveData.getSaveValue(19) == 1;
                           GameSaveData.chosenSpecial = GameSaveData.getSaveValue(23);
                        }
                     }
                  } else if (hasKeysDown() || isReleasedIn(220, 0, 580, 480)) {
                     cheatMenuOpen = false;
                     needsRedraw = true;
                     clearKeyState();
                  }
               } else {
                  // tapping the corners in order opens the cheat menu
                  if (cornerTapCount >= 0 && cornerTapCount <= 3) {
                     if (isReleasedIn(0, 0, 100, 100)) {
                        cornerTapCount++;
                     } else if (isPointerReleased(0)) {
                        cornerTapCount = 0;
                     }
                  } else if (cornerTapCount >= 4 && cornerTapCount <= 6) {
                     if (isReleasedIn(700, 0, 100, 100)) {
                        cornerTapCount++;
                     } else if (isPointerReleased(0)) {
                        cornerTapCount = 0;
                     }
                  } else if (cornerTapCount >= 7) {
                     if (isReleasedIn(0, 380, 100, 100)) {
                        cornerTapCount++;
                     } else if (isPointerReleased(0)) {
                        cornerTapCount = 0;
                     }
                  } else {
                     cornerTapCount = 0;
                  }

                  if (cornerTapCount == 10) {
                     cornerTapCount = 0;
                     clearKeyState();
                     cheatMenuOpen = true;
                  }

                  // a key combo also opens it; each step is a new press, so a key typed twice
                  // counts twice
                  if (cheatsActive && isKeyDown(262144)) {
                     clearKeyState();
                     cheatMenuOpen = true;
                  } else if (isKeyPressedNow(comboKeys[comboIndex])) {
                     if (++comboIndex == comboKeys.length) {
                        comboIndex = 0;
                        clearKeyState();
                        cheatMenuOpen = true;
                     }
                  } else if (hasKeysDown()) {
                     comboIndex = 0;
                  }
               }

               // Game logic is frozen while the debug menu is open.
               if (!cheatMenuOpen) {
                  this.updateFrame();
               }

               forceRedraw = false;
               long now = System.currentTimeMillis();
               // Taking the minimum keeps the elapsed time from going negative if the clock steps
               // back.
               lastFrameTime = Math.min(lastFrameTime, now);
               // Pacing: an override yields or sleeps a fixed time. Otherwise the loop sleeps the
               // rest of the frame (at least 1 ms) or yields until frameInterval has passed. A 15
               // ms frame with interval 40 sleeps 25.
               if (Config.useSleepOverride && sleepOverride >= 0) {
                  if (sleepOverride == 0) {
                     Thread.yield();
                  } else {
                     Thread.sleep(sleepOverride);
                  }
               } else if (Config.useSleep) {
                  Thread.sleep(Math.max(1L, frameInterval - (now - lastFrameTime)));
               } else {
                  while (now - lastFrameTime < frameInterval) {
                     Thread.yield();
                     now = System.currentTimeMillis();
                     lastFrameTime = Math.min(lastFrameTime, now);
                  }
               }
               // The next frame is timed from the end of this wait.
               lastFrameTime = System.currentTimeMillis();
               continue;
            }

            // While suspended, the loop only idles, sleeping pausedSleepMs or yielding.
            lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
            if (Config.useSleep) {
               Thread.sleep(Config.pausedSleepMs);
               continue;
            }
            Thread.yield();
         }
      } catch (Exception e) {
         threadState = -1;
      }

      // Runs after the loop ends, normally or by exception: buffers are released, an optional GC
      // runs, and the MIDlet is told it was destroyed.
      if (Config.perKeyCounters) {
         previousKeyCounters = null;
         keyCounters = null;
      }
      byteTables = null;
      if (Config.gcOnExit) {
         System.gc();
      }
      midlet.notifyDestroyed();
   }
/*
 * Runs a Canvas whose paint() drives each frame. It ages the per-key input counters, counts down a
 * shake timer that wipes input state, sends queued pointer events, updates frame timing, and then
 * calls renderFrame into either the screen or an offscreen Graphics, after which it may blit
 * backgroundImage back. State passes between paints only through static fields, so the order of
 * steps inside paint() matters, and paintBusy blocks nested paints. The other methods do integer
 * fixed-point math with 1 << Config.fixedShift as one unit. Several of them return extra results
 * through static fields (gridCols/gridRows, gridOffsetX/gridOffsetY, clipPoints), which the caller
 * must read before the next call overwrites them.
 */






	private static byte[][] dataBlocks;


	public static short[] shortTable;

	public static int stateValue;









	// previousKeyCounters: declared in Game.java
	/**
	 * Copy of each keyCounters entry as it was before the current paint advanced it; both arrays
	 * need at least keyCount entries.
	 */
	// keyCounters: declared in Game.java
	/**
	 * Per-key counters that paint() advances once per frame; negative values last exactly one more
	 * paint before becoming 0.
	 */

	// inputWipeTime: declared in Game.java
	/**
	 * While positive, every paint clears the input buffers; Integer.MAX_VALUE (0x7fffffff) is
	 * never counted down, so it holds until reset elsewhere.
	 */


	// angleUnits and halfScale: declared in Game.java
	/**
	 * angleUnits must be the fixed-point one (1 <<
	 * fixedShift) and halfScale is half of it, used for round-to-nearest shifts; with fixedShift 8
	 * these are 256 and 128.
	 */


	// gridCols: declared in Game.java
	/**
	 * Intersection point written by segmentIntersect when it returns 1; gridRows holds the
	 * matching y.
	 */


	// gridOffsetX and gridOffsetY: declared in Game.java
	/**
	 * Curve point written by quadraticPoint.
	 */
	// cosineTable: declared in Game.java
	/**
	 * Read by cosFixed at indices 0 through quarterTurn, so it needs quarterTurn + 1 entries.
	 */
	// sqrtTable: declared in Game.java
	/**
	 * Read by sqrtFixed at indices up to 255.
	 */
	// atanTable: declared in Game.java
	/**
	 * Built on the first table-based atan2Fixed call and kept afterwards.
	 */
	/**
	 * cosFixed masks with fullTurn - 1, so fullTurn must be a power of two for angles to wrap
	 * correctly.
	 */
	public static final int fullTurn = 360 * fixedOne / 360;

	// clipPoints: declared in Game.java
	/**
	 * Two endpoints written by clipLine as {x, y} pairs; must already be allocated with at least
	 * [2][2].
	 */




	private static int sampledTouchX;

	private static int sampledTouchY;




	// lastTapX and lastTapY: declared in Game.12.java
	/**
	 * Pointer positions from the previous paint: paint() copies lastTapState into these before
	 * refreshing lastTapState from pointerTouchX/pointerTouchY.
	 */


	public final void paint(Graphics graphics) {
		Graphics screen = graphics;
		Game game = this;
		overlayGraphics = screen;

		// Handle a long gap between two paints
		if (Config.detectStalls) {
			long elapsed = System.currentTimeMillis() - lastPaintTime;
			if (elapsed > Config.stallThreshold && lastPaintTime != 0L) {
				suspendGame();
				game.resumeGame();
			}
			lastPaintTime = System.currentTimeMillis();
		}

		// Nothing to do while skipping or already inside paint
		if (suspended || paintBusy) {
			return;
		}

		paintBusy = true; // Set flag that we are inside a paint event

		if (Config.useKeyStates) {
			// Keep the previous values and advance the non-zero counters
			for (int i = 0; i < keyCount; i++) {
				// Snapshot taken before the counter changes, so previousKeyCounters and keyCounters together
				// show whether a key just changed state this frame.
				previousKeyCounters[i] = keyCounters[i];
				byte currByte = keyCounters[i];
				if (currByte != 0) {
					if (currByte < 0) {
						// A negative counter is reset to 0 on the next paint.
						keyCounters[i] = 0;
					} else if (currByte < 126) {
						if (currByte == 1) {
							long frameTime = currentTime;
						}
						// Counting stops at 126, so a held key stays at that value; below 18 an
						// index climbs 1, 2, 3 ... 126.
						keyCounters[i]++;

						// Entries from 18 on are stored negated
						if (i >= 18) {
							// For indices 18 and up the incremented count is negated, so 3 at
							// index 20 becomes -4 and then 0 on the following paint, and these
							// keys stay non-zero for one frame only.
							keyCounters[i] = (byte) -keyCounters[i];
						}
					}
				}
			}
		} else {
			bitMask = 0;
			shakeOffsetY = 0;
			shakeTimerY = 0;
			shakeTimerZ = 0;
		}

		if (inputWipeTime > 0) {
			if (Config.timeBased && inputWipeTime != 0x7fffffff) {
				// frameDelta still holds the previous frame's delta here, because it is recomputed
				// further down in this method.
				inputWipeTime -= frameDelta;
			}
			// Input is wiped every paint while the shake lasts, so key and pointer state seen
			// before it ends is discarded.
			clearBuffers();
		}
		if (Config.pointerEnabled) {
			if (Config.pointerEnabled) {
				// touchState selects which setPointerState call is made for pointer 0.
				switch (touchState) {
				default:
					break;

				case 1: // '\001'
					setPointerState(0, 4);
					break;

				case 2: // '\002'
					setPointerState(0, 0);
					break;
				}

				if (Config.pointerCount > 1) {
					for (int i1 = 0; i1 < Config.pointerCount; i1++) {
						switch (pointerStates[i1]) {
						default:
							break;

						case 1: // '\001'
							setPointerState(i1, 4);
							break;

						case 2: // '\002'
							setPointerState(i1, 0);
							break;
						}
						// Copied before lastTapState is overwritten below, so lastTapX/Y lag
						// lastTapStateX/Y by one paint.
						lastTapX[i1] = lastTapStateX[i1];
						lastTapY[i1] = lastTapStateY[i1];
					}

				}
			}

			if (Config.pointerEnabled) {
				// Only one event is sent per paint, in the priority pressed, then released, then
				// dragged; a released event also drops any pending dragged event.
				if (touchPressed) {
					setPointerState(0, 1);
					touchPressed = false;
				} else if (touchReleased) {
					setPointerState(0, 2);
					touchReleased = (touchDragged = false);
				} else if (touchDragged) {
					setPointerState(0, 3);
					touchDragged = false;
				}
				// touchX and touchY are sampled only once per paint, into sampledTouchX and
				// sampledTouchY.
				sampledTouchX = touchX;
				sampledTouchY = touchY;

				if (Config.pointerCount > 1) {
					for (int j1 = 0; j1 < Config.pointerCount; j1++) {
						if (pointerPressedFlags[j1]) {
							setPointerState(j1, 1);
							pointerPressedFlags[j1] = false;
						} else if (pointerReleasedFlags[j1]) {
							setPointerState(j1, 2);
							pointerReleasedFlags[j1] = pointerDraggedFlags[j1] = false;
						} else if (pointerDraggedFlags[j1]) {
							setPointerState(j1, 3);
							pointerDraggedFlags[j1] = false;
						}
						// Current positions become the state that the next paint copies into
						// lastTapX/Y.
						lastTapStateX[j1] = pointerTouchX[j1];
						lastTapStateY[j1] = pointerTouchY[j1];
					}

				}
			}

		}

		// Get the current time in ms, and how much time has elapsed since last frame
		currentTime = System.currentTimeMillis();

		if (Config.timeBased) {

			// Time since the previous frame, never negative
			if ((frameDelta = (int) (currentTime - previousFrameTime)) < 0) {
				frameDelta = 0;
			}

			// Cap delta to one second
			if (frameDelta > 1000) {
				frameDelta = 1000;
			}
			// previousFrameTime is the reference for the next delta, so a paint 1500 ms later still
			// advances accumulatedTime by only 1000.
			previousFrameTime = currentTime;

			accumulatedTime += frameDelta;
		}
		// Counted on every paint that gets past the reentry guard, whether or not timing is
		// time-based.
		frameCounter++;

		try {
			// The offscreen target is used only when featureLocked is set and offscreenEffectFlags or offscreenOnce is
			// non-zero; the condition is just that test.
			if (featureLocked && (offscreenOnce != 0 || offscreenEffectFlags != 0)) {
				screenGraphics = backBuffer = offscreenGraphics;
			} else {
				backBuffer = screen;
				screenGraphics = screen;

			}

			// Draw the frame
			game.renderFrame();

			if (featureLocked) {
				if (backBufferReady) {
					int k1 = 0;
					if (Config.checkBannerFlag) {
						// effectParams[1][4] is read and then cleared, so a set value suppresses
						// the blit for exactly one paint.
						if (effectParams[1][4] != 0) {
							k1 = 1;
						}
						effectParams[1][4] = 0;
					}

					if (offscreenOnce != 0 || offscreenEffectFlags != 0) {
						if (k1 == 0) {
							screenGraphics = backBuffer = screen;

							// plainBlit selects the final drawImage argument.
							if (Config.plainBlit) {
								drawImage(screen, backgroundImage, 0, 0, 20, false);
							} else {
								drawImage(screen, backgroundImage, 0, 0, 20, true);
							}
						}
						// Only offscreenOnce is reset, so while offscreenEffectFlags stays non-zero the offscreen path is
						// still chosen on the next paint.
						offscreenOnce = 0;
					}

				}

			}
		} catch (Exception e) {
			// Rendering exceptions stop here, so the flag and overlay resets below always run;
			// threadState becomes -1.
			threadState = 0xffffffff;
		}

		// Paint has finished
		paintBusy = false;
		// Clear overlay graphics
		overlayGraphics = null;
	}

	private static void clearBuffers() {
		if (Config.useKeyStates) {
			// The arrays may not be allocated yet, so the reset is skipped instead of failing.
			if (previousKeyCounters == null || keyCounters == null) {
				return;
			}
			for (int i = 0; i < keyCount; i++) {
				previousKeyCounters[i] = 0;
				keyCounters[i] = 0;
			}
		} else {
			bitMask = 0;
			shakeOffsetY = 0;
			// Unlike the same reset inside paint(), this path also zeroes shakeTimerX.
			shakeTimerX = 0;
			shakeTimerY = 0;
			shakeTimerZ = 0;
		}
	}

	static void pauseAudio() {
	}

	static void resumeAudio() {
	}

	static int randomRange(int low, int high) {
		// Gives a value in [low, high): for low 3 and high 7, next % 4 is 0..3, giving 3..6. Equal
		// bounds return that bound without drawing a number.
		if (high != low) {
			int next = random.nextInt();
			if (next < 0) {
				next = -next;
			}
			return low + next % (high - low);
		}

		return high;
	}

	static int cosFixed(int angle) {
		// Taking the absolute value makes the result the same for angle and -angle.
		if (angle < 0) {
			angle = -angle;
		}

		// Wraps the angle into one turn; because of this mask, fullTurn must be a power of two.
		angle &= fullTurn - 1;

		// The other three quarters mirror the first-quarter table: the second and third quarters
		// are negated, and the fourth reads the mirrored index with no change of sign.
		if (angle <= quarterTurn) {
			return cosineTable[angle];
		}

		if (angle < halfTurn) {
			int mirrored = halfTurn - angle;
			return -cosineTable[mirrored];
		}

		if (angle <= threeQuarterTurn) {
			int shifted = angle - halfTurn;
			return -cosineTable[shifted];
		}

		int reversed = fullTurn - angle;
		return cosineTable[reversed];
	}

	static int tanFixed(int angle) {
		int sin = cosFixed(angle);

		// Integer.MAX_VALUE marks an angle where the cosFixed value is zero, before any division
		// by zero can happen.
		if (sin == 0) {
			return Integer.MAX_VALUE;
		}

		int cos = cosFixed(quarterTurn - angle);

		// The result is cosFixed(quarterTurn - angle) divided by cosFixed(angle), scaled to fixed
		// point.
		return (cos << Config.fixedShift) / sin;
	}

	private static int binarySearchAngle(int low, int high, int target) {
		// Bisection that assumes tanFixed grows over [low, high]; it stops when the bounds are
		// adjacent.
		while (low + 1 < high) {
			int mid = (low + high) >> 1;

			if (target > tanFixed(mid)) {
				low = mid;
			} else {
				high = mid;
			}
		}

		// Chooses the upper bound only when the target reaches its tangent; otherwise the answer
		// is the lower bound.
		if (target >= tanFixed(high)) {
			return high;
		} else {
			return low;
		}
	}

	private static int angleFromRatio(int a, int b) {
		// The signs of a and b pick the quarter that is searched, and the fixed-point ratio b / a
		// is the target tangent; zero on an axis returns that axis angle directly.
		if (a > 0) {
			if (b > 0) {
				// b * angleUnits can overflow int when b is large.
				return binarySearchAngle(0, quarterTurn, (b * angleUnits) / a);
			} else if (b == 0) {
				return 0;
			} else {
				return binarySearchAngle(threeQuarterTurn, fullTurn, (b * angleUnits) / a);
			}
		} else if (a == 0) {
			if (b > 0) {
				return quarterTurn;
			} else if (b == 0) {
				return 0;
			} else {
				return threeQuarterTurn;
			}
		} else {
			if (b > 0) {
				return binarySearchAngle(quarterTurn, halfTurn, (b * angleUnits) / a);
			} else if (b == 0) {
				return halfTurn;
			} else {
				return binarySearchAngle(halfTurn, threeQuarterTurn, (b * angleUnits) / a);
			}
		}
	}

	static int atan2Fixed(int y, int x) {
		if (!Config.useAtanTable) {
			return angleFromRatio(y, x);
		}

		if (atanTable == null) {
			// Entry i is the first-quarter angle for the ratio i / angleUnits, so entries 0 to
			// angleUnits cover ratios 0 to 1.
			atanTable = new int[angleUnits + 1];
			for (int i = 0; i < angleUnits + 1; i++) {
				atanTable[i] = angleFromRatio(angleUnits, i);
			}
		}

		if (y == 0) {
			if (x > 0) {
				return quarterTurn;
			} else if (x == 0) {
				return 0;
			} else {
				return threeQuarterTurn;
			}
		}

		if (y > 0) {
			if (x >= 0) {
				// The smaller magnitude is always divided by the larger one, so the ratio stays in
				// 0..angleUnits and within the table; each octant then adds or subtracts the
				// looked-up angle from a quarter boundary.
				if (y >= x) {
					int ratio = (x * angleUnits) / y;
					return atanTable[ratio];
				} else {
					int ratio = (y * angleUnits) / x;
					return quarterTurn - atanTable[ratio];
				}
			} else {
				int absX = -x;
				if (y >= absX) {
					int ratio = (absX * angleUnits) / y;
					return fullTurn - atanTable[ratio];
				} else {
					int ratio = (y * angleUnits) / absX;
					return threeQuarterTurn + atanTable[ratio];
				}
			}
		} else {
			int absY = -y;
			if (x >= 0) {
				if (absY >= x) {
					int ratio = (x * angleUnits) / absY;
					return halfTurn - atanTable[ratio];
				} else {
					int ratio = (absY * angleUnits) / x;
					return quarterTurn + atanTable[ratio];
				}
			} else {
				int absX = -x;
				if (absY >= absX) {
					int ratio = (absX * angleUnits) / absY;
					return halfTurn + atanTable[ratio];
				} else {
					int ratio = (absY * angleUnits) / absX;
					return threeQuarterTurn - atanTable[ratio];
				}
			}
		}
	}

	static int sqrtFixed(int value) {
		// The input is shifted right by an even 2k into the table's index range and the entry is
		// shifted by k (left for large inputs, right for small ones), which is how a square root
		// scales. For example, 65536 gives sqrtTable[64] << 1, twice the value that 16384 gives.
		if (value >= 65536) {
			if (value >= 16777216) {
				if (value >= 268435456) {
					if (value >= 1073741824) {
						return sqrtTable[(value >> 24)] << 8;
					} else {
						return sqrtTable[(value >> 22)] << 7;
					}
				} else {
					if (value >= 67108864) {
						return sqrtTable[(value >> 20)] << 6;
					} else {
						return sqrtTable[(value >> 18)] << 5;
					}
				}
			} else {
				if (value >= 1048576) {
					if (value >= 4194304) {
						return sqrtTable[(value >> 16)] << 4;
					} else {
						return sqrtTable[(value >> 14)] << 3;
					}
				} else {
					if (value >= 262144) {
						return sqrtTable[(value >> 12)] << 2;
					} else {
						return sqrtTable[(value >> 10)] << 1;
					}
				}
			}
		} else {
			if (value >= 256) {
				if (value >= 4096) {
					if (value >= 16384) {
						return sqrtTable[(value >> 8)];
					} else {
						return sqrtTable[(value >> 6)] >> 1;
					}
				} else {
					if (value >= 1024) {
						return sqrtTable[(value >> 4)] >> 2;
					} else {
						return sqrtTable[(value >> 2)] >> 3;
					}
				}
			} else {
				if (value >= 0) {
					return sqrtTable[value] >> 4;
				} else {
					// Negative inputs return 0.
					return 0;
				}
			}
		}
	}

	static final boolean rectsOverlap(int[] rect, int x1, int y1, int x2,
			int y2) {
		// rect is {left, top, right, bottom}; edges that only touch count as overlapping.
		if (rect[2] < x1) {
			return false;
		}
		if (rect[0] > x2) {
			return false;
		}
		if (rect[3] < y1) {
			return false;
		}
		return rect[1] <= y2;
	}

	static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		long dx1 = x2 - x1;
		// Second direction runs from the fourth point back to the third, so the signs of the cross
		// products below are set by that order.
		long dx2 = x3 - x4;

		int minX1, maxX1;
		if (dx1 < 0) {
			minX1 = x2;
			maxX1 = x1;
		} else {
			minX1 = x1;
			maxX1 = x2;
		}
		// Rejects early when the x extents do not overlap; the y test below does the same.
		if (dx2 > 0) {
			if (maxX1 < x4 || x3 < minX1)
				return 0;
		} else {
			if (maxX1 < x3 || x4 < minX1)
				return 0;
		}

		long dy1 = y2 - y1;
		long dy2 = y3 - y4;

		int minY1, maxY1;
		if (dy1 < 0) {
			minY1 = y2;
			maxY1 = y1;
		} else {
			minY1 = y1;
			maxY1 = y2;
		}
		if (dy2 > 0) {
			if (maxY1 < y4 || y3 < minY1)
				return 0;
		} else {
			if (maxY1 < y3 || y4 < minY1)
				return 0;
		}

		long ex = x1 - x3;
		long ey = y1 - y3;
		long cross1 = dy2 * ex - dx2 * ey;

		// den is the cross product of the two directions; cross1 / den is how far along the first
		// segment the crossing lies, and both cross values must fall between 0 and den for the
		// crossing to be on both segments.
		long den = dy1 * dx2 - dx1 * dy2;
		if (den > 0) {
			if (cross1 < 0 || cross1 > den)
				return 0;
		} else {
			if (cross1 > 0 || cross1 < den)
				return 0;
		}

		long cross2 = dx1 * ey - dy1 * ex;
		if (den > 0) {
			if (cross2 < 0 || cross2 > den)
				return 0;
		} else {
			if (cross2 > 0 || cross2 < den)
				return 0;
		}

		// Parallel or collinear segments that pass every test return -1 without setting a point.
		if (den == 0) {
			return -1;
		}

		long numX = dx1 * cross1;
		// Adds half of den, with the sign of the quotient, so the division rounds to nearest: 7 /
		// 2 gives 4 and -7 / 2 gives -4.
		long roundX = (((numX ^ den) >= 0) ? (den >> 1) : (-den >> 1));
		gridCols = (int) (x1 + ((numX + roundX) / den));

		long numY = dy1 * cross1;
		long roundY = (((numY ^ den) >= 0) ? (den >> 1) : (-den >> 1));
		gridRows = (int) (y1 + ((numY + roundY) / den));

		return 1;
	}

	static void quadraticPoint(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
		// t runs from 0 to angleUnits: t = 0 gives (x0, y0), t = angleUnits gives (x2, y2), and
		// the midpoint is (x0 + 2*x1 + x2) / 4. Coordinates times angleUnits squared must fit in
		// an int.
		int tSquared = t * t;
		int invT = angleUnits - t;
		int invTSquared = invT * invT;
		int invTT = invT * t;

		gridOffsetX = (x0 * invTSquared + x1 * 2 * invTT + x2 * tSquared)
				/ (1 << (Config.fixedShift << 1));
		gridOffsetY = (y0 * invTSquared + y1 * 2 * invTT + y2 * tSquared)
				/ (1 << (Config.fixedShift << 1));
	}

	// Fixed-point length of the vector (dx, dy)
	static final int fixedHypot(int dx, int dy) {
		// Squares are summed in long and rounded by halfScale before the shift, so the sum stays
		// in fixed point before the root is taken.
		long x = ((long) dx * (long) dx + (long) dy * (long) dy + halfScale) >> Config.fixedShift;

		// Zero and one unit are their own roots and skip the loops.
		if (x == 0 || x == angleUnits) {
			return (int) x;
		}

		// Sums that do not fit in an int use a bit-by-bit root on the long value.
		if (x >= 2147483647L) {
			int shift = 30 - Config.fixedShift;
			int bit = 1073741824;
			int result = 0;
			long num = x;

			do {
				long trial = (long) (result + result + bit) << shift;

				if (num >= trial) {
					result += bit;
					num -= trial;
				}

				bit >>= 1;
			} while (shift-- >= 0);

			return result;
		}

		int result = (int) x;
		if (result == 0 || result == angleUnits) {
			return result;
		}

		// The starting bit and the final shift depend on whether fixedShift is odd, because a root
		// only halves an even exponent exactly.
		int isOddShift = (Config.fixedShift & 1) == 0 ? 0 : 1;
		long value = result;
		long output = 0L;
		for (long delta = 1 << (30 - isOddShift); delta >= 256L; delta >>= 1) {
			long temp = output + delta;
			if (value >= temp) {
				value -= temp;
				output = temp + delta;
			}
			value <<= 1;
		}

		return (int) (output >> (16 - (Config.fixedShift >> 1) - isOddShift));
	}

	// Clips the line through (ax, ay) and (bx, by) to the given rectangle
	static int clipLine(int ax, int ay, int bx, int by, int rx, int ry, int rw, int rh) {
		int right = rx + rw;
		int bottom = ry + rh;
		int outX1, outY1, outX2, outY2;

		// A vertical line spans the full height at x = bx, if bx lies inside the rectangle.
		if (ax - bx == 0) {
			if (bx < rx || bx > right) {
				return 0;
			}
			outX1 = bx;
			outY1 = ry;
			outX2 = bx;
			outY2 = bottom;
		} else {
			// Slope is computed in fixed point at double precision, then 1 is added and the value
			// halved, which rounds to nearest: a slope of 2.5 becomes 3.
			int slope = (int) (((long) (ay - by) << Config.fixedShift << 1) / (ax - bx) + 1L) >> 1;

			if (slope == 0) {
				if (by < ry || by > bottom) {
					return 0;
				}
				outX1 = rx;
				outY1 = by;
				outX2 = right;
				outY2 = by;
			} else {
				// The y intercept is by - slope * bx, rounded back to whole units.
				int intercept = -(int) (((long) slope * bx + (1 << (Config.fixedShift - 1)))
						>> Config.fixedShift)
						+ by;

				outX1 = rx;
				outY1 = (int) (((long) slope * rx + (1 << (Config.fixedShift - 1))) >> Config.fixedShift)
						+ intercept;
				// If the line leaves the rectangle through the top or bottom, y is clamped to that
				// edge and x is solved from it; an x that is still outside means the line misses
				// and 0 is returned.
				if (outY1 < ry || outY1 > bottom) {
					outY1 = (outY1 < ry) ? ry : bottom;
					outX1 = (int) (((long) (intercept - outY1) << Config.fixedShift << 1)
							/ (-slope) + 1L) >> 1;
					if (outX1 < rx || outX1 > right) {
						return 0;
					}
				}

				outX2 = right;
				outY2 = (int) (((long) slope * right + (1 << (Config.fixedShift - 1))) >> Config.fixedShift)
						+ intercept;
				if (outY2 < ry || outY2 > bottom) {
					outY2 = (outY2 < ry) ? ry : bottom;
					outX2 = (int) (((long) (intercept - outY2) << Config.fixedShift << 1)
							/ (-slope) + 1L) >> 1;
					if (outX2 < rx || outX2 > right) {
						return 0;
					}
				}
			}
		}

		clipPoints[0][0] = outX1;
		clipPoints[0][1] = outY1;
		clipPoints[1][0] = outX2;
		clipPoints[1][1] = outY2;

		// Returns 2 when both clipped endpoints are the same point and 4 when they differ.
		return (outX1 == outX2 && outY1 == outY2) ? 2 : 4;
	}

	// Degrees to angle units, with the same formula as quarterTurn: 90 gives quarterTurn.
	static int fromDegrees(int degrees) {
		return degrees * fullTurn / 360;
	}

	// Fixed-point value (1 << Config.fixedShift per unit) to whole units.
	static int fromFixed(int value) {
		return value >> Config.fixedShift;
	}

/*
 * Streams numbered data blocks out of a packed resource split into parts, unpacking
 * LZMA-compressed blocks when needed, and wraps MIDP drawing calls so that a screen turned by 90
 * degrees can be drawn with unrotated coordinates. setResource must run first: it reads the header
 * and part 0's offset table. After that, every read goes through seekToBlock, which picks the
 * part, reopens or skips forward on the one shared inputStream, and consumes the block's flag
 * byte. All stream state lives in static fields, and bytesRead tracks the position so that forward
 * seeks can skip rather than reopen.
 */


	private static int[] intTable;
	static int subCount;
	/**
	 * Height used when rotating drawRect, drawRoundRect and fillRoundRect; the other rotating
	 * helpers use TileMap.screenHeight instead.
	 */
	static int canvasHeight = Config.screenHeight;
	private static boolean ready = true;
	private static boolean streamFlag;

	/**
	 * Mode 1 is always chosen, so the stream comes from the class path. The header is read only
	 * when the name differs from the open one; the same name keeps the current stream and
	 * position. The header is little-endian shorts: totalBlocks, the part count, then the first
	 * block number of each part, followed by part 0's offset table.
	 */
	static final void setResource(String fileName) {
		resourceSource = 1;
		String string = fileName;
		if (resourceName == null || string == null || string.compareTo(resourceName) != 0) {
		    resetStream();
		    resourceName = string;
		    data = null;
		    dataOffset = 0;
		    inputStream = openResource(resourceName);
		    totalBlocks = (short) readShort();
		    blockStarts = new short[resourcePartCount = (short) readShort()];
		    for (int k = 0; k < resourcePartCount; k++)
			blockStarts[k] = (short) readShort();
		    currentPart = 0;
		    loadLevelIndexes();
		}
    }

    /**
     * Reads part currentPart's offset table at the current stream position: one little-endian
     * 32-bit offset per block plus a closing one, so block k spans partOffsets[k] to
     * partOffsets[k+1]. The last part runs up to totalBlocks. Example: blockStarts {0, 40} with
     * totalBlocks 55 gives 41 offsets for part 0 and 16 for part 1.
     */
    private static void loadLevelIndexes() {
	int count;
		if (currentPart == resourcePartCount - 1) count = totalBlocks - blockStarts[currentPart];
		else count = blockStarts[currentPart + 1] - blockStarts[currentPart];
		partOffsets = new int[count + 1];
		for (int k = 0; k < count + 1; k++)
		    partOffsets[k] = (readByte() & 0xff | (readByte() & 0xff) << 8
			  | ((readByte() & 0xff) << 16
			     | (readByte() & 0xff) << 24));
    }

	/**
	 * In byte-array mode (3) the buffered data is also dropped.
	 */
	private static void resetStream() {
		closeStream();
		if (resourceSource == 3) {
			data = null;
		}
		if (Config.gcAfterLoad) System.gc();
	}
	
	/**
	 * Resetting bytesRead keeps it in step with a stream that will be reopened at its start.
	 */
	private static final void closeStream()	{
		if(inputStream != null){
			try{
				inputStream.close();
			}
			catch(Exception ex){}
			inputStream = null;
		}
		bytesRead = 0;
	}

	/**
	 * resourceSource 3 wraps data from dataOffset to its end, 1 loads a class-path resource, and
	 * any other value returns null.
	 */
	private static InputStream openResource(String name) {
			InputStream in=null;
			if (resourceSource == 3)
				in = new ByteArrayInputStream(data, dataOffset, data.length - dataOffset);
			else if (resourceSource == 2);
			else if (resourceSource == 1) in = Game.class.getResourceAsStream(name);
	 	return in;
	}
	
	
	static private int[] partOffsets;
	
	/**
	 * Block number just past the final part's last block.
	 */
	private static short totalBlocks;
	private static short[] blockStarts;	//分割ファイル.nごとの先頭ブロック番号
	private static short resourcePartCount;
	/**
	 * Part whose stream and offset table are loaded.
	 */
	private static int currentPart;
	private static boolean compressed;
	
	/**
	 * Scratch buffer for skipBytes, allocated once at Config.skipBufferSize.
	 */
	private static byte[] skipBuffer;
	/**
	 * Reset before parseObject reads straight from inputStream, then added to bytesRead.
	 */
	private static int readCount;
	
	/**
	*これでブロックを読み込むとその旨のフラグもセットする
	*/
	static final byte[] readBlock(int index) {
		return readCompressedBlock(index);
	}
	
	//cachedData[]に文字を文字列の配列から読み込む
	private static byte[][] cachedData;
	/**
	 * Compressed block being decoded, with one extra trailing byte.
	 */
	private static byte[] compressedBytes;
	private static int compressedLength;
	/**
	 * rangeSize and rangeCode hold the range decoder's range and code as unsigned 32-bit values.
	 */
	private static long rangeCode;
	// rangeSize: declared in Game.10.java; outputBuffer, rangeInputPos and probs: declared in Game.java
	/**
	 * Adaptive 11-bit probabilities, where 1024 means even odds, at the fixed offsets used in
	 * readCompressedBlock.
	 */

	//圧縮されたブロックはLZMAで展開する
	private static byte[] readCompressedBlock(int index) {
		// length counts the bytes after the flag byte, and the stream sits on the first of them.
		int length = seekToBlock(index);
		byte[] result = null;
		if (Config.compressionEnabled && compressed) {
		    try {
			InputStream in = inputStream;
			// The byte past length is set to 0xFF below so that normalisation can read one byte
			// beyond the data.
			byte[] tempBuffer = new byte[length + 1];
			readFully(in, tempBuffer, 0, length);
			int outSize = 0;
			// Bytes 5 to 8 hold the low 32 bits of the unpacked size, little-endian; the
			// dictionary size in bytes 1 to 4 is unused because matches index the whole output
			// directly.
			for (int k = 0; k < 4; k++)
			    outSize += (tempBuffer[5 + k] & 0xff) << (k << 3);
			// The properties byte packs (pb * 5 + lp) * 9 + lc; the common value 93 gives pb 2, lp
			// 0, lc 3.
			int tmp = tempBuffer[0] & 0xff;
			int posBits = tmp / 45;	// PB
			tmp = tmp % 45;
			int literalPosBits = tmp / 9;	// LP
			int literalContextBits = tmp % 9;	// LC
			// 1846 probabilities cover the match, length and distance models, plus 768 per literal
			// coder; lc 3, lp 0 gives 1846 + 6144 = 7990.
			int bufferSize = 1846 + (768 << (literalContextBits + literalPosBits));
			outputBuffer = new byte[outSize];
			probs = new short[bufferSize];
			int probCapacity = bufferSize << 1;
			int probCount = 1846 + (768 << literalContextBits + literalPosBits);

				short[] probTable = probs;
				int state = 0;
				int matched = 0;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int pos = 0;
				int posMask = (1 << posBits) - 1;
				int literalPosMask = (1 << literalPosBits) - 1;
				if (probCapacity >= probCount << 1) 
					{
					for (int k = 0; k < probCount; k++)
					    probTable[k] = (short) 1024;
					int bufferLength = tempBuffer.length;
					compressedBytes = tempBuffer;
					compressedLength = bufferLength;
					// Range data starts after the 13-byte header (properties, dictionary size,
					// 8-byte size); range starts at 0xFFFFFFFF, and code takes the next 5 bytes.
					rangeInputPos = 13;
					rangeCode = 0L;
					rangeSize = 4294967295L;
					tempBuffer[compressedLength - 1] = (byte) -1;
					for (int k = 0; k < 5; k++)
					    rangeCode = (rangeCode << 8 | (compressedBytes[rangeInputPos++] & 0xff));
					// Each pass decodes one literal or one match; state (0 to 11) records the
					// recent mix of literals and matches and selects probability sets.
					while (pos < outSize) 
						{
						int posState = pos & posMask;
						if (decodeBit((state << 4) + posState) == 0) 
							{
							// The literal coder comes from the low lp bits of pos and the top lc
							// bits of the previous byte; with lc 3, lp 0 and prevByte 0xA5 it is
							// 1846 + 768 * 5.
							int probBase = 1846 + 768
								      * (((pos & literalPosMask) << literalContextBits) + ((prevByte & 0xff) >> (8 - literalContextBits)));
							if (state < 4) state = 0;
							else if (state < 10) state -= 3;
							else state -= 6;
							// After a match, the literal is decoded against the byte at distance
							// rep0 until a bit differs, then finished as a plain tree.
							if (matched != 0) 
								{
								byte matchByte = outputBuffer[pos - rep0];
								int symbol = 1;
								do {
									int matchBit = matchByte >> 7 & 0x1;
									matchByte <<= 1;
									int bit = decodeBit(probBase + ((matchBit + 1) << 8) + symbol);
									symbol = symbol << 1 | bit;
									if (matchBit != bit) 
										{
										while (symbol < 256) 
											symbol = symbol << 1 | decodeBit(probBase + symbol);
										break;
										}
								} while (symbol < 256);
								prevByte = symbol & 0xff;
								matched = 0;
								} 
							else {
								int symbol = 1;
								while ((symbol = symbol << 1 | decodeBit(probBase + symbol)) < 256) {}
								prevByte = symbol & 0xff;
							    }
							outputBuffer[pos++] = (byte) prevByte;
							continue;
							} 
						// matched stays set after every match kind, so the next literal uses the
						// match byte.
						matched = 1;
						int matchLength;
						// 192 + state is isRep: 0 means a new distance follows, and 1 reuses rep0
						// to rep3.
						if (decodeBit(192 + state) == 1) 
							{
							if (decodeBit(204 + state) == 0) 
								{
								// A zero here is a one-byte copy from rep0, with no length
								// decoded.
								if (decodeBit(240 + (state << 4) + posState) == 0) 
									{
									state = state < 7 ? 9 : 11;
									prevByte = outputBuffer[pos - rep0] & 0xff;
									outputBuffer[pos++] = (byte) prevByte;
									continue;
									}
							       } 
							else 
								{
								int distance;
								// The chosen distance moves to the front and those ahead of it
								// shift back, keeping the four most recent distances in order.
								if (decodeBit(216 + state) == 0) 
									{
									distance = rep1;
									} 
								else 
									{
									if (decodeBit(228 + state) == 0) distance = rep2;
									else {
									    distance = rep3;
									    rep3 = rep2;
									}
									rep2 = rep1;
								    }
								rep1 = rep0;
								rep0 = distance;
							    }
							// Rep lengths use the length model at 1332; new matches use the one at
							// 818.
							matchLength = decodeLength(1332, posState);
							state = state < 7 ? 8 : 11;
							} 
						else 
							{
							// A new distance pushes rep0 to rep2 down, and rep3's old value is
							// lost.
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							state = state < 7 ? 7 : 10;
							matchLength = decodeLength(818, posState);
							// The 6-bit slot model is chosen by decoded length capped at 3, taken
							// before the +2 below.
							int posSlot = decodeBits(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6);
							if (posSlot >= 4) 
								{
								// Slots 4 and up are a prefix of 2 or 3 followed by directBits
								// bits; slot 9 gives directBits 3 and base 24.
								int directBits = (posSlot >> 1) - 1;
								int base = (2 | posSlot & 0x1) << directBits;
								if (posSlot < 14) 
								    rep0 = base + decodeReverseBits(base + 688 - posSlot - 1,
											       directBits);
								else {
								    // All but the low four extra bits are read without
								    // probabilities by halving the range; the low four come from
								    // the align model at 802.
								    int directCount = directBits - 4;
								    long range = rangeSize;
								    long code = rangeCode;
								    int direct = 0;
								    for (int k = directCount; k > 0; k--) {
									range >>= 1;
									direct <<= 1;
									if (code >= range) {
									    code -= range;
									    direct |= 1;
									}
									if (range < 16777216L) {
									    range <<= 8;
									    code = (code << 8
										     | (compressedBytes[rangeInputPos++]
											& 0xff));
									}
								    }
								    rangeSize = range;
								    rangeCode = code;
								    rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
								}
							    }
							else rep0 = posSlot;
							// Distances are stored minus one.
							rep0++;
						    }
						// Lengths decode as 0 to 271, so copies run 2 to 273 bytes, cut short at
						// outSize.
						matchLength += 2;
						do {
						    prevByte = outputBuffer[pos - rep0] & 0xff;
						    outputBuffer[pos++] = (byte) prevByte;
						} while (--matchLength > 0 && pos < outSize);
					    }
				    }
				probs = null;
			compressedBytes = null;
				
			if(Config.gcAfterLoad) System.gc();
			// readFully above has already advanced the tracked position by length.
			result = outputBuffer;
			outputBuffer = null;
			}
		    catch (Exception ex) {
			}
			}
			else
				{
				result = new byte [length];
				readFully(result, 0, result.length);
				}
 		return result;
	}// end of readCompressedBlock

	/**
	 * Scans blockStarts from the last part down to find index's part, reopens when the part
	 * changes or the stream is closed, then moves to the block's offset. Returns the size less the
	 * flag byte (0 for an empty block), leaving the stream just past that byte.
	 */
	private static int seekToBlock(int index) {
			int i = resourcePartCount - 1;
			while (i >= 0 && blockStarts[i] > index)
			    i--;
			if (currentPart != i) {
			    currentPart = i;
			    resetStream();
			    // Part 0 is reopened through setResource with resourceName cleared so its header
			    // is re-read; later parts open as name.N, where the offset table comes first.
			    if (currentPart == 0) {
				String string = resourceName;
				resourceName = null;
				setResource(string);
			    } else {
				inputStream = (openResource
					       (new StringBuffer().append(resourceName).append(".").append(currentPart).toString()));
				loadLevelIndexes();
			    }
			} else if (inputStream == null) {
			    if (currentPart == 0) {
				String string = resourceName;
				resourceName = null;
				setResource(string);
			    } else
				inputStream = (openResource
					       (new StringBuffer().append(resourceName).append(".").append(currentPart).toString()));
			}
			     i = index - blockStarts[currentPart];
			     int offset = partOffsets[i];
			     int size = partOffsets[i + 1] - partOffsets[i];
			     // Streams only move forward, so a target behind the position reopens the part and
			     // skips from its start; otherwise only the gap is skipped.
			     if (bytesRead != offset) {
				if (bytesRead > offset) {
				    closeStream();
				    if (currentPart == 0)
					inputStream = openResource(resourceName);
				    else
					inputStream = (openResource
						       (new StringBuffer().append(resourceName).append(".").append(currentPart).toString()));
				} else
				    offset -= bytesRead;
				skipBytes(offset);
			    }
			     compressed = false;
			     if (size > 0) {
				// Flag 130 marks a compressed block with currentFlag 3; flag 5 stays 5 and is read
				// raw. With compression disabled, 130 stays 130.
				currentFlag = readByte() & 0xff;
				if (Config.compressionEnabled && currentFlag >= 127) 
					{
					currentFlag -= 127;
					compressed = true;
					}
				size--;
			    }
			     return size;
	}// end of seekToBlock
	
	/**
	 * With a scratch buffer configured and no data-backed stream, skipping reads into skipBuffer
	 * in chunks of at most Config.skipBufferSize; otherwise skip is called until length is used
	 * up. Both paths add length to bytesRead.
	 */
	private static void skipBytes(int length) {
	    if (length == 0);
	    else if (Config.skipBufferSize != 0
		     && resourceSource != 3) {
		if (skipBuffer == null)
		    skipBuffer = new byte[Config.skipBufferSize];
		while (length > Config.skipBufferSize) {
		    length -= readFully(skipBuffer, 0, Config.skipBufferSize);
		}

		// Now what's left...
		if (length > 0)
		    readFully(skipBuffer, 0, length);
	    } else {
		bytesRead += length;
		try {
		    while (length > 0)
			length -= inputStream.skip(length);
		} catch (Exception e) {
		}
	    }
	}

	/**
	 * Loops because one read may return fewer bytes; bytesRead grows by len, and len is returned
	 * even if an exception ended the loop.
	 */
	private static int readFully(byte[] buffer, int off, int len) {
	    try {
		int pos = off;
		int count = len;
		while (count > 0) {
		    int i = inputStream.read(buffer, pos, count);
		    count -= i;
		    pos += i;
		}
	    } catch (Exception ex) {
	    }
	    bytesRead += len;
	    return len;
	}
	
	/**
	 * Returns read's value (-1 at end of stream), or 0 after an exception; bytesRead always grows
	 * by one.
	 */
	private static int readByte() {
		int ret=0;
		try{
			ret=inputStream.read();
		}catch(Exception ex){
		}
		bytesRead++;
		return ret;
	}
	/**
	 * Bytes 0x34 then 0x12 give 0x1234.
	 */
	private static int readShort() {
		return readByte()&0xFF|(readByte()&0xFF)<<8;
	}

	/**
	 * Compressed blocks are unpacked by readCompressedBlock, which seeks again itself, and are
	 * parsed from memory; raw blocks are parsed from inputStream in place.
	 */
	private static Object readObject(int index) {
 	    seekToBlock(index);
 	    readCount = 0;
 	    Object object;
 	    if (Config.compressionEnabled && compressed) {
 		byte[] is = readCompressedBlock(index);
 		object = (readObject
 			  (new ByteArrayInputStream(is)));
 	    } else {
 		object = readObject(inputStream);
 		bytesRead += readCount;
 	    }
 	    return object;
 	}
	
	//これを用いたリソースIDはすべてローディング時に文字列をテーブルから抽出してキャッシュしておく
	static private void loadStringTable(String resName){
		// Loads only once, so later calls keep the first table whatever resName is. inputStream is
		// swapped and restored so that an open block stream survives. Counts and lengths are one
		// byte each.
		if(cachedData==null){
			InputStream backup_in=inputStream;
			inputStream=openResource(resName);
			int strCount = readByte();
			cachedData= new byte[strCount][];
			for(int i=0;i<strCount;i++){
				int length=readByte();
				cachedData[i] = new byte[length];
				readFully(cachedData[i], 0, length);
			}
			try{
				inputStream.close();
			}catch(Exception ex){}
			inputStream=backup_in;
		}
	}
	//ローディングに使った文字テーブルからキャッシュしたデータを用いて文字を生成
	static String getString(int id){
		// cachedData must be loaded first; a negative id also yields "" through the catch.
		if(id>=cachedData.length){
			return "";
		}
		try{
			return new String(cachedData[id],"UTF-8");
		}catch(Exception ex){
			return "";
		}
	}

	//レンジデコーダで1ビットを復号し、確率を更新する
	private static int decodeBit(int index) {
		// bound splits the range by the probability of a 0. With range 0xFFFFFFFF and probability
		// 1024, bound is 0x7FFFFC00: a code below it gives 0 and raises the probability to 1056;
		// otherwise it drops to 992. Bytes are refilled below 2^24.
		long bound = (rangeSize >> 11) * probs[index];
		if (rangeCode < bound) {
			rangeSize = bound;
			probs[index] += 2048 - probs[index] >> 5;
			if (rangeSize < 16777216L) {
				rangeCode = rangeCode << 8 | compressedBytes[rangeInputPos++] & 0xff;
				rangeSize <<= 8;
			}
			return 0;
		}
		rangeSize -= bound;
		rangeCode -= bound;
		probs[index] -= probs[index] >> 5;
		if (rangeSize < 16777216L) {
			rangeCode = rangeCode << 8 | compressedBytes[rangeInputPos++] & 0xff;
			rangeSize <<= 8;
		}
		return 1;
	}

	/**
	 * Bits go most significant first: for 3 bits 1, 0, 1 the symbol runs 1, 3, 6, 13, and 13 - 8 =
	 * 5 is returned.
	 */
	private static int decodeBits(int base, int bitCount) {
		int symbol = 1;
		for (int k = bitCount; k > 0; k--) {
			symbol = (symbol << 1) + decodeBit(base + symbol);
		}
		return symbol - (1 << bitCount);
	}

	/**
	 * Choice bits select low (0 to 7, per posState), mid (8 to 15, per posState) or high (16 to
	 * 271) lengths; each model spans 514 probabilities from base.
	 */
	private static int decodeLength(int base, int posState) {
		if (decodeBit(base) == 0) {
			return decodeBits(base + 2 + (posState << 3), 3);
		}
		if (decodeBit(base + 1) == 0) {
			return 8 + decodeBits(base + 130 + (posState << 3), 3);
		}
		return 16 + decodeBits(base + 258, 8);
	}

	/**
	 * Bits fill the result from the least significant end: 1, 1, 0, 0 gives 3.
	 */
	private static int decodeReverseBits(int base, int bitCount) {
		int symbol = 1;
		int result = 0;
		for (int k = 0; k < bitCount; k++) {
			int bit = decodeBit(base + symbol);
			symbol = (symbol << 1) + bit;
			result |= bit << k;
		}
		return result;
	}

	/**
	 * When rotating, the clip getters invert the drawing helpers' mapping to give logical
	 * coordinates.
	 */
	static final int getOrientedClipX(Graphics g, boolean rotate) {
		if (Config.rotateScreen && rotate)
			return g.getClipY();
		return g.getClipX();
	}

	/**
	 * With screenHeight 240, a device clip at x 40 and width 100 has logical y 240 - 40 - 100 =
	 * 100.
	 */
	static final int getOrientedClipY(Graphics g, boolean rotate) {
		if (Config.rotateScreen && rotate)
			return TileMap.screenHeight - g.getClipX() - g.getClipWidth();
		return g.getClipY();
	}

	static final int getOrientedClipWidth(Graphics g, boolean rotate) {
		if (Config.rotateScreen && rotate)
			return g.getClipHeight();
		return g.getClipWidth();
	}

	static final int getOrientedClipHeight(Graphics g, boolean rotate) {
		if (Config.rotateScreen && rotate)
			return g.getClipWidth();
		return g.getClipHeight();
	}

	//画面を回転している場合は座標を90度回して描画する
	static final void clipRect(Graphics g, int x, int y, int width, int height, boolean rotate) {
		// The rotation applies whenever Config.rotateScreen is set, whatever rotate says: logical
		// (x, y, w, h) becomes device (screenHeight - y - h, x, h, w).
		if (Config.rotateScreen) {
			int oldX = x;
			x = TileMap.screenHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
		}
		g.clipRect(x, y, width, height);
	}

	static final void setClip(Graphics g, int x, int y, int width, int height, boolean rotate) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = TileMap.screenHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
		}
		g.setClip(x, y, width, height);
	}

	/**
	 * Points map to (screenHeight - y - 1, x), so logical row 0 lands on device column
	 * screenHeight - 1.
	 */
	static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		if (Config.rotateScreen) {
			int oldX1 = x1;
			x1 = TileMap.screenHeight - y1 - 1;
			y1 = oldX1;
			int oldX2 = x2;
			x2 = TileMap.screenHeight - y2 - 1;
			y2 = oldX2;
		}
		g.drawLine(x1, y1, x2, y2);
	}

	static final void fillRect(Graphics g, int x, int y, int width, int height) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = TileMap.screenHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
		}
		g.fillRect(x, y, width, height);
	}

	/**
	 * An outline covers width + 1 pixels, hence the extra -1.
	 */
	static final void drawRect(Graphics g, int x, int y, int width, int height) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = canvasHeight - y - height - 1;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
		}
		g.drawRect(x, y, width, height);
	}

	/**
	 * When rotating, the caller's arc sizes are replaced by 15 and 20.
	 */
	static final void drawRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = canvasHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
			arcWidth = 15;
			arcHeight = 20;
		}
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	static final void fillRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = canvasHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
			arcWidth = 15;
			arcHeight = 20;
		}
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/**
	 * MIDP angles run counterclockwise from 3 o'clock; the turn sends logical right to device
	 * down, so 90 is subtracted.
	 */
	static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = TileMap.screenHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
			startAngle -= 90;
		}
		g.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (Config.rotateScreen) {
			int oldX = x;
			x = TileMap.screenHeight - y - height;
			y = oldX;
			int oldWidth = width;
			width = height;
			height = oldWidth;
			startAngle -= 90;
		}
		g.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	//文字列ではVCENTERが使えないのでBASELINEに置き換える
	static final void drawString(String text, int x, int y, int anchor) {
		int newAnchor = anchor;
		// VCENTER (2) is not allowed for text, so it becomes BASELINE (0x40); no rotation is
		// applied.
		if ((anchor & 2) != 0) {
			newAnchor = anchor & ~2 | 0x40;
		}
		try {
			screenGraphics.drawString(text, x, y, newAnchor);
		} catch (Exception ex) {
		}
	}

	//文字は常に'*'で描画する
	private static void drawChar(char c, int x, int y, int anchor) {
		int newAnchor = anchor;
		if ((anchor & 2) != 0) {
			newAnchor = anchor & ~2 | 0x40;
		}
		try {
			screenGraphics.drawChar('*', x, y, newAnchor);
		} catch (Exception ex) {
		}
	}

	/**
	 * The anchor argument is ignored in favour of TOP | LEFT (20); rotated images go through
	 * drawRegion, which draws on screenGraphics.
	 */
	static final void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean rotate) {
		try {
			if (Config.rotateScreen && rotate) {
				drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, 20);
				return;
			}
			g.drawImage(image, x, y, 20);
		} catch (Exception ex) {
		}
	}

	static final void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
		if (Config.rotateScreen) {
			//アンカーと変換を90度回転した向きに合わせる
			int rotatedAnchor = 0;
			// Edges turn a quarter: LEFT to TOP, TOP to RIGHT, RIGHT to BOTTOM, BOTTOM to LEFT,
			// and the centres swap, so 20 becomes 24.
			if ((anchor & 4) != 0) {
				rotatedAnchor = 16;
			}
			if ((anchor & 8) != 0) {
				rotatedAnchor |= 0x20;
			}
			if ((anchor & 0x10) != 0) {
				rotatedAnchor |= 8;
			}
			if ((anchor & 0x20) != 0) {
				rotatedAnchor |= 4;
			}
			if ((anchor & 1) != 0) {
				rotatedAnchor |= 2;
			}
			if ((anchor & 2) != 0) {
				rotatedAnchor |= 1;
			}
			// Transforms 0, 5, 3 and 6 step one quarter turn further, MIRROR (2) becomes 7, and
			// other values pass through unchanged.
			if (transform == 0) {
				transform = 5;
			} else if (transform == 5) {
				transform = 3;
			} else if (transform == 3) {
				transform = 6;
			} else if (transform == 6) {
				transform = 0;
			} else if (transform == 2) {
				transform = 7;
				// The mirrored turns step the same way: 1 becomes 4, 4 becomes 2, 7 becomes 1.
			} else if (transform == 1) {
				transform = 4;
			} else if (transform == 4) {
				transform = 2;
			} else if (transform == 7) {
				transform = 1;
			}
			int oldX = destX;
			destX = TileMap.screenHeight - destY;
			destY = oldX;
			anchor = rotatedAnchor;
		}
		if (Config.clampRegions) {
			//画像の範囲外を切り詰める
			if (srcX < 0) {
				// For a 32-pixel-wide image, srcX -4 with width 16 becomes srcX 0 with width 12,
				// and srcX 24 with width 16 is cut to width 8.
				width += srcX;
				srcX = 0;
			}
			if (srcX + width >= image.getWidth()) {
				width += image.getWidth() - (srcX + width);
			}
			if (srcY < 0) {
				height += srcY;
				srcY = 0;
			}
			if (srcY + height >= image.getHeight()) {
				height += image.getHeight() - (srcY + height);
			}
			if (height <= 0 || width <= 0) {
				return;
			}
		}
		try {
			screenGraphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
		} catch (Exception ex) {
		}
	}

	/**
	 * The outline goes through drawLine, which rotates its own points, so it uses the unrotated
	 * coordinates.
	 */
	static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		if (Config.outlineTriangles) {
			drawLine(g, x1, y1, x2, y2);
			drawLine(g, x1, y1, x3, y3);
			drawLine(g, x3, y3, x2, y2);
		}
		if (Config.rotateScreen) {
			int oldX1 = x1;
			x1 = TileMap.screenHeight - y1 - 1;
			y1 = oldX1;
			int oldX2 = x2;
			x2 = TileMap.screenHeight - y2 - 1;
			y2 = oldX2;
			int oldX3 = x3;
			x3 = TileMap.screenHeight - y3 - 1;
			y3 = oldX3;
		}
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
/*
 * Static helpers that load game data and persist it. They decode modified UTF-8, draw RGB pixel
 * arrays onto a display that may be turned by a quarter turn, and read and write little-endian
 * numbers in byte buffers. They also parse a recursive serialized-value format while counting the
 * bytes consumed in bytesRead, and load string tables in either a single flat layout or separately
 * loaded blocks. The remaining helpers group numbers by thousands, save and load byte arrays
 * through RecordStore stores that may be split into numbered chunks, and keep a small round-robin
 * cache of filled int buffers. loadStringBlock must run before getText can return anything.
 * Every RecordStore helper opens and closes the one shared store field in turn.
 */


/**
 * Every member shown here is static, so the class acts as a shared namespace; the instance fields
 * below point at the single running game objects.
 */

    private static int[] asVec2;

    /* Decodes modified UTF-8 (one, two and three byte sequences); returns "" on a malformed sequence. */
    private static String decodeUtf8(byte[] data, int offset, int length) {
        // Every decoded char uses at least one input byte, so length chars is always enough room
        // and count never passes it.
        char[] cArr = new char[length];
        int count = 0;
        int position = offset;
        int end = offset + length;
        while (position < end) {
            // A byte with the high bit clear is a one-byte ASCII char.
            if ((data[position] & 0x80) == 0) {
                cArr[count++] = (char) data[position++];
                continue;
            }
            // Needs a 1110xxxx lead byte followed by two 10xxxxxx continuation bytes, all inside
            // the range; the bounds test comes before the continuation tests so they never read
            // past end.
            if ((data[position] & 0xe0) == 224 && position + 2 < end && (data[position + 1] & 0xc0) == 128
                    && (data[position + 2] & 0xc0) == 128) {
                // Example: bytes E2 82 AC give (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
                cArr[count++] = (char) ((data[position] & 0xf) << 12 | (data[position + 1] & 0x3f) << 6
                        | data[position + 2] & 0x3f);
                position += 3;
                continue;
            }
            // Anything left that is not a 110xxxxx lead with a continuation byte inside the range
            // discards the whole result, not just the bad char.
            if ((data[position] & 0xc0) != 192 || position + 1 >= end || (data[position + 1] & 0xc0) != 128) {
                return "";
            }
            // Example: bytes C3 A9 give (3 << 6) | 0x29 = 0xE9.
            cArr[count++] = (char) ((data[position] & 0x1f) << 6 | data[position + 1] & 0x3f);
            position += 2;
        }
        return new String(cArr, 0, count);
    }

    /**
     * Maps the rectangle for a rotated display, then passes the pixels through
     * Animation.transformPixels when any transform bit is set, then draws them with
     * Graphics.drawRGB.
     */
    static final void drawTransformed(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width,
            int height, boolean processAlpha, boolean reservedFlag, int transform, int reservedValue, boolean rotate) {
        // Both the global Config.rotatedDisplay and the per-call rotate argument must be true;
        // otherwise the coordinates and transform are used as given.
        if (Config.rotatedDisplay && rotate) {
            // Rotate the target rectangle for a display turned by a quarter turn.
            int rotatedHeight = height;
            // Adding a quarter turn sets bit 4 on a transform that lacks it. On one that already
            // has bit 4, it clears bit 4 and toggles bits 2 and 1 instead. Example: 0 becomes 4,
            // and 4 becomes 3.
            if ((transform & 4) != 0) {
                rotatedHeight = width;
                int withoutSwap;
                int flippedX;
                if (((withoutSwap = transform & ~4) & 2) != 0) {
                    flippedX = withoutSwap & ~2;
                } else {
                    flippedX = withoutSwap | 2;
                }
                if ((flippedX & 1) != 0) {
                    transform = flippedX & ~1;
                } else {
                    transform = flippedX | 1;
                }
            } else {
                transform |= 4;
            }
            int oldX = x;
            // The rectangle's extent along the old y axis is width when bit 4 was already set and
            // height otherwise. Example: displayHeight 320, y 10, height 20 gives x 290, and y
            // takes the old x.
            x = TileMap.screenHeight - y - rotatedHeight;
            y = oldX;
        }
        if (transform != 0) {
            int savedWidth = 0;
            // When bit 4 is set, the dimensions are rearranged before the transform and the stride
            // becomes the new width. Example: width 30, height 20, scanLength 30 calls
            // transformPixels with 20 by 30 and then draws 20 wide, 30 tall, with scanLength 20.
            if ((transform & 4) != 0) {
                savedWidth = width;
                width = height;
                height = scanLength;
                scanLength = width;
            }
            pixels = TileMap.transformPixels(pixels, width, height, transform, null);
            if ((transform & 4) != 0) {
                height = savedWidth;
            }
        }
        // Clears the Graphics translation and adds it back into x and y, so the pixels land where
        // the plain call below would put them. The translation is then restored so later draws
        // with this Graphics are unaffected.
        if (Config.resetTranslateOnDrawRgb) {
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            graphics.translate(-translateX, -translateY);
            graphics.drawRGB(pixels, offset, scanLength, x + translateX, y + translateY, width, height, processAlpha);
            graphics.translate(translateX, translateY);
            return;
        }
        graphics.drawRGB(pixels, offset, scanLength, x, y, width, height, processAlpha);
    }

    public static final void getRgb(Image image, int[] pixels, int offset, int scanLength, int x, int y, int width,
            int height) {
        image.getRGB(pixels, offset, scanLength, x, y, width, height);
    }

    /**
     * Returns the next free position so calls can be chained through one buffer.
     */
    static int writeByte(byte[] buffer, int position, byte value) {
        buffer[position++] = value;
        return position;
    }

    /* Little-endian. */
    static int writeShort(byte[] buffer, int position, short value) {
        // Low byte first. Example: 0x1234 is written as 0x34, then 0x12.
        buffer[position++] = (byte) value;
        buffer[position++] = (byte) (value >>> 8);
        return position;
    }

    static byte readByte(byte[] buffer, int position) {
        return buffer[position];
    }

    static short readShort(byte[] buffer, int position) {
        // Each byte is masked with 0xff so sign extension cannot spill into the upper bits.
        // Example: FE FF gives 0xFFFE, which the cast turns into -2.
        return (short) (buffer[position++] & 0xff | (buffer[position] & 0xff) << 8);
    }

    static int readInt(byte[] buffer, int position) {
        // Four bytes, lowest first. Example: 01 00 00 80 gives 0x80000001, a negative int.
        return buffer[position++] & 0xff | (buffer[position++] & 0xff) << 8 | (buffer[position++] & 0xff) << 16
                | (buffer[position] & 0xff) << 24;
    }

    static int currentIndex;
    private static boolean initialized;
    private static boolean[] fullscreenMode;
    private static Hashtable hashTable;
    /**
     * Number of strings in the flat string table; stringEnds holds that many plus one offsets.
     */
    private static int stringCount;
    private static byte[] stringBytes;
    /**
     * Cumulative end offsets into stringBytes; entry 0 stays 0, so string i spans stringEnds[i] to
     * stringEnds[i + 1].
     */
    private static int[] stringEnds;
    private static String[] decodedStrings;
    /**
     * Maps a block id passed to loadStringBlock to the slot number read from the block's own data,
     * or -1 when that block is not loaded.
     */
    private static int[] blockSlots;
    private static byte[][] blocks;
    private static int[] indexes;
    /**
     * Per slot, cumulative end offsets into blocks[slot], laid out like stringEnds.
     */
    private static int[][] offsets;
    private static String[][] decodedBlockStrings;
    private static RecordStore store;
    // fillColorSlot:
    /**
     * Slot most recently touched in the cache, so the next miss takes the slot after it.
     */
    private static int[] keys;
    private static int[][] fillColorBuffers;
    private static boolean flagged;
    /**
     * Source height after any quarter-turn swap. Both swaps also use it as a temporary.
     */
    static int effectSourceHeight;
    /**
     * Output width: the raw width, or the unclipped scaled width when scaling runs.
     */
    static int effectOutputWidth;

    /*
     * Reads one serialized value: a header byte (element width in the high nibble, a long length
     * flag in bit 3, the kind in the low bits), the length, then the elements. Kinds above 2 are
     * arrays whose elements are read recursively.
     */
    private static Object readObject(InputStream inputStream) {
        Object result = null;
        try {
            int header;
            // Example: header 0x2A gives element width 2, the long length flag (bit 3) set, and
            // kind 2. That is an int array with a 16-bit length and 32-bit elements.
            int elementSize = (header = read8(inputStream)) >> 4;
            int kind = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = read16(inputStream);
            } else {
                length = read8(inputStream);
            }
            // Kind 0 reads bytes, kind 1 shorts, kind 2 ints; kinds 3 to 7 are arrays of nested
            // values.
            switch (kind) {
                case 0: {
                    byte[] bytes = new byte[length];
                    for (int k = 0; k < length; k++) {
                        bytes[k] = (byte) read8(inputStream);
                    }
                    result = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[length];
                    if (elementSize == 0) {
                        for (int k = 0; k < length; k++) {
                            // With element width 0, each value is one byte sign-extended by the
                            // (byte) cast; 0xFF becomes -1.
                            shorts[k] = (byte) read8(inputStream);
                        }
                    } else {
                        for (int k = 0; k < length; k++) {
                            shorts[k] = (short) read16(inputStream);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2: {
                    int[] ints = new int[length];
                    if (elementSize == 0) {
                        for (int k = 0; k < length; k++) {
                            ints[k] = (byte) read8(inputStream);
                        }
                    } else if (elementSize == 1) {
                        for (int k = 0; k < length; k++) {
                            // The (short) cast sign-extends each 16-bit value into the int.
                            ints[k] = (short) read16(inputStream);
                        }
                    } else {
                        for (int k = 0; k < length; k++) {
                            ints[k] = read32(inputStream);
                        }
                    }
                    result = ints;
                    break;
                }
                default: {
                    Object[] items;
                    // The low two bits pick the element base type: 0 is byte, 1 is short, 2 and 3
                    // are int. Element width 2 makes each element a one-dimensional array, and any
                    // other width makes it a two-dimensional array.
                    switch (kind & 3) {
                        case 0: {
                            if (elementSize == 2) {
                                items = new byte[length][];
                                break;
                            }
                            items = new byte[length][][];
                            break;
                        }
                        case 1: {
                            if (elementSize == 2) {
                                items = new short[length][];
                                break;
                            }
                            items = new short[length][][];
                            break;
                        }
                        default: {
                            if (elementSize == 2) {
                                items = new int[length][];
                                break;
                            }
                            items = new int[length][][];
                            break;
                        }
                    }
                    for (int k = 0; k < length; k++) {
                        // If a nested value's type does not fit the array created above, the store
                        // throws. The catch below then leaves the whole result null, because
                        // result is assigned only after every element is read.
                        items[k] = readObject(inputStream);
                    }
                    result = items;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static int read8(InputStream inputStream) throws IOException {
        // Only real bytes are counted; the -1 returned at the end of the stream leaves bytesRead
        // unchanged.
        int read = inputStream.read();
        if (read >= 0) {
            bytesRead++;
        }
        return read;
    }

    private static int read16(InputStream inputStream) throws IOException {
        return (read8(inputStream) & 255) | ((read8(inputStream) & 255) << 8);
    }

    private static int read32(InputStream inputStream) throws IOException {
        return (read8(inputStream) & 255) | ((read8(inputStream) & 255) << 8)
                | ((read8(inputStream) & 255) << 16 | (read8(inputStream) & 255) << 24);
    }

    /* Fills the buffer from its start; the offset argument is not used. */
    private static int readFully(InputStream inputStream, byte[] bArr, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                // read may return fewer bytes than asked, so the loop keeps asking for what
                // remains. Any exception ends the loop silently.
                int read = inputStream.read(bArr, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {
        }
        // bytesRead and the return value both use the requested length, whatever the loop actually
        // read.
        bytesRead += length;
        return length;
    }

    private static int readStringTable(InputStream inputStream) {
        if (Config.stringBlocks) {
            int block = 0;
            try {
                // Block layout: one byte slot number, a 32-bit string count, count cumulative
                // 32-bit end offsets, then the string bytes. Example: count 3 with offsets 4, 9, 9
                // gives strings of 4, 5 and 0 bytes.
                block = read8(inputStream);
                indexes[block] = read32(inputStream);
                // Caps the count at 2^stringBlockBits so every index fits the low bits of a string
                // id.
                if (indexes[block] > (1 << Config.stringBlockBits)) {
                    indexes[block] = (1 << Config.stringBlockBits);
                }
                offsets[block] = new int[(indexes[block] + 1)];
                for (int k = 1; k < indexes[block] + 1; k++) {
                    offsets[block][k] = read32(inputStream);
                }
                // The last cumulative offset is the total size of the string bytes.
                blocks[block] = new byte[offsets[block][indexes[block]]];
                readFully(inputStream, blocks[block], 0, blocks[block].length);
            } catch (Exception e) {
            }
            // Returns the slot number found in the data, not the block id the caller asked for.
            return block;
        }
        try {
            // Flat layout: a 32-bit count, count cumulative 32-bit end offsets, then the bytes.
            stringEnds = new int[(stringCount = read32(inputStream)) + 1];
            for (int k = 1; k < stringCount + 1; k++) {
                stringEnds[k] = read32(inputStream);
            }
            stringBytes = new byte[stringEnds[stringCount]];
            readFully(inputStream, stringBytes, 0, stringBytes.length);
        } catch (Exception e) {
        }
        // Bytes consumed: the data plus 4 bytes for the count and 4 per offset. Example: count 3
        // with 9 data bytes gives 9 + 16 = 25.
        return stringBytes.length + (stringCount + 1 << 2);
    }

    private static void loadBlock(String resourceName, int blockId) {
        if (Config.stringBlocks) {
            // Frees what this block id held before, or the whole flat table, before any new data
            // is read.
            releaseBlock(blockId);
        } else {
            clearStrings();
        }
        setResource(resourceName);
        seekToBlock(blockId);
        if (Config.stringBlocks) {
            // Allocated on the first block load only; every id starts at -1, meaning not loaded.
            if (blockSlots == null) {
                blockSlots = new int[Config.stringBlockCount];
                for (int k = 0; k < Config.stringBlockCount; k++) {
                    blockSlots[k] = -1;
                }
                blocks = new byte[Config.stringBlockCount][];
                offsets = new int[Config.stringBlockCount][];
                indexes = new int[Config.stringBlockCount];
                if (Config.cacheStrings) {
                    decodedBlockStrings = new String[Config.stringBlockCount][];
                }
            }
            if (Config.compressionEnabled && compressed) {
                byte[] data = readCompressedBlock(blockId);
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                // Records which slot the data filled, so releaseBlock and later loads can find it
                // from the block id.
                blockSlots[blockId] = readStringTable(input);
            } else {
                blockSlots[blockId] = readStringTable(inputStream);
            }
            resetStream();
            if (Config.cacheStrings) {
                // With caching on, the strings are decoded now and the raw bytes for that slot are
                // dropped.
                materializeBlock(blockSlots[blockId]);
                return;
            }
        } else {
            if (Config.compressionEnabled && compressed) {
                byte[] data = readCompressedBlock(blockId);
                ByteArrayInputStream input;
                readStringTable(input = new ByteArrayInputStream(data));
            } else {
                readStringTable(inputStream);
            }
            resetStream();
            if (Config.cacheStrings) {
                materializeStrings();
            }
        }
    }

    static String getText(int id) {
        if (Config.stringBlocks) {
            // A string id keeps the block in its high bits and the index in its low
            // stringBlockBits bits. Example: with 8 bits, id 0x0305 is block 3, index 5.
            int block = id >> Config.stringBlockBits;
            int index = id & (1 << Config.stringBlockBits) - 1;
            // Cached String arrays are used first; without them the string is decoded from the raw
            // bytes each time.
            if (Config.cacheStrings && decodedBlockStrings != null && decodedBlockStrings[block] != null) {
                return decodedBlockStrings[block][index];
            }
            try {
                int length;
                // A zero length returns null, so an empty string and a missing entry look the same
                // to callers.
                if ((length = offsets[block][index + 1] - offsets[block][index]) == 0) {
                    return null;
                }
                // With Config.customUtf8 and the encoding "UTF-8", decoding goes through
                // decodeUtf8; any other encoding uses the platform String constructor.
                if (Config.customUtf8) {
                    if (!encoding.equals("UTF-8")) {
                        return new String(blocks[block], offsets[block][index], length, encoding);
                    }
                    return decodeUtf8(blocks[block], offsets[block][index], length);
                }
                return new String(blocks[block], offsets[block][index], length, encoding);
            } catch (Exception e) {
                return null;
            }
        }
        if (Config.cacheStrings && decodedStrings != null) {
            return decodedStrings[id];
        }
        try {
            int length;
            if ((length = stringEnds[id + 1] - stringEnds[id]) == 0) {
                return null;
            }
            String str;
            if (Config.customUtf8) {
                if (!encoding.equals("UTF-8")) {
                    str = new String(stringBytes, stringEnds[id], length, encoding);
                } else {
                    str = decodeUtf8(stringBytes, stringEnds[id], length);
                }
            } else {
                str = new String(stringBytes, stringEnds[id], length, encoding);
            }
            return str;
        } catch (Exception e) {
            return null;
        }
    }

    private static void materializeStrings() {
        if (Config.stringBlocks) {
            for (int i = 0; i < Config.stringBlockCount; i++) {
                materializeBlock(i);
            }
            return;
        }
        // The loop calls getText before decodedStrings is set, so each call decodes from stringBytes
        // rather than from the cache being built.
        String[] strArr = new String[stringCount];
        for (int i2 = 0; i2 < stringCount; i2++) {
            strArr[i2] = getText(i2);
        }
        decodedStrings = strArr;
        // After caching, the raw offsets and bytes are no longer needed.
        stringEnds = null;
        stringBytes = null;
        if (Config.gcAfterLoad) {
            System.gc();
        }
    }

    private static void materializeBlock(int block) {
        if (Config.stringBlocks) {
            // An empty slot is skipped, leaving its cache entry null.
            if (indexes[block] == 0) {
                return;
            }
            String[] strArr = new String[indexes[block]];
            for (int k = 0; k < indexes[block]; k++) {
                // Rebuilds the full string id from the slot and index, the reverse of the split in
                // getText. Example: with 8 bits, slot 2 and index 7 give 519. decodedBlockStrings[block]
                // is set only after the loop, so these calls read the raw bytes.
                strArr[k] = getText(k + (block << Config.stringBlockBits));
            }
            decodedBlockStrings[block] = strArr;
            offsets[block] = null;
            blocks[block] = null;
            if (Config.gcAfterLoad) {
                System.gc();
            }
        }
    }

    private static void clearStrings() {
        if (Config.stringBlocks) {
            for (int i = 0; i < Config.stringBlockCount; i++) {
                releaseBlock(i);
            }
            return;
        }
        if (decodedStrings != null) {
            // Each entry is cleared before the array is dropped; the count is then reset to 0 so
            // getText sees an empty table.
            for (int i2 = 0; i2 < stringCount; i2++) {
                decodedStrings[i2] = null;
            }
            decodedStrings = null;
        }
        stringEnds = null;
        stringBytes = null;
        stringCount = 0;
    }

    private static void releaseBlock(int blockId) {
        // A null blockSlots means no block has been loaded yet, so there is nothing to free.
        if (Config.stringBlocks && blockSlots != null) {
            int block;
            if ((block = blockSlots[blockId]) == -1) {
                return;
            }
            if (Config.cacheStrings && decodedBlockStrings[block] != null) {
                for (int k = 0; k < indexes[block]; k++) {
                    decodedBlockStrings[block][k] = null;
                }
                decodedBlockStrings[block] = null;
            }
            offsets[block] = null;
            blocks[block] = null;
            indexes[block] = 0;
            // Marking the id -1 makes a second release of the same block return early.
            blockSlots[blockId] = -1;
        }
    }

    /* Groups the digits by thousands with the separator used by the given format. */
    static String formatNumber(int number, int format) {
        String str;
        // Anything below 1000, including every negative number, is returned without grouping.
        if (number < 1000) {
            return "" + number;
        }
        switch (format) {
            case 0:
            case 7:
            case 8:
            case 9:
            case 15:
            case 17:
                str = ",";
                break;
            case 1:
            case 3:
            case 5:
            case 16:
                str = ".";
                break;
            case 2:
            case 4:
            case 6:
            case 10:
                // These formats group only from 10000 up. Example: 5000 gives "5000", but 12345
                // gives "12 345".
                if (number >= 10000) {
                    str = " ";
                    break;
                } else {
                    str = "";
                    break;
                }
            case 11:
            case 14:
                if (number >= 10000) {
                    str = ".";
                    break;
                } else {
                    str = "";
                    break;
                }
            case 12:
            case 13:
                str = " ";
                break;
            // An unknown format code returns the plain number.
            default:
                return "" + number;
        }
        String newres = "";
        // Takes the lowest three digits and prepends each group zero-padded to three digits.
        int group = number % 1000 < 0 ? -(number % 1000) : number % 1000;
        int rest = number / 1000;
        while (group != 0 || rest != 0) {
            if (group < 10) {
                newres = "00" + (group < 0 ? -group : group) + newres;
            } else if (group < 100) {
                newres = "0" + (group < 0 ? -group : group) + newres;
            } else {
                newres = (group < 0 ? -group : group) + newres;
            }
            group = rest % 1000;
            // While higher groups remain, a separator is added before the group just written. When
            // only the top group is left, it goes in unpadded and the loop ends. Example with ",":
            // 1234567 gives "567", then ",567", then "234,567", then "1,234,567"; 1000 gives
            // "000", then "1,000".
            if ((rest /= 1000) != 0) {
                newres = str + newres;
                continue;
            }
            if (group != 0) {
                newres = group + str + newres;
                group = 0;
            }
        }
        return newres;
    }

    private static void closeStore() {
        // Close errors are ignored, and the field is always cleared so the next openStore starts
        // fresh.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            store = null;
        }
    }

    private static void openStore(String str) throws RecordStoreException {
        // The true argument creates the store if it does not exist.
        store = RecordStore.openRecordStore(str, true);
    }

    static byte[] loadBytes(String str) {
        String password = "";
        byte[] key = null;
        if (!"".equals(password) && password != null) {
            key = password.getBytes();
        }
        return readRecords(str, key);
    }

    private static byte[] readRecords(String filename, byte[] encryptKey) {
        // A chunk size of zero or less means all the data lives in record 1 of one store named
        // exactly as given.
        if (Config.recordChunkSize <= 0) {
            return readSingleRecord(filename, encryptKey);
        }
        boolean stop = false;
        int recordIndex = 0;
        int totalBytes = 0;
        try {
            while (!stop) {
                // Probes filename0, filename1 and so on, adding up the sizes of their record 1.
                // The first store with no records ends the count. Opening creates each probed
                // store, so the first missing one remains as an empty store.
                openStore(filename + recordIndex);
                if (store.getNumRecords() > 0) {
                    totalBytes += store.getRecordSize(1);
                    recordIndex++;
                } else {
                    stop = true;
                }
                closeStore();
            }
        } catch (Exception e) {
        }
        // No stored bytes, or an error before the first size is read, returns null.
        if (totalBytes <= 0) {
            return null;
        }
        byte[] fullData = new byte[totalBytes];
        int offset = 0;
        for (int i2 = 0; i2 < recordIndex; i2++) {
            byte[] recordData = readSingleRecord(filename + i2, encryptKey);
            // Chunks are copied in index order, so they are joined back in the order saveBytes
            // wrote them.
            System.arraycopy(recordData, 0, fullData, offset, recordData.length);
            offset += recordData.length;
        }
        return fullData;
    }

    private static byte[] readSingleRecord(String str, byte[] key) {
        byte[] bArr = null;
        try {
            openStore(str);
            // Only record 1 is read; an empty store or a RecordStore error returns null.
            if (store.getNumRecords() > 0) {
                bArr = store.getRecord(1);
            }
        } catch (RecordStoreException e) {
            bArr = null;
        }
        closeStore();
        return bArr;
    }

    static void saveBytes(String str, byte[] bArr) {
        String password = "";
        byte[] data = bArr;
        String filename = str;
        byte[] key = null;
        if (!"".equals(password) && password != null) {
            key = password.getBytes();
        }
        int remaining = data.length;
        // Example: 250 bytes with chunk size 100 write 100, 100 and 50 bytes to stores filename0,
        // filename1 and filename2.
        if (Config.recordChunkSize > 0) {
            // Large data is split over consecutive stores named filename0, filename1, ...
            int offset = 0;
            int chunk = 0;
            while (remaining > 0) {
                int size = Config.recordChunkSize < remaining ? Config.recordChunkSize : remaining;
                writeRecord(filename + chunk, data, offset, size, key);
                // The full chunk size is added even on the last, shorter chunk; that only drives
                // remaining to zero or below, which ends the loop.
                offset += Config.recordChunkSize;
                remaining -= Config.recordChunkSize;
                chunk++;
            }
            // readRecords joins stores until the first empty one, so a store left after the last
            // chunk by a longer save is deleted.
            try {
                RecordStore.deleteRecordStore(filename + chunk);
            } catch (RecordStoreException e) {
            }
            return;
        }
        writeRecord(filename, data, 0, remaining, key);
    }

    private static void writeRecord(String filename, byte[] data, int offset, int size, byte[] encryptKey) {
        try {
            openStore(filename);
            // Overwrites record 1 when it exists; otherwise adds the first record, which in a new
            // store gets id 1. Failures are silently ignored.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, offset, size);
            } else {
                store.addRecord(data, offset, size);
            }
        } catch (RecordStoreException e) {
        }
        closeStore();
    }

    /* Finds the cache slot holding the key, or takes the next slot and fills it with the key. */
    public static void setFillColor(int key) {
        // Both arrays are created on first use with Config.cacheSlots entries.
        if (keys == null) {
            keys = new int[Config.cacheSlots];
            fillColorBuffers = new int[Config.cacheSlots][];
        }
        int k = 0;
        int found;
        while (true) {
            // A linear scan; found stays -1 when no slot holds the key.
            if (k >= keys.length) {
                found = -1;
                break;
            }
            if (keys[k] == key) {
                found = k;
                break;
            }
            k++;
        }
        int slot = found;
        if (found == -1 || fillColorBuffers[found] == null) {
            // On a miss, takes the slot after the last one touched, wrapping modulo the slot
            // count. Example: 4 slots with fillColorSlot at 1 take slot 2.
            slot = ++fillColorSlot % Config.cacheSlots;
            keys[slot] = key;
            if (fillColorBuffers[slot] == null) {
                // A slot's buffer of cacheBlockSize squared ints is created once and reused when
                // the slot is taken again.
                fillColorBuffers[slot] = new int[Config.cacheBlockSize * Config.cacheBlockSize];
            }
            int remaining = Config.cacheBlockSize * Config.cacheBlockSize;
            // Fills the whole buffer with the key, counting down from the last entry to index 0.
            while (remaining > 0) {
                int[] buffer = fillColorBuffers[slot];
                remaining--;
                buffer[remaining] = key;
            }
        }
        // Set on hits as well as misses, so the next miss follows whichever slot was used last.
        fillColorSlot = slot;
    }

    // Asks the VM to free memory between loading steps.
    static void collectGarbage() {
        System.gc();
    }

    // Debug-log hook called after a discarded message; it does nothing in this build.
    static void reportError() {
    }

    // The members below are called from Cinematic, DialogBox and GameSaveData; no piece wrote them.

    // True while the player has a partner unit (player.target), whose position a checkpoint keeps.
    static boolean hasPartner() {
        return Unit.player != null && Unit.player.target != null;
    }

    // Last step of a checkpoint restore: the level is drawn again on the next frame.
    static void refreshDisplay() {
        needsRedraw = true;
    }

    // The script's stage-complete command: the level ends as won.
    static void finishStage() {
        stageWon = true;
    }

    // Cinematic's timed choice locks its answer while a dialog box is still open.
    static boolean isDialogBusy() {
        return activeDialog != null;
    }

    // Cinematic calls with no Game member of that role in any piece; what they did is not
    // recoverable from the callers, so they keep the script running unchanged.
    static boolean isSkipPressed() {
        return false;
    }

    static boolean isCameraLocked() {
        return false;
    }

    static void resetScene() {
    }

    static void refresh() {
    }

    static void setColor(byte red, byte green, byte blue) {
    }

    // Script op 115 waits on waitObject while waitCounter is 0 or more; beginWait leaves nothing
    // to wait for, so the script moves on at its next step.
    static Object waitObject;
    static int waitCounter = -1;

    static void beginWait() {
        waitObject = activeMessage;
        waitCounter = -1;
    }

    // A tap that DialogBox turns into a key: the mask counts as pressed this frame and as held,
    // the way Game.6 turns a tap on the action square into key 16416.
    static void pressKey(int mask) {
        framePressedKeys |= mask;
        keyMask |= mask;
    }

    // The members below are called from PlayerCharacter; no piece wrote them.

    // While Game.6's startCutsceneMode() (the freeze, flag enabled; Cinematic command 13) holds the game, the player runs Unit's plain
    // behaviour instead of its own control code.
    static boolean useBaseBehaviour() {
        return enabled;
    }

    // PlayerCharacter's names for the sound cue that Game.5 declares as playEffect and for the
    // new-press test that Game.6 declares as isKeyPressedNow; the forwarders keep the first
    // commit's calls as they stand.
    static void playSound(int sound) {
        playEffect(sound);
    }

    static boolean keyTapped(int key) {
        return isKeyPressedNow(key);
    }

    // Flags PlayerCharacter reads or sets. startLevel sets gameStarted and zeroes gameTicks, which
    // counts the updates of play (screen 10). Nothing in the Game pieces sets the others, so they
    // keep their defaults (the player is never held by lastBoss); cameraReset is never read.
    static boolean lastBoss;
    static boolean slowMotion;
    static boolean cameraReset;
    static boolean randomInput;
    static boolean gameStarted;
    static boolean focusUnit;
    static int gameTicks;

    // Brightness of the beam special's screen flash, cycled by PlayerCharacter.
    static int flashLevel;

    // Draws the flash as a white layer whose alpha is level (nothing at 0 or below).
    static void drawFlash(Graphics g, int level) {
        if (level > 0) {
            setFillColor((level > 255 ? 255 : level) << 24 | 0xFFFFFF);
            fillAlphaRect(g, 0, 0, screenWidth, screenHeight);
        }
    }

    // A hook with no Game member of that role in any piece; it does nothing.
    static void onGrab() {
    }

    // The player's hits in a row (GameSaveData.hitStreak, counted by Unit where a hit of the
    // player lands) break when the player takes hold of a zone it climbs (states 8, 10 and 12 begin).
    static void resetCombo() {
        GameSaveData.hitStreak = 0;
    }

    // The player pulled into a unit (state 73) is drawn shrinking: value is its scale in percent,
    // from 100 down to 10.
    static void drawPlayerScaled(Graphics g, PlayerCharacter player, int value) {
        player.anims.drawFrameScaled(g, player.kind, player.animStep, player.x, player.y, player.transformFlags, value);
    }
/*
 * Renders tiled regions and outlines, and applies per-pixel ARGB effects to sprite arrays. It also
 * keeps a small table of effect parameters with bit flags that record which effect ids are on. The
 * pixel routines read a source int array and write a destination array, and several of them set
 * effectUsesAlpha when their output can hold non-opaque alpha. Each effect id owns one row of
 * effectParams: resetEffect restores a row's defaults, and enableEffect and disableEffect toggle
 * that id's bit in effectFlags, and in offscreenEffectFlags for ids 0–4. Drawing goes through oriented clip getters
 * and drawTransformed, whose last flag is false in mirrored mode.
 */


	/**
	 * fillAlphaRect always paints with the row fillColorBuffers[fillColorSlot], so fillColorSlot must index a filled
	 * buffer before it is called.
	 */
	// buffers is fillColorBuffers, filled by setFillColor (touchCache in the notes; Game.15.java); drawTiledRegion is fillAlphaRect;
	// resetFeature is resetEffect. fillColorSlot is declared in Game.java
	
	// offscreenEffectFlags, effectFlags and effectParams: declared in Game.java
	/**
	 * Bit set indexed by effect id; bit n is set by enableEffect(n) and cleared by
	 * disableEffect(n).
	 */
	/**
	 * One row of parameters per effect id; resetEffect writes the defaults, and the effect
	 * methods read them, for example row 10 for the light band and row 13 for the value getters.
	 */
	
    private static boolean newBestTimeDialogEnabled;

	
    public static void fillAlphaRect(Graphics graphics, int regionX, int regionY, int regionWidth, int regionHeight) {
        // Works out the intersection of the requested region and the current clip, draws only
        // inside it, and restores the saved clip before returning.
        int savedClipX = getOrientedClipX(graphics, true);
        int savedClipY = getOrientedClipY(graphics, true);
        int savedClipW = getOrientedClipWidth(graphics, true);
        int savedClipH = getOrientedClipHeight(graphics, true);
        int clipRight = savedClipX + savedClipW;
        int clipBottom = savedClipY + savedClipH;
        int clipLeft = regionX > savedClipX ? regionX : savedClipX;
        int clipTop = regionY > savedClipY ? regionY : savedClipY;
        // Here clipWidth and clipHeight hold the right and bottom edges of the intersection; the
        // next two lines turn them into sizes.
        int clipWidth = regionX + regionWidth < clipRight ? regionX + regionWidth : clipRight;
        int clipHeight = regionY + regionHeight < clipBottom ? regionY + regionHeight : clipBottom;
        clipWidth -= clipLeft;
        clipHeight -= clipTop;
        // An empty or negative intersection leaves the clip untouched and draws nothing.
        if (clipWidth <= 0 || clipHeight <= 0) {
            return;
        }
        setClip(graphics, clipLeft, clipTop, clipWidth, clipHeight, true);
        // In mirrored mode the rectangle is rotated into buffer space: x becomes TileMap.height -
        // y - h, y becomes the old x, and width and height swap.
        if (Config.rotatedDrawing) {
            int temp = clipLeft; // must store the original x
            clipLeft = TileMap.screenHeight - clipTop - clipHeight;
            clipTop = temp;
            temp = clipWidth; // swap width and height
            clipWidth = clipHeight;
            clipHeight = temp;
        }

        // An area under one tile is drawn in a single call sized to the clip; for example, with
        // tileSize 16 a 10x10 clip (100 < 256) takes this path.
        if (clipWidth * clipHeight < Config.tileSize * Config.tileSize) {
            if (Config.rotatedDrawing) {
                drawTransformed(graphics, fillColorBuffers[fillColorSlot], 0, clipWidth, clipLeft, clipTop, clipWidth, clipHeight, true, true, 0, -1, false);
            }
            else {
                drawTransformed(graphics, fillColorBuffers[fillColorSlot], 0, clipWidth, clipLeft, clipTop, clipWidth, clipHeight, true, true, 0, -1, true);
            }
        }
        else {
            int rightEdge = clipLeft + clipWidth;
            int bottomEdge = clipTop + clipHeight;
            // Steps whole tiles from the clip origin; the last column and row may reach past the
            // edge, but the clip set above trims them.
            for (int x = clipLeft; x < rightEdge; x = x + Config.tileSize) {
                for (int y = clipTop; y < bottomEdge; y += Config.tileSize) {
                    if (Config.rotatedDrawing) {
                        drawTransformed(graphics, fillColorBuffers[fillColorSlot], 0, Config.tileSize, x, y, Config.tileSize, Config.tileSize, true, true, 0, -1, false);
                    } else {
                        drawTransformed(graphics, fillColorBuffers[fillColorSlot], 0, Config.tileSize, x, y, Config.tileSize, Config.tileSize, true, true, 0, -1, true);
                    }
                }
            }
        }
        // Restores the clip saved on entry so later drawing by the caller is not confined to this
        // region.
        setClip(graphics, savedClipX, savedClipY, savedClipW, savedClipH, true);
    }

    static void drawAlphaFrame(Graphics graphics, int x, int y, int width, int height, int alpha) {
        // The alpha argument is a packed ARGB value: the low 24 bits give the line colour and the
        // top byte the alpha passed to every edge.
        int color = alpha & 0xFFFFFF;
        alpha = alpha >>> 24; // top byte holds the alpha
        drawLine(graphics, x + 1, y, x + width, y, color, alpha, alpha);
        drawLine(graphics, x, y, x, y + height, color, alpha, alpha);
        drawLine(graphics, x + width, y + height, x + width, y, color, alpha, alpha);
        drawLine(graphics, x + width + 1, y + height, x, y + height, color, alpha, alpha);
    }

	/**
	 * Adds source RGB to destination RGB per channel with saturation, and replaces the destination
	 * alpha with the low byte of alpha.
	 */
	private static final void blendAdditive(int[] src, int sourceYStart, int sourceXStart, int sourceStride, int[] dst, int destYStart, int destYStep, int destYEnd, int width, int step, int alpha) {
		final int ALPHA_MASK = 0xFF;
		final int RED_MASK = 0xFF0000;
		final int GREEN_MASK = 0xFF00;
		final int BLUE_MASK = 0xFF;
		int i = 0;
		alpha &= ALPHA_MASK;
		alpha <<= 24;
		// destY must reach destYEnd exactly by steps of destYStep, since the test is != rather
		// than <.
		for (int destY = destYStart; destY != destYEnd; destY += destYStep) {
			int sourceX = sourceYStart + sourceXStart;
			// Counts from width down to 0, so each row handles width + 1 pixels; the destination
			// index i runs on across rows and is never reset.
			for (int x2 = width; x2 >= 0; x2--) {
				int sourceColor = src[sourceX];
				int dest = dst[i];
				int r = sourceColor & RED_MASK;
				int g = sourceColor & GREEN_MASK;
				int b = sourceColor & BLUE_MASK;
				int dr = dest & RED_MASK;
				int dg = dest & GREEN_MASK;
				int db = dest & BLUE_MASK;
				// Channels stay in place in their masks, so the sums are compared with the mask
				// itself; for example red 0xC0 plus 0x80 gives 0x140 in the red byte, above
				// 0xFF0000, and is clamped to 0xFF.
				if ((r = r + dr) > RED_MASK) {
					r = RED_MASK;
				}
				if ((g = g + dg) > GREEN_MASK) {
					g = GREEN_MASK;
				}
				if ((b = b + db) > BLUE_MASK) {
					b = BLUE_MASK;
				}
				dst[i] = alpha | r | g | b;
				sourceX += step;
				i++;
			}
			sourceYStart += sourceStride;
		}
	}

	// each channel becomes dest + source * dest / 64, clamped to 255
	private static final void blendModulate(int[] src, int sourceYStart, int sourceXStart, int sourceStride, int[] dst, int destYStart, int destYStep, int destYEnd, int width, int step, int alpha) {
		int i = 0;
		alpha &= 0xFF;
		alpha <<= 24;
		for (int destY = destYStart; destY != destYEnd; destY += destYStep) {
			int sourceX = sourceYStart + sourceXStart;
			for (int x2 = width; x2 >= 0; x2--) {
				int sourceColor = src[sourceX];
				int dest = dst[i];
				int r = sourceColor >> 16 & 0xFF;
				int g = sourceColor >> 8 & 0xFF;
				int b = sourceColor & 0xFF;
				int dr = dest >> 16 & 0xFF;
				int dg = dest >> 8 & 0xFF;
				int db = dest & 0xFF;
				// Example: source 32 over destination 100 gives (32*100 >> 6) + 100 = 50 + 100 =
				// 150.
				if ((r = (r * dr >> 6) + dr) > 0xFF) {
					r = 0xFF;
				}
				if ((g = (g * dg >> 6) + dg) > 0xFF) {
					g = 0xFF;
				}
				if ((b = (b * db >> 6) + db) > 0xFF) {
					b = 0xFF;
				}
				dst[i] = alpha | r << 16 | g << 8 | b;
				sourceX += step;
				i++;
			}
			sourceYStart += sourceStride;
		}
	}

    // copies the red channel into green and blue, optionally resetting the alpha
    private static final int[] convertToGray(int[] src, int[] dst, int length, int gray, int intensity, boolean fillRedGreen, boolean fillBlackAlpha) {
        final int RED_MASK = 0xFF;
        final int GREEN_MASK = 0xFF;
        final int BLUE_MASK = 0xFF;
        final int FULL_ALPHA = 255;
        // A negative intensity keeps the source alpha and red bytes and only changes green and
        // blue; a non-negative intensity also sets the alpha.
        if (intensity < 0) {
            if (gray <= 0) {
                while (length != 0) {
                    length--;
                    int color = src[length];
                    color >>= 16;
                    color &= RED_MASK;
                    color &= 0xFF;
                    dst[length] = src[length] & 0xFFFF0000 | color << 8 | color;
                }
            } else if (gray < 255) {
                while (length != 0) {
                    length--;
                    int color = src[length];
                    color >>= 16;
                    color &= RED_MASK;
                    dst[length] = src[length] & 0xFFFF0000;
                    int green = color + (gray * (((src[length] >> 8) & GREEN_MASK) - color) >> 8);
                    dst[length] |= ((green) & BLUE_MASK) << 8;
                    int blue = color + (gray * (((src[length]) & BLUE_MASK) - color) >> 8);
                    dst[length] |= (blue) & 0xFF;
                }
            } else {
                // With gray at 255 or more the source array itself is returned and dst is not
                // written.
                dst = src;
            }
        }
        else {
            effectUsesAlpha = true;

            // Scales the source alpha by intensity/256; the RGB bytes all take the red value.
            if (fillBlackAlpha) {
                while (length != 0) {
                    length--;
                    int color = src[length];
                    color >>= 16;
                    color &= RED_MASK;
                    color &= GREEN_MASK;
                    dst[length] = (((((src[length] >>> 24) * intensity) >> 8) & FULL_ALPHA) << 24)
                        | (color << 16);
					dst[length] |= (color << 8);
					dst[length] |= color;
                }
            } else if (fillRedGreen) {
                intensity <<= 24;
                while (length != 0) {
                    length--;
                    // Pixels whose red and blue bytes are both 0xFF become fully transparent zero;
                    // all others take intensity as alpha.
                    if ((src[length] & (0xff00ff)) != 0xff00ff) {
                        int color = src[length];
                        color >>= 16;
                        color &= RED_MASK;
                        color &= GREEN_MASK;
                        dst[length] = intensity | (color << 16);
						dst[length] |= (color << 8);
						dst[length] |= (color);
                    } else {
						dst[length] = 0;
					}
                }
            } else {
                intensity <<= 24;
                while (length != 0) {
                    length--;
                    int color = src[length];
                    color >>= 16;
                    color &= RED_MASK;
                    color &= GREEN_MASK;
                    dst[length] = intensity | (color << 16);
					dst[length] |= (color << 8);
					dst[length] |= color;
                }
            }
        }
        return dst;
    }

	/**
	 * Clamps alpha to 0..255 first, then picks one of three modes; every mode writes RGB unchanged
	 * and sets effectUsesAlpha.
	 */
	private static final int[] scaleAlpha(int[] src, int[] dst, int length, int alpha, boolean keepTransparent, boolean multiply) {
        final int ALPHA_MASK = 0xFF;
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
		alpha &= ALPHA_MASK;
		if (multiply) {
			// Multiplies each pixel's alpha by alpha/256, e.g. 255 with alpha 128 gives 127;
			// pixels with zero alpha become 0 in full.
			while (length > 0) {
				length--;
				int sourceAlpha = src[length] >>> 24;
				if (sourceAlpha != 0) {
					int color = (sourceAlpha * alpha) >> 8;
					color &= 255;
					color <<= 24;
					dst[length] = src[length] & 16777215 | color;
				} else {
					dst[length] = 0;
				}
			}
		} else if (keepTransparent) {
			alpha <<= 24;
			while (length > 0) {
				length--;
				if ((src[length] & 0xff000000) != 0) {
					dst[length] = src[length] & 16777215 | alpha;
				} else {
					dst[length] = 0;
				}
			}
		} else {
			alpha <<= 24;
			while (length > 0) {
				length--;
				dst[length] = src[length] & 16777215 | alpha;
			}
		}
		effectUsesAlpha = true;
        return dst;
	}

	// draws the sprite, then builds a vertical light band over its opaque pixels
	private static final int[] applyShadeEffect(Graphics g, int[] src, int[] dst, int x, int y, int width, int height, boolean scaleSourceAlpha) {
		if (Config.effect10Enabled) {
			// Row 10 holds the band position, width, RGB colour, a centring flag and an alpha bit
			// depth; maxAlpha is 2^shift - 1, which is 255 with the default shift of 8.
			int bandX = effectParams[10][1];
			int bandWidth = effectParams[10][2];
			int color = effectParams[10][3] & 0xFFFFFF;
			int shift = effectParams[10][5];
			int maxAlpha = (1 << shift) - 1;
			int index = 0;
			// When the flag is set, the band position is taken as a centre in screen space and
			// moved to the band's left edge in sprite-local columns.
			if (effectParams[10][4] != 0) {
				bandX = bandX - x - (bandWidth >> 1);
			}
			drawShadedSprite(g, src, 0, width, x, y, width, height, true);
			if (!scaleSourceAlpha) {
				// dst is filled row-major with width * height pixels; only opaque-alpha pixels
				// strictly inside the band get alpha, which falls off linearly from the band
				// centre.
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int bandAlpha = 0;
						if (col > bandX && col < bandX + bandWidth && (src[index] & 0xFF000000) != 0) {
							// Example with width 40 and shift 8: half is 20, and a column 10 from
							// the centre gets 255 - ((10 << 8) - 1) / 20 = 255 - 127 = 128.
							bandAlpha = maxAlpha - (((col - (bandX + (bandWidth >> 1)) < 0 ? -(col - (bandX + (bandWidth >> 1))) : col - (bandX + (bandWidth >> 1))) << shift) - 1) / (bandWidth >> 1);
						}
						dst[index] = (bandAlpha & 0xFF) << 24 | color;
						index++;
					}
				}
			} else {
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int bandAlpha = 0;
						if (col > bandX && col < bandX + bandWidth && (src[index] & 0xFF000000) != 0) {
							bandAlpha = maxAlpha - ((col - (bandX + (bandWidth >> 1)) < 0 ? -(col - (bandX + (bandWidth >> 1))) : col - (bandX + (bandWidth >> 1))) << shift) / (bandWidth >> 1);
						}
						// This branch also multiplies the band alpha by the source alpha over 256,
						// so half-transparent source pixels give a fainter band.
						dst[index] = ((src[index] >>> 24) * bandAlpha >> 8 & 0xFF) << 24 | color;
						index++;
					}
				}
			}
			effectUsesAlpha = true;
			return dst;
		}
		// Returns null when effect 10 is disabled, so callers must check before using the result.
		return null;
	}

	/**
	 * Paints every pixel whose alpha is non-zero with color and copies fully transparent pixels
	 * unchanged; returns null when effect 14 is disabled.
	 */
	private static final int[] replaceTransparent(int[] src, int[] dst, int length, int color) {
		if (Config.effect14Enabled) {
			while (length > 0) {
				length--;
				if ((src[length] & 0xFF000000) != 0) {
					dst[length] = color;
				} else {
					dst[length] = src[length];
				}
			}
			// effectUsesAlpha is set only when the replacement colour is not fully opaque.
			if ((color & 0xFF000000) != 0xFF000000) {
				effectUsesAlpha = true;
			}
			return dst;
		}
		return null;
	}

    static final int toGrayscale(int color) {
        int red = color >> 16 & 0xFF;
        // Keeps the alpha and red bytes and copies red into green and blue.
        return color & 0xFFFF0000 | red << 8 | red;
    }

	private static final void drawShadedSprite(Graphics graphics, int[] src, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
		if (Config.rotatedDrawing) {
			drawTransformed(graphics, src, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, false);
		} else {
			drawTransformed(graphics, src, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, true);
		}
	}

	private static void resetEffect(int id) {
		// Puts the parameter row for id back to its defaults, only when that effect's Config flag
		// is on; ids 15 and 17 and unknown ids change nothing.
		switch (id) {
			case 0: {
				if (Config.effect0Enabled) {
					effectParams[0][4] = 250;
				}
				break;
			}
			case 1: {
				if (Config.effect1Enabled) {
					effectParams[1][3] = 250;
				}
				break;
			}
			case 15: {
				return;
			}
			case 17: {
				return;
			}
			case 9: {
				if (Config.effect9Enabled) {
					effectParams[9][1] = -1;
					effectParams[9][0] = -1;
					effectParams[9][2] = 0;
				}
				break;
			}
			case 10: {
				if (Config.effect10Enabled) {
					// Defaults for the band: at column 0, 40 wide, white, not centred, with shift
					// 8, so the peak alpha is 255.
					effectParams[10][1] = 0;
					effectParams[10][2] = 40;
					effectParams[10][3] = 16777215;
					effectParams[10][4] = 0;
					effectParams[10][5] = 8;
					effectParams[10][0] = -1;
				}
				break;
			}
			case 12: {
				if (Config.effect12Enabled) {
					effectParams[12][1] = 255;
					effectParams[12][0] = -1;
				}
				break;
			}
			case 11: {
				if (Config.effect11Enabled) {
					effectParams[11][0] = 172;
					effectParams[11][1] = 104;
					effectParams[11][2] = 2;
					effectParams[11][3] = 0;
					effectParams[11][4] = 0;
					effectParams[11][5] = 0;
					effectParams[11][6] = 1 << Config.shiftUnit;
					effectParams[11][7] = 2 << Config.shiftUnit;
					effectParams[11][8] = 4;
					effectParams[11][9] = 4;
					effectParams[11][10] = 16;
					effectParams[11][11] = 112;
					effectParams[11][12] = 64;
					effectParams[11][13] = 72;
					effectParams[11][14] = 3;
				}
				break;
			}
			// Sets rows 1, 3 and 4 to 100, the sentinel at which getScaleX and getScaleY
			// fall back to the stored values.
			case 13: {
				if (Config.effect13Enabled) {
					effectParams[13][1] = 100;
					effectParams[13][2] = -1;
					effectParams[13][0] = -1;
					effectParams[13][3] = 100;
					effectParams[13][4] = 100;
				}
				break;
			}
			case 14: {
				if (Config.effect14Enabled) {
					effectParams[14][0] = -16777216;
				}
				break;
			}
			case 16: {
				if (Config.effect13Enabled) {
					effectParams[16][0] = 0;
				}
				break;
			}
			case 6: {
				if (Config.effect6Enabled) {
					effectParams[6][0] = 255;
				}
				break;
			}
			case 5: {
				if (Config.effect5Enabled) {
					effectParams[5][0] = 255;
				}
				break;
			}
		}
	}

	static final void enableEffect(int id, boolean force) {
        // Unless featureLocked, an id inside mask 0x9ff (ids 0–8 and 11) clears every bit of that
        // group in effectFlags.
        if (!featureLocked && ((1 << id) & 0x9ff) != 0) {
            effectFlags &= ~0x9ff;
        }
        // Sets the id's bit before any Config check, so the flag is recorded even for effects that
        // are off.
        effectFlags |= 1 << id;
        // Ids 0–4 (mask 0x1f) are also tracked in offscreenEffectFlags.
        if (((1 << id) & 0x1f) != 0) {
            offscreenEffectFlags |= 1 << id;
        }

        if (id == 14 && !Config.effect14Enabled) {
			return;
		}
		if (id == 13 && !Config.effect13Enabled) {
			return;
		}
		if (id == 12 && !Config.effect12Enabled) {
			return;
		}
		if (id == 9 && !Config.effect9Enabled) {
			return;
		}
		if (id == 17) {
			return;
		}

		if (id == 10 && !Config.effect10Enabled) {
			return;
		}
		if (id == 5 && !Config.effect5Enabled || id == 6 && !Config.effect6Enabled) {
			return;
		}
    }

	static final void disableEffect(int id, boolean force) {
		// Id 0 with effect 0 enabled is cleared only once row 0 field 3 equals 3; any other id is
		// cleared at once.
		if (!Config.effect0Enabled || id != 0 || effectParams[0][3] == 3) {
			effectFlags &= ~(1 << id);
			if (((1 << id) & 0x1f) != 0) {
				offscreenEffectFlags &= ~(1 << id);
			}
			
            if (id == 1 && !Config.effect1Enabled) {
				return;
			}
		} else {
            // Otherwise the flag stays set and field 3 is raised to at least 2, leaving a value of
            // 3 untouched.
            if (effectParams[0][3] < 2) {
				effectParams[0][3] = 2;
			}
		}
	}

	static final int getScaleX() {
		int value;
		// A first value other than 100 wins; at 100 the stored field 3 is returned, which
		// resetEffect also sets to 100.
		if ((value = effectParams[13][1]) != 100) {
			return value;
		}
		return effectParams[13][3];
	}

	static final int getScaleY() {
		int value;
		// Same fallback as getScaleX but reads field 4 when the first value is 100.
		if ((value = effectParams[13][1]) != 100) {
			return value;
		}
		return effectParams[13][4];
	}

	/**
	 * Writes all three fields, so both getters return value afterwards, even when value is 100.
	 */
	static final void setEffectScale(int value) {
		effectParams[13][1] = value;
		effectParams[13][3] = value;
		effectParams[13][4] = value;
	}

    // Covers the whole logical screen with one ARGB colour, blended over what is already drawn.
    static void fillScreen(int argb) {
        setFillColor(argb);
        fillAlphaRect(screenGraphics, 0, 0, screenWidth, screenHeight);
    }
/*
 * Applies one image effect to a sprite before it is drawn. The sprite comes either as ARGB ints or
 * as byte indices into a palette, and the effect is chosen by flag bits in effectFlags, with
 * parameters read from rows of effectParams. Both entry points first record the sprite size in the
 * static banner fields, then rotate or flip the source when certain effect bits are set, then get
 * a working int buffer from TileMap. Scaling is done inline: it sizes, clips and resamples in
 * fixed point, and draws through drawShadedSprite in chunks of rows. The other effects are handed
 * to helpers, and the indexed path first turns indices into colors with expandPalette.
 */





    // effectUsesAlpha:
    /**
     * Holds the usePlayer flag of the most recent call.
     */

    // effectSourceWidth:
    /**
     * Source width after any quarter-turn swap. Both swaps also use it as a temporary.
     */



    /**
     * Output height: the raw height, or the unclipped scaled height when scaling runs.
     */
    static int effectOutputHeight;

    /**
     * Returns the working buffer only on the scaling path with doDraw false; otherwise returns
     * whatever the chosen helper returns. It returns null when the sprite is clipped away, when
     * the chosen effect is switched off in Config, or when no flag matches.
     */
    static final int[] drawFiltered(Graphics gfx, int[] pixelSrc,
                                    int offsetX, int offsetY,
                                    int rawW, int rawH,
                                    int flip,
                                    boolean usePlayer, boolean outline, boolean doDraw)
    {
        // All four size fields start at the input size, so they still describe the sprite when no
        // effect changes it.
        effectUsesAlpha = usePlayer;
        effectSourceWidth = rawW;
        effectSourceHeight = rawH;
        effectOutputWidth = rawW;
        effectOutputHeight = rawH;

        // These effects work on a pre-transformed copy of the source pixels.
        if ((effectFlags & 0x5600) != 0) {
            // Bit 4 of flip marks a quarter turn. After the swap, rawW and rawH, and also effectSourceWidth
            // and effectSourceHeight, hold the rotated width and height.
            if ((flip & 4) != 0) {
                // 90/270 swaps width/height.
                effectSourceWidth = rawH;
                effectSourceHeight = rawW;
                rawW = effectSourceWidth;
                rawH = effectSourceHeight;
            }
            // From here on, pixelSrc is rawW by rawH in its new orientation.
            pixelSrc = TileMap.transformPixels(pixelSrc, rawW, rawH, flip, null);
        }
        // The buffer's length later decides how many scaled rows fit in one chunk.
        int[] pixels = TileMap.obtainBuffer(pixelSrc, rawW, rawH);

        if ((effectFlags & 0x2000) != 0) {
            if (Config.scaleEffectOn) {
                int mode = effectParams[13][0];
                // Mode 1 gives false, mode 2 gives true, and any other value falls back to
                // outline.
                boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                // Scale factors are percentages: 100 keeps the size and 200 doubles it.
                int scaleX = getScaleX();
                int scaleY = getScaleY();
                // A negative alpha selects the bottom-up copy that keeps source colors unchanged.
                // Otherwise only its low byte is used as an alpha value.
                int alpha = effectParams[13][2];
                int mirror = flip;
                // Every flip bit except bit 0 goes to transformPixels. Bit 0, the horizontal
                // mirror, is left to the sampling loops by choosing where they start and which way
                // they step.
                int transform = mirror & ~1;
                // With a quarter turn, the whole flip, mirror included, goes to transformPixels
                // and the loops do no mirroring.
                if ((mirror & 4) != 0) {
                    transform = mirror;
                    mirror = 0;
                }
                if (transform != 0) {
                    if ((transform & 4) != 0) {
                        effectSourceWidth = rawH;
                        effectSourceHeight = rawW;
                        rawW = effectSourceWidth;
                        rawH = effectSourceHeight;
                    }
                    pixelSrc = TileMap.transformPixels(pixelSrc, rawW, rawH, transform, null);
                    pixels = TileMap.obtainBuffer(pixelSrc, rawW, rawH);
                }
                // Scaled size in percent, rounded up.
                int scaledW = rawW * scaleX / 100 + (rawW * scaleX % 100 != 0 ? 1 : 0);
                int scaledH = rawH * scaleY / 100 + (rawH * scaleY % 100 != 0 ? 1 : 0);
                // Recorded before clipping, so these fields hold the full scaled size even when
                // only part of it is drawn.
                effectOutputWidth = scaledW;
                effectOutputHeight = scaledH;
                if (scaledW > 0 && scaledH > 0) {
                    // Fixed-point source steps per destination pixel.
                    int stepX = (rawW << Config.fixedShift) / scaledW;
                    int stepY = (rawH << Config.fixedShift) / scaledH;
                    int startX = getOrientedClipX(gfx, false);
                    int startY = getOrientedClipY(gfx, false);
                    int w = getOrientedClipHeight(gfx, false);
                    int h = getOrientedClipWidth(gfx, false);
                    // fullW keeps the unclipped width, which the mirrored cases need to find their
                    // starting column.
                    int fullW = scaledW;
                    int skipLeft = 0;
                    int endCol = scaledW;
                    int skipTop = 0;
                    // Left clip. For offsetX -5, startX 0 and scaledW 15, this leaves scaledW 10
                    // and skipLeft 5 and moves the draw to x 0. A sprite wholly left of the clip
                    // returns null.
                    if (offsetX < startX) {
                        if ((scaledW -= startX - offsetX) <= 0) {
                            return null;
                        }
                        skipLeft = startX - offsetX;
                        offsetX = startX;
                    }
                    if (offsetY < startY) {
                        if ((scaledH -= startY - offsetY) <= 0) {
                            return null;
                        }
                        skipTop = startY - offsetY;
                        offsetY = startY;
                    }
                    // Right clip. endCol becomes one past the last visible column, counted in
                    // unclipped destination columns.
                    if (offsetX + scaledW > startX + w) {
                        if ((scaledW = startX + w - offsetX) <= 0) {
                            return null;
                        }
                        endCol = skipLeft + scaledW;
                    }
                    // Bottom clip only drops rows from the bottom, so skipTop stays as set above.
                    if (offsetY + scaledH > startY + h && (scaledH = startY + h - offsetY) <= 0) {
                        return null;
                    }
                    // The output buffer is drawn in chunks of as many rows as it can hold.
                    int rowsPerChunk;
                    // For example, a 4096-entry buffer and scaledW 100 give 40 rows per chunk. If
                    // one row does not fit, nothing is drawn.
                    if ((rowsPerChunk = pixels.length / scaledW) <= 0) {
                        return null;
                    }
                    int rowsLeft = rowsPerChunk;
                    int chunkY = offsetY;
                    // This path copies colors as they are and passes the caller's usePlayer to
                    // drawShadedSprite. The paths below always pass true.
                    if (alpha < 0) {
                        int chunkSize = rowsPerChunk * scaledW;
                        int srcX;
                        int srcStep;
                        // Rows here are filled right to left. Without mirroring, sampling starts
                        // at the last visible column and steps backward. With mirroring, it starts
                        // at the mirrored position and steps forward; for example, fullW 10 and
                        // endCol 10 start at source column 0.
                        if ((mirror & 1) != 0) {
                            srcX = (fullW - endCol) * stepX;
                            srcStep = stepX;
                        } else {
                            srcX = (endCol - 1) * stepX;
                            srcStep = -stepX;
                        }
                        int chunkRows;
                        // The bottom chunk is drawn first and holds the leftover rows, so every
                        // later chunk is full. For example, scaledH 100 with 40 rows per chunk
                        // draws 20, then 40, then 40.
                        if ((chunkRows = scaledH - scaledH / rowsPerChunk * rowsPerChunk) == 0) {
                            chunkRows = rowsPerChunk;
                        }
                        int drawRows = chunkRows;
                        // dst starts one past the end of the first, possibly partial, chunk and
                        // counts down.
                        int dst = chunkRows * scaledW;
                        int drawY = offsetY + scaledH - chunkRows;
                        int row = scaledH;
                        // srcY starts one step past the last visible row, because the loop
                        // decrements it before each use.
                        int srcY = (scaledH + skipTop) * stepY;
                        // Fills from the bottom row up, right to left.
                        while (--row >= 0) {
                            // The row offset is shifted into fixed point so the column position
                            // can be added, and the sum is shifted back once per pixel.
                            int src = (((srcY -= stepY) >> Config.fixedShift) * rawW << Config.fixedShift) + srcX;
                            int col = endCol;
                            while (--col >= skipLeft) {
                                dst--;
                                pixels[dst] = pixelSrc[src >> Config.fixedShift];
                                src += srcStep;
                            }
                            // When a chunk is full, it is drawn at drawY and the next chunk goes
                            // rowsPerChunk rows higher, refilled from the end of a full-size
                            // chunk.
                            if (--chunkRows == 0) {
                                if (doDraw) {
                                    drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, drawY, scaledW, drawRows, usePlayer);
                                }
                                drawRows = rowsPerChunk;
                                drawY -= rowsPerChunk;
                                chunkRows = rowsPerChunk;
                                dst = chunkSize;
                            }
                        }
                    } else {
                        int srcX;
                        int srcStep;
                        if ((mirror & 1) != 0) {
                            // Mirrored sampling starts at the source position mirrored from the
                            // first visible column and steps backward.
                            srcX = (fullW - skipLeft - 1) * stepX;
                            srcStep = -stepX;
                        } else {
                            srcX = skipLeft * stepX;
                            srcStep = stepX;
                        }
                        int dst = 0;
                        // The three loops below differ only in how each output alpha is formed:
                        // one fixed alpha for every pixel; a fixed alpha with key colors cleared;
                        // or the source alpha scaled by alpha.
                        if (!blend && !usePlayer) {
                            int alphaBits = (alpha & 0xff) << 24;
                            int row = 0;
                            int srcY = skipTop * stepY;
                            while (row < scaledH) {
                                // Only the integer part of srcY selects the source row, which
                                // gives nearest-neighbour sampling.
                                int rowStart = (srcY >> Config.fixedShift) * rawW;
                                int col = 0;
                                int src = srcX;
                                while (col < scaledW) {
                                    int index = rowStart + (src >> Config.fixedShift);
                                    pixels[dst++] = alphaBits | pixelSrc[index] & 0xffffff;
                                    col++;
                                    src += srcStep;
                                }
                                // A full chunk is drawn at chunkY, and the buffer is then refilled
                                // from index 0 for the rows below.
                                if (--rowsLeft == 0) {
                                    if (doDraw) {
                                        drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk, true);
                                    }
                                    chunkY += rowsPerChunk;
                                    rowsLeft = rowsPerChunk;
                                    dst = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        } else if (!blend && usePlayer) {
                            int alphaBits = (alpha & 0xff) << 24;
                            int row = 0;
                            int srcY = skipTop * stepY;
                            while (row < scaledH) {
                                int rowStart = (srcY >> Config.fixedShift) * rawW;
                                int col = 0;
                                int src = srcX;
                                while (col < scaledW) {
                                    int color;
                                    // Magenta and black are transparent.
                                    if ((color = pixelSrc[rowStart + (src >> Config.fixedShift)] & 0xffffff) != 16711935
                                            && color != 0) {
                                        pixels[dst++] = alphaBits | color;
                                    } else {
                                        // Key colors become 0, a fully transparent pixel.
                                        pixels[dst++] = 0;
                                    }
                                    col++;
                                    src += srcStep;
                                }
                                if (--rowsLeft == 0) {
                                    if (doDraw) {
                                        drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk, true);
                                    }
                                    chunkY += rowsPerChunk;
                                    rowsLeft = rowsPerChunk;
                                    dst = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        } else {
                            int row = 0;
                            int srcY = skipTop * stepY;
                            while (row < scaledH) {
                                int rowStart = (srcY >> Config.fixedShift) * rawW;
                                int col = 0;
                                int src = srcX;
                                while (col < scaledW) {
                                    int index = rowStart + (src >> Config.fixedShift);
                                    // For example, source alpha 255 with alpha 128 gives 255 * 128
                                    // >> 8 = 127.
                                    int pixelAlpha = (pixelSrc[index] >>> 24) * alpha >> 8;
                                    int alphaBits = (pixelAlpha & 0xff & 0xff) << 24;
                                    pixels[dst++] = alphaBits | pixelSrc[index] & 0xffffff;
                                    col++;
                                    src += srcStep;
                                }
                                if (--rowsLeft == 0) {
                                    if (doDraw) {
                                        drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk, true);
                                    }
                                    chunkY += rowsPerChunk;
                                    rowsLeft = rowsPerChunk;
                                    dst = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        }
                        // Draws any rows still waiting. For scaledH 100 and 40 rows per chunk, the
                        // last 20 rows are drawn here.
                        if (doDraw && rowsLeft != rowsPerChunk) {
                            drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk - rowsLeft, true);
                        }
                    }
                    // When nothing is drawn, the buffer holds only the rows written last. It is a
                    // whole image only if the clipped sprite fit in one chunk.
                    if (doDraw) {
                        return null;
                    }
                    return pixels;
                }
                return null;
            }
        } else if ((effectFlags & 0x20000) == 0 && (effectFlags & 0x10000) == 0) {
            if ((effectFlags & 0x1000) != 0) {
                if (Config.alphaEffectOn) {
                    int mode = effectParams[12][0];
                    boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                    // The alpha helper works on rawW * rawH pixels, the size after any swap.
                    return scaleAlpha(pixelSrc, pixels, rawW * rawH, effectParams[12][1], usePlayer, blend);
                }
            } else if ((effectFlags & 0x200) != 0) {
                if (Config.grayEffectOn) {
                    int mode = effectParams[9][0];
                    boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                    return convertToGray(pixelSrc, pixels, rawW * rawH,
                                         effectParams[9][2], effectParams[9][1],
                                         usePlayer, blend);
                }
            } else if ((effectFlags & 0x400) != 0) {
                if (Config.shadeEffectOn) {
                    int mode = effectParams[10][0];
                    // The shade helper receives the position and size, unlike the alpha and gray
                    // helpers.
                    return applyShadeEffect(gfx, pixelSrc, pixels, offsetX, offsetY, rawW, rawH,
                                            mode == 1 ? false : mode == 2 ? true : outline);
                }
            } else if ((effectFlags & 0x20) != 0) {
                if (Config.firstSpriteEffectOn) {
                    // The 0x1e0 mask passes along the sprite-effect bits 0x20, 0x40, 0x80 and
                    // 0x100.
                    return blendSprite(gfx, pixelSrc, pixels, offsetX, offsetY, rawW, rawH, flip,
                                      effectFlags & 0x1e0, effectParams[5][0], 0, true);
                }
            } else if ((effectFlags & 0x40) != 0) {
                if (Config.secondSpriteEffectOn) {
                    return blendSprite(gfx, pixelSrc, pixels, offsetX, offsetY, rawW, rawH, flip,
                                      effectFlags & 0x1e0, effectParams[6][0], 0, true);
                }
            } else if ((effectFlags & 0x80) == 0 && (effectFlags & 0x100) == 0) {
                if ((effectFlags & 0x4000) != 0) {
                    if (Config.replaceEffectOn) {
                        return replaceTransparent(pixelSrc, pixels, rawW * rawH, effectParams[14][0]);
                    }
                }
            }
        }
        // Reached when the chosen effect is switched off or no flag matches.
        return null;
    }

    /**
     * Follows the same path as drawFiltered, but the source is byte indices into the tileSrc
     * palette. Each index is masked with 0xff, so it selects an entry from 0 to 255. The scaling
     * path always returns null.
     */
    static final int[] drawFilteredIndexed(Graphics gfx, byte pixelSrc[], int tileSrc[],
            int offsetX, int offsetY,
            int rawW, int rawH,
            int flip, boolean usePlayer,
            boolean outline, boolean doDraw)
    {
        effectUsesAlpha = usePlayer;
        effectSourceWidth = rawW;
        effectSourceHeight = rawH;
        effectOutputWidth = rawW;
        effectOutputHeight = rawH;

        if ((effectFlags & 0x5600) != 0) {
            if ((flip & 4) != 0) {
                effectSourceWidth = rawH;
                effectSourceHeight = rawW;
                rawW = effectSourceWidth;
                rawH = effectSourceHeight;
            }
            // The indices, not colors, are rotated, so the palette lookup still happens per sample
            // later.
            pixelSrc = TileMap.transformIndices(pixelSrc, rawW, rawH, flip, null);
        }
        // No source is passed, so the buffer serves only as the destination for looked-up colors.
        int pixels[] = TileMap.obtainBuffer(null, rawW, rawH);

        if ((effectFlags & 0x2000) != 0) {
            if (Config.scaleEffectOn) {
                int mode = effectParams[13][0];
                boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                int scaleX = getScaleX();
                int scaleY = getScaleY();
                int alpha = effectParams[13][2];
                int mirror = flip;
                int transform = mirror & ~1;
                if ((mirror & 4) != 0) {
                    transform = mirror;
                    mirror = 0;
                }
                if (transform != 0) {
                    if ((transform & 4) != 0) {
                        effectSourceWidth = rawH;
                        effectSourceHeight = rawW;
                        rawW = effectSourceWidth;
                        rawH = effectSourceHeight;
                    }
                    // Every flip bit except the mirror is applied to the index array, and a buffer
                    // is taken for the new dimensions.
                    pixelSrc = TileMap.transformIndices(pixelSrc, rawW, rawH, transform, null);
                    pixels = TileMap.obtainBuffer(null, rawW, rawH);
                }
                // Rounded-up percentage sizes, worked out exactly as in drawFiltered.
                int scaledW = rawW * scaleX / 100 + (rawW * scaleX % 100 != 0 ? 1 : 0);
                int scaledH = rawH * scaleY / 100 + (rawH * scaleY % 100 != 0 ? 1 : 0);
                effectOutputWidth = scaledW;
                effectOutputHeight = scaledH;
                if (scaledW > 0 && scaledH > 0) {
                    int stepX = (rawW << Config.fixedShift) / scaledW;
                    int stepY = (rawH << Config.fixedShift) / scaledH;
                    int startX = getOrientedClipX(gfx, false);
                    int startY = getOrientedClipY(gfx, false);
                    int w = getOrientedClipHeight(gfx, false);
                    int h = getOrientedClipWidth(gfx, false);
                    int fullW = scaledW;
                    int skipLeft = 0;
                    int endCol = scaledW;
                    int skipTop = 0;
                    if (offsetX < startX) {
                        if ((scaledW -= startX - offsetX) <= 0) {
                            return null;
                        }
                        skipLeft = startX - offsetX;
                        offsetX = startX;
                    }
                    if (offsetY < startY) {
                        if ((scaledH -= startY - offsetY) <= 0) {
                            return null;
                        }
                        skipTop = startY - offsetY;
                        offsetY = startY;
                    }
                    if (offsetX + scaledW > startX + w) {
                        if ((scaledW = startX + w - offsetX) <= 0) {
                            return null;
                        }
                        endCol = skipLeft + scaledW;
                    }
                    if (offsetY + scaledH > startY + h && (scaledH = startY + h - offsetY) <= 0) {
                        return null;
                    }
                    int rowsPerChunk;
                    if ((rowsPerChunk = pixels.length / scaledW) <= 0) {
                        return null;
                    }
                    int rowsLeft = rowsPerChunk;
                    int chunkY = offsetY;
                    // This variant always draws; doDraw is not consulted.
                    if (alpha < 0) {
                        int chunkSize = rowsPerChunk * scaledW;
                        int srcX;
                        int srcStep;
                        // Mirroring picks the same start and direction as the bottom-up path in
                        // drawFiltered.
                        if ((mirror & 1) != 0) {
                            srcX = (fullW - endCol) * stepX;
                            srcStep = stepX;
                        } else {
                            srcX = (endCol - 1) * stepX;
                            srcStep = -stepX;
                        }
                        int chunkRows;
                        if ((chunkRows = scaledH - scaledH / rowsPerChunk * rowsPerChunk) == 0) {
                            chunkRows = rowsPerChunk;
                        }
                        int drawRows = chunkRows;
                        int dst = chunkRows * scaledW;
                        int drawY = offsetY + scaledH - chunkRows;
                        int row = scaledH;
                        int srcY = (scaledH + skipTop) * stepY;
                        while (--row >= 0) {
                            int src = (((srcY -= stepY) >> Config.fixedShift) * rawW << Config.fixedShift) + srcX;
                            int col = endCol;
                            while (--col >= skipLeft) {
                                dst--;
                                // Each sample is looked up in the palette, keeping the palette
                                // entry's alpha.
                                pixels[dst] = tileSrc[pixelSrc[src >> Config.fixedShift] & 0xff];
                                src += srcStep;
                            }
                            if (--chunkRows == 0) {
                                drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, drawY, scaledW, drawRows, usePlayer);
                                drawRows = rowsPerChunk;
                                drawY -= rowsPerChunk;
                                chunkRows = rowsPerChunk;
                                dst = chunkSize;
                            }
                        }
                    } else {
                        int srcX;
                        int srcStep;
                        if ((mirror & 1) != 0) {
                            srcX = (fullW - skipLeft - 1) * stepX;
                            srcStep = -stepX;
                        } else {
                            srcX = skipLeft * stepX;
                            srcStep = stepX;
                        }
                        int dst = 0;
                        if (!blend && !usePlayer) {
                            int alphaBits = (alpha & 0xff) << 24;
                            int row = 0;
                            int srcY = skipTop * stepY;
                            while (row < scaledH) {
                                int rowStart = (srcY >> Config.fixedShift) * rawW;
                                int col = 0;
                                int src = srcX;
                                while (col < scaledW) {
                                    int index = rowStart + (src >> Config.fixedShift);
                                    // The palette entry's own alpha is replaced by the fixed alpha
                                    // byte.
                                    pixels[dst++] = alphaBits | tileSrc[pixelSrc[index] & 0xff] & 0xffffff;
                                    col++;
                                    src += srcStep;
                                }
                                if (--rowsLeft == 0) {
                                    drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk, true);
                                    chunkY += rowsPerChunk;
                                    rowsLeft = rowsPerChunk;
                                    dst = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        } else if (!blend && usePlayer) {
                            int alphaBits = (alpha & 0xff) << 24;
                            int row = 0;
                            int srcY = skipTop * stepY;
                            while (row < scaledH) {
                                int rowStart = (srcY >> Config.fixedShift) * rawW;
                                int col = 0;
                                int src = srcX;
                                while (col < scaledW) {
                                    int color;
                                    // The key-color test is made on the palette color, after the
                                    // lookup.
                                    if ((color = tileSrc[pixelSrc[rowStart + (src >> Config.fixedShift)] & 0xff] & 0xffffff) != 16711935
                                            && color != 0) {
                                        pixels[dst++] = alphaBits | color;
                                    } else {
                                        pixels[dst++] = 0;
                                    }
                                    col++;
                                    src += srcStep;
                                }
                                if (--rowsLeft == 0) {
                                    drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk, true);
                                    chunkY += rowsPerChunk;
                                    rowsLeft = rowsPerChunk;
                                    dst = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        } else {
                            int row = 0;
                            int srcY = skipTop * stepY;
                            while (row < scaledH) {
                                int rowStart = (srcY >> Config.fixedShift) * rawW;
                                int col = 0;
                                int src = srcX;
                                while (col < scaledW) {
                                    int index = rowStart + (src >> Config.fixedShift);
                                    // The palette entry's alpha is scaled by alpha, so 255 at
                                    // alpha 128 gives 127.
                                    int pixelAlpha = (tileSrc[pixelSrc[index] & 0xff] >>> 24) * alpha >> 8;
                                    int alphaBits = (pixelAlpha & 0xff & 0xff) << 24;
                                    pixels[dst++] = alphaBits | tileSrc[pixelSrc[index] & 0xff] & 0xffffff;
                                    col++;
                                    src += srcStep;
                                }
                                if (--rowsLeft == 0) {
                                    drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk, true);
                                    chunkY += rowsPerChunk;
                                    rowsLeft = rowsPerChunk;
                                    dst = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        }
                        // Draws the last partial chunk, if rows are left over.
                        if (rowsLeft != rowsPerChunk) {
                            drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk - rowsLeft, true);
                        }
                    }
                    // Even when doDraw is false, no buffer is returned from scaling.
                    return null;
                }
                return null;
            }
        } else if ((effectFlags & 0x20000) == 0 && (effectFlags & 0x10000) == 0) {
            if ((effectFlags & 0x1000) != 0) {
                if (Config.alphaEffectOn) {
                    int mode = effectParams[12][0];
                    boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                    int amount = effectParams[12][1];
                    // The palette is first expanded into colors, and the expanded array goes to
                    // the same helper drawFiltered uses.
                    return scaleAlpha(expandPalette(pixelSrc, tileSrc, pixels), pixels, rawW * rawH,
                                      amount, usePlayer, blend);
                }
            } else if ((effectFlags & 0x200) != 0) {
                if (Config.grayEffectOn) {
                    int mode = effectParams[9][0];
                    boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                    int first = effectParams[9][2];
                    int second = effectParams[9][1];
                    return convertToGray(expandPalette(pixelSrc, tileSrc, pixels), pixels, rawW * rawH,
                                         first, second, usePlayer, blend);
                }
            } else if ((effectFlags & 0x400) != 0) {
                if (Config.shadeEffectOn) {
                    int mode = effectParams[10][0];
                    boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                    return applyShadeEffect(gfx, expandPalette(pixelSrc, tileSrc, pixels), pixels,
                                            offsetX, offsetY, rawW, rawH, blend);
                }
            } else if ((effectFlags & 0x20) != 0) {
                if (Config.firstSpriteEffectOn) {
                    // The indexed sprite helper gets the raw indices and palette, not expanded
                    // colors.
                    return blendSpriteIndexed(gfx, pixelSrc, tileSrc, pixels, offsetX, offsetY, rawW, rawH, flip,
                                             effectFlags & 0x1e0, effectParams[5][0], 0, true);
                }
            } else if ((effectFlags & 0x40) != 0) {
                if (Config.secondSpriteEffectOn) {
                    return blendSpriteIndexed(gfx, pixelSrc, tileSrc, pixels, offsetX, offsetY, rawW, rawH, flip,
                                             effectFlags & 0x1e0, effectParams[6][0], 0, true);
                }
            } else if ((effectFlags & 0x80) == 0 && (effectFlags & 0x100) == 0) {
                if ((effectFlags & 0x4000) != 0) {
                    if (Config.replaceEffectOn) {
                        int color = effectParams[14][0];
                        // Key colors are replaced after expansion, on the resolved palette colors.
                        return replaceTransparent(expandPalette(pixelSrc, tileSrc, pixels), pixels, rawW * rawH, color);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks up every index in the palette, walking from the last entry to the first. The output
     * gets indices.length entries, so the array from reuseBuffer must be at least that long. Each
     * byte is masked to 0..255 before indexing, so the palette needs an entry for every index that
     * appears.
     */
    private static final int[] expandPalette(byte indices[], int palette[], int pixels[])
    {
        int result[] = TileMap.spareBuffer(pixels);
        int i = indices.length;
        while (--i >= 0)
            result[i] = palette[indices[i] & 0xff];

        return result;
    }

/*
 * Builds blended sprite pixels, gradients and antialiased lines in software for a MIDP Canvas, and
 * keeps touch-pointer state. blendSprite clips a sprite against the current clip, which it turns a
 * quarter turn when the screen is rotated, and can pull the captured background under the sprite
 * into dst. It then reads the source in the order the transform bits give and mixes it into dst
 * with one or more per-channel blend loops, returning the result rather than drawing it. The
 * gradient and line routines fill small pixel buffers from TileMap and push them through
 * drawTransformed. Pointer state lives either per pointer in arrays or in single static fields,
 * chosen by Config.pointerCount, and every touch helper does nothing or returns false while
 * Config.touchEnabled is off.
 */

/**
 * Every field is static, so all instances and all callers share the same pointer, banner and
 * background state.
 */
    private static int[] pixelCache;
    private static boolean[] flagTable;
    /**
     * Read once from Config.screenHeight when the class loads; mirrorPointerPosition subtracts a
     * stored x from it to turn a touch point.
     */
    static int height = Config.screenHeight;
    /**
     * Gates the background read in blendSprite: while it is false, dst keeps whatever the caller
     * left in it before blending starts.
     */
    // backgroundCaptured is backBufferReady, declared in Game.java and set once Game.2 has created backgroundImage
    /**
     * Written by blendSprite on each visible blend: effectSourceWidth and effectSourceHeight take the oriented width and
     * height, and effectUsesAlpha is true when the blend alpha was below 255.
     */
    // effectUsesAlpha, effectSourceWidth, backgroundImage: declared in Game.java; effectSourceHeight: declared in Game.15.java
    /**
     * State code of the only pointer in single-pointer mode; in multi-pointer mode it mirrors the
     * code of pointer 0.
     */
    // touchState: declared in Game.12.java
    /**
     * Position of pointer 0, with touchX acting as x and touchY as y in
     * mirrorPointerPosition.
     */
    // touchX and touchY: declared in Game.3.java
    /**
     * Takes the command type of a matching GLSetPointer command in addCommand, in place of adding
     * that command to the canvas.
     */
    // activePointerId: declared in Game.6.java
    /**
     * Per-pointer x, y and state code, indexed by pointer number and used only when
     * Config.pointerCount is above 1; pointerStates holds the codes 1 to 4 that the isPointer
     * methods test.
     */
    // pointerTouchX, pointerTouchY: declared in Game.6.java; pointerStates: declared in Game.12.java

    /**
     * Builds the blended pixels of a w by h sprite into dst and returns dst; dst must hold at
     * least the oriented width times the oriented height ints. When clipping leaves nothing
     * visible, it returns src untouched and leaves dst and the banner fields as they were.
     * graphics is read only for its clip, and nothing is drawn here. The blend bits 32, 64, 128
     * and 256 are tested separately, so several set bits run their loops one after another over
     * the same dst.
     */
    static final int[] blendSprite(Graphics graphics, int[] src, int[] dst,
            int x, int y, int w, int h, int transform, int blendMode, int alpha, int blendParam,
            boolean readBackground)
    {
        int skipX = 0;
        int skipY = 0;
        int orientedW = w;
        int orientedH = h;
        int clipX = getOrientedClipX(graphics, true);
        int clipY = getOrientedClipY(graphics, true);
        int clipW = getOrientedClipWidth(graphics, true);
        int clipH = getOrientedClipHeight(graphics, true);
        // In rotated mode the clip is turned into sprite space: x becomes viewHeight minus the
        // clip's bottom edge, y takes the old x, and width and height trade places. Example:
        // viewHeight 240 and clip (10, 20, 100, 50) give (170, 10, 50, 100).
        if (Config.screenRotated)
        {
            int swap = clipX;
            clipX = TileMap.screenHeight - clipY - clipH;
            clipY = swap;
            swap = clipW;
            clipW = clipH;
            clipH = swap;
        }

        // a 90-degree transform swaps the sprite's width and height
        if ((transform & 4) != 0)
        {
            orientedW = orientedH;
            orientedH = w;
        }

        int visibleW = orientedW;
        int visibleH = orientedH;
        // The right and bottom edges are trimmed first, then the left and top. x and y move onto
        // the clip edge so the background read starts at the first visible pixel, and skipX and
        // skipY record how far into the sprite that pixel lies. Example: x -3, clipX 0 and width
        // 10 give skipX 3 and visibleW 7.
        if (y + visibleH > clipH + clipY)
        {
            visibleH = clipH + clipY - y;
        }

        if (x + visibleW > clipW + clipX)
        {
            visibleW = clipW + clipX - x;
        }

        if (x < clipX)
        {
            skipX = clipX - x;
            visibleW -= skipX;
            x += clipX - x;
        }

        if (y < clipY)
        {
            skipY = clipY - y;
            visibleH -= skipY;
            y += clipY - y;
        }

        // A sprite that is empty or fully clipped fails one of these tests, and the method then
        // returns src rather than dst.
        if (orientedW > 0 && visibleW > 0)
        {
            if (orientedH > 0 && visibleH > 0)
            {
                if (readBackground)
                {
                    // The background is read packed, with stride visibleW, into the start of dst;
                    // the loop below then spreads it out.
                    if (backBufferReady)
                    {
                        getRgb(backgroundImage, dst, 0, visibleW, x, y, visibleW, visibleH);
                    }
                }

                // spread the clipped rows back out to the full sprite stride
                if (visibleW != orientedW || visibleH != orientedH)
                {
                    // Rows are moved bottom-up because each target offset, skipX + (row + skipY) *
                    // orientedW, is never below its source offset row * visibleW. Moving them
                    // top-down would overwrite packed rows that have not been moved yet.
                    for (int row = visibleH - 1; row >= 0; --row)
                    {
                        System.arraycopy(dst, row * visibleW, dst, skipX + (row + skipY) * orientedW, visibleW);
                    }
                }

                // For a quarter turn the source is read column by column. srcRow steps by rowDir
                // and picks the source column (0 to w - 1) for each output row. columnStep, plus
                // or minus orientedH (which equals w here), walks through the source rows for each
                // output column. Bit 1 reverses the column order, and without bit 2 the source
                // rows are read from last to first. The blend loops always write dst in plain
                // row-major order from index 0.
                if ((transform & 4) != 0)
                {
                    int rowStart = 0;
                    int rowEnd = orientedH;
                    int rowDir = 1;
                    if ((transform & 1) != 0)
                    {
                        rowStart = orientedH - 1;
                        rowEnd = -1;
                        rowDir = -1;
                    }

                    int lastColumn = orientedW - 1;
                    int columnStep = -orientedH;
                    int columnStart = (orientedW - 1) * orientedH;
                    if ((transform & 2) != 0)
                    {
                        columnStep = orientedH;
                        columnStart = 0;
                    }

                    int srcRowStep = rowDir;
                    int srcRow = rowStart;
                    if ((blendMode & 32) != 0)
                    {
                        blendAdditive(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha);
                    }

                    if ((blendMode & 64) != 0)
                    {
                        blendModulate(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha);
                    }

                    if ((blendMode & 128) != 0)
                    {
                        blendPixels(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha, blendParam);
                    }

                    if ((blendMode & 256) != 0)
                    {
                        colorDodgeRows(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha);
                    }
                } else
                {
                    // Without a quarter turn, output rows map to source rows of stride w: bit 2
                    // reads them bottom to top and bit 1 reads each row right to left. Example: w
                    // 4, h 3 and bit 2 set make srcRow start at 8 and step by -4.
                    int rowStart = 0;
                    int rowEnd = orientedH;
                    int rowDir = 1;
                    if ((transform & 2) != 0)
                    {
                        rowStart = orientedH - 1;
                        rowEnd = -1;
                        rowDir = -1;
                    }

                    int lastColumn = orientedW - 1;
                    int columnStep = 1;
                    int columnStart = 0;
                    if ((transform & 1) != 0)
                    {
                        columnStep = -1;
                        columnStart = orientedW - 1;
                    }

                    int srcRowStep = rowDir * w;
                    int srcRow = rowStart * w;
                    if ((blendMode & 32) != 0)
                    {
                        blendAdditive(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha);
                    }

                    if ((blendMode & 64) != 0)
                    {
                        blendModulate(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha);
                    }

                    if ((blendMode & 128) != 0)
                    {
                        blendPixels(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha, blendParam);
                    }

                    if ((blendMode & 256) != 0)
                    {
                        colorDodgeRows(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha);
                    }
                }

                // Written only on this visible path, so a fully clipped call leaves the previous
                // values in place.
                effectSourceWidth = orientedW;
                effectSourceHeight = orientedH;
                effectUsesAlpha = alpha < 255;
                return dst;
            } else
            {
                return src;
            }
        } else
        {
            return src;
        }
    }

    /**
     * Expands data through palette with expandPalette, with dst as its buffer argument, then runs
     * blendSprite with the expanded pixels as the source, keeping the same position, size,
     * transform and blend arguments.
     */
    private static int[] blendSpriteIndexed(Graphics graphics, byte[] data, int[] palette, int[] dst,
            int x, int y, int w, int h, int transform, int blendMode,
            int alpha, int blendParam, boolean readBackground)
    {
        return blendSprite(graphics, expandPalette(data, palette, dst), dst, x, y, w, h, transform, blendMode, alpha, blendParam, readBackground);
    }

    /**
     * Reads src at srcRow + srcColumn, moving srcColumnStep per pixel and srcRowStep per row as
     * blendSprite set them up, and writes dst in order from index 0. Each channel is mixed with a
     * contrast formula: below 128 it is multiplied (2ab / 256), and at 128 or above it is screened
     * (255 - 2(255 - a)(255 - b) / 256). When mode is 0 the source channel picks the branch; any
     * other mode lets the destination channel pick it.
     */
    private static final void blendPixels(int[] src, int srcRow, int srcColumn, int srcRowStep, int[] dst, int rowStart, int rowDir, int rowEnd, int lastColumn, int srcColumnStep, int alpha, int mode)
    {
        int dstIndex = 0;
        if (mode == 0)
        {
            for (int row = rowStart; row != rowEnd; row += rowDir)
            {
                int srcIndex = srcRow + srcColumn;
                for (int column = lastColumn; column >= 0; --column)
                {
                    int dstPixel = dst[dstIndex];
                    int srcPixel = src[srcIndex];
                    int dstRed = dstPixel >> 16 & 255;
                    int dstGreen = dstPixel >> 8 & 255;
                    int dstBlue = dstPixel & 255;
                    int srcRed = srcPixel >> 16 & 255;
                    int srcGreen = srcPixel >> 8 & 255;
                    int srcBlue = srcPixel & 255;
                    int red;
                    // Example: srcRed 64 with dstRed 200 gives 64 * 200 >> 7 = 100; srcRed 200
                    // with dstRed 100 gives 255 - (55 * 155 >> 7) = 255 - 66 = 189.
                    if (srcRed < 128)
                    {
                        red = srcRed * dstRed >> 7;
                    } else
                    {
                        red = 255 - ((255 - srcRed) * (255 - dstRed) >> 7);
                    }

                    int green;
                    if (srcGreen < 128)
                    {
                        green = srcGreen * dstGreen >> 7;
                    } else
                    {
                        green = 255 - ((255 - srcGreen) * (255 - dstGreen) >> 7);
                    }

                    int blue;
                    if (srcBlue < 128)
                    {
                        blue = srcBlue * dstBlue >> 7;
                    } else
                    {
                        blue = 255 - ((255 - srcBlue) * (255 - dstBlue) >> 7);
                    }

                    // The alpha byte is always replaced by alpha, and only its low 8 bits survive
                    // the shift, so 256 acts as 0.
                    dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                    srcIndex += srcColumnStep;
                    dstIndex++;
                }

                srcRow += srcRowStep;
            }
        } else
        {
            for (int row = rowStart; row != rowEnd; row += rowDir)
            {
                int srcIndex = srcRow + srcColumn;
                for (int column = lastColumn; column >= 0; --column)
                {
                    int srcPixel = src[srcIndex];
                    int dstPixel = dst[dstIndex];
                    int srcRed = srcPixel >> 16 & 255;
                    int srcGreen = srcPixel >> 8 & 255;
                    int srcBlue = srcPixel & 255;
                    int dstRed = dstPixel >> 16 & 255;
                    int dstGreen = dstPixel >> 8 & 255;
                    int dstBlue = dstPixel & 255;
                    int red;
                    // Same formulas with the roles swapped: here the destination channel's own
                    // level decides between multiply and screen.
                    if (dstRed < 128)
                    {
                        red = dstRed * srcRed >> 7;
                    } else
                    {
                        red = 255 - ((255 - dstRed) * (255 - srcRed) >> 7);
                    }

                    int green;
                    if (dstGreen < 128)
                    {
                        green = dstGreen * srcGreen >> 7;
                    } else
                    {
                        green = 255 - ((255 - dstGreen) * (255 - srcGreen) >> 7);
                    }

                    int blue;
                    if (dstBlue < 128)
                    {
                        blue = dstBlue * srcBlue >> 7;
                    } else
                    {
                        blue = 255 - ((255 - dstBlue) * (255 - srcBlue) >> 7);
                    }

                    dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                    srcIndex += srcColumnStep;
                    dstIndex++;
                }

                srcRow += srcRowStep;
            }
        }

    }

    /**
     * For each channel, divides the destination by the inverse of the source, (d << 8) / (255 -
     * s), and clamps the result to 255. Pixels are written to dst in row-major order with alpha as
     * the new alpha byte. Example: d 50 and s 155 give 12800 / 100 = 128, while d 100 and s 155
     * give 256, which is clamped to 255.
     */
    private static final void colorDodgeRows(int[] src, int srcRow, int srcColumn, int srcRowStep, int[] dst, int rowStart, int rowDir, int rowEnd, int lastColumn, int srcColumnStep, int alpha)
    {
        int dstIndex = 0;

        for (int row = rowStart; row != rowEnd; row += rowDir)
        {
            int srcIndex = srcRow + srcColumn;
            for (int column = lastColumn; column >= 0; --column)
            {
                int dstPixel = dst[dstIndex];
                int srcPixel = src[srcIndex];
                int dstRed = dstPixel >> 16 & 255;
                int dstGreen = dstPixel >> 8 & 255;
                int dstBlue = dstPixel & 255;
                int srcRed = srcPixel >> 16 & 255;
                int srcGreen = srcPixel >> 8 & 255;
                int srcBlue = srcPixel & 255;
                int red;
                // A source channel of 255 would make the divisor zero, so it maps straight to 255
                // before any division.
                if (srcRed == 255)
                {
                    red = 255;
                } else
                {
                    red = (dstRed << 8) / (255 - srcRed);
                    if (red > 255)
                    {
                        red = 255;
                    }
                }

                int green;
                if (srcGreen == 255)
                {
                    green = 255;
                } else
                {
                    green = (dstGreen << 8) / (255 - srcGreen);
                    if (green > 255)
                    {
                        green = 255;
                    }
                }

                int blue;
                if (srcBlue == 255)
                {
                    blue = 255;
                } else
                {
                    blue = (dstBlue << 8) / (255 - srcBlue);
                    if (blue > 255)
                    {
                        blue = 255;
                    }
                }

                dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                srcIndex += srcColumnStep;
                dstIndex++;
            }

            srcRow += srcRowStep;
        }

    }

    /**
     * Fills the rectangle with one-pixel lines whose colour runs from fromColor to toColor,
     * channel by channel in 16.16 fixed point; the alpha bytes are ignored. direction sets where
     * fromColor sits: 4 at the right edge, 8 at the left, 16 at the bottom and 32 at the top. Any
     * other value draws nothing.
     */
    public static void fillGradient(Graphics graphics, int x, int y, int w, int h, int fromColor, int toColor, int direction)
    {
        int fromRed = fromColor >> 16 & 255;
        int fromGreen = fromColor >> 8 & 255;
        int fromBlue = fromColor & 255;
        int toRed = toColor >> 16 & 255;
        int toGreen = toColor >> 8 & 255;
        int toBlue = toColor & 255;
        int deltaRed = toRed - fromRed;
        int deltaGreen = toGreen - fromGreen;
        int deltaBlue = toBlue - fromBlue;
        int right = x + w - 1;
        int bottom = y + h - 1;
        int red = fromRed << 16;
        int green = fromGreen << 16;
        int blue = fromBlue << 16;
        if (direction == 4)
        {
            // span is w - 1, so the last line lands on toColor exactly; a width of 1 makes span
            // zero and the division throws ArithmeticException. Example: red 0 to 255 with w 5
            // gives a step of 4177920 and lines at red 0, 63, 127, 191 and 255.
            int span = right - x;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;

            for (int lineX = right; lineX >= x; --lineX)
            {
                int currentBlue = blue >> 16;
                int currentGreen = green >> 16;
                int currentRed = red >> 16;
                graphics.setColor(currentRed << 16 | currentGreen << 8 | currentBlue);
                drawLine(graphics, lineX, y, lineX, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 8)
        {
            int span = right - x;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;

            for (int lineX = x; lineX <= right; ++lineX)
            {
                int currentBlue = blue >> 16;
                int currentGreen = green >> 16;
                int currentRed = red >> 16;
                graphics.setColor(currentRed << 16 | currentGreen << 8 | currentBlue);
                drawLine(graphics, lineX, y, lineX, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 16)
        {
            // Same scheme down the height, so h must be at least 2 for the same reason.
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;

            for (int lineY = bottom; lineY >= y; --lineY)
            {
                int currentBlue = blue >> 16;
                int currentGreen = green >> 16;
                int currentRed = red >> 16;
                graphics.setColor(currentRed << 16 | currentGreen << 8 | currentBlue);
                drawLine(graphics, x, lineY, right, lineY);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 32)
        {
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;

            for (int lineY = y; lineY <= bottom; ++lineY)
            {
                int currentBlue = blue >> 16;
                int currentGreen = green >> 16;
                int currentRed = red >> 16;
                graphics.setColor(currentRed << 16 | currentGreen << 8 | currentBlue);
                drawLine(graphics, x, lineY, right, lineY);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        }

    }

    /**
     * Fills a rectangle through screenGraphics with a vertical gradient that includes alpha. The
     * top row gets startColor, the second parameter, and the bottom row gets endColor, the first.
     * Every pixel in a row shares one colour, so a single strip of chunk columns is built once and
     * drawn repeatedly across the width.
     */
    private static void fillGradientRect(int x, int y, int w, int h, int endColor, int startColor, int mode)
    {
        int remaining = w;
        int color = startColor;
        int[] pixels = TileMap.spareBuffer((int[]) null);
        // number of columns that fit in the shared pixel buffer for the whole height
        int chunk = w < pixels.length / h ? w : pixels.length / h;
        int startAlpha = startColor >>> 24;
        int startRed = startColor >> 16 & 255;
        int startGreen = startColor >> 8 & 255;
        int startBlue = startColor & 255;
        int endAlpha = endColor >>> 24;
        int endRed = endColor >> 16 & 255;
        int endGreen = endColor >> 8 & 255;
        int endBlue = endColor & 255;
        // steps is h - 1, so the bottom row reaches endColor; an h of 1 makes it zero and the
        // division throws ArithmeticException.
        int steps = h - 1;
        int stepAlpha = (endAlpha - startAlpha << 16) / steps;
        int stepRed = (endRed - startRed << 16) / steps;
        int stepGreen = (endGreen - startGreen << 16) / steps;
        int stepBlue = (endBlue - startBlue << 16) / steps;
        int alpha = startAlpha << 16;
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;
        int index = 0;

        // Fills h rows of chunk pixels each, with stride chunk; row 0 uses startColor itself and
        // each later row uses the stepped colour.
        for (int row = 0; row < h; ++row)
        {
            int count = chunk;
            while (--count >= 0)
            {
                pixels[index] = color;
                index++;
            }

            alpha += stepAlpha;
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
            // Each 16.16 channel already holds its integer byte at bits 16 to 23, so alpha moves
            // up 8, red stays put, green moves down 8 and blue down 16, each masked to its own
            // byte.
            color = alpha << 8 & -16777216 | red & 16711680 | green >> 8 & '\uff00' | blue >> 16 & 255;
        }

        // Draws the same strip from left to right, narrowing the last one to the width that
        // remains. Example: a buffer of 1000 and h 100 give chunk 10, so w 25 is drawn as strips
        // of 10, 10 and 5.
        for (; remaining > 0; remaining -= chunk)
        {
            drawTransformed(screenGraphics, pixels, 0, chunk, x, y, chunk < remaining ? chunk : remaining, h, true, true, 0, -1, true);
            x += chunk;
        }

    }

    /**
     * The label is compared with ==, which in Java tests object identity, so only a label that is
     * the very same String instance as the literal takes the first path; every other command goes
     * to Canvas.addCommand.
     */
    public final void addCommand(Command command)
    {
        // a "GLSetPointer" command is not added; only its type is kept
        if (Config.touchEnabled && Config.pointerCount > 1 && command.getLabel() == "GLSetPointer")
        {
            int commandType = command.getCommandType();
            if (Config.touchEnabled && Config.pointerCount > 1)
            {
                activePointerId = commandType;
            }
        } else
        {
            super.addCommand(command);
        }

    }

    /**
     * Hands off to dispatchPointerLegacy only when more than one pointer is configured, and that
     * method acts only with one or fewer, so for a given Config the two never call each other more
     * than once in a row.
     */
    private static void dispatchPointer(int oldState, int newState)
    {
        if (Config.touchEnabled && Config.pointerCount > 1)
        {
            dispatchPointerLegacy(oldState, newState);
        }

    }

    private static void dispatchPointerLegacy(int oldState, int newState)
    {
        if (Config.touchEnabled && Config.pointerCount <= 1)
        {
            dispatchPointer(oldState, newState);
        }

    }

    /**
     * Stores a new state code for a pointer after passing the old and new codes to the dispatcher.
     * With several pointers the code is kept per pointer in pointerStates, and pointer 0's code is
     * copied into touchState. With one pointer, touchState alone holds the code and the pointer
     * argument is ignored.
     */
    private static void setPointerState(int pointer, int state)
    {
        if (Config.touchEnabled)
        {
            if (Config.pointerCount > 1)
            {
                // The dispatch has to come before the store so it still sees the old code.
                dispatchPointerLegacy(pointerStates[pointer], state);
                pointerStates[pointer] = state;
                if (pointer == 0)
                {
                    touchState = state;
                }
            } else
            {
                dispatchPointer(touchState, state);
                touchState = state;
            }
        }

    }

    /**
     * Turns a stored touch point a quarter turn: the new x is the old y and the new y is height
     * minus the old x. Example: height 320 turns (10, 50) into (50, 310), and a second call gives
     * (310, 270) rather than the start. Pointer 0's position in touchX and touchY is
     * turned as well, whatever the pointer count.
     */
    private static void mirrorPointerPosition(int pointer)
    {
        if (Config.touchEnabled)
        {
            int swap;
            if (Config.pointerCount > 1)
            {
                swap = pointerTouchY[pointer];
                pointerTouchY[pointer] = height - pointerTouchX[pointer];
                pointerTouchX[pointer] = swap;
            }

            if (pointer == 0)
            {
                swap = touchY;
                touchY = height - touchX;
                touchX = swap;
            }
        }

    }

    /**
     * This method and the three below test the same stored code against 2, 1, 3 and 4 in turn. In
     * single-pointer mode they read touchState and ignore the pointer argument.
     */
    private static boolean isPointerReleased(int pointer)
    {
        if (Config.touchEnabled)
        {
            if (Config.pointerCount > 1)
            {
                return pointerStates[pointer] == 2;
            } else
            {
                return touchState == 2;
            }
        } else
        {
            return false;
        }
    }

    private static boolean isPointerPressed(int pointer)
    {
        if (Config.touchEnabled)
        {
            if (Config.pointerCount > 1)
            {
                return pointerStates[pointer] == 1;
            } else
            {
                return touchState == 1;
            }
        } else
        {
            return false;
        }
    }

    private static boolean isPointerDragged(int pointer)
    {
        if (Config.touchEnabled)
        {
            if (Config.pointerCount > 1)
            {
                return pointerStates[pointer] == 3;
            } else
            {
                return touchState == 3;
            }
        } else
        {
            return false;
        }
    }

    private static boolean isPointerHeld(int pointer)
    {
        if (Config.touchEnabled)
        {
            if (Config.pointerCount > 1)
            {
                return pointerStates[pointer] == 4;
            } else
            {
                return touchState == 4;
            }
        } else
        {
            return false;
        }
    }

    /**
     * Offsets run from -halfThickness up to halfThickness - 1, laid across y for shallow lines and
     * across x for steep ones. Example: thickness 5 gives offsets -2 to 1, so four lines are
     * drawn, and a thickness of 1 draws none. Each line's alpha fades from alpha to 47.
     */
    static void drawThickLine(Graphics graphics, int thickness, int x1, int y1, int x2, int y2, int color, int alpha, int style)
    {
        int distanceX = Math.abs(x2 - x1);
        int distanceY = Math.abs(y2 - y1);
        int halfThickness = thickness >> 1;

        // draw parallel lines offset across the minor axis
        for (int offset = -halfThickness; offset < halfThickness; ++offset)
        {
            if (distanceX > distanceY)
            {
                drawLine(graphics, x1, y1 + offset, x2, y2 + offset, color, alpha, 47);
            } else
            {
                drawLine(graphics, x1 + offset, y1, x2 + offset, y2, color, alpha, 47);
            }
        }

    }

    /**
     * Steps one pixel at a time along the major axis, splitting each step's coverage between two
     * neighbouring pixels on the minor axis and interpolating alpha from startAlpha to endAlpha,
     * all in 16.16 fixed point. color supplies the RGB, and its top byte should be zero because
     * the computed alpha is ORed over it.
     */
    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int startAlpha, int endAlpha)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy))
        {
            // The endpoints are swapped so that x increases, and the alphas are swapped with them
            // so each alpha stays tied to its own end.
            if (x2 < x1)
            {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
                swap = startAlpha;
                startAlpha = endAlpha;
                endAlpha = swap;
            }

            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int slope = 0;
            if (spanX != 0)
            {
                slope = (spanY << 16) / spanX;
            }

            int startX = x1;
            int startY = (y1 << 16) + 0;
            // firstY starts one slope step past y1, so the first column drawn is already advanced
            // by one step.
            int firstY = startY + slope;
            int endX = x2;
            int alphaStep = 0;
            if (spanX != 0)
            {
                alphaStep = (endAlpha - startAlpha << 16) / spanX;
            }

            int[] pixels = TileMap.spareBuffer((int[]) null);
            int firstAlpha = startAlpha << 16;
            int drawn = 0;
            // Start and end are clamped to the clip's horizontal range, and y and alpha jump ahead
            // by the skipped columns instead of stepping through them. The loop stops before endX
            // and before the clip's right edge.
            int fromX = startX > graphics.getClipX() ? startX : graphics.getClipX();
            int toX = endX < graphics.getClipX() + graphics.getClipWidth() ? endX : graphics.getClipX() + graphics.getClipWidth();
            int skipped = fromX - startX;
            int fixedY = firstY + slope * skipped;
            int fixedAlpha = firstAlpha + alphaStep * skipped;
            int clipBottom = graphics.getClipY() + graphics.getClipHeight();
            int clipTop = graphics.getClipY();

            for (int px = fromX; px < toX; ++px)
            {
                int py;
                if ((py = fixedY >> 16) >= clipTop && py < clipBottom)
                {
                    drawn = 1;
                    // split the coverage between the two pixels straddling the line
                    int fraction = fixedY & '\uffff';
                    // The upper pixel gets weight 1 - fraction and the lower gets fraction, each
                    // as 0 to 255 times the 16.16 alpha, and the top byte of that product is
                    // weight * alpha / 256. The product can pass int range, but wrapping keeps the
                    // low 32 bits, so the masked byte is still correct. Example: alpha 200 and
                    // fraction one quarter give 191 * 200, or 149, above and 64 * 200, or 50,
                    // below.
                    pixels[0] = (65535 - fraction >> 8) * fixedAlpha & -16777216 | color;
                    pixels[1] = (fraction >> 8) * fixedAlpha & -16777216 | color;
                    // Draws the pair as a one-wide, two-tall column through drawTransformed.
                    drawTransformed(graphics, pixels, 0, 1, px, py, 1, 2, true, true, 0, -1, true);
                    fixedY += slope;
                    fixedAlpha += alphaStep;
                } else
                {
                    fixedY += slope;
                    fixedAlpha += alphaStep;
                    // y only moves one way, so once a drawn line leaves the vertical clip it
                    // cannot return, and the rest of the line is skipped.
                    if (drawn != 0)
                    {
                        return;
                    }
                }
            }
        } else
        {
            // Mirrors the x-major case with the axes swapped: the line is walked downward, and
            // each step lights a two-wide, one-tall pair of horizontal neighbours.
            if (y2 < y1)
            {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
                swap = startAlpha;
                startAlpha = endAlpha;
                endAlpha = swap;
            }

            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int slope = 0;
            if (spanY != 0)
            {
                slope = (spanX << 16) / spanY;
            }

            int startY = y1;
            int startX = (x1 << 16) + 0;
            int firstX = startX + slope;
            int endY = y2;
            int alphaStep = 0;
            if (spanY != 0)
            {
                alphaStep = (endAlpha - startAlpha << 16) / spanY;
            }

            int firstAlpha = startAlpha << 16;
            int[] pixels = TileMap.pixelBuffer;
            int drawn = 0;
            int fromY = startY > graphics.getClipY() ? startY : graphics.getClipY();
            int toY = endY < graphics.getClipY() + graphics.getClipHeight() ? endY : graphics.getClipY() + graphics.getClipHeight();
            int skipped = fromY - startY;
            int fixedX = firstX + slope * skipped;
            int fixedAlpha = firstAlpha + alphaStep * skipped;
            int clipRight = graphics.getClipX() + graphics.getClipWidth();
            int clipLeft = graphics.getClipX();

            for (int py = fromY; py < toY; ++py)
            {
                int px;
                if ((px = fixedX >> 16) >= clipLeft && px < clipRight)
                {
                    drawn = 1;
                    // split the coverage between the two pixels straddling the line
                    int fraction = fixedX & '\uffff';
                    pixels[0] = (65535 - fraction >> 8) * fixedAlpha & -16777216 | color;
                    pixels[1] = (fraction >> 8) * fixedAlpha & -16777216 | color;
                    drawTransformed(graphics, pixels, 0, 2, px, py, 2, 1, true, true, 0, -1, true);
                    fixedX += slope;
                    fixedAlpha += alphaStep;
                } else
                {
                    fixedX += slope;
                    fixedAlpha += alphaStep;
                    if (drawn != 0)
                    {
                        // Same early exit as the x-major case, since x only moves one way.
                        return;
                    }
                }
            }
        }

    }

}
