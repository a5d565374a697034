/*
 * Runs a MIDP game on a Canvas through one state machine: handleStateMessage reads initializeState
 * and routes each message (0 enter, 1 update, 2 draw, 3 exit, with 4 and 5 also handled by some
 * states) to inline code or to a per-state handler method. Almost all data lives in static fields
 * shared by every state, so what one state sets up (sprites in sprites[], the back buffer, the HUD
 * animations, scripts) is what later states draw with. Control starts in state 0, which hands over
 * to staged resource loading in state 1; that state enters the transition screen 3, and state 3
 * then switches to whatever nextState holds, such as the level (10) picked from menu 18. A move
 * through the transition screen is requested by setting stopReason and nextState before calling
 * toggleState(3). From the level, play goes on to the pause menu (7), victory (15) or defeat (16).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主类 - 继承Canvas提供全屏游戏渲染
 * 包含游戏状态机
 */
public final class Game extends Canvas implements Runnable {

    // ===== 状态机 =====
    private static int returnState;                // 返回时要切换到的状态
    /**
     * Read on every message by handleStateMessage to pick the branch; a message sent while it
     * holds an unlisted number is ignored.
     */
    public static int initializeState;             // 状态机当前状态
    public static int previousState;
    private static boolean keyLocked;
    private static boolean touchLocked;
    private static int loadingTime;                // 加载经过的时间
    private static boolean musicOn;
    /**
     * Chooses the transition: 0 gives a 120-step bar over a darkened copy of sprite 3, 1 gives 78
     * steps, 2 gives 4, and any other value keeps the previous loadingDuration; leaving state 3
     * and entering state 10 both set it back to 3.
     */
    private static int stopReason;                 // 过渡方式
    /**
     * Target of the transition screen; set to -1 once the switch is made, and the value 10 turns
     * on the level-specific loading path with its scripted layer.
     */
    private static int nextState;                  // 过渡结束后的状态
    /**
     * Shared counter: in state 1 it numbers the loading step run this update, and in state 3 it is
     * the progress that fills the bar against loadingDuration.
     */
    private static int backgroundImageOffsetTime;  // 加载步骤计数器
    /**
     * Denominator for the progress bar width, so smaller values fill the bar in fewer steps.
     */
    private static int loadingDuration;            // 进度条满所需的步数
    /**
     * Set on entering state 3 and cleared after the first switch once loading is done, so the
     * switch to nextState happens only once.
     */
    private static boolean transitionPending;      // 等待切换到下一个状态
    private static boolean loadingDone;            // 加载完成
    private static byte[] scratchBuffer;
    public static final int[] baseStats;
    public static final int[] upgradeCosts;
    public static final int[] unitPrices;
    private static int[] menuOffsets;
    private static int[] menuOptions;              // 菜单选项
    private static int[] menuResult;
    private static int menuOutcome;
    private static boolean vibrationOn;
    private static boolean soundOn;
    public static boolean menuActive;
    private static boolean menuConfirmed;          // 菜单已确认
    private static int menuId;                     // 当前菜单ID
    private static String statusText;
    private static int menuSelection;              // 菜单选中项
    private static boolean textScrolling;
    private static int[] keyCodes;
    private static boolean keyRepeat;

    // ===== 剧情和对话 =====
    static Cutscene cutscene;                      // 当前剧情
    static byte[][] scriptData;                    // 剧情脚本数据
    public static boolean showIntro;
    public static boolean hintsShown;
    private static boolean effectsEnabled;
    public static boolean demoMode;
    public static boolean tutorialDone;
    private static boolean refreshPending;
    private static boolean saveRequired;
    private static byte[][] levelScripts;
    private static int musicTrack;                 // 当前音乐编号
    private static boolean loadingAborted;

    // ===== 游戏核心对象 =====
    static ActorBrain activeScene;                 // 主角
    static int chapter;
    static int stage;                              // 当前关卡
    public static final byte[][] stageTables;
    private static boolean[] stageUnlocked;
    static Letter bossFrame;                       // Boss关卡标题动画
    public static Unit[] actors;                   // Boss关卡两侧的单位
    private static Unit[] actorPool;               // Boss关卡两侧的远处单位
    /**
     * Cleared as soon as it is seen, so the extra scene update runs at most once per set.
     */
    static boolean doubleUpdate;                   // 本帧再更新一次
    static boolean isLost;                         // 关卡失败
    private static long startTime;                 // 关卡开始时间
    /**
     * Total time spent paused, subtracted from wall-clock time when the level computes
     * GameSaveData.playTime.
     */
    private static long pausedDuration;            // 累计暂停时间
    /**
     * Zero means not paused; messages 3 and 4 in the level record the pause start only if it is
     * still zero, and entering the level folds the gap into pausedDuration and clears it.
     */
    private static long pauseStartTime;            // 暂停开始时间
    public static DialogBox dialog;                // 当前对话框
    public static boolean dialogActive;            // 对话框正在显示
    public static boolean fromCamp;
    public static int tutorialProgress;

    // ===== 视觉效果 =====
    private static boolean letterboxOn;            // 显示上下黑边
    /**
     * Grows or shrinks by 4 per drawn frame and stays within 0 to 36.
     */
    private static int letterboxHeight;            // 黑边高度
    private static int[] scoreTable;
    /**
     * Counts down once per drawn frame while not negative; its value modulo 4 picks black or white
     * full-screen flashes.
     */
    private static int flashCounter;               // 闪屏计数器
    private static int warningAlpha;               // 红色边框透明度
    /**
     * Frames of red border left; warningAlpha cycles 60, 50 … 10 and back to 60 while this is
     * positive.
     */
    private static int warningCounter;             // 红色边框剩余帧数
    /**
     * Negative means no intro; 0 through 7 are setup and fade frames, and 8 and above animate boss
     * until the count reaches 28.
     */
    public static int bossIntroPhase;              // Boss登场阶段
    public static Letter boss;                     // Boss登场动画
    static int selectedIndex;
    public static int[] upgradeLevels;

