/*
 * Opens the credits (state 12) from the options and returns, reading the scroll as the drop in
 * Game's cursorX over equal 400 ms windows, first without and then with DOWN held.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 8: the credits scroll the text with the MIDlet's version; the arrow keys change the speed. */
public class CreditsTest {
    @Test
    public void creditsScrollWithVersionAndGoBack() {
        Host.toMenu();
        Host.keys(Host.RIGHT, Host.FIRE);
        Host.waitState(6, 5000);
        Host.tap(680, 249);
        Host.waitState(12, 5000);
        assertEquals("Version 1.0.0", Host.get(Game.class, "currentLabel"));
        int y0 = Host.getInt("cursorX");
        Host.pause(400);
        int slow = y0 - Host.getInt("cursorX");
        assertTrue("scrolls", slow > 0);
        // DOWN stays pressed through the whole second sample, and the 200 ms wait passes before y1
        // is read, so the fast window starts after the press.
        Host.display().keyPressed(Host.DOWN);
        Host.pause(200);
        int y1 = Host.getInt("cursorX");
        Host.pause(400);
        int fast = y1 - Host.getInt("cursorX");
        Host.display().keyReleased(Host.DOWN);
        assertTrue("faster while down is held: " + slow + " " + fast, fast > slow);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(6, 5000);
    }
}
