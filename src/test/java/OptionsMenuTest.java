import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The options menu opened from the main menu and the level select; each test ends in the main menu. */
public class OptionsMenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    @After
    public void backInMainMenu() throws InterruptedException {
        GameHarness.backToMainMenu();
    }

    private static void openOptions() throws InterruptedException {
        GameHarness.key(GameHarness.SOFT);
        GameHarness.waitFor("currentScreen", 10, 2000);
    }

    private static int markOf(int item) {
        int[] items = (int[]) GameHarness.get("menuItems");
        for (int row = 0; row < GameHarness.i("menuCount"); row++) {
            if (items[row] == item) {
                return ((int[]) GameHarness.get("menuMarks"))[row];
            }
        }
        throw new AssertionError("no item " + item);
    }

    // A soft key opens the options menu over the main menu and the level select; Weiter returns to that screen.
    @Test
    public void softKeyOpensOptionsAndWeiterReturns() throws InterruptedException {
        openOptions();
        assertArrayEquals(new int[] {16, 24, 25, 26},
                Arrays.copyOf((int[]) GameHarness.get("menuItems"), GameHarness.i("menuCount")));
        assertEquals(21, GameHarness.i("returnScreen"));
        GameHarness.choose(16);
        GameHarness.waitFor("currentScreen", 21, 2000);

        GameHarness.choose(15);
        GameHarness.waitFor("currentScreen", 5, 2000);
        openOptions();
        assertEquals(5, GameHarness.i("returnScreen"));
        GameHarness.choose(16);
        GameHarness.waitFor("currentScreen", 5, 2000);
        GameHarness.chooseRow(0);
    }

    // Musik turns the music off (stops the sound, mark 2) and on again (plays, mark 1).
    @Test
    public void musicToggleStopsAndRestartsSound() throws InterruptedException {
        openOptions();
        GameHarness.choose(24);
        GameHarness.waitFor("musicOn", false, 2000);
        assertEquals(2, markOf(24));
        assertEquals("nothing plays", -1, GameHarness.i("currentSound"));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitFor("musicOn", true, 2000);
        assertEquals(1, markOf(24));
        assertEquals("music plays", 1, GameHarness.i("currentSound"));
        GameHarness.choose(16);
    }

    // Vibration toggles vibrationOn and stores it as 1/0 in byte 2 of the save record.
    @Test
    public void vibrationToggleIsStored() throws InterruptedException {
        boolean before = GameHarness.b("vibrationOn");
        openOptions();
        for (boolean expected : new boolean[] {!before, before}) {
            GameHarness.choose(25);
            GameHarness.waitFor("vibrationOn", expected, 2000);
            assertEquals(expected ? 1 : 0, GameHarness.save()[2]);
            assertEquals(expected ? 1 : 2, markOf(25));
        }
        GameHarness.choose(16);
    }
}
