import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A red enemy hovers over level 3's zipline run: touching it ends the round, ducking gets past it. */
public class EnemyTest {
    // The enemy (map code 4, kind 10) ends the round on touching the hero; the hint's down key
    // (8) ducks under it on the zipline, and the level is finished.
    @Test
    public void enemyEndsTheRoundUnlessTheHeroDucks() throws Exception {
        GameHarness.start();
        GameHarness.save()[3] = 3; // levels 0 to 2 done
        GameHarness.enterLevel();
        assertEquals(3, GameHarness.i("currentLevel"));
        GameHarness.closeDialog();

        int enemy = rideToHint();
        GameHarness.waitUntil("fall", 5000, () -> actions()[0] == 8);
        assertTrue("hit at the enemy", Math.abs(posX()[0] - posX()[enemy]) <= 80);
        GameHarness.waitUntil("round over", 5000, () -> GameHarness.b("roundOver") && GameHarness.b("levelFailed"));
        GameHarness.waitUntil("restart", 5000, () -> !GameHarness.b("roundOver") && GameHarness.b("dialogOpen"));
        GameHarness.closeDialog();

        int again = rideToHint();
        GameHarness.invokeKey("keyPressed", GameHarness.DOWN);
        GameHarness.waitUntil("past the enemy", 5000, () -> posX()[0] > posX()[again] + 80);
        GameHarness.invokeKey("keyReleased", GameHarness.DOWN);
        GameHarness.waitFor("currentScreen", 13, 30000);
        assertEquals("level 4 unlocked", 4, GameHarness.save()[3]);
    }

    /** Waits for the zipline's hint, closes it with a tap of 5 (a held 5 jumps) and returns the enemy's slot. */
    private static int rideToHint() throws InterruptedException {
        GameHarness.waitUntil("zipline hint", 20000, () -> actions()[0] == 9 && GameHarness.b("dialogOpen"));
        assertEquals(50, GameHarness.i("dialogTextStart"));
        GameHarness.invokeKey("keyPressed", GameHarness.FIRE);
        GameHarness.invokeKey("keyReleased", GameHarness.FIRE);
        GameHarness.waitFor("dialogOpen", false, 3000);
        byte[] kinds = (byte[]) GameHarness.get("entityKinds");
        for (int e = 1; e < kinds.length; e++) {
            if (kinds[e] == 10) {
                assertTrue("ahead of the hero", posX()[e] > posX()[0]);
                return e;
            }
        }
        throw new AssertionError("no enemy on the zipline run");
    }

    private static byte[] actions() {
        return (byte[]) GameHarness.get("actions");
    }

    private static int[] posX() {
        return (int[]) GameHarness.get("posX");
    }
}
