import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Progress and settings kept in the record store survive the MIDlet being destroyed and started again. */
public class RestartTest {
    // DestroyApp writes and closes the record store; the next start's openRecordStore reads it back.
    @Test
    public void progressAndVibrationSurviveRestart() throws Exception {
        GameHarness.start();
        GameHarness.key(GameHarness.SOFT);
        GameHarness.waitFor("currentScreen", 10, 2000);
        GameHarness.choose(25); // vibration changed through the menu
        int vibration = GameHarness.save()[2];
        assertEquals("switched on", 1, vibration);
        GameHarness.choose(16);
        GameHarness.waitFor("currentScreen", 21, 2000);
        byte[] save = GameHarness.save();
        save[3] = 2; // as if levels 0 and 1 were done
        save[6] = 4;
        save[21] = 5;

        ((Mapp) GameHarness.midlet).destroyApp(true);
        assertNull("record store closed", GameHarness.get("saveData"));
        GameHarness.call("openRecordStore");

        save = GameHarness.save();
        assertEquals(vibration, save[2]);
        assertEquals(2, save[3]);
        assertEquals(4, save[6]);
        assertEquals(5, save[21]);
    }
}
