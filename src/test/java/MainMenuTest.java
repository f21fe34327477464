import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start-up and the main menu's items; every test starts and ends in the main menu. */
public class MainMenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    @After
    public void backInMainMenu() throws InterruptedException {
        byte[] save = GameHarness.save();
        Arrays.fill(save, 1, save.length, (byte) 0);
        GameHarness.backToMainMenu();
    }

    private static int[] items() {
        return Arrays.copyOf((int[]) GameHarness.get("menuItems"), GameHarness.i("menuCount"));
    }

    // The start-up script loads texts, sounds and the record store and ends in the main menu with its music.
    @Test
    public void startUpEndsInMainMenu() {
        assertArrayEquals(new int[] {14, 15, 17, 18, 20}, items());
        assertNotNull(GameHarness.get("recordStore"));
        assertEquals(-1, GameHarness.save()[0]);
        assertNotNull("texts", GameHarness.get("lineStarts"));
        assertNotNull("sound 3 loaded", ((Object[]) GameHarness.get("sounds"))[3]);
        assertEquals("menu music", 0, GameHarness.i("currentSound"));
    }

    // Hilfe and Info show their texts on screen 7; 5 closes them back to the row that opened them.
    @Test
    public void helpAndCreditsShowTheirTextsAndReturnToTheirRow() throws InterruptedException {
        int[][] cases = {{17, 5, 24, 2}, {18, 0, 5, 3}}; // item, first text, end text, row
        for (int[] c : cases) {
            GameHarness.choose(c[0]);
            GameHarness.waitFor("currentScreen", 7, 2000);
            assertEquals(c[1], GameHarness.i("dialogTextStart"));
            assertEquals(c[2], GameHarness.i("dialogTextEnd"));
            GameHarness.key(GameHarness.FIRE);
            GameHarness.waitFor("currentScreen", 21, 2000);
            assertEquals(c[3], GameHarness.i("menuSelection"));
        }
    }

    // Levels opens the level select at row 1 with each level's counts; locked rows only show a message; row 0 goes back.
    @Test
    public void levelSelectLocksLevelsAndGoesBack() throws InterruptedException {
        GameHarness.save()[21] = 3; // level 1 has 3 grains, none collected yet
        GameHarness.choose(15);
        GameHarness.waitFor("currentScreen", 5, 2000);
        assertEquals(1, GameHarness.i("menuSelection"));
        assertEquals(16, GameHarness.i("menuCount"));
        assertEquals("Level 2  0/3", new String((byte[]) ((Object[]) GameHarness.get("menuTexts"))[2]).trim());

        GameHarness.chooseRow(2); // level 1 while only level 0 is unlocked
        GameHarness.waitFor("dialogOpen", true, 2000);
        assertEquals(39, GameHarness.i("dialogTextStart"));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("dialogOpen", false, 2000);
        assertEquals("still in the level select", 5, GameHarness.i("currentScreen"));

        GameHarness.save()[3] = 14; // all unlocked, but level 0 is missing grains: the last level stays shut
        GameHarness.save()[20] = 3;
        GameHarness.chooseRow(15);
        GameHarness.waitFor("dialogOpen", true, 2000);
        assertEquals(38, GameHarness.i("dialogTextStart"));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("dialogOpen", false, 2000);

        GameHarness.chooseRow(0);
        GameHarness.waitFor("currentScreen", 21, 2000);
    }

    // Spielen opens the level select at the latest unlocked level and 5 plays it.
    @Test
    public void playStartsTheLatestUnlockedLevel() throws InterruptedException {
        GameHarness.save()[3] = 3;
        GameHarness.choose(14);
        GameHarness.waitFor("currentScreen", 5, 2000);
        assertEquals(4, GameHarness.i("menuSelection"));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("currentScreen", 9, 10000);
        assertEquals(3, GameHarness.i("currentLevel"));
        assertTrue(GameHarness.b("dialogOpen"));
        assertEquals("intro of a later level", 34, GameHarness.i("dialogTextStart"));
    }
}
