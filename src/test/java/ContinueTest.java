import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 4: continue from the main menu goes through the stage loader to the saved stage. */
public class ContinueTest {
    @Test
    public void continueLoadsTheSavedStage() {
        Host.toPlay();
        Host.cheat(7);
        Host.waitState(16, 10000);
        Host.waitFor("the results", new Host.Check() {
            public boolean holds() {
                return GameSaveData.getSaveValue(16) == 1;
            }
        }, 10000);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(5, 30000);
        Host.cheat(7);
        // the continue button (31, 143, 249 by 51)
        Host.tap(155, 168);
        Host.waitState(3, 5000);
        Host.finishLoading();
        assertEquals(1, Host.getInt("stage"));
    }
}
