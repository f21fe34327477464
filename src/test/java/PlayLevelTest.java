import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Level 0 played through: intro, the walk to the goal, the result popup, progress saved, level 1 loaded. */
public class PlayLevelTest {
    // The hero walks level 0 to its goal; the result is saved and level 1 is unlocked and loaded.
    @Test
    public void level0IsPlayedToItsGoal() throws Exception {
        GameHarness.start();
        GameHarness.enterLevel();
        assertEquals("level 0 intro", 41, GameHarness.i("dialogTextStart"));
        int startX = ((int[]) GameHarness.get("posX"))[0];
        GameHarness.closeDialog();
        GameHarness.waitUntil("hero walks", 3000, () -> ((int[]) GameHarness.get("posX"))[0] > startX);

        GameHarness.waitFor("currentScreen", 13, 30000);
        byte[] save = GameHarness.save();
        assertEquals("level 1 unlocked", 1, save[3]);
        assertTrue("grains in level 0", save[20] > 0);
        assertEquals("all collected on the way", save[20], save[5]);
        byte[] stored = ((RecordStore) GameHarness.get("recordStore")).getRecord(1);
        assertEquals("written to the record store", 1, stored[3]);
        assertEquals(save[5], stored[5]);

        GameHarness.waitFor("currentScreen", 11, 10000);
        GameHarness.waitFor("currentScreen", 9, 10000);
        assertEquals(1, GameHarness.i("currentLevel"));
        assertTrue("level 1 intro", GameHarness.b("dialogOpen"));
    }
}
