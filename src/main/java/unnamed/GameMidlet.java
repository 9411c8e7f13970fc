package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: creates the one GameScreen, shows it and starts its thread.
 */
public class GameMidlet extends MIDlet {
    public static GameMidlet instance;

    private GameScreen canvas;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every resume, so the screen is built only on the first call
        // and keeps its state across a pause.
        if (canvas == null) {
            canvas = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            // The flag is cleared before the wake, so the woken game thread already sees it false.
            canvas.running = false;
            canvas.wakeGame();
        }
    }
}
