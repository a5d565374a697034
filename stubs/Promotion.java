import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promotion ("more games") component, an outside ad service that is not part of
 * this game and is not rebuilt here. Its screen is state 13.
 *
 * This stand-in always answers that the promotion is unavailable: the main menu drops entries 63
 * and 66, no menu icon is drawn, the credits go on to the main menu, and if state 13 is entered
 * anyway its screen closes on the first update, back to the main menu (state 5).
 */
final class Promotion {

    /** Called once at start-up; there is nothing to set up. */
    static void init(MIDlet midlet, Game game, int width, int height) {
    }

    /** Menu entry 63 (the promotion) is removed while this is false. */
    static boolean isFirstFeatureEnabled() {
        return false;
    }

    /** Menu entry 66 is removed while this is false. */
    static boolean isSecondFeatureEnabled() {
        return false;
    }

    static boolean isFirstFeatureVisible() {
        return false;
    }

    static void launchSecondFeature() {
    }

    /** No "new" badge for entry 63. */
    static boolean isActive() {
        return false;
    }

    /** The credits go to the main menu instead of state 13. */
    static boolean isEnabled() {
        return false;
    }

    /** Draws no icon and reports that none was drawn. */
    static boolean drawIcon(Graphics g, Image image, int x, int y, int anchor) {
        return false;
    }

    static void open(String text, int mode) {
    }

    /** Reports the screen closed whatever the key, so state 13 returns to the main menu at once. */
    static boolean selectOption(int action) {
        return true;
    }

    static void draw(Graphics g) {
    }

    static void setVisible(boolean visible) {
    }

    static void touchDown(int x, int y) {
    }

    static void touchUp(int x, int y) {
    }

    static void touchMove(int x, int y) {
    }
}
