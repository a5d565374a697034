import org.junit.Test;

/** Job 14: after the last stage, the ending text (21), the credits in ending mode, then the main menu. */
public class EndingTest {
    @Test
    public void endingTextCreditsAndMainMenu() {
        Host.toLastStageResults();
        Host.throughEnding();
    }
}
