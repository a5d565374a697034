import org.junit.Test;

/** Job 14: after the last stage, the ending text (21), the credits in ending mode, then the main menu. */
public class EndingTest {
    @Test
    public void endingTextCreditsAndMainMenu() {
        Host.toLastStageResults();
        Host.key(Host.LEFT_SOFT);
        Host.waitState(20, 10000);
        Host.key(Host.LEFT_SOFT);
        Host.waitState(21, 10000);
        Host.key(Host.FIRE);
        Host.waitState(12, 5000);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(5, 30000);
    }
}
