import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts GloftTASM the README's way, in MicroEmulator's headless host on a 480 by 800 device, and
 * drives it through the key and pointer callbacks the host calls. Positions are given on the
 * game's logical 800 by 480 screen and turned onto the portrait device as the game turns them back.
 * Each test class runs in its own JVM (see the pom), so every class starts a fresh MIDlet.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    private Host() {
    }

    static void start() {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "480", "800",
                    "GloftTASM", "--propertiesjad", "GloftTASM.jad"});
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int code) {
        display().keyPressed(code);
        pause(120);
        display().keyReleased(code);
        pause(120);
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static void hold(int code, long ms) {
        display().keyPressed(code);
        pause(ms);
        display().keyReleased(code);
        pause(120);
    }

    /** Presses at (x0, y0), drags to (x1, y1) and holds there for ms before releasing. */
    static void drag(int x0, int y0, int x1, int y1, long ms) {
        display().pointerPressed(480 - y0, x0);
        pause(200);
        display().pointerDragged(480 - (y0 + y1) / 2, (x0 + x1) / 2);
        pause(100);
        display().pointerDragged(480 - y1, x1);
        pause(ms);
        display().pointerReleased(480 - y1, x1);
        pause(200);
    }

    static void tap(int x, int y) {
        display().pointerPressed(480 - y, x);
        pause(120);
        display().pointerReleased(480 - y, x);
        pause(200);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the game shows the screen, or fails with the screen it shows instead. */
    static void waitState(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (Game.screenState != state && System.currentTimeMillis() < end) {
            pause(40);
        }
        assertEquals("screen", state, Game.screenState);
        pause(300);
    }

    static void waitFor(String what, Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(40);
        }
    }

    interface Check {
        boolean holds();
    }

    /** A static field of Game, PlayerCharacter, Unit, Entity or GameSaveData, whatever its access. */
    static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Pixels of the text's first colour (white) that the device shows in an area of the logical screen. */
    static int ink(int x, int y, int w, int h) {
        BufferedImage shown = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if ((shown.getRGB(479 - j, i) & 0xFFFFFF) == 0xFFFFFF) {
                    n++;
                }
            }
        }
        return n;
    }

    static int getInt(String name) {
        return ((Integer) get(Game.class, name)).intValue();
    }

    static boolean getBool(String name) {
        return ((Boolean) get(Game.class, name)).booleanValue();
    }

    /** Waits until a modal dialog is shown (dialogs fade in before they take keys). */
    static void waitDialog() {
        waitFor("a dialog", new Check() {
            public boolean holds() {
                return getBool("menuVisible");
            }
        }, 5000);
        pause(200);
    }

    /** From the start through the splash and the start-up loader to the title screen. */
    static void toTitle() {
        start();
        waitState(4, 60000);
    }

    /** By a tap on the title: fire there may reach the menu as a new press too (on Continue). */
    static void toMenu() {
        toTitle();
        tap(400, 240);
        waitState(5, 10000);
    }

    /** New game on the first difficulty, through the stage loader, into play on the first stage. */
    static void toPlay() {
        toMenu();
        newGame(0);
    }

    /**
     * From the main menu, a new game (its overwrite confirmed when a save exists) on the difficulty
     * (0..2; the third is offered once the game is finished on the second) into play.
     */
    static void newGame(int difficulty) {
        choose(62);
        pause(500);
        if (Game.screenState != 18) {
            yes();
        }
        waitState(18, 10000);
        // the list opens with nothing highlighted (cameraX 3)
        for (int i = 0; i < 4 && getInt("cameraX") != difficulty; i++) {
            key(DOWN);
        }
        assertEquals("difficulty", difficulty, getInt("cameraX"));
        key(FIRE);
        finishLoading();
    }

    /** Moves a menu's cursor down to the entry with the string id, then chooses it. */
    static void choose(int entry) {
        int[] entries = (int[]) get(Game.class, "menuEntries");
        for (int i = 0; i < 12 && (entries[getInt("cursor")] & 0xfffffff) != entry; i++) {
            key(DOWN);
        }
        assertEquals("entry", entry, entries[getInt("cursor")] & 0xfffffff);
        key(FIRE);
    }

    /** Answers the open two-choice dialog with yes. */
    static void yes() {
        waitDialog();
        keys(DOWN, DOWN, FIRE);
    }

    /** Pages the open dialog with fire until it closes (a dialog with no delay holds the player). */
    static void readDialog() {
        for (int i = 0; i < 10 && Game.activeDialog != null; i++) {
            key(FIRE);
        }
        waitFor("the dialog to close", new Check() {
            public boolean holds() {
                return Game.activeDialog == null;
            }
        }, 5000);
    }

    /** A hit of all the player's health, dealt once the player can be hit (not while hurt or just hit). */
    static void die() {
        waitFor("a deadly hit", new Check() {
            public boolean holds() {
                Unit.player.applyDamage(Unit.player.health, null);
                return Unit.player.health <= 0;
            }
        }, 10000);
        waitState(15, 15000);
    }

    /** The player's hit of all their health on every fighting unit of the stage. */
    static void defeatAll() {
        for (int i = 0; i < Unit.unitCount; i++) {
            Unit u = Unit.allUnits[i];
            if (u.unitType == 10 || u.unitType == 20) {
                u.applyDamage(u.health, Unit.player);
            }
        }
    }

    /** Waits for the stage loader to finish, then taps on into play. */
    static void finishLoading() {
        waitState(3, 10000);
        waitFor("the stage loader", new Check() {
            public boolean holds() {
                return getBool("loadingDone");
            }
        }, 60000);
        tap(400, 240);
        waitState(10, 10000);
    }

    /** A new game whose first stage is cleared; its results go back to the main menu. */
    static void clearFirstStage() {
        toPlay();
        defeatAll();
        waitState(16, 15000);
        pause(3000);
        key(RIGHT_SOFT);
        waitState(5, 30000);
    }

    /** From the main menu, continues a save of the stage (0..9) into play. */
    static void continueAt(int stage) {
        GameSaveData.setSaveValue(16, stage);
        GameSaveData.loadProgress(false);
        // the continue button (31, 143, 249 by 51)
        tap(155, 168);
        finishLoading();
        assertEquals(stage, getInt("stage"));
    }

    /**
     * Clears the first stage, then continues a save of the last stage (10) and clears it too: its
     * results follow, the game is done and the upgrades open.
     */
    static void toLastStageResults() {
        clearFirstStage();
        lastStageResults();
    }

    /** From the main menu, continues a save of the last stage and clears it: its results follow. */
    static void lastStageResults() {
        continueAt(9);
        defeatAll();
        waitState(16, 15000);
        pause(3000);
    }

    /** From the last stage's results through the shop, the ending text and the credits to the main menu. */
    static void throughEnding() {
        key(LEFT_SOFT);
        waitState(20, 10000);
        key(LEFT_SOFT);
        waitState(21, 10000);
        key(FIRE);
        waitState(12, 5000);
        key(RIGHT_SOFT);
        waitState(5, 30000);
    }

    /** From play, the pause menu's main menu entry, confirmed. */
    static void pauseToMainMenu() {
        key(LEFT_SOFT);
        waitState(7, 5000);
        choose(60);
        yes();
        waitState(5, 30000);
    }

    /** Opens the cheat menu with the key sequence # 2 0 1 1 0 8. */
    static void openCheats() {
        keys('#', '2', '0', '1', '1', '0', '8');
        waitFor("the cheat menu", new Check() {
            public boolean holds() {
                return getBool("cheatMenuOpen");
            }
        }, 5000);
    }

    /** Toggles cheat row (0..11) with a tap, then closes the menu with a tap on its right side. */
    static void cheat(int row) {
        openCheats();
        tap(110, row * 40 + 20);
        tap(500, 240);
        pause(200);
    }
}
