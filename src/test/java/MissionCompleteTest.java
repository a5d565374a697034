import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 12: the stage's last enemy defeated leads to the results; rank and progress are saved; on to the next stage. */
public class MissionCompleteTest {
    @Test
    public void resultsSaveTheRankAndGoOn() {
        Host.toPlay();
        Host.defeatAll();
        Host.waitState(16, 15000);
        Host.waitFor("the results saved", new Host.Check() {
            public boolean holds() {
                return GameSaveData.getSaveValue(16) == 1;
            }
        }, 10000);
        assertTrue("the rank of stage 1", GameSaveData.getSaveValue(0) > 0);
        Host.pause(3000);
        Host.key(Host.LEFT_SOFT);
        Host.waitState(3, 10000);
        Host.finishLoading();
        assertEquals(1, Host.getInt("stage"));
    }
}
