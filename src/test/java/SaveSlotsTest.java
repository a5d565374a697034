/*
 * Starts from an empty save on the title screen, then writes out-of-range values into byte and
 * short slots to check truncation and that neighbouring slots stay intact.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The save buffer's layout that settings and progress rest on: slots 0..14 are bytes, later ones shorts. */
public class SaveSlotsTest {
    @Test
    public void byteAndShortSlotsKeepTheirOwnBitsAndNeighbours() {
        Host.toTitle();
        GameSaveData.createEmptySave();
        GameSaveData.setSaveValue(14, 7);
        GameSaveData.setSaveValue(15, -2);
        GameSaveData.setSaveValue(24, 40000);
        GameSaveData.setSaveValue(3, 300);
        // 300 keeps only its low 8 bits, 300 - 256 = 44; likewise 40000 in a short slot reads back
        // as 40000 - 65536 = -25536.
        assertEquals("a byte slot keeps the low 8 bits", 44, GameSaveData.getSaveValue(3));
        assertEquals("a short slot keeps the low 16 bits", -25536, GameSaveData.getSaveValue(24));
        assertEquals(-2, GameSaveData.getSaveValue(15));
        assertEquals("slot 14, the last byte, is not overwritten by slot 15", 7, GameSaveData.getSaveValue(14));
        assertEquals(0, GameSaveData.getSaveValue(16));
    }
}
