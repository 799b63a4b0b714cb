import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Creates one game screen and reuses it across pause and resume cycles.
 */
public class Gamelet extends MIDlet {
    //The game screen shown by this MIDlet
    private static GameScreen gameScreen;

    public Gamelet() {
        gameScreen = null;
    }

    //Start display
    public final void startApp() {
        Display display = Display.getDisplay(this);

        // Built only on the first start, so a resume keeps the current game state.
        if (gameScreen == null) {
            gameScreen = new BlackjackGame(this);
            gameScreen.initScreen(display);
        }

        gameScreen.bindCommands();

        display.setCurrent(gameScreen);
    }

    public final void destroyApp(boolean unconditional) {
        // gameScreen is null if the MIDlet is destroyed before it ever started.
        if (gameScreen != null) {
            gameScreen.saveGame();
        }
    }

    //Nothing to do on pause
    public final void pauseApp() {}
}
