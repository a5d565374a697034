import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 2: the main menu's entries, moved through and chosen with keys and taps; the entry under the
 * cursor (here and in the options) is the menu unit drawn on top, in its highlight.
 */
public class MainMenuTest {
    @Test
    public void entriesMoveAndChooseWithKeysAndTaps() {
        Host.toMenu();
        int[] entries = (int[]) Host.get(Game.class, "menuEntries");
        int count = Host.getInt("slotCount");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < count; i++) {
            ids.append(entries[i] & 0xFFFFFFF).append(entries[i] < 0 ? "- " : " ");
        }
        // the promotion entries 63 and 66 are dropped; stage select (268) waits for a cleared stage
        assertEquals("267 62 268- 69 75 ", ids.toString());
        assertEquals(0, Host.getInt("cursor"));
        entryOnTop();
        Host.key(Host.DOWN);
        assertEquals(1, Host.getInt("cursor"));
        entryOnTop();
        Host.key(Host.DOWN);
        assertEquals("the disabled entry is skipped", 4, Host.getInt("cursor"));
        entryOnTop();
        Unit locked = Unit.findUnit(1, 268);
        assertEquals("the disabled entry looks disabled", locked.stats[6] + 2, locked.getAnimation());
        Host.key(Host.RIGHT);
        assertEquals(69, entries[Host.getInt("cursor")]);
        Host.key(Host.FIRE);
        Host.waitState(6, 5000);
        // a tap on the sound switch (230, 283, 111 by 51) puts the options' cursor on it
        Host.tap(285, 308);
        assertEquals(1, Host.getInt("cursor"));
        entryOnTop();
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(5, 5000);
        // a tap on the new-game button (32, 343, 166 by 51)
        Host.tap(110, 368);
        Host.waitState(18, 5000);
        assertTrue(Host.getBool("menuVisible"));
    }

    /** Waits until the unit drawn on top (collisionTarget) is the cursor's entry, highlighted. */
    private static void entryOnTop() {
        Host.waitFor("the cursor's entry on top", new Host.Check() {
            public boolean holds() {
                Unit top = Unit.collisionTarget;
                int entry = ((int[]) Host.get(Game.class, "menuEntries"))[Host.getInt("cursor")] & 0xFFFFFFF;
                return top != null && top.stats[11] == entry && top.getAnimation() == top.stats[6] + 1;
            }
        }, 3000);
    }
}
