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
    static PlayerCharacter activeScene;                 // 主角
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
                            flagZ = false;
                            dirtyFlagD = false;
                            flagJ = false;
                            sceneWidth = 10;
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
                            flagJ = false;
                            break;
                        case 5:
                            flagJ = true;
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
                                    if (sceneWidth != 15 && sceneWidth != 16) {
                                        sprites[0] = loadSheet(0, 1, false, false);
                                        break;
                                    }
                                    sprites[0] = loadSheet(1, 1, false, false);
                                    break;
                                case 4:
                                    if (sceneWidth != 15 && sceneWidth != 16) {
                                        sprites[1] = loadSheet(1, 1, false, false);
                                    } else {
                                        sprites[1] = sprites[0];
                                    }
                                    sprites[2] = loadSheet(2, 1, true, true);
                                    break;
                                case 5:
                                    loadSprite(24);
                                    collectGarbage();
                                    bannerX = 0;
                                    backBufferWidth = screenWidth;
                                    backBufferHeight = screenHeight;
                                    // Only the moduleData slots whose Display4 flag is set get an
                                    // array and an initModule call; the rest stay null, and boss
                                    // intro phase 0 writes moduleData[1][4], which exists only
                                    // when Display4.needNotifiedFreeze allocated it.
                                    bannerTable = new int[18][];
                                    if (Config.effect0Enabled) {
                                        bannerTable[0] = new int[5];
                                        initModule(0);
                                    }
                                    if (Config.effect1Enabled) {
                                        bannerTable[1] = new int[6];
                                        initModule(1);
                                    }
                                    if (Config.effect9Enabled) {
                                        bannerTable[9] = new int[3];
                                        initModule(9);
                                    }
                                    if (Config.effect10Enabled) {
                                        bannerTable[10] = new int[6];
                                        initModule(10);
                                    }
                                    if (Config.effect11Enabled) {
                                        bannerTable[11] = new int[20];
                                        initModule(11);
                                    }
                                    if (Config.effect12Enabled) {
                                        bannerTable[12] = new int[2];
                                        initModule(12);
                                    }
                                    if (Config.effect13Enabled) {
                                        bannerTable[13] = new int[5];
                                        initModule(13);
                                    }
                                    if (Config.effect14Enabled) {
                                        bannerTable[14] = new int[1];
                                        initModule(14);
                                    }
                                    if (Config.effect5Enabled) {
                                        bannerTable[5] = new int[1];
                                        initModule(5);
                                    }
                                    if (Config.effect6Enabled) {
                                        bannerTable[6] = new int[1];
                                        initModule(6);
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
                                    flagU2 = true;
                                    break;
                                case 6:
                                    setResource("/2");
                                    // The table from resource 0 of /2 is given to the three text
                                    // sprites loaded at steps 3 and 4, so this step must come
                                    // after them or sprites[0..2] would still be null.
                                    short[] fontTable = (short[]) readObject(0);
                                    collectGarbage();
                                    sprites[1].setData(fontTable);
                                    sprites[0].setData(fontTable);
                                    sprites[2].setData(fontTable);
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
                                    if (fadeTimer > 9000) {
                                        needsRedraw = true;
                                    }
                                    break;
                            }
                            // The splash stays up until every step has run and loadingTime exceeds
                            // 13000, even if the steps finish sooner; stopReason 0 then asks for
                            // the 120-step transition with a backdrop.
                            if (cursorX > 7 && fadeTimer > 13000) {
                                transitionType = 0;
                                setState(3);
                            }
                            break;
                        case 2:
                            // Drawing is skipped unless a repaint was requested or the game was
                            // interrupted, so the static splash is not redrawn every frame.
                            if (needsRedraw || forceRedraw) {
                                if (cursorX > 7 && fadeTimer > 9000) {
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
                    handleResultState(messageType);
                    return;
                case 3: // 过渡和加载画面
                    switch (messageType) {
                        case 0:
                            flagG = true;
                            setPendingAction(-1, -1, false);
                            flagT = false;
                            flagS = true;
                            cursorX = 0;
                            // Maps the transition reason to a bar length; an unlisted reason, such
                            // as the 3 set on exit, leaves loadingDuration at its previous value.
                            switch (transitionType) {
                                case 0:
                                    cursorY = 120;
                                    break;
                                case 1:
                                    cursorY = 78;
                                    break;
                                case 2:
                                    cursorY = 4;
                                    break;
                                default:
                                    break;
                            }
                            if (Entity.isActive(0)) {
                                cancelPending();
                            }
                            // Going into a level frees sprite 3, because this path shows a
                            // scripted layer 2 sequence instead of a captured backdrop.
                            if (actionParam == 10) {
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
                            if (actionParam == 10) {
                                // A level waits for a touch release after loading is done; it then
                                // vibrates, pauses 500 ms, switches state, turns off the intro and
                                // saves.
                                if (flagT && isPointerReleased(0)) {
                                    vibrate(33);
                                    try {
                                        Thread.sleep(500L);
                                    } catch (Exception exception) {
                                    }
                                    setState(actionParam);
                                    actionParam = -1;
                                    busy = false;
                                    GameSaveData.saveProgress(true);
                                }
                                // The scripted layer keeps updating on every update, both before
                                // and after the switch check.
                                Unit.drawAll(2);
                            }
                            // Called every update; the bar width and the loadingDone checks both
                            // read the progress it produces.
                            runStateStep();
                            // Other targets switch as soon as loading is done; a level target only
                            // clears the pending flag here and waits for the touch above.
                            if (flagS && flagT) {
                                if (actionParam != 10) {
                                    setState(actionParam);
                                    actionParam = -1;
                                }
                                flagS = false;
                            }
                            break;
                        case 2:
                            graphics.setColor(0);
                            // Non-level transitions clear the full 800 by 480 area first; a level
                            // transition leaves it, since layer 2 is painted over it.
                            if (actionParam != 10) {
                                fillRect(graphics, 0, 0, 800, 480);
                            }
                            // The bar width scales progress to 760 pixels: with loadingDuration
                            // 120 and progress 60 it is 380, and progress beyond 120 is held at
                            // 760.
                            int cropArea = 760 * cursorX / cursorY;
                            if (cropArea > 760) {
                                cropArea = 760;
                            }
                            // The layer is painted on the first frame while loading and again on
                            // frames after loading completes; in between it stays frozen on
                            // screen.
                            if (sprites[0] != null && actionParam == 10 && (flagG && !flagT || !flagG && flagT)) {
                                flagG = false;
                                Unit.sortAll(2);
                            }
                            if (transitionType == 0) {
                                // The darkened copy of sprite 3 made on entry is drawn underneath
                                // everything else on every frame when stopReason is 0.
                                graphics.drawImage(backgroundImage, 0, 0, 0);
                            }
                            if (actionParam != -1) {
                                if (!flagT) {
                                    // 进度条
                                    sprites[24].drawFrame(graphics, 0, 0, 400, 445, 0, 0, 0);
                                    setClip(graphics, 20, 425, cropArea, 40, true);
                                    sprites[24].drawFrame(graphics, 2, 0, 400, 445, 0, 0, 0);
                                    setClip(graphics, 0, 0, 800, 480, true);
                                    sprites[24].drawFrame(graphics, 1, 0, 400, 445, 1, 0, 0);
                                }
                                if (sprites[0] != null) {
                                    if (Config.isHelpStage && blockIndex != null && Config.totalHelpStage > 0 && blockIndex[0] >= 0) {
                                        if (actionParam == 10) {
                                            // The stage title comes from string 238 plus the
                                            // stage, so stage 3 shows string 241.
                                            sprites[0].drawText(graphics, getString2(238 + stage), 60, 154, 6);
                                            sprites[0].setColorIndex(1);
                                            // currentTimeMillis & 0x200 flips every 512 ms, so
                                            // once loading is done string 38 blinks on and off at
                                            // that rate.
                                            if (flagT && (System.currentTimeMillis() & 0x200L) != 0L) {
                                                sprites[1].setColorIndex(1);
                                                String text = getString2(38);
                                                short[] stops = sprites[1].wrapText(text, 350, false);
                                                sprites[1].drawWrappedText(graphics, text, stops, 595, 385, 0, 100, 17, -1, false);
                                            }
                                        }
                                        sprites[0].setColorIndex(1);
                                        // String 36 is shown at the bar only while loading is
                                        // still running, and rotated image mode is turned off
                                        // again afterwards.
                                        if (!flagT) {
                                            sprites[0].drawText(graphics, getString2(36), 400, 443, 3);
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
                            setPendingAction(-1, -1, false);
                            drawPhase = 1;
                            backgroundMode = 0;
                            // Plays opening script 0 in layer 1 with music 18; the same layer is
                            // updated and painted until the state exits.
                            loadScript(cachedBlocks[0], 1);
                            promptChoice(18);
                            break;
                        case 1:
                            // Key mask 16416 or a touch release moves on to state 5.
                            if (units(16416) || isPointerReleased(0)) {
                                setState(5);
                            }
                            // blinkTimer counts up to twice Display4.blinkPeriod and then restarts
                            // at 0; with a period of 10 it runs 1 to 20 before wrapping.
                            if (++backgroundMode > Config.blinkPeriod << 1) {
                                backgroundMode = 0;
                            }
                            Unit.drawAll(1);
                            needsRedraw = true;
                            break;
                        case 2:
                            Unit.sortAll(1);
                            break;
                        case 3:
                            Unit.clearAll(1);
                            // Exiting clears layer 1 and drops the reference to script 0.
                            cachedBlocks[0] = null;
                            break;
                        case 4:
                            // Message 4 restarts music 18 only when currentMusic is -1.
                            if (lastStatus == -1) {
                                promptChoice(18);
                            }
                            break;
                    }
                    return;
                case 5:
                    handleStage(messageType);
                    return;
                case 6:
                    updateMenuState(messageType);
                    return;
                case 7:
                    updateStartMenu(messageType);
                    return;
                case 10: // 关卡进行中
                    switch (messageType) {
                        case 0:
                            // Re-entering the level adds the time spent away to pausedDuration: a
                            // pause started at 10000 and ended at 13000 adds 3000.
                            if (pauseStartTime != 0L) {
                                elapsedA += System.currentTimeMillis() - pauseStartTime;
                                pauseStartTime = 0L;
                            }
                            setPendingAction(-1, -1, false);
                            // Channels 0, 1 and 2 are stopped so that no sound from the previous
                            // state carries into the level.
                            for (int i = 0; i < 3; i++) {
                                Entity.cancelSlot(i);
                            }
                            // Tutorial setup runs only on a fresh entry, not when returning from
                            // camp.
                            if (!firstRun && isCurrentStageDone()) {
                                prepareTutorial();
                            }
                            if (flagA) {
                                updateCamera();
                            }
                            resetHud();
                            transitionType = 3;
                            break;
                        case 1:
                            // Play time is wall time since startTime minus paused time, e.g. 90000
                            // elapsed with 15000 paused stores 75000.
                            GameSaveData.reserveCount = (int) (System.currentTimeMillis() - lastTickMillis - elapsedA);
                            // pauseTimer counts down once per update and Unit.resume is called
                            // exactly on the update it reaches 0; a value of 0 or less is left
                            // alone.
                            if (Unit.pauseTimer > 0 && --Unit.pauseTimer == 0) {
                                Unit.resume();
                            }
                            // With gameFlags[9] set and no dialog open, key mask 65536 spawns
                            // effect 30.
                            if (cheatEnabled[9] && units(65536) && activeMessage == null) {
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
                                if (!cheatEnabled[7] && !lostStage) {
                                    if (cheatEnabled[8]) {
                                        setState(15);
                                    } else if (isCurrentStageDone() && firstRun && recordIndex < 80) {
                                        mapLocation = 0;
                                        updateScene();
                                    } else {
                                        if (activeDialog != null) {
                                            activeDialog.update();
                                            // The skip needs an open dialog that is closeable and
                                            // either skippable or shown after the cutscene has
                                            // made progress.
                                            if ((units(65536) || isPointerReleased(0)) && activeMessage != null
                                                    && (activeMessage.suspended || activeDialog.delay > 0) && activeMessage.stopped) {
                                                if (units(65536)) {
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
                                                boolean savedEffects = flagZ;
                                                flagZ = false;
                                                while (!activeMessage.isEnded()) {
                                                    activeMessage.update(frameDelta);
                                                }
                                                flagZ = savedEffects;
                                                activeMessage = null;
                                                bannerX = 0;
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
                                        Unit.drawAll(0);
                                        if (doubleUpdate) {
                                            doubleUpdate = false;
                                            updateScene();
                                            Unit.sortByDepth();
                                            Unit.drawAll(0);
                                        }
                                    }
                                } else {
                                    setState(16);
                                }
                            }
                            // The pause menu opens on key mask 32768, a tap in the 100 by 100 box
                            // at (700, 10), or an interruption not yet handled; the input block is
                            // checked first each time.
                            if (!isTransitionActive() && (units(32768) || !isTransitionActive() && isHeldIn(700, 10, 100, 100) || forceRedraw && !flagJ)) {
                                // Channel 0 is stopped only when it is playing and musicTrack is
                                // between 0 and 18.
                                if (Entity.isActive(0) && lastChoice >= 0 && lastChoice <= 18) {
                                    cancelPending();
                                }
                                vibrate(33);
                                // Marking the interruption handled before the 500 ms pause keeps
                                // the same interruption from reopening the menu.
                                flagJ = true;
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
                            if (bonusIndex < 0) {
                                introDrawn = 0;
                            } else {
                                int drawn;
                                switch (bonusIndex) {
                                    case 0:
                                        bannerTable[1][4] = 1;
                                        bonusIndex = 1;
                                        drawn = 0;
                                        break;
                                    case 1:
                                        // Phase 1 draws black and resets backgroundFrame, phase 2
                                        // draws white, and phases 3 to 7 redraw the back buffer
                                        // region, one phase per drawn frame.
                                        bannerX = 0;
                                        bonusIndex++;
                                        graphics.setColor(0);
                                        fillRect(graphics, 0, 0, 800, 480);
                                        drawn = 1;
                                        break;
                                    case 2:
                                        bonusIndex++;
                                        graphics.setColor(-1);
                                        fillRect(graphics, 0, 0, 800, 480);
                                        drawn = 1;
                                        break;
                                    case 3:
                                        bonusIndex++;
                                        drawRegion(backgroundImage, 0, 0, 480, 800, 6, 0, 480, 36);
                                        drawn = 1;
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        bonusIndex++;
                                        drawRegion(backgroundImage, 0, 0, 480, 800, 6, 0, 480, 36);
                                        drawn = 1;
                                        break;
                                    default:
                                        drawRegion(backgroundImage, 0, 0, 480, 800, 6, 0, 480, 36);
                                        engine.advanceBy(frameDelta);
                                        engine.advance();
                                        // The counter moves only on frames after boss.hasArrived;
                                        // since this branch starts at phase 8, the intro ends 20
                                        // arrived frames later with finishIntro(!hasSeenIntro()).
                                        if (engine.isAnimationDone() && ++bonusIndex >= 28) {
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
                                            actors[i] = Unit.createActor((viewX << 8) - 12800, 0, 42, -1, randomRange(2, 4), 20, -1);
                                            actors[i + 1] = Unit.createActor((viewX << 8) + 12800, 0, 42, -1, randomRange(0, 2), 20, -1);
                                            actors[i].kind2 = actors[i + 1].kind2 = 30;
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
                                            actors[i].advance();
                                        }
                                    }
                                    // The second set uses six rows spaced 5632 apart with a 2560
                                    // offset and recycles the same way from row (i/2 + 5) % 6.
                                    if (actorPool == null) {
                                        actorPool = new Unit[12];
                                        for (int i = 0; i < actorPool.length; i += 2) {
                                            actorPool[i] = Unit.createActor((viewX << 8) - 46080, 15616, 39, -1, 0, 20, -1);
                                            actorPool[i + 1] = Unit.createActor((viewX << 8) + 46080, 15616, 39, -1, 1, 20, -1);
                                            actorPool[i].kind2 = actorPool[i + 1].kind2 = 31;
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
                                            actorPool[i].advance();
                                        }
                                    }
                                }
                                Unit.sortAll(0);
                                // 绘制按键
                                if (!lostStage) {
                                    // Both button states are recomputed from the hero on every
                                    // drawn frame, and later checks override earlier ones.
                                    cameraButtonState = 0;
                                    if (activeScene.target == null) {
                                        cameraButtonState = 0;
                                        attackButtonState = 0;
                                    }
                                    if (activeScene.target2 != null && activeScene.target2.kind2 == 24 && activeScene.target2.isInState(21)) {
                                        cameraButtonState = 2;
                                    }
                                    // Attack becomes 1 in states 99, 80, 81, 96 and 94, and in
                                    // state 3 unless typeId is one of the listed exceptions;
                                    // otherwise it drops to 0 unless it is already 2.
                                    if (activeScene.state != 99 && activeScene.state != 80 && activeScene.state != 81 && activeScene.state != 96 && activeScene.state != 94
                                            && (activeScene.state != 3 || activeScene.kind == 445
                                            || activeScene.kind == 446 || activeScene.kind == 413
                                            || activeScene.kind == 120 || activeScene.kind == 121
                                            || activeScene.kind == 57 || activeScene.kind == 58
                                            || activeScene.kind == 59)) {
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
                                    if (activeScene.leader != null && activeScene.leader.kind == 21 && activeScene.leader.hasFlag(160)) {
                                        cameraButtonState = 1;
                                        if (activeScene.state == 47 || activeScene.state == 60 || activeScene.state == 61 || activeScene.state == 16) {
                                            cameraButtonState = 2;
                                        }
                                    }
                                    // On stage 1, once the hero's typeId is 21, the stage marker
                                    // and sprite slot 10 are dropped.
                                    if (stage == 1 && activeScene.kind == 21) {
                                        Unit.stageMarker = null;
                                        sprites[10] = null;
                                    }
                                    if (activeScene.target != null && activeScene.target.kind2 == 14) {
                                        attackButtonState = 1;
                                    }
                                    if (activeScene.leader != null && activeScene.leader.kind == 26 && activeScene.state == 86) {
                                        attackButtonState = 1;
                                    }
                                    // While any projectile uses sprite 7, the right button shows 2
                                    // if target2 is of kind 12 or the hero is guarding.
                                    for (int i = 0; i < Unit.allUnits.length; i++) {
                                        if (Unit.allUnits[i] != null && Unit.allUnits[i].anims == sprites[7]) {
                                            if (activeScene.target2 != null && activeScene.target2.kind2 == 12) {
                                                cameraButtonState = 2;
                                            }
                                            if (activeScene.guarding) {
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
                                        if (isCurrentStageDone() && activeDialog == null && bonusIndex <= 0 && canShowButton != 0) {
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
                                                buttonAnimation.advance();
                                            } else if (attackButtonState == 2) {
                                                buttonAnimation.setAnimation(4, -1);
                                                buttonAnimation.x = 600;
                                                buttonAnimation.y = 385;
                                                buttonAnimation.advanceBy(frameDelta);
                                                buttonAnimation.advance();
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
                                                    buttonAnimation.advance();
                                                } else {
                                                    hudSprite.drawFrame(graphics, 12, 705, 260, 0, 0, 0);
                                                }
                                            } else {
                                                buttonAnimation.setAnimation(2, -1);
                                                buttonAnimation.x = 705;
                                                buttonAnimation.y = 260;
                                                buttonAnimation.advanceBy(frameDelta);
                                                buttonAnimation.advance();
                                            }
                                            // 金币足够时显示技能按钮
                                            if (GameSaveData.cameraMode == 2 && GameSaveData.phaseTimer >= PlayerCharacter.lookupStat(23, 1)
                                                    || GameSaveData.cameraMode == 5 && GameSaveData.phaseTimer >= PlayerCharacter.lookupStat(1, 1)
                                                    || GameSaveData.cameraMode == 8 && GameSaveData.phaseTimer >= PlayerCharacter.lookupStat(36, 1)
                                                    || cheatEnabled[10]) {
                                                if (GameSaveData.cameraMode == 8) {
                                                    if (isPressedIn(720, 360, 70, 70)) {
                                                        hudSprite.drawFrame(graphics, 18, 720, 360, 0, 0, 0);
                                                    } else {
                                                        hudSprite.drawFrame(graphics, 17, 720, 360, 0, 0, 0);
                                                    }
                                                }
                                                if (GameSaveData.cameraMode == 5) {
                                                    if (isPressedIn(720, 360, 70, 70)) {
                                                        hudSprite.drawFrame(graphics, 42, 720, 360, 0, 0, 0);
                                                    } else {
                                                        hudSprite.drawFrame(graphics, 41, 720, 360, 0, 0, 0);
                                                    }
                                                }
                                                if (GameSaveData.cameraMode == 2) {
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
                                if (activeScene == null || activeScene.state != 61) {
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
                                    if (pendingMode >= 0) {
                                        // Each drawn frame decrements first: starting from 8 the
                                        // frames give black at 7 and 3, white at 5 and 1, and stop
                                        // after reaching -1.
                                        if (--pendingMode % 4 == 3) {
                                            graphics.setColor(0);
                                            fillRect(graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                                        }
                                        if (pendingMode % 4 == 1) {
                                            graphics.setColor(-1);
                                            fillRect(graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                                        }
                                    }
                                    // 红色警告边框
                                    if (actionTimer > 0) {
                                        actionTimer--;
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
                            flagJ = false;
                            if (pauseStartTime == 0L) {
                                pauseStartTime = System.currentTimeMillis();
                            }
                            break;
                        case 5:
                            flagJ = true;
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
                            setPendingAction(-2, -1, false);
                            Unit.clearAll(1);
                            Unit.clearAll(2);
                            loadScript(cachedBlocks[5], 2);
                            break;
                        case 1:
                            // Key mask 65536 or a tap in the corner box returns to state 6 when
                            // returnState is 6, and to the pause menu otherwise.
                            if (units(65536) || isHeldIn(695, 433, 105, 105)) {
                                vibrate(33);
                                if (currentState == 6) {
                                    setState(6);
                                    return;
                                }
                                setState(7);
                                break;
                            }
                            // Overlay mode is switched on only around layer 2 calls, so other code
                            // never sees it set.
                            Unit.overlayMode = true;
                            Unit.drawAll(2);
                            Unit.overlayMode = false;
                            break;
                        case 2:
                            Unit.overlayMode = true;
                            Unit.sortAll(2);
                            Unit.overlayMode = false;
                            break;
                        case 3:
                            Unit.clearAll(1);
                            Unit.clearAll(2);
                            break;
                    }
                    return;
                case 12:
                    updateTitleScreen(messageType);
                    return;
                case 13:
                    handleDialogState(messageType);
                    return;
                case 15:
                    updateLevelSelect(messageType);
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
                            setPendingAction(-1, -1, false);
                            // Opens menu 46 from menuOptions; update waits for menuConfirmed
                            // before acting.
                            beginSlotScreen(itemIds, 46, true);
                            menuVisible = true;
                            drawPhase = 1;
                            backgroundMode = 0;
                            break;
                        case 1:
                            if (actionPending) {
                                actionPending = false;
                                if (lastKey == 46) {
                                    // Choice 3 records outcome 4 and leaves to state 5 without
                                    // saving.
                                    if (cameraX == 3) {
                                        actionFlag = 4;
                                        setState(5);
                                        break;
                                    }
                                    // Any other choice becomes the save slot and is saved at once;
                                    // menuResult[0] equal to 1 restarts from stage 0.
                                    GameSaveData.unlockLevel = cameraX;
                                    GameSaveData.saveProgress(true);
                                    if (keyBuffer[0] == 1) {
                                        stage = 0;
                                    }
                                    actionFlag = 1;
                                    // Goes to the level through the transition screen with reason
                                    // 1, which gives a 78-step bar and no captured backdrop.
                                    actionParam = 10;
                                    transitionType = 1;
                                    setState(3);
                                    return;
                                }
                            }
                            break;
                    }
                    return;
                case 19:
                    handleIntroState(messageType);
                    return;
                case 20:
                    handleUpgradeState(messageType);
                    return;
                case 21:
                    handleMessageState(messageType);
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
     * The level's own step between the camera and the units (Unit.drawAll(0) moves the units, the
     * player among them): while no transition, cinematic or dialog box holds the sound, the music
     * cue of a stage of type 1 is asked for again.
     */
    private static void updateScene() {
        tryResume();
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
     * bonusIndex 0 and builds engine). startLevel clears engine, so a return from the pause menu
     * does not start it again.
     */
    private static void prepareTutorial() {
        if (engine == null) {
            resetScreen();
        }
    }
}
