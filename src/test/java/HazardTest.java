import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A hazard tile ends the round; the level starts again and play goes on. */
public class HazardTest {
    // Touching a tile with flag 2 ends the round (fall, state 8) and the level restarts without progress.
    // Level 0's red tiles lie behind the hero's start and the hero only walks right, so it is set
    // down on the nearest one in its row (column 2 of row 11) before the intro dialog closes.
    @Test
    public void hazardTileEndsRoundAndLevelRestarts() throws Exception {
        GameHarness.start();
        GameHarness.enterLevel();
        int startX = ((int[]) GameHarness.get("posX"))[0];
        int row = ((int[]) GameHarness.get("posY"))[0] >> 6;
        int col = startX >> 6;
        while (col >= 0 && (Integer) GameHarness.call("getTileFlagsAt", col, row, 0) != 2) {
            col--;
        }
        assertTrue("a red tile behind the start", col >= 0);
        ((int[]) GameHarness.get("posX"))[0] = col * 64 + 32;
        GameHarness.closeDialog();

        GameHarness.waitUntil("fall", 2000, () -> ((byte[]) GameHarness.get("actions"))[0] == 8);
        GameHarness.waitUntil("round over", 5000, () -> GameHarness.b("roundOver") && GameHarness.b("levelFailed"));
        GameHarness.waitUntil("restart", 5000, () -> !GameHarness.b("roundOver"));
        assertEquals(9, GameHarness.i("currentScreen"));
        assertEquals(0, GameHarness.i("currentLevel"));
        assertEquals("hero back at the start", startX, ((int[]) GameHarness.get("posX"))[0]);
        assertTrue("intro again", GameHarness.b("dialogOpen"));
        assertEquals("nothing unlocked", 0, GameHarness.save()[3]);

        GameHarness.closeDialog();
        GameHarness.waitUntil("hero walks again", 3000, () -> ((int[]) GameHarness.get("posX"))[0] > startX);
    }
}
