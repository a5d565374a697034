import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** Job 15: exit from the pause menu, confirmed, saves the progress, ends the loop and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void confirmedExitSavesAndDestroysTheMidlet() {
        Host.toPlay();
        Host.key(Host.LEFT_SOFT);
        Host.waitState(7, 5000);
        Host.choose(333);
        Host.yes();
        Host.waitFor("the MIDlet to be destroyed", new Host.Check() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != GloftTASM.instance;
            }
        }, 10000);
        assertEquals(-1, Host.getInt("threadState"));
        assertEquals("the stage in play is saved", 0, GameSaveData.getSaveValue(16));
    }
}
