import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The stage loader (type 1) reads every stage's blocks into play: each saved stage continues. */
public class StageLoaderTest {
    @Test
    public void everyStageLoads() {
        Host.toPlay();
        Host.defeatAll();
        Host.waitState(16, 15000);
        Host.pause(3000);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(5, 30000);
        for (int stage = 1; stage < 10; stage++) {
            GameSaveData.setSaveValue(16, stage);
            GameSaveData.loadProgress(false);
            // the continue button (31, 143, 249 by 51)
            Host.tap(155, 168);
            Host.finishLoading();
            assertEquals(stage, Host.getInt("stage"));
            assertNotNull("the player of stage " + stage, Unit.player);
            // a boss stage opens with its intro; the pause waits for its end
            Host.waitFor("the end of the intro", new Host.Check() {
                public boolean holds() {
                    return Host.getInt("bonusIndex") == -1;
                }
            }, 30000);
            Host.key(Host.LEFT_SOFT);
            Host.waitState(7, 5000);
            Host.choose(60);
            Host.yes();
            Host.waitState(5, 30000);
        }
    }
}
