/*
 * MIDlet entry point that creates and shows one GameCanvas on first start, and releases the
 * canvas's static resources on destroy or exitApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mapp extends MIDlet 
{

    private GameCanvas screen = null;
    private Display display;
    /**
     * startApp can run again after a pause, so this flag keeps the existing canvas.
     */
    private boolean started = false;

    public Mapp() {
        display = Display.getDisplay(this);
    }

    public final void startApp() {
        if (!started) 
        {
            screen = new GameCanvas(this);
            display.setCurrent(screen);
            started = true;
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.releaseResources();
    }

    public final void exitApp() {
        // Called directly because the platform does not call destroyApp after notifyDestroyed.
        destroyApp(true);
        notifyDestroyed();
    }
}
