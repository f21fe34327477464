import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.nokia.mid.ui.DirectUtils;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs Mapp in MicroEmulator's headless host in this JVM, presses the phone's keys on the canvas
 * and reads or calls GameCanvas's private static members by reflection.
 */
final class GameHarness {
    static final int FIRE = 53, UP = 50, DOWN = 56, ONE = 49, SOFT = -6;

    static Class<?> gc;
    static MIDlet midlet;
    static Canvas canvas;

    private GameHarness() {
    }

    /** Starts the MIDlet and waits until the start-up script has opened the main menu. */
    static void start(String... emulatorOptions) throws Exception {
        String[] args = {"--rms", "memory", "--appclassloader", "system", "Mapp"};
        String[] all = java.util.Arrays.copyOf(emulatorOptions, emulatorOptions.length + args.length);
        System.arraycopy(args, 0, all, emulatorOptions.length, args.length);
        org.microemu.app.Headless.main(all);
        gc = Class.forName("GameCanvas");
        waitUntil("MIDlet shows its canvas", 10000, () -> get("midlet") != null
                && Display.getDisplay((MIDlet) get("midlet")).getCurrent() instanceof Canvas);
        midlet = (MIDlet) get("midlet");
        canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        waitFor("currentScreen", 21, 10000);
    }

    static Object get(String name) {
        try {
            Field f = gc.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean b(String name) {
        return (Boolean) get(name);
    }

    static void set(String name, Object value) {
        try {
            Field f = gc.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] save() {
        return (byte[]) get("saveData");
    }

    /** Calls the static method with that name and argument count; causes are rethrown. */
    static Object call(String name, Object... args) {
        for (Method m : gc.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new AssertionError(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name + "/" + args.length);
    }

    /** One key press as the phone sends it: pressed, held for about two frames, released. */
    static void key(int code) throws InterruptedException {
        invokeKey("keyPressed", code);
        Thread.sleep(300);
        invokeKey("keyReleased", code);
        Thread.sleep(150);
    }

    static void invokeKey(String method, int code) {
        try {
            gc.getMethod(method, int.class).invoke(canvas, code);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitUntil(String what, long ms, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitFor(String field, Object value, long ms) throws InterruptedException {
        waitUntil(field + " == " + value, ms, () -> String.valueOf(get(field)).equals(String.valueOf(value)));
    }

    /** Presses 8 until the menu row holding the item id is selected, then 5. */
    static void choose(int item) throws InterruptedException {
        for (int n = 0; n < 20 && ((int[]) get("menuItems"))[i("menuSelection")] != item; n++) {
            key(DOWN);
        }
        assertTrue("item " + item + " in menu", ((int[]) get("menuItems"))[i("menuSelection")] == item);
        key(FIRE);
    }

    /** Presses 8 until the row is selected (level select), then 5. */
    static void chooseRow(int row) throws InterruptedException {
        for (int n = 0; n < 20 && i("menuSelection") != row; n++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the main menu: Spielen, 5 on the row it selects, and wait for play with its intro dialog. */
    static void enterLevel() throws InterruptedException {
        choose(14);
        waitFor("currentScreen", 5, 3000);
        key(FIRE);
        waitFor("currentScreen", 9, 10000);
        waitFor("dialogOpen", true, 3000);
    }

    /** Closes the dialog open in play (the intro texts are longer than the box, so 5 closes them). */
    static void closeDialog() throws InterruptedException {
        key(FIRE);
        waitFor("dialogOpen", false, 3000);
    }

    /** Leaves whatever screen a test stopped in for the main menu (so one failure does not spread). */
    static void backToMainMenu() throws InterruptedException {
        for (int n = 0; n < 6 && i("currentScreen") != 21; n++) {
            if (b("dialogOpen") || i("currentScreen") == 7) {
                key(FIRE);
            } else if (i("currentScreen") == 10) {
                choose(26);
            } else if (i("currentScreen") == 5) {
                chooseRow(0);
            } else {
                key(SOFT);
            }
        }
        waitFor("currentScreen", 21, 3000);
    }

    /**
     * Stops the game loop: paint returns at once while screenGraphics is set, and paint is where the loop
     * updates the game. The returned Graphics (128x128 image) is what the drawing helpers use.
     */
    static Graphics freeze() throws InterruptedException {
        Graphics g = Image.createImage(128, 128).getGraphics();
        for (int n = 0; n < 50; n++) {
            waitUntil("paint to finish", 2000, () -> get("screenGraphics") == null);
            set("directGraphics", DirectUtils.getDirectGraphics(g));
            set("screenGraphics", g);
            Thread.sleep(300);
            if (get("screenGraphics") == g) {
                return g;
            }
        }
        throw new AssertionError("could not stop the game loop");
    }

    static void unfreeze() {
        set("screenGraphics", null);
        set("directGraphics", null);
    }
}
