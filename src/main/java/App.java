/*
 * Drives one GameScreen through the MIDlet lifecycle: the first start creates it and its frame
 * thread, later starts reshow it, and pause hides it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game's canvas once, shows it and runs its frame thread. */
public class App extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        Display display = Display.getDisplay(this);
        if (screen == null) {
            screen = new GameScreen(this, display);
            display.setCurrent(screen);
            new Thread(screen).start();
        } else {
            display.setCurrent(screen);
            screen.showNotify();
        }
    }

    protected void pauseApp() {
        screen.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        // The frame loop ends at its next check of this flag.
        BaseCanvas.stopped = true;
    }
}
