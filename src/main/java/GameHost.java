import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas that runs the screens once, shows it and runs its loop.
 */
public class GameHost extends MIDlet {
    /**
     * The canvas that runs the screens.
     */
    public static ScreenManager screens;

    protected void startApp() {
        // startApp runs again after every pause, so the canvas and its state are made only once.
        if (screens == null) {
            screens = new ScreenManager(this);
        }
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(screens);
        screens.start();
    }

    protected void pauseApp() {
        screens.stop();
    }

    protected void destroyApp(boolean unconditional) {
        screens.stop();
    }

    /**
     * Stops the loop and ends the MIDlet.
     */
    public void exit() {
        // notifyDestroyed does not call destroyApp, so the loop is stopped here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
