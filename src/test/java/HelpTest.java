/*
 * From the options (state 6), a tap opens help (state 11), and the right soft key returns to the
 * options.
 */
import org.junit.Test;

/** Job 7: help from the options and back. */
public class HelpTest {
    @Test
    public void helpOpensFromOptionsAndGoesBack() {
        Host.toMenu();
        Host.keys(Host.RIGHT, Host.FIRE);
        Host.waitState(6, 5000);
        Host.tap(660, 354);
        Host.waitState(11, 5000);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(6, 5000);
    }
}
