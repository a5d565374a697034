import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 9: a new game starts with the health of its difficulty plus the shop's health tier; the
 * special (the right soft key) fires once the energy that perk 7 gives back pays for it.
 */
public class DifficultyTest {
    @Test
    public void healthFollowsTheDifficultyAndTheSpecialFires() {
        Host.toMenu();
        // upgrades as the shop leaves them: health tier 3 (+1000), perk 7 (the third kind's tiers
        // 0 and 1) and the first kind's special chosen (chosenSpecial 2, state 23, energy 400)
        GameSaveData.healthUpgradePoints = 1000;
        GameSaveData.energyUpgradePoints = 500;
        GameSaveData.chosenSpecial = 2;
        Host.newGame(0);
        assertEquals(3000, Unit.player.health);
        assertEquals(0, GameSaveData.specialEnergy);
        // invincible: the fighters' hits would restart perk 7's wait
        Host.cheat(6);
        Host.waitFor("the energy for the special", new Host.Check() {
            public boolean holds() {
                return GameSaveData.specialEnergy >= 400;
            }
        }, 60000);
        for (int i = 0; i < 20 && Unit.player.state != 23; i++) {
            Host.key(Host.RIGHT_SOFT);
        }
        assertEquals("the special", 23, Unit.player.state);
        assertTrue("paid for", GameSaveData.specialEnergy < 400);

        // a new game over a save starts from an empty one: no upgrades
        Host.pauseToMainMenu();
        Host.newGame(1);
        assertEquals(1300, Unit.player.health);
        // the game finished on the second difficulty offers the third
        Host.pauseToMainMenu();
        Host.lastStageResults();
        Host.throughEnding();
        Host.newGame(2);
        assertEquals(800, Unit.player.health);
    }
}
