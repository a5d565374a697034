import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: stage select opens once a stage is cleared; an unlocked stage starts, a locked one does not. */
public class StageSelectTest {
    @Test
    public void unlockedStagesStartAndLockedOnesDoNot() {
        Host.toMenu();
        assertTrue("no stage cleared yet", ((int[]) Host.get(Game.class, "menuEntries"))[2] < 0);
        Host.keys(Host.DOWN, Host.FIRE);
        Host.waitState(18, 5000);
        Host.keys(Host.UP, Host.FIRE);
        Host.waitState(3, 5000);
        Host.finishLoading();
        Host.cheat(7);
        Host.waitState(16, 10000);
        Host.pause(3000);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(5, 30000);
        Host.keys(Host.DOWN, Host.DOWN);
        assertEquals(268, ((int[]) Host.get(Game.class, "menuEntries"))[Host.getInt("cursor")]);
        Host.key(Host.FIRE);
        Host.waitState(19, 5000);
        // stage 2's button (left column, third row) is locked: the tap does nothing
        Host.tap(132, 330);
        Host.pause(500);
        assertEquals(19, Game.screenState);
        // stage 1's button starts it
        Host.tap(132, 190);
        Host.waitState(3, 5000);
        assertEquals(0, Host.getInt("stage"));
    }
}
