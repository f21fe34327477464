import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The last level of the game, finished the first time, shows the ending and then the main menu. */
public class LastLevelTest {
    // Finishing level 13 marks the game finished (saveData[4]), unlocks level 14 and shows the ending text.
    @Test
    public void finishingLevel13ShowsTheEnding() throws Exception {
        GameHarness.start();
        GameHarness.save()[3] = 13; // levels 0 to 12 done
        GameHarness.enterLevel();
        assertEquals(13, GameHarness.i("currentLevel"));
        GameHarness.closeDialog();

        GameHarness.waitFor("currentScreen", 13, 60000);
        GameHarness.waitFor("currentScreen", 7, 10000);
        assertEquals("ending text", 35, GameHarness.i("dialogTextStart"));
        assertEquals("game finished", 1, GameHarness.save()[4]);
        assertEquals("level 14 unlocked", 14, GameHarness.save()[3]);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("currentScreen", 21, 2000);
    }
}
