import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.security.Permission;

import org.junit.AfterClass;
import org.junit.Test;

/** Beenden ends the MIDlet: the loop stops, the record store is written and closed, the app exits. */
public class ExitTest {
    static volatile Integer exitStatus;

    @SuppressWarnings("removal")
    @AfterClass
    public static void allowExit() {
        System.setSecurityManager(null);
    }

    // Main-menu item Beenden stops the game loop, closes the record store and exits the VM.
    @SuppressWarnings("removal")
    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameHarness.start("--quit"); // the emulator ends the VM when the MIDlet is destroyed, as a phone ends the app
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
        GameHarness.choose(20);
        GameHarness.waitUntil("System.exit", 5000, () -> exitStatus != null);
        assertEquals(0, exitStatus.intValue());
        assertFalse(GameHarness.b("running"));
        assertNull("record store closed", GameHarness.get("saveData"));
    }
}
