import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 13: the upgrade shop spends points on a kind's tier, with a confirmation, and saves them. */
public class ShopTest {
    @Test
    public void pointsAreSpentConfirmedAndSaved() {
        Host.toLastStageResults();
        // points to spend: the stages cleared with one blow per fighter score under 1000, which adds none
        GameSaveData.shopPoints = 3;
        Host.key(Host.LEFT_SOFT);
        Host.waitState(20, 10000);
        int points = GameSaveData.shopPoints;
        // fire on a kind whose three tiers (200, 300, 500) are all bought takes no point
        GameSaveData.healthUpgradePoints = 1000;
        Host.key(Host.FIRE);
        assertEquals("a bought kind takes no point", points, GameSaveData.shopPoints);
        GameSaveData.healthUpgradePoints = 0;
        // fire held spends points on the first kind until released, then asks to confirm (284)
        Host.hold(Host.FIRE, 400);
        Host.waitDialog();
        assertEquals(284, Host.getInt("dialogId"));
        assertTrue("points taken", GameSaveData.shopPoints < points);
        Host.yes();
        Host.pause(500);
        Host.key(Host.FIRE);
        Host.pause(500);
        Host.key(Host.LEFT_SOFT);
        Host.waitState(21, 10000);
        assertEquals("saved", GameSaveData.shopPoints, GameSaveData.getSaveValue(24));
    }
}
