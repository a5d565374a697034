import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 17: the corner taps and the key sequence open the cheat menu; its cheats act. */
public class CheatMenuTest {
    @Test
    public void cornerTapsAndKeysOpenItAndCheatsAct() {
        Host.toPlay();
        // on the options opened from the pause menu, where no corner is a button
        Host.key(Host.LEFT_SOFT);
        Host.waitState(7, 5000);
        Host.choose(70);
        Host.waitState(6, 5000);
        int[][] corners = {{50, 50}, {50, 50}, {50, 50}, {50, 50}, {750, 50}, {750, 50}, {750, 50}, {50, 430}, {50, 430}, {50, 430}};
        for (int i = 0; i < corners.length; i++) {
            Host.tap(corners[i][0], corners[i][1]);
        }
        assertTrue("open", Host.getBool("cheatMenuOpen"));
        // row 6, invincible, then closed by a tap on the right
        Host.tap(110, 6 * 40 + 20);
        Host.tap(500, 240);
        assertEquals(6, Game.screenState);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(7, 5000);
        Host.choose(100);
        Host.waitState(10, 5000);
        int health = Unit.player.health;
        Unit.player.applyDamage(health, null);
        assertEquals("invincible", health, Unit.player.health);

        // row 8, mission failed, by the key sequence
        Host.cheat(8);
        Host.waitState(15, 5000);
    }
}
