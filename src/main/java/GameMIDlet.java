import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game screen once and shows it.
 */
public class GameMIDlet extends MIDlet {
    private GameScreen screen = null;

    protected void startApp() {
        // startApp runs again after a pause; the screen and its thread are kept.
        if (screen == null) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
        // The platform pauses the game as a hidden screen does: it comes back on hold.
        if (screen != null) {
            pauseGame();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // Progress and best times are saved as they change, so nothing is left to write here.
    }

    /**
     * Leaves the game.
     */
    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Puts a race on hold: the screen shows "按左软键继续" until the left soft key.
     */
    public void pauseGame() {
        screen.running = false;
    }
}
