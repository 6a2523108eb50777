/*
 * Keeps one GameScreen for the life of the MIDlet: startApp builds it on the first call and shows
 * it again on later calls, and quit stops the music before ending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application: startApp creates the one GameScreen and shows it; quit ends the MIDlet.
 */
public final class GameMIDlet extends MIDlet {
    /**
     * Set by the constructor so the static quit can reach the running MIDlet.
     */
    public static GameMIDlet instance;
    private GameScreen screen;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.sound.stop();
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
