/*
 * Walks from play through the pause menu (state 7) and a confirmed main-menu entry to the main
 * menu (state 5), then into the options (state 6). There it toggles the three switches and checks
 * Game's flags and save slots, opens difficulty dialog 46 and its prompt (state 17), and resets
 * the data through dialogs 93 and 94.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 6: the options' switches (saved), the difficulty prompt, resetting the data, and back. */
public class OptionsTest {
    @Test
    public void switchesDifficultyResetAndBack() {
        Host.toPlay();
        // The left soft key in play opens the pause menu, state 7.
        Host.key(Host.LEFT_SOFT);
        Host.waitState(7, 5000);
        // main menu (entry 60), confirmed
        Host.keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitDialog();
        Host.keys(Host.DOWN, Host.DOWN, Host.FIRE);
        Host.waitState(5, 30000);
        Host.keys(Host.RIGHT, Host.FIRE);
        Host.waitState(6, 5000);

        assertTrue(Host.getBool("musicEnabled"));
        // the music switch shows its on word, then its off word
        Host.waitFor("the music switch's word", new Host.Check() {
            public boolean holds() {
                return Host.ink(250, 190, 75, 45) > 0;
            }
        }, 5000);
        // The on word's ink count is kept so that the wait below passes only once the off word
        // leaves more ink than it.
        final int on = Host.ink(250, 190, 75, 45);
        Host.tap(285, 213);
        assertFalse("music off", Host.getBool("musicEnabled"));
        Host.waitFor("the music switch's word to change", new Host.Check() {
            public boolean holds() {
                return Host.ink(250, 190, 75, 45) > on;
            }
        }, 5000);
        Host.tap(285, 308);
        assertFalse("sound off", Host.getBool("soundEnabled"));
        Host.tap(285, 403);
        // Music and sound start on and vibration off, so each tap flips one flag at once; music
        // lands in slot 12, sound in 11 and vibration in 13.
        assertTrue("vibration on", Host.getBool("vibrationEnabled"));
        // the vibration switch saves all three
        assertEquals(0, GameSaveData.getSaveValue(12));
        assertEquals(0, GameSaveData.getSaveValue(11));
        assertEquals(1, GameSaveData.getSaveValue(13));

        // the difficulty list, then the two-choice prompt
        Host.tap(590, 55);
        Host.waitDialog();
        assertEquals(46, Host.getInt("dialogId"));
        Host.keys(Host.UP, Host.FIRE);
        Host.waitState(17, 5000);
        Host.keys(Host.DOWN, Host.FIRE);
        Host.waitState(6, 5000);

        // reset the data: confirmation 93, then the text 94
        Host.tap(590, 150);
        Host.waitDialog();
        assertEquals(93, Host.getInt("dialogId"));
        Host.keys(Host.DOWN, Host.DOWN, Host.FIRE);
        Host.pause(500);
        assertEquals(94, Host.getInt("dialogId"));
        // Both slots must read 0 once dialog 94 shows.
        assertEquals("progress cleared", 0, GameSaveData.getSaveValue(16) + GameSaveData.getSaveValue(0));
        Host.key(Host.FIRE);
        Host.waitFor("the text to close", new Host.Check() {
            public boolean holds() {
                return !Host.getBool("menuVisible");
            }
        }, 5000);
        Host.pause(1000);
        // The right soft key leaves the options for the main menu, state 5.
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(5, 5000);
    }
}
