import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 3: new game, the difficulty list, the stage loader and play on the first stage. */
public class NewGameTest {
    @Test
    public void newGameStartsTheFirstStage() {
        Host.toPlay();
        assertEquals(0, Host.getInt("stage"));
        PlayerCharacter hero = (PlayerCharacter) Host.get(Game.class, "hero");
        assertNotNull(hero);
        assertTrue("the stage's units are loaded", Unit.unitCount > 2);
        assertEquals("the new game is saved", 0, GameSaveData.getSaveValue(16));
    }
}
