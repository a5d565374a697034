import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 16: settings and progress go to the record store and are read back from it as at a start. */
public class SaveLoadTest {
    @Test
    public void settingsAndProgressAreWrittenAndReadBack() {
        Host.clearFirstStage();
        Host.keys(Host.RIGHT, Host.FIRE);
        Host.waitState(6, 5000);
        Host.tap(285, 213);
        Host.tap(285, 403);

        // what the start reads (loader type 0), from the store
        Game.musicEnabled = true;
        Game.vibrationEnabled = false;
        Game.stage = 0;
        GameSaveData.loadSettings(true);
        GameSaveData.loadProgress(true);
        assertFalse("music off", Game.musicEnabled);
        assertTrue("vibration on", Game.vibrationEnabled);
        assertEquals("the next stage", 1, Game.stage);
        assertTrue("stage 1's rank", GameSaveData.getSaveValue(0) > 0);
    }
}