    // ===== 相机和视图 =====
    public static int viewY;
    public static int mapLocation;
    public static int viewX;

    // ===== 界面 =====
    public static TileMap hudSprite;               // 按钮图片
    private static TileMap hudOverlaySprite;
    public static Letter buttonAnimation;          // 按钮动画
    public static Letter secondaryButtonAnimation;
    /**
     * 0 draws the idle frame 9, 1 plays buttonAnimation animation 0, 2 plays animation 4; it is
     * recomputed every drawn frame of the level.
     */
    public static int attackButtonState;           // 攻击按钮状态
    /**
     * 0 draws frame 12, 1 plays animation 2 (also used when zoom is 1), 2 plays animation 3.
     */
    private static int cameraButtonState;          // 右侧按钮状态
    public static int zoom;
    public static int cameraTarget;
    private static boolean menuOpen;
    public static boolean[] gameFlags;             // 关卡标志
    private static String[] textTable;
    private static boolean[] unlockedFlags;
    /**
     * Lets the transition screen paint layer 2 once before loading completes, then only again
     * after loading is done.
     */
    private static boolean firstFrame;             // 过渡的第一帧
    private static boolean helpShown;
    static final short[][] levelData;
    public static int languageId;                  // 语言编号
    /**
     * Stops a system interruption from opening the pause menu more than once; messages 4 and 5
     * clear and set it.
     */
    private static boolean pauseHandled;           // 已处理暂停
    public static TileMap[] sprites;               // 已加载的图片
    private static int menuPage;
    private static int blinkTimer;                 // 闪烁计时
    /**
     * Checked by the loading splash so that it redraws only when something changed.
     */
    public static boolean needRepaint;             // 需要重绘
    private static boolean screenDirty;
    private static int currentMusic;

    // ===== 系统图形和显示 =====
    public static Graphics graphics = null;        // 当前绘制目标
    private static Graphics screenGraphics = null; // 屏幕图形上下文
    static int tickCount;
    private static boolean interrupted;            // 被系统中断
    /**
     * Starts as the Display4 image size; the back buffer is created with these dimensions, swapped
     * when Display4.swapBackBufferSize is set.
     */
    static int screenWidth = Display4.imageWidth;
    static int screenHeight = Display4.imageHeight;
    private static MIDlet midlet;
    private static int pendingKey = -1;
    private static boolean firstLaunch = true;
    static int frameDelta;                         // 帧间隔
    private static byte[] saveBuffer;
    static int soundVolume;
    private static long lastTickTime;
    private static String encoding;                // 文本编码
    private static int[] helpPages;
    /**
     * When false no back buffer Image is created, yet backBufferReady is still set to true after
     * loading step 5.
     */
    private static boolean useBackBuffer;          // 使用后台缓冲区
    private static boolean backBufferReady;
    static int backgroundFrame;
    static int[][] moduleData;
    static Image backBuffer;                       // 后台缓冲区
    static Graphics backBufferGraphics;            // 后台缓冲区图形上下文
    static int backBufferScroll;
    private static int backBufferWidth;
    private static int backBufferHeight;

