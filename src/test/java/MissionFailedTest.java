import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 11: after death, mission failed (15) offers the checkpoint, a confirmed restart and the main menu. */
public class MissionFailedTest {
    @Test
    public void checkpointRestartAndMainMenu() {
        Host.toPlay();
        // the first stage's trigger zone (its dialog) is the checkpoint
        Host.hold(Host.RIGHT, 2500);
        Host.waitFor("the checkpoint", new Host.Check() {
            public boolean holds() {
                return GameSaveData.isStateCaptured();
            }
        }, 5000);
        Host.readDialog();
        Host.die();
        Host.choose(229);
        Host.waitState(10, 5000);
        assertEquals("back at the checkpoint", 300, Unit.player.posX >> 8);
        Host.readDialog();

        Host.die();
        Host.choose(101);
        Host.yes();
        Host.waitState(10, 10000);

        Host.die();
        Host.choose(60);
        Host.yes();
        Host.waitState(5, 30000);
    }
}
