import org.junit.Test;

import static org.junit.Assert.assertNotNull;

/** The stage loader (type 1) reads every stage's blocks into play: each saved stage continues. */
public class StageLoaderTest {
    @Test
    public void everyStageLoads() {
        Host.clearFirstStage();
        for (int stage = 1; stage < 10; stage++) {
            Host.continueAt(stage);
            assertNotNull("the player of stage " + stage, Unit.player);
            // a boss stage opens with its intro; the pause waits for its end
            Host.waitFor("the end of the intro", new Host.Check() {
                public boolean holds() {
                    return Host.getInt("introPhase") == -1;
                }
            }, 30000);
            Host.pauseToMainMenu();
        }
    }
}