    /**
     * 状态机：按当前状态处理消息
     * 消息：0 进入，1 更新，2 绘制，3 退出
     */
    private void handleStateMessage(int messageType) {
        // Any exception thrown by a state is caught at the end and the message simply ends there,
        // leaving initializeState as it was.
        try {
            switch (initializeState) {
                case 0: // 初始化
                    switch (messageType) {
                        case 0:
                            // Entering state 0 sets up the text encoding, the 64-slot sprite table
                            // indexed by resource number, and default flags; languageId 15 and 16
                            // later choose a different font sprite.
                            encoding = "UTF-8";
                            sprites = new TileMap[64];
                            loadStrings((byte[]) null);
                            scratchBuffer = new byte[48];
                            showIntro = true;
                            effectsEnabled = false;
                            demoMode = false;
                            pauseHandled = false;
                            languageId = 10;
                            break;
                        case 1:
                            // All setup happens on entry, so the first update moves straight on to
                            // resource loading.
                            toggleState(1);
                            break;
                        case 2:
                            graphics.setColor(0);
                            // The clip is reset to the full image before clearing, so a clip left
                            // by an earlier draw cannot leave part of the screen uncleared.
                            setClip(graphics, 0, 0, Display4.imageWidth, Display4.imageHeight, true);
                            fillRect(graphics, 0, 0, Display4.imageWidth, Display4.imageHeight);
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
                            openPackage("/4");
                            // Sprite 9 is the splash drawn centred on black while loading runs; it
                            // is disposed when state 1 exits.
                            sprites[9] = loadSprite(9, 1, true, true);
                            hudSprite = new TileMap();
                            // Both HUD button animations are bound to sprite 62, the sheet the
                            // level draws its control frames from.
                            hudSprite = loadSprite(62, 1, true, true);
                            buttonAnimation = new Letter(hudSprite, 0, 0);
                            buttonAnimation.setSprite(hudSprite);
                            secondaryButtonAnimation = new Letter(hudSprite, 0, 0);
                            secondaryButtonAnimation.setSprite(hudSprite);
                            hudOverlaySprite = new TileMap();
                            hudOverlaySprite = loadSprite(63, 1, true, true);
                            // Resets the step counter; each update then advances it by one and
                            // runs at most one heavy loading step, spreading the work over several
                            // frames so the splash can keep drawing.
                            backgroundImageOffsetTime = 0;
                            needRepaint = true;
                            break;
                        case 1:
                            // Steps 1 and 2 do nothing, 3 through 7 load resources, and from 8 on
                            // only the default branch runs until the exit check below passes.
                            switch (++backgroundImageOffsetTime) {
                                case 3:
                                    // For languageId 15 or 16, sprite 1 is loaded into slot 0 and
                                    // slot 1 shares that same object at step 4; for other
                                    // languages slots 0 and 1 get sprites 0 and 1.
                                    if (languageId != 15 && languageId != 16) {
                                        sprites[0] = loadSprite(0, 1, false, false);
                                        break;
                                    }
                                    sprites[0] = loadSprite(1, 1, false, false);
                                    break;
                                case 4:
                                    if (languageId != 15 && languageId != 16) {
                                        sprites[1] = loadSprite(1, 1, false, false);
                                    } else {
                                        sprites[1] = sprites[0];
                                    }
                                    sprites[2] = loadSprite(2, 1, true, true);
                                    break;
                                case 5:
                                    prepareCache(24);
                                    collectGarbage();
                                    backgroundFrame = 0;
                                    backBufferWidth = screenWidth;
                                    backBufferHeight = screenHeight;
                                    // Only the moduleData slots whose Display4 flag is set get an
                                    // array and an initModule call; the rest stay null, and boss
                                    // intro phase 0 writes moduleData[1][4], which exists only
                                    // when Display4.needNotifiedFreeze allocated it.
                                    moduleData = new int[18][];
                                    if (Display4.keySoundPlayed) {
                                        moduleData[0] = new int[5];
                                        initModule(0);
                                    }
                                    if (Display4.needNotifiedFreeze) {
                                        moduleData[1] = new int[6];
                                        initModule(1);
                                    }
                                    if (Display4.setCheatMaybe) {
                                        moduleData[9] = new int[3];
                                        initModule(9);
                                    }
                                    if (Display4.setPpp) {
                                        moduleData[10] = new int[6];
                                        initModule(10);
                                    }
                                    if (Display4.NOTAshouldContinueResetWhileSizeChangeMaybe) {
                                        moduleData[11] = new int[20];
                                        initModule(11);
                                    }
                                    if (Display4.ignoreFreezeAndContinueNextTurnKeyCountChange) {
                                        moduleData[12] = new int[2];
                                        initModule(12);
                                    }
                                    if (Display4.isCornerMergeDisabled) {
                                        moduleData[13] = new int[5];
                                        initModule(13);
                                    }
                                    if (Display4.KeepShouldContinueWhileSizeChange) {
                                        moduleData[14] = new int[1];
                                        initModule(14);
                                    }
                                    if (Display4.keepShouldContinueInitWhileSizeChange) {
                                        moduleData[5] = new int[1];
                                        initModule(5);
                                    }
                                    if (Display4.needHideMenuPassMuzzy) {
                                        moduleData[6] = new int[1];
                                        initModule(6);
                                    }
                                    // With swapBackBufferSize the width and height trade places;
                                    // for an 800 by 480 screen the buffer becomes 480 by 800, the
                                    // region size the boss intro later draws from it.
                                    if (useBackBuffer) {
                                        if (Display4.swapBackBufferSize) {
                                            int width = backBufferWidth;
                                            backBufferWidth = backBufferHeight;
                                            backBufferHeight = width;
                                        }
                                        backBuffer = Image.createImage(backBufferWidth, backBufferHeight);
                                        backBufferGraphics = backBuffer.getGraphics();
                                    }
                                    backBufferScroll = 0;
                                    backBufferReady = true;
                                    break;
                                case 6:
                                    openPackage("/2");
                                    // The table from resource 0 of /2 is given to the three text
                                    // sprites loaded at steps 3 and 4, so this step must come
                                    // after them or sprites[0..2] would still be null.
                                    short[] fontTable = (short[]) loadResource(0);
                                    collectGarbage();
                                    sprites[1].setData(fontTable);
                                    sprites[0].setData(fontTable);
                                    sprites[2].setData(fontTable);
                                    break;
                                case 7:
                                    openPackage("/4");
                                    // Sprite 60 is the picture shown once loading time passes
                                    // 9000; sprite 3 is the image state 3 copies into the back
                                    // buffer as its darkened backdrop.
                                    sprites[60] = loadSprite(60, 1, true, true);
                                    sprites[3] = loadSprite(3, 1, true, true);
                                    collectGarbage();
                                    break;
                                default:
                                    // After the last step the splash is redrawn only once
                                    // loadingTime has passed 9000, which is when it switches from
                                    // sprite 9 to sprite 60.
                                    if (loadingTime > 9000) {
                                        needRepaint = true;
                                    }
                                    break;
                            }
                            // The splash stays up until every step has run and loadingTime exceeds
                            // 13000, even if the steps finish sooner; stopReason 0 then asks for
                            // the 120-step transition with a backdrop.
                            if (backgroundImageOffsetTime > 7 && loadingTime > 13000) {
                                stopReason = 0;
                                toggleState(3);
                            }
                            break;
                        case 2:
                            // Drawing is skipped unless a repaint was requested or the game was
                            // interrupted, so the static splash is not redrawn every frame.
                            if (needRepaint || interrupted) {
                                if (backgroundImageOffsetTime > 7 && loadingTime > 9000) {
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
                                needRepaint = false;
                            }
                            break;
                        case 3:
                            collectGarbage();
                            backgroundImageOffsetTime = 0;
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
                    handleEndScreen(messageType);
                    return;
                case 3: // 过渡和加载画面
                    switch (messageType) {
                        case 0:
                            firstFrame = true;
                            setSoftKeys(-1, -1, false);
                            loadingDone = false;
                            transitionPending = true;
                            backgroundImageOffsetTime = 0;
                            // Maps the transition reason to a bar length; an unlisted reason, such
                            // as the 3 set on exit, leaves loadingDuration at its previous value.
                            switch (stopReason) {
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
                            if (Letter.isChannelBusy(0)) {
                                stopSound();
                            }
                            // Going into a level frees sprite 3, because this path shows a
                            // scripted layer 2 sequence instead of a captured backdrop.
                            if (nextState == 10) {
                                if (sprites[3] != null) {
                                    sprites[3].dispose();
                                    sprites[3] = null;
                                }
                                Unit.clearLayer(2);
                                // The tutorial stage always plays script 13; any other stage draws
                                // random indices from 9 to 34 until it gets an array that is not
                                // the same object as script 13.
                                if (isTutorialStage()) {
                                    startScript(scriptData[13], 2);
                                } else {
                                    // 随机选一段不同于教程的剧情
                                    byte[] script;
                                    while ((script = scriptData[randomRange(9, 34)]) == scriptData[13]) {
                                    }
                                    startScript(script, 2);
                                }
                                // Set here and cleared on exit, so layer 2 runs in overlay mode
                                // for the whole level transition.
                                Unit.overlayMode = true;
                            } else if (stopReason == 0) {
                                // 把当前画面绘制到后台缓冲区并压暗
                                graphics = backBufferGraphics;
                                sprites[3].drawFrameEx(graphics, 0, 0, 0, 0, 0, 0, 0);
                                fillTranslucentRect(0, 0, screenWidth, screenHeight, 2130706432, 2130706432, 16);
                                graphics = null;
                                graphics = screenGraphics;
                            }
                            break;
                        case 3:
                            // Leaving the transition screen turns overlay mode off, clears the
                            // scripted layer and sets stopReason to 3, so the next entry keeps the
                            // old bar length unless a caller sets a new reason.
                            Unit.overlayMode = false;
                            Unit.clearLayer(2);
                            if (Display4.resetKeyOnTransition) {
                                pendingKey = -1;
                            }
                            stopReason = 3;
                            break;
                        case 1:
                            if (nextState == 10) {
                                // A level waits for a touch release after loading is done; it then
                                // vibrates, pauses 500 ms, switches state, turns off the intro and
                                // saves.
                                if (loadingDone && isTouchReleased(0)) {
                                    vibrate(33);
                                    try {
                                        Thread.sleep(500L);
                                    } catch (Exception exception) {
                                    }
                                    toggleState(nextState);
                                    nextState = -1;
                                    showIntro = false;
                                    GameSaveData.saveGame(true);
                                }
                                // The scripted layer keeps updating on every update, both before
                                // and after the switch check.
                                Unit.updateLayer(2);
                            }
                            // Called every update; the bar width and the loadingDone checks both
                            // read the progress it produces.
                            advanceLoading();
                            // Other targets switch as soon as loading is done; a level target only
                            // clears the pending flag here and waits for the touch above.
                            if (transitionPending && loadingDone) {
                                if (nextState != 10) {
                                    toggleState(nextState);
                                    nextState = -1;
                                }
                                transitionPending = false;
                            }
                            break;
                        case 2:
                            graphics.setColor(0);
                            // Non-level transitions clear the full 800 by 480 area first; a level
                            // transition leaves it, since layer 2 is painted over it.
                            if (nextState != 10) {
                                fillRect(graphics, 0, 0, 800, 480);
                            }
                            // The bar width scales progress to 760 pixels: with loadingDuration
                            // 120 and progress 60 it is 380, and progress beyond 120 is held at
                            // 760.
                            int cropArea = 760 * backgroundImageOffsetTime / loadingDuration;
                            if (cropArea > 760) {
                                cropArea = 760;
                            }
                            // The layer is painted on the first frame while loading and again on
                            // frames after loading completes; in between it stays frozen on
                            // screen.
                            if (sprites[0] != null && nextState == 10 && (firstFrame && !loadingDone || !firstFrame && loadingDone)) {
                                firstFrame = false;
                                Unit.paintLayer(2);
                            }
                            if (stopReason == 0) {
                                // The darkened copy of sprite 3 made on entry is drawn underneath
                                // everything else on every frame when stopReason is 0.
                                graphics.drawImage(backBuffer, 0, 0, 0);
                            }
                            if (nextState != -1) {
                                if (!loadingDone) {
                                    // 进度条
                                    sprites[24].drawFrameEx(graphics, 0, 0, 400, 445, 0, 0, 0);
                                    setClip(graphics, 20, 425, cropArea, 40, true);
                                    sprites[24].drawFrameEx(graphics, 2, 0, 400, 445, 0, 0, 0);
                                    setClip(graphics, 0, 0, 800, 480, true);
                                    sprites[24].drawFrameEx(graphics, 1, 0, 400, 445, 1, 0, 0);
                                }
                                if (sprites[0] != null) {
                                    if (Display4.isHelpStage && helpPages != null && Display4.totalHelpStage > 0 && helpPages[0] >= 0) {
                                        if (nextState == 10) {
                                            // The stage title comes from string 238 plus the
                                            // stage, so stage 3 shows string 241.
                                            sprites[0].drawText(graphics, getString2(238 + stage), 60, 154, 6);
                                            sprites[0].useRotatedImages(1);
                                            // currentTimeMillis & 0x200 flips every 512 ms, so
                                            // once loading is done string 38 blinks on and off at
                                            // that rate.
                                            if (loadingDone && (System.currentTimeMillis() & 0x200L) != 0L) {
                                                sprites[1].useRotatedImages(1);
                                                String text = getString2(38);
                                                short[] stops = sprites[1].setFont(text, 350, false);
                                                sprites[1].drawWrappedText(graphics, text, stops, 595, 385, 0, 100, 17, -1, false);
                                            }
                                        }
                                        sprites[0].useRotatedImages(1);
                                        // String 36 is shown at the bar only while loading is
                                        // still running, and rotated image mode is turned off
                                        // again afterwards.
                                        if (!loadingDone) {
                                            sprites[0].drawText(graphics, getString2(36), 400, 443, 3);
                                        }
                                        sprites[0].useRotatedImages(0);
                                    }
                                }
                            }
                            break;
                    }
                    return;
                case 4: // 剧情画面
                    switch (messageType) {
                        case 0:
                            setSoftKeys(-1, -1, false);
                            menuPage = 1;
                            blinkTimer = 0;
                            // Plays opening script 0 in layer 1 with music 18; the same layer is
                            // updated and painted until the state exits.
                            startScript(scriptData[0], 1);
                            playMusic(18);
                            break;
                        case 1:
                            // Key mask 16416 or a touch release moves on to state 5.
                            if (isKeyPressed(16416) || isTouchReleased(0)) {
                                toggleState(5);
                            }
                            // blinkTimer counts up to twice Display4.blinkPeriod and then restarts
                            // at 0; with a period of 10 it runs 1 to 20 before wrapping.
                            if (++blinkTimer > Display4.blinkPeriod << 1) {
                                blinkTimer = 0;
                            }
                            Unit.updateLayer(1);
                            needRepaint = true;
                            break;
                        case 2:
                            Unit.paintLayer(1);
                            break;
                        case 3:
                            Unit.clearLayer(1);
                            // Exiting clears layer 1 and drops the reference to script 0.
                            scriptData[0] = null;
                            break;
                        case 4:
                            // Message 4 restarts music 18 only when currentMusic is -1.
                            if (currentMusic == -1) {
                                playMusic(18);
                            }
                            break;
                    }
                    return;
                case 5:
                    handleBattleEnd(messageType);
                    return;
                case 6:
                    handleUpgrade(messageType);
                    return;
                case 7:
                    handlePauseMenu(messageType);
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
                            setSoftKeys(-1, -1, false);
                            // Channels 0, 1 and 2 are stopped so that no sound from the previous
                            // state carries into the level.
                            for (int i = 0; i < 3; i++) {
                                Letter.stopChannel(i);
                            }
                            // Tutorial setup runs only on a fresh entry, not when returning from
                            // camp.
                            if (!fromCamp && isTutorialStage()) {
                                prepareTutorial();
                            }
                            if (refreshPending) {
                                updateCamera();
                            }
                            resetHud();
                            stopReason = 3;
                            break;
                        case 1:
                            // Play time is wall time since startTime minus paused time, e.g. 90000
                            // elapsed with 15000 paused stores 75000.
                            GameSaveData.playTime = (int) (System.currentTimeMillis() - startTime - pausedDuration);
                            // pauseTimer counts down once per update and Unit.resume is called
                            // exactly on the update it reaches 0; a value of 0 or less is left
                            // alone.
                            if (Unit.pauseTimer > 0 && --Unit.pauseTimer == 0) {
                                Unit.resume();
                            }
                            // With gameFlags[9] set and no dialog open, key mask 65536 spawns
                            // effect 30.
                            if (gameFlags[9] && isKeyPressed(65536) && dialog == null) {
                                Unit.spawnEffect(30, 0, 0, 2, 2, 2, 2, -1, 1, 1000);
                            }
                            // Labelled so that the dialog update can leave the whole scene update
                            // early while the pause check below still runs.
                            tick:
                            {
                                // gameFlags[7] or isLost sends play to state 16, gameFlags[8] to
                                // state 15, and the tutorial reached from camp with
                                // tutorialProgress under 80 only runs updateScene at mapLocation
                                // 0.
                                if (!gameFlags[7] && !isLost) {
                                    if (gameFlags[8]) {
                                        toggleState(15);
                                    } else if (isTutorialStage() && fromCamp && tutorialProgress < 80) {
                                        mapLocation = 0;
                                        updateScene();
                                    } else {
                                        if (cutscene != null) {
                                            cutscene.update();
                                            // The skip needs an open dialog that is closeable and
                                            // either skippable or shown after the cutscene has
                                            // made progress.
                                            if ((isKeyPressed(65536) || isScreenTapped()) && dialog != null
                                                    && (dialog.skippable || cutscene.progress > 0) && dialog.closeable) {
                                                if (isKeyPressed(65536)) {
                                                    vibrate(33);
                                                }
                                                dialog.close();
                                                // skipAll stays set after the cutscene is finished,
                                                // so the dialog code below fast-forwards any
                                                // remaining dialog on the same update.
                                                DialogBox.skipAll = true;
                                                cutscene.finish();
                                                cutscene = null;
                                            }
                                            if (cutscene != null && !cutscene.running) {
                                                cutscene = null;
                                            }
                                        }
                                        // Reset on every update and set again only while a dialog
                                        // is still showing; the draw code hides the HUD controls
                                        // while it is true.
                                        dialogActive = false;
                                        if (dialog != null && dialog.isActive()) {
                                            dialog.update(frameDelta);
                                            // dialog.update can clear the shared dialog field;
                                            // leaving the labelled block then skips the camera and
                                            // scene update for this update.
                                            if (dialog == null) {
                                                break tick;
                                            }
                                            if (dialog.isFinished()) {
                                                dialog = null;
                                            } else if (DialogBox.skipAll) {
                                                // 跳过剩余对话
                                                boolean savedEffects = effectsEnabled;
                                                effectsEnabled = false;
                                                while (!dialog.isFinished()) {
                                                    dialog.update(frameDelta);
                                                }
                                                effectsEnabled = savedEffects;
                                                dialog = null;
                                                backgroundFrame = 0;
                                                refreshBackground();
                                            } else {
                                                dialogActive = true;
                                            }
                                        }
                                        // Each update runs camera, scene, depth sort and layer 0
                                        // update in this order, and the doubleUpdate pass repeats
                                        // the last three.
                                        updateCamera();
                                        updateScene();
                                        Unit.sortByDepth();
                                        Unit.updateLayer(0);
                                        if (doubleUpdate) {
                                            doubleUpdate = false;
                                            updateScene();
                                            Unit.sortByDepth();
                                            Unit.updateLayer(0);
                                        }
                                    }
                                } else {
                                    toggleState(16);
                                }
                            }
                            // The pause menu opens on key mask 32768, a tap in the 100 by 100 box
                            // at (700, 10), or an interruption not yet handled; the input block is
                            // checked first each time.
                            if (!isInputBlocked() && (isKeyPressed(32768) || !isInputBlocked() && isTapped(700, 10, 100, 100) || interrupted && !pauseHandled)) {
                                // Channel 0 is stopped only when it is playing and musicTrack is
                                // between 0 and 18.
                                if (Letter.isChannelPlaying(0) && musicTrack >= 0 && musicTrack <= 18) {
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
                                toggleState(7);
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
                            if (bossIntroPhase < 0) {
                                introDrawn = 0;
                            } else {
                                int drawn;
                                switch (bossIntroPhase) {
                                    case 0:
                                        moduleData[1][4] = 1;
                                        bossIntroPhase = 1;
                                        drawn = 0;
                                        break;
                                    case 1:
                                        // Phase 1 draws black and resets backgroundFrame, phase 2
                                        // draws white, and phases 3 to 7 redraw the back buffer
                                        // region, one phase per drawn frame.
                                        backgroundFrame = 0;
                                        bossIntroPhase++;
                                        graphics.setColor(0);
                                        fillRect(graphics, 0, 0, 800, 480);
                                        drawn = 1;
                                        break;
                                    case 2:
                                        bossIntroPhase++;
                                        graphics.setColor(-1);
                                        fillRect(graphics, 0, 0, 800, 480);
                                        drawn = 1;
                                        break;
                                    case 3:
                                        bossIntroPhase++;
                                        drawRegion(backBuffer, 0, 0, 480, 800, 6, 0, 480, 36);
                                        drawn = 1;
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        bossIntroPhase++;
                                        drawRegion(backBuffer, 0, 0, 480, 800, 6, 0, 480, 36);
                                        drawn = 1;
                                        break;
                                    default:
                                        drawRegion(backBuffer, 0, 0, 480, 800, 6, 0, 480, 36);
                                        boss.advanceBy(frameDelta);
                                        boss.advance();
                                        // The counter moves only on frames after boss.hasArrived;
                                        // since this branch starts at phase 8, the intro ends 20
                                        // arrived frames later with finishIntro(!hasSeenIntro()).
                                        if (boss.hasArrived() && ++bossIntroPhase >= 28) {
                                            finishIntro(!hasSeenIntro());
                                        }
                                        drawn = 1;
                                        break;
                                }
                                introDrawn = drawn;
                            }
                            if (introDrawn == 0) {
                                if (isBossStage(stage)) {
                                    // The boss title animation is created once, with animation 1
                                    // on the final stage and 0 otherwise.
                                    if (bossFrame == null) {
                                        bossFrame = new Letter(sprites[37], 400, 240);
                                        bossFrame.setAnimation(isFinalStage() ? 1 : 0, -1);
                                    }
                                    bossFrame.advance();
                                    bossFrame.advanceBy(frameDelta);
                                    // Boss关卡两侧的单位
                                    if (actors == null) {
                                        // Twelve rows of paired units, each pair placed 12800 left
                                        // and right of viewX shifted left by 8 bits; row r starts
                                        // at viewY plus r times 4189, so rows 0 and 11 sit 46079
                                        // apart.
                                        actors = new Unit[24];
                                        for (int i = 0; i < actors.length; i += 2) {
                                            actors[i] = Unit.create((viewX << 8) - 12800, 0, 42, -1, randomRange(2, 4), 20, -1);
                                            actors[i + 1] = Unit.create((viewX << 8) + 12800, 0, 42, -1, randomRange(0, 2), 20, -1);
                                            actors[i].kind = actors[i + 1].kind = 30;
                                            actors[i].offsetY = actors[i + 1].offsetY = viewY + i / 2 * 4189;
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
                                        if (actors[i].offsetY < viewY) {
                                            // A unit that falls below viewY is moved 4189 past the
                                            // left unit of the row before it, (i/2 + 11) % 12
                                            // shifted left by 1: unit 0 follows unit 22 and unit 5
                                            // follows unit 2, so the rows recycle endlessly.
                                            actors[i].offsetY = actors[(i / 2 + 12 - 1) % 12 << 1].offsetY + 4189;
                                            actors[i].setAnimation(i % 2 == 0 ? randomRange(2, 4) : randomRange(0, 2), -1);
                                        }
                                        if (actors[i].isOnScreen()) {
                                            actors[i].draw();
                                        }
                                    }
                                    // The second set uses six rows spaced 5632 apart with a 2560
                                    // offset and recycles the same way from row (i/2 + 5) % 6.
                                    if (actorPool == null) {
                                        actorPool = new Unit[12];
                                        for (int i = 0; i < actorPool.length; i += 2) {
                                            actorPool[i] = Unit.create((viewX << 8) - 46080, 15616, 39, -1, 0, 20, -1);
                                            actorPool[i + 1] = Unit.create((viewX << 8) + 46080, 15616, 39, -1, 1, 20, -1);
                                            actorPool[i].kind = actorPool[i + 1].kind = 31;
                                            actorPool[i].offsetY = actorPool[i + 1].offsetY = viewY + i / 2 * 5632 + 2560;
                                            actorPool[i].activate();
                                            actorPool[i + 1].activate();
                                            Unit.sortByDepth();
                                            actorPool[i].clearFlag(131072);
                                            actorPool[i + 1].clearFlag(131072);
                                        }
                                    }
                                    setClip(graphics, 0, 0, 800, 480, true);
                                    for (int i = 0; i < actorPool.length; i++) {
                                        if (actorPool[i].offsetY < viewY + 2560) {
                                            actorPool[i].offsetY = actorPool[(i / 2 + 6 - 1) % 6 << 1].offsetY + 5632;
                                            actorPool[i].setAnimation(i % 2 == 0 ? 0 : 1, -1);
                                        }
                                        // Only the even (left) members of the second set are
                                        // drawn, although both members are moved and recycled.
                                        if (actorPool[i].isOnScreen() && i % 2 == 0) {
                                            actorPool[i].draw();
                                        }
                                    }
                                }
                                Unit.paintLayer(0);
                                // 绘制按键
                                if (!isLost) {
                                    // Both button states are recomputed from the hero on every
                                    // drawn frame, and later checks override earlier ones.
                                    cameraButtonState = 0;
                                    if (activeScene.target == null) {
                                        cameraButtonState = 0;
                                        attackButtonState = 0;
                                    }
                                    if (activeScene.target2 != null && activeScene.target2.kind == 24 && activeScene.target2.hasType(21)) {
                                        cameraButtonState = 2;
                                    }
                                    // Attack becomes 1 in states 99, 80, 81, 96 and 94, and in
                                    // state 3 unless typeId is one of the listed exceptions;
                                    // otherwise it drops to 0 unless it is already 2.
                                    if (activeScene.state != 99 && activeScene.state != 80 && activeScene.state != 81 && activeScene.state != 96 && activeScene.state != 94
                                            && (activeScene.state != 3 || activeScene.typeId == 445
                                            || activeScene.typeId == 446 || activeScene.typeId == 413
                                            || activeScene.typeId == 120 || activeScene.typeId == 121
                                            || activeScene.typeId == 57 || activeScene.typeId == 58
                                            || activeScene.typeId == 59)) {
                                        if (attackButtonState != 2) {
                                            attackButtonState = 0;
                                        }
                                    } else {
                                        attackButtonState = 1;
                                    }
                                    if (activeScene.target == null) {
                                        attackButtonState = 0;
                                    }
                                    // A leader of typeId 21 with flag 160 sets the right button to
                                    // 1, or to 2 while the hero is in state 47, 60, 61 or 16.
                                    if (activeScene.leader != null && activeScene.leader.typeId == 21 && activeScene.leader.hasFlag(160)) {
                                        cameraButtonState = 1;
                                        if (activeScene.state == 47 || activeScene.state == 60 || activeScene.state == 61 || activeScene.state == 16) {
                                            cameraButtonState = 2;
                                        }
                                    }
                                    // On stage 1, once the hero's typeId is 21, the stage marker
                                    // and sprite slot 10 are dropped.
                                    if (stage == 1 && activeScene.typeId == 21) {
                                        Unit.stageMarker = null;
                                        sprites[10] = null;
                                    }
                                    if (activeScene.target != null && activeScene.target.kind == 14) {
                                        attackButtonState = 1;
                                    }
                                    if (activeScene.leader != null && activeScene.leader.typeId == 26 && activeScene.state == 86) {
                                        attackButtonState = 1;
                                    }
                                    // While any projectile uses sprite 7, the right button shows 2
                                    // if target2 is of kind 12 or the hero is guarding.
                                    for (int i = 0; i < Unit.projectiles.length; i++) {
                                        if (Unit.projectiles[i] != null && Unit.projectiles[i].sprite == sprites[7]) {
                                            if (activeScene.target2 != null && activeScene.target2.kind == 12) {
                                                cameraButtonState = 2;
                                            }
                                            if (activeScene.guarding) {
                                                cameraButtonState = 2;
                                            }
                                        }
                                    }
                                    // The controls are hidden while a dialog is active or while
                                    // the player is in state 25.
                                    if (!dialogActive && Unit.player.state != 25) {
                                        int down = getDirectionKeys();
                                        int canShowButton = 1;
                                        // In the tutorial, the first unit using sprite 7 decides:
                                        // typeId 108 to 117, or typeId 21 or 163 with flag 160,
                                        // hides the extra tutorial buttons, and the search stops
                                        // at that unit.
                                        if (isTutorialStage()) {
                                            for (int i = 0; i < Unit.unitCount; i++) {
                                                if (Unit.units[i] != null && Unit.units[i].sprite == sprites[7]) {
                                                    if (Unit.units[i].typeId >= 108 && Unit.units[i].typeId <= 117) {
                                                        canShowButton = 0;
                                                    }
                                                    if (Unit.units[i].typeId != 21 && Unit.units[i].typeId != 163
                                                            || !Unit.units[i].hasFlag(160)) {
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
                                        if (isTutorialStage() && cutscene == null && bossIntroPhase <= 0 && canShowButton != 0) {
                                            if (isTouchHeld(40, 360, 80, 80)) {
                                                hudSprite.drawFrame(graphics, 25, 40, 360, 0, 0, 0);
                                            } else {
                                                hudSprite.drawFrame(graphics, 24, 40, 360, 0, 0, 0);
                                            }
                                            if (isTouchHeld(160, 360, 80, 80)) {
                                                hudSprite.drawFrame(graphics, 27, 160, 360, 0, 0, 0);
                                            } else {
                                                hudSprite.drawFrame(graphics, 26, 160, 360, 0, 0, 0);
                                            }
                                            if (isTouchHeld(690, 360, 80, 80)) {
                                                hudSprite.drawFrame(graphics, 20, 690, 360, 0, 0, 0);
                                            } else {
                                                hudSprite.drawFrame(graphics, 19, 690, 360, 0, 0, 0);
                                            }
                                            if (isTouchHeld(570, 360, 80, 80)) {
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
                                            if (isTouchHeld(570, 355, 125, 125)) {
                                                if (attackButtonState == 1) {
                                                    hudSprite.drawFrame(graphics, 32, 600, 385, 0, 0, 0);
                                                } else if (attackButtonState != 2) {
                                                    hudSprite.drawFrame(graphics, 11, 600, 385, 0, 0, 0);
                                                }
                                            } else if (attackButtonState == 1) {
                                                buttonAnimation.setAnimation(0, -1);
                                                buttonAnimation.posX = 600;
                                                buttonAnimation.posY = 385;
                                                buttonAnimation.advanceBy(frameDelta);
                                                buttonAnimation.advance();
                                            } else if (attackButtonState == 2) {
                                                buttonAnimation.setAnimation(4, -1);
                                                buttonAnimation.posX = 600;
                                                buttonAnimation.posY = 385;
                                                buttonAnimation.advanceBy(frameDelta);
                                                buttonAnimation.advance();
                                            } else {
                                                hudSprite.drawFrame(graphics, 9, 600, 385, 0, 0, 0);
                                            }
                                            // 右侧按钮
                                            if (isTouchHeld(675, 230, 120, 120)) {
                                                if (cameraButtonState != 1 && zoom != 1) {
                                                    hudSprite.drawFrame(graphics, 13, 705, 260, 0, 0, 0);
                                                } else {
                                                    hudSprite.drawFrame(graphics, 20, 705, 260, 0, 0, 0);
                                                }
                                            } else if (cameraButtonState != 1 && zoom != 1) {
                                                if (cameraButtonState == 2) {
                                                    buttonAnimation.setAnimation(3, -1);
                                                    buttonAnimation.posX = 705;
                                                    buttonAnimation.posY = 260;
                                                    buttonAnimation.advanceBy(frameDelta);
                                                    buttonAnimation.advance();
                                                } else {
                                                    hudSprite.drawFrame(graphics, 12, 705, 260, 0, 0, 0);
                                                }
                                            } else {
                                                buttonAnimation.setAnimation(2, -1);
                                                buttonAnimation.posX = 705;
                                                buttonAnimation.posY = 260;
                                                buttonAnimation.advanceBy(frameDelta);
                                                buttonAnimation.advance();
                                            }
                                            // 金币足够时显示技能按钮
                                            if (GameSaveData.unlockLevel == 2 && GameSaveData.coins >= ActorBrain.lookupStat(23, 1)
                                                    || GameSaveData.unlockLevel == 5 && GameSaveData.coins >= ActorBrain.lookupStat(1, 1)
                                                    || GameSaveData.unlockLevel == 8 && GameSaveData.coins >= ActorBrain.lookupStat(36, 1)
                                                    || gameFlags[10]) {
                                                if (GameSaveData.unlockLevel == 8) {
                                                    if (isTouchHeld(720, 360, 70, 70)) {
                                                        hudSprite.drawFrame(graphics, 18, 720, 360, 0, 0, 0);
                                                    } else {
                                                        hudSprite.drawFrame(graphics, 17, 720, 360, 0, 0, 0);
                                                    }
                                                }
                                                if (GameSaveData.unlockLevel == 5) {
                                                    if (isTouchHeld(720, 360, 70, 70)) {
                                                        hudSprite.drawFrame(graphics, 42, 720, 360, 0, 0, 0);
                                                    } else {
                                                        hudSprite.drawFrame(graphics, 41, 720, 360, 0, 0, 0);
                                                    }
                                                }
                                                if (GameSaveData.unlockLevel == 2) {
                                                    if (isTouchHeld(720, 360, 70, 70)) {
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
                                if (activeScene == null || activeScene.state != 61) {
                                    // 上下黑边
                                    if (letterboxOn) {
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
                                            fillAlphaRect(graphics, 0, i, Display4.imageWidth, 4);
                                            fillAlphaRect(graphics, 0, Display4.imageHeight - i, Display4.imageWidth, 4);
                                        }
                                    }
                                    // 闪屏
                                    if (flashCounter >= 0) {
                                        // Each drawn frame decrements first: starting from 8 the
                                        // frames give black at 7 and 3, white at 5 and 1, and stop
                                        // after reaching -1.
                                        if (--flashCounter % 4 == 3) {
                                            graphics.setColor(0);
                                            fillRect(graphics, 0, 0, Display4.imageWidth, Display4.imageHeight);
                                        }
                                        if (flashCounter % 4 == 1) {
                                            graphics.setColor(-1);
                                            fillRect(graphics, 0, 0, Display4.imageWidth, Display4.imageHeight);
                                        }
                                    }
                                    // 红色警告边框
                                    if (warningCounter > 0) {
                                        warningCounter--;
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
                                paintDialog(graphics);
                                if (cutscene != null) {
                                    cutscene.paint();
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
                            setSoftKeys(-2, -1, false);
                            Unit.clearLayer(1);
                            Unit.clearLayer(2);
                            startScript(scriptData[5], 2);
                            break;
                        case 1:
                            // Key mask 65536 or a tap in the corner box returns to state 6 when
                            // returnState is 6, and to the pause menu otherwise.
                            if (isKeyPressed(65536) || isTapped(695, 433, 105, 105)) {
                                vibrate(33);
                                if (returnState == 6) {
                                    toggleState(6);
                                    return;
                                }
                                toggleState(7);
                                break;
                            }
                            // Overlay mode is switched on only around layer 2 calls, so other code
                            // never sees it set.
                            Unit.overlayMode = true;
                            Unit.updateLayer(2);
                            Unit.overlayMode = false;
                            break;
                        case 2:
                            Unit.overlayMode = true;
                            Unit.paintLayer(2);
                            Unit.overlayMode = false;
                            break;
                        case 3:
                            Unit.clearLayer(1);
                            Unit.clearLayer(2);
                            break;
                    }
                    return;
                case 12:
                    handleState12(messageType);
                    return;
                case 13:
                    handleState13(messageType);
                    return;
                case 15:
                    handleVictory(messageType);
                    return;
                case 16:
                    handleDefeat(messageType);
                    return;
                case 17:
                    handleState17(messageType);
                    return;
                case 18: // 选择菜单
                    switch (messageType) {
                        case 0:
                            setSoftKeys(-1, -1, false);
                            // Opens menu 46 from menuOptions; update waits for menuConfirmed
                            // before acting.
                            openMenu(menuOptions, 46, true);
                            menuActive = true;
                            menuPage = 1;
                            blinkTimer = 0;
                            break;
                        case 1:
                            if (menuConfirmed) {
                                menuConfirmed = false;
                                if (menuId == 46) {
                                    // Choice 3 records outcome 4 and leaves to state 5 without
                                    // saving.
                                    if (menuSelection == 3) {
                                        menuOutcome = 4;
                                        toggleState(5);
                                        break;
                                    }
                                    // Any other choice becomes the save slot and is saved at once;
                                    // menuResult[0] equal to 1 restarts from stage 0.
                                    GameSaveData.saveSlot = menuSelection;
                                    GameSaveData.saveGame(true);
                                    if (menuResult[0] == 1) {
                                        stage = 0;
                                    }
                                    menuOutcome = 1;
                                    // Goes to the level through the transition screen with reason
                                    // 1, which gives a 78-step bar and no captured backdrop.
                                    nextState = 10;
                                    stopReason = 1;
                                    toggleState(3);
                                    return;
                                }
                            }
                            break;
                    }
                    return;
                case 19:
                    handleState19(messageType);
                    return;
                case 20:
                    handleState20(messageType);
                    return;
                case 21:
                    handleState21(messageType);
                    return;
                default:
                    new StringBuffer().append("State [").append(initializeState).append("] is undefined. Message sent was: ")
                            .append(messageType);
                    break;
            }
            return;
        } catch (Exception exception) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(messageType).append("] and stateID[")
                    .append(initializeState).append("]");
            return;
        }
    }
}
