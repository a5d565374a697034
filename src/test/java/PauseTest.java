import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** Job 10: the pause menu opens by the left soft key, the pause tap and hiding; its entries act. */
public class PauseTest {
    @Test
    public void pauseOpensThreeWaysAndItsEntriesAct() throws Exception {
        Host.toPlay();
        Host.key(Host.LEFT_SOFT);
        Host.waitState(7, 5000);
        Host.choose(100);
        Host.waitState(10, 5000);

        Host.tap(750, 60);
        Host.waitState(7, 5000);
        Host.choose(100);
        Host.waitState(10, 5000);

        MIDletBridge.getMIDletAccess().pauseApp();
        Host.pause(300);
        MIDletBridge.getMIDletAccess().startApp();
        Host.waitState(7, 5000);

        // options, and back to the pause menu
        Host.choose(70);
        Host.waitState(6, 5000);
        Host.waitFor("the options' heading", new Host.Check() {
            public boolean holds() {
                return Host.ink(40, 144, 100, 20) > 0;
            }
        }, 5000);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(7, 5000);

        // restart, confirmed: the stage starts again
        Host.choose(101);
        Host.yes();
        Host.waitState(10, 10000);
        assertEquals(0, Host.getInt("stage"));

        // main menu, confirmed
        Host.pauseToMainMenu();
    }
}
