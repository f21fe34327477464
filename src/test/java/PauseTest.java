import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Leaving play for the options menu, by a soft key or by the phone hiding the canvas, and coming back. */
public class PauseTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    /** Each test starts in level 0 with the hero walking. */
    @Before
    public void inPlay() throws InterruptedException {
        GameHarness.waitUntil("a stable screen", 15000, () -> GameHarness.i("currentScreen") == 21
                || GameHarness.i("currentScreen") == 5 || GameHarness.i("currentScreen") == 9);
        if (GameHarness.i("currentScreen") == 21) {
            GameHarness.enterLevel();
        } else if (GameHarness.i("currentScreen") == 5) {
            GameHarness.key(GameHarness.FIRE);
            GameHarness.waitFor("currentScreen", 9, 10000);
            GameHarness.waitFor("dialogOpen", true, 3000);
        }
        if (GameHarness.b("dialogOpen")) {
            GameHarness.closeDialog();
        }
    }

    private static int heroX() {
        return ((int[]) GameHarness.get("posX"))[0];
    }

    /** The hero stands still while the options menu shows, and walks on after Weiter. */
    private static void pausedThenResumed() throws InterruptedException {
        int x = heroX();
        Thread.sleep(500);
        assertEquals("paused", x, heroX());
        GameHarness.choose(16);
        GameHarness.waitFor("currentScreen", 9, 2000);
        GameHarness.waitUntil("hero walks on", 3000, () -> heroX() > x);
    }

    // A soft key in play opens the options menu with the level-select item; Weiter resumes play.
    @Test
    public void softKeyPausesPlayAndWeiterResumes() throws InterruptedException {
        GameHarness.key(GameHarness.SOFT);
        GameHarness.waitFor("currentScreen", 10, 2000);
        assertEquals(9, GameHarness.i("returnScreen"));
        assertArrayEquals(new int[] {16, 24, 25, 27, 26},
                Arrays.copyOf((int[]) GameHarness.get("menuItems"), GameHarness.i("menuCount")));
        pausedThenResumed();
    }

    // Hiding the canvas in play stops the sound and pauses in the options menu; showing it restarts the music.
    @Test
    public void hideAndShowPauseAndResume() throws InterruptedException {
        assertEquals("play music", 1, GameHarness.i("currentSound"));
        ((GameCanvas) GameHarness.canvas).hideNotify();
        GameHarness.waitFor("currentScreen", 10, 2000);
        assertEquals(9, GameHarness.i("returnScreen"));
        assertEquals("silent", -1, GameHarness.i("currentSound"));
        ((GameCanvas) GameHarness.canvas).showNotify();
        GameHarness.waitFor("currentSound", 1, 2000);
        pausedThenResumed();
    }

    // Options item 27 in play opens the level select at the current level, from where it starts again.
    @Test
    public void levelSelectItemReturnsToCurrentLevel() throws InterruptedException {
        GameHarness.key(GameHarness.SOFT);
        GameHarness.waitFor("currentScreen", 10, 2000);
        GameHarness.choose(27);
        GameHarness.waitFor("currentScreen", 5, 2000);
        assertEquals(GameHarness.i("currentLevel") + 1, GameHarness.i("menuSelection"));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("currentScreen", 9, 10000);
        assertEquals(0, GameHarness.i("currentLevel"));
    }

    // Options item Hauptmenue leaves play for the main menu, freeing the level's sprite sets.
    @Test
    public void mainMenuItemLeavesPlay() throws InterruptedException {
        GameHarness.key(GameHarness.SOFT);
        GameHarness.waitFor("currentScreen", 10, 2000);
        GameHarness.choose(26);
        GameHarness.waitFor("currentScreen", 21, 2000);
        assertEquals(0, GameHarness.i("menuSelection"));
        assertFalse("sprite set 0 released", GameCanvas.spriteSheets[0].loaded);
        assertEquals("menu music", 0, GameHarness.i("currentSound"));
    }
}
