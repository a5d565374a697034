/**
 * Compile-time settings for this build. Every member is a static final constant, so javac inlines
 * the values and the branches they switch off are dropped from the class files.
 *
 * The build targets a 480 by 800 portrait phone. The game itself is laid out on a logical 800 by
 * 480 landscape screen, and every drawing and touch helper turns that screen a quarter turn onto
 * the portrait canvas, so all rotation flags below are on.
 *
 * Values that no code or comment pins down take the plainest setting that works; the string table
 * settings match the /EN data that tools/make_data.py writes.
 */
final class Config {

    // ---- Screen -------------------------------------------------------------------------------

    /** Logical screen width in pixels (the portrait canvas is 480 wide, this is its height). */
    static final int screenWidth = 800;
    /**
     * Logical screen height in pixels. It is also the canvas width, which the rotating helpers
     * subtract from to turn a logical y into a device x.
     */
    static final int screenHeight = 480;
    static final int defaultWidth = screenWidth;
    static final int defaultHeight = screenHeight;
    /**
     * The logical screen is drawn turned onto a portrait canvas: drawing helpers map (x, y, w, h)
     * to (screenHeight - y - h, x, h, w), and touch points are turned back the same way.
     */
    static final boolean rotateScreen = true;
    static final boolean rotatedDisplay = rotateScreen;
    static final boolean rotatedDrawing = rotateScreen;
    static final boolean screenRotated = rotateScreen;
    static final boolean rotatedTouch = rotateScreen;
    /** Keeps the logical size set at thread start when the canvas reports its physical size. */
    static final boolean fixedScreenSize = true;
    /** Extra margins around the drawing area, in pixels. */
    static final int marginLeft = 0;
    static final int marginTop = 0;
    static final int marginRight = 0;

    // ---- Fixed point and angles ---------------------------------------------------------------

    /** Fraction bits of fixed-point values: 1.0 is 1 << 8 = 256, positions are in 1/256 pixel. */
    static final int fixedShift = 8;
    /** Angle steps per turn are 1 << angleBits = 256; a full turn equals the fixed-point one. */
    static final int angleBits = fixedShift;
    /** Shift from camera coordinates (1/256 pixel) to pixels. */
    static final int tileShift = fixedShift;
    /** Shift of the scale unit in effect 11's parameters (1.0 = 256). */
    static final int shiftUnit = fixedShift;
    /** Side of the square tiles in which pixel blocks are drawn, in pixels. */
    static final int tileSize = 16;
    /** Angles come from a table built on first use (the ratio is always 0..1, so nothing overflows). */
    static final boolean useAtanTable = true;

    // ---- Timing -------------------------------------------------------------------------------

    /** Frames per second: 25 gives 40 ms per frame. */
    static final int fps = 25;
    /** frameDelta is measured from the clock each paint (timers and shakes count milliseconds). */
    static final boolean timeBased = true;
    /** The game loop sleeps the rest of each frame rather than yielding in a loop. */
    static final boolean useSleep = true;
    /** No fixed sleep override. */
    static final boolean useSleepOverride = false;
    /** Sleep per loop while suspended, in ms. */
    static final int pausedSleepMs = 100;
    /** Each frame waits for its paint before input and update run. */
    static final boolean serviceRepaints = true;
    /** A repaint is requested when the game resumes. */
    static final boolean repaintOnResume = true;
    /** Long gaps between paints are not treated as a suspension. */
    static final boolean detectStalls = false;
    /** The gap, in ms, that would count as a stall if detectStalls were on. */
    static final long stallThreshold = 5000L;
    /** No explicit garbage collection after loads or on exit. */
    static final boolean gcAfterLoad = false;
    static final boolean gcOnExit = false;
    /** Time limit of the timer test, in seconds. */
    static final int timeLimitSeconds = 60;

    // ---- Input --------------------------------------------------------------------------------

