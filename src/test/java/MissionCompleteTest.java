import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 12: the first stage played by keys ends, once its last enemy is defeated, in the results:
 * the defeats and the hits that play counted, the score and the points from them; the rank and
 * progress are saved; on to the next stage.
 */
public class MissionCompleteTest {
    @Test
    public void keyPlayedStageCountsItsResultsSavesTheRankAndGoesOn() {
        Host.toPlay();
        final PlayerCharacter player = Unit.player;
        int fighters = Unit.activeEnemyCount;
        int points = GameSaveData.shopPoints;
        // walk to the nearest fighter, face it and strike until none is left
        long end = System.currentTimeMillis() + 120000;
        while (Game.screenState == 10 && System.currentTimeMillis() < end) {
            if (Game.activeDialog != null) {
                Host.readDialog();
            }
            Unit foe = null;
            for (int i = 0; i < Unit.unitCount; i++) {
                Unit u = Unit.allUnits[i];
                if (u != null && u.unitType == 10 && u.health > 0 && (foe == null || Math.abs(u.posX - player.posX) < Math.abs(foe.posX - player.posX))) {
                    foe = u;
                }
            }
            if (foe == null) {
                Host.pause(100);
                continue;
            }
            int dx = foe.posX - player.posX;
            if (Math.abs(dx) > 70 << 8 || player.isFlipped() != dx < 0) {
                Host.hold(dx > 0 ? Host.RIGHT : Host.LEFT, Math.abs(dx) > 70 << 8 ? 300 : 60);
            } else {
                Host.key(Host.FIRE);
            }
        }
        Host.waitState(16, 15000);
        assertTrue("fighters on the stage", fighters > 0);
        assertEquals("defeats", fighters, GameSaveData.defeatCount);
        assertTrue("hits in a row", GameSaveData.hitStreak >= fighters);
        int score = GameSaveData.defeatCount * 10 + GameSaveData.healthLimit * 1000 + GameSaveData.hitStreak * 100
                + GameSaveData.reactionBonus - GameSaveData.restoreCount * 1000;
        assertEquals("score", score, ((int[]) Host.get(Game.class, "resultState"))[10]);
        assertEquals("points added", points + score / 1000, GameSaveData.shopPoints);
        Host.waitFor("the results saved", new Host.Check() {
            public boolean holds() {
                return GameSaveData.getSaveValue(16) == 1;
            }
        }, 10000);
        assertEquals("points saved", GameSaveData.shopPoints, GameSaveData.getSaveValue(24));
        assertTrue("the rank of stage 1", GameSaveData.getSaveValue(0) > 0);
        Host.pause(3000);
        Host.key(Host.LEFT_SOFT);
        Host.waitState(3, 10000);
        Host.finishLoading();
        assertEquals(1, Host.getInt("stage"));
        // the second stage's rank is read from its own score (thresholds 6000, 4000, 2000), not
        // from the next, finished stage's rules, which leave out the hits in a row
        GameSaveData.hitStreak = 30;
        Host.defeatAll();
        Host.waitState(16, 15000);
        final int shown = ((int[]) Host.get(Game.class, "resultState"))[10];
        Host.waitFor("the second stage's results saved", new Host.Check() {
            public boolean holds() {
                return GameSaveData.getSaveValue(16) == 2;
            }
        }, 10000);
        assertTrue("a score with hits in a row", shown >= 2000);
        assertEquals("the rank of stage 2", shown >= 4000 ? 3 : 4, GameSaveData.getSaveValue(1));
    }
}
