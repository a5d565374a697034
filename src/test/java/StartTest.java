/*
 * Starts the MIDlet and waits for state 1, then reaches the title and checks what the start-up
 * loader left behind: the listed sprite sheets, 57 cached script blocks, 48 resident sounds and
 * text 62.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: startApp, boot, splash, the start-up loader and the title screen. */
public class StartTest {
    @Test
    public void bootsThroughSplashAndLoaderToTitle() {
        Host.start();
        Host.waitState(1, 20000);
        Host.toTitle();
        TileMap[] sheets = (TileMap[]) Host.get(Game.class, "spriteSheets");
        // Only these eleven sheet indices are checked; the array's other slots are not.
        int[] startupSheets = {0, 1, 2, 3, 5, 6, 7, 19, 22, 55, 61};
        for (int i = 0; i < startupSheets.length; i++) {
            assertNotNull("sheet " + startupSheets[i], sheets[startupSheets[i]]);
        }
        byte[][] scripts = (byte[][]) Host.get(Game.class, "cachedBlocks");
        for (int i = 0; i < 57; i++) {
            assertNotNull("script " + i, scripts[i]);
        }
        for (int i = 0; i < 48; i++) {
            assertTrue("sound " + i, Entity.isResident(i));
        }
        assertEquals("Text 62", Game.getText(62));
    }
}