    /** Touch input is handled (all menus and the in-game pad have touch areas). */
    static final boolean touchEnabled = true;
    static final boolean pointerEnabled = touchEnabled;
    static final boolean touchSetupEnabled = touchEnabled;
    /** One pointer: only the primary touch fields are used. */
    static final int pointerCount = 1;
    static final int pointerArrayLength = pointerCount;
    /** Keys are tracked as bit masks only, not as per-key byte counters (previousKeyCounters/keyCounters). */
    static final boolean perKeyCounters = false;
    static final boolean useKeyStates = perKeyCounters;
    /** Device key codes, matching the key-mask table: -1 up ... -8 clear/back. */
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_LEFT = -3;
    static final int KEY_RIGHT = -4;
    static final int KEY_CENTER = -5;
    static final int KEY_LEFT_SOFT = -6;
    static final int KEY_RIGHT_SOFT = -7;
    static final int KEY_BACK = -8;
    /** The soft keys are not reversed on this device. */
    static final boolean SWAP_SOFT_KEYS = false;
    /** A key pressed during a transition is forgotten when the transition screen closes. */
    static final boolean resetKeyOnTransition = true;
    /** The title screen's blinkTimer runs from 1 to twice blinkPeriod (20 frames) and wraps. */
    static final int blinkPeriod = 10;
    /**
     * The loading screen shows its texts: the stage's title, "loading" while it loads and, once
     * loaded, the blinking prompt to tap on (Game reads isHelpStage and totalHelpStage > 0).
     */
    static final boolean isHelpStage = true;
    static final int totalHelpStage = 1;

    // ---- Drawing effects ----------------------------------------------------------------------

    /** Every drawing effect is built in; effect 1's row is written by the boss intro. */
    static final boolean effect0Enabled = true;
    static final boolean effect1Enabled = true;
    static final boolean effect5Enabled = true;
    static final boolean effect6Enabled = true;
    static final boolean effect9Enabled = true;
    static final boolean effect10Enabled = true;
    static final boolean effect11Enabled = true;
    static final boolean effect12Enabled = true;
    static final boolean effect13Enabled = true;
    static final boolean effect14Enabled = true;
    /** The effect flags as the per-pixel effects of Game name them (effectFlags bit of each). */
    static final boolean firstSpriteEffectOn = effect5Enabled;
    static final boolean secondSpriteEffectOn = effect6Enabled;
    static final boolean grayEffectOn = effect9Enabled;
    static final boolean shadeEffectOn = effect10Enabled;
    static final boolean alphaEffectOn = effect12Enabled;
    static final boolean scaleEffectOn = effect13Enabled;
    static final boolean replaceEffectOn = effect14Enabled;
    /** Regions are clipped to the image before drawRegion. */
    static final boolean clampRegions = true;
    /** Filled triangles get no extra outline. */
    static final boolean outlineTriangles = false;
    /** drawRGB is called with the Graphics translation as it stands. */
    static final boolean resetTranslateOnDrawRgb = false;

    // ---- Back buffer switch and build variants -------------------------------------------------

    /**
     * Game.featureLocked = lockFeatures && (a locked or shared variant). Despite its name it is the
     * back-buffer switch: only when it is true does the loader create
     * the 480 by 800 offscreen image that the menus, the result screen and the capture blit draw
     * through. So it is on, through lockFeatures and one locked variant. No licence check depends
     * on it.
     */
    static final boolean lockFeatures = true;
    static final boolean lockedVariantAlpha = true;
    static final boolean lockedVariantBeta = false;
    static final boolean lockedVariantGamma = false;
    static final boolean lockedVariantDelta = false;
    static final boolean lockedVariantEpsilon = false;
    static final boolean lockedVariantZeta = false;
    static final boolean sharedVariantAlpha = false;
    static final boolean sharedVariantBeta = false;
    static final boolean testVariantAlpha = false;
    static final boolean testVariantBeta = false;
    static final boolean testVariantGamma = false;
    static final boolean testVariantDelta = false;
    /**
     * Used only while featureLocked is on. With checkBannerFlag, a value in effect 1's row (index 4,
     * which the boss intro writes) skips the capture blit for one paint. plainBlit draws the
     * captured image as it is: it is already in canvas orientation, so it must not be turned again.
     */
    static final boolean checkBannerFlag = true;
    static final boolean plainBlit = true;

    // ---- Resources ----------------------------------------------------------------------------

    /** Pack blocks whose flag byte is 127 or more are LZMA-compressed; others are raw. */
    static final boolean compressionEnabled = true;
    /** Size of the scratch buffer that skipBytes reads into. */
    static final int skipBufferSize = 1024;
    /**
     * /EN holds one string table per block, each starting with its slot byte; a string id is
     * (slot << stringBlockBits) | index, and up to stringBlockCount slots are kept at once.
     */
    static final boolean stringBlocks = true;
    static final int stringBlockBits = 12;
    static final int stringBlockCount = 16;
    /** Strings are decoded from the raw bytes on each request. */
    static final boolean cacheStrings = false;
    /** UTF-8 strings go through the game's own decoder. */
    static final boolean customUtf8 = true;
    /** The whole save is one record (0 = no chunking over several stores). */
    static final int recordChunkSize = 0;
    /** Pixel block cache: number of slots and the side of each square block. */
    static final int cacheSlots = 4;
    static final int cacheBlockSize = 16;
}
