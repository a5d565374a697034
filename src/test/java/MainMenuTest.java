import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: the main menu's entries, moved through and chosen with keys and taps. */
public class MainMenuTest {
    @Test
    public void entriesMoveAndChooseWithKeysAndTaps() {
        Host.toMenu();
        int[] entries = (int[]) Host.get(Game.class, "buttonFlags");
        int count = Host.getInt("slotCount");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < count; i++) {
            ids.append(entries[i] & 0xFFFFFFF).append(entries[i] < 0 ? "- " : " ");
        }
        // the promotion entries 63 and 66 are dropped; stage select (268) waits for a cleared stage
        assertEquals("267 62 268- 69 75 ", ids.toString());
        assertEquals(0, Host.getInt("cursor"));
        Host.key(Host.DOWN);
        assertEquals(1, Host.getInt("cursor"));
        Host.key(Host.DOWN);
        assertEquals("the disabled entry is skipped", 4, Host.getInt("cursor"));
        Host.key(Host.RIGHT);
        assertEquals(69, entries[Host.getInt("cursor")]);
        Host.key(Host.FIRE);
        Host.waitState(6, 5000);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(5, 5000);
        // a tap on the new-game button (32, 343, 166 by 51)
        Host.tap(110, 368);
        Host.waitState(18, 5000);
        assertTrue(Host.getBool("menuVisible"));
    }
}
