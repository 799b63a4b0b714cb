/*
 * Drives the main menu through Phone's simulated keys and checks each entry. Options toggles sound
 * and cycles the deck count, Reset and Quit ask before acting, Instructions pages its text and
 * About shows the version. Two more cases check that the profile, sound and deck count survive a
 * restart, and that hiding the canvas pauses the game until a key resumes it. Each case begins
 * with Phone.start, which stops any game still running. Because the game loop acts on keys a frame
 * or more later, the checks wait with waitUntil.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
    @Test
    public void optionsTurnSoundOffAndCycleTheDeckCount() {
        Object game = Phone.start();
        Phone.choose(game, "Options");
        Phone.waitUntil(Phone.OPTIONS, () -> Phone.appState(game));
        // The title line comes first, so index 1 is the sound line and index 3 is the deck line
        // read below.
        assertArrayEquals(new String[] {"Options", "Sound: On", "Reset profile", "Decks: 1"}, Phone.lines(game));

        Phone.choose(game, "Sound");
        Phone.waitUntil("Sound: Off", () -> Phone.lines(game)[1]);
        assertFalse((Boolean) Phone.field(game, "GameScreen", "soundOn"));

        // Choosing Decks is one press and shows 2. Each loop pass waits for the shown count and
        // presses again, so the five presses run 1, 2, 4, 8, 1 and end on 2, the value the field
        // check expects.
        Phone.choose(game, "Decks");
        String[] counts = {"Decks: 2", "Decks: 4", "Decks: 8", "Decks: 1"};
        for (String count : counts) {
            Phone.waitUntil(count, () -> Phone.lines(game)[3]);
            Phone.press(Phone.SELECT);
        }
        Phone.waitUntil(2, () -> Phone.intField(game, "BlackjackGame", "deckCount"));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(Phone.MAIN_MENU, () -> Phone.appState(game));
    }

    @Test
    public void resetAsksFirstAndYesWipesTheProfile() {
        Object game = Phone.start();
        Phone.choose(game, "Play");
        // The left soft key on the avatar screen, then the right one back, leave stats[0][0] at 0.
        // The array is kept so the later wipe can be seen in it.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(0L, () -> Phone.stats(game)[0][0]);
        long[][] stats = Phone.stats(game);

        Phone.choose(game, "Options");
        Phone.choose(game, "Reset");
        Phone.waitUntil(Phone.RESET, () -> Phone.appState(game));
        Phone.choose(game, "No");
        Phone.waitUntil(Phone.OPTIONS, () -> Phone.appState(game));
        assertEquals(0, stats[0][0]);

        Phone.choose(game, "Reset");
        Phone.choose(game, "Yes");
        Phone.waitUntil(Phone.OPTIONS, () -> Phone.appState(game));
        // Yes writes -1 into the same array object. Play then opens screen 0 again, as it does for
        // a player with no profile.
        Phone.waitUntil(-1L, () -> stats[0][0]);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(game, "Play");
        Phone.waitUntil(0, () -> Phone.intField(game, "GameScreen", "screenId"));
    }

    @Test
    public void instructionsPageUpAndDownAndGoBack() {
        Object game = Phone.start();
        Phone.choose(game, "Instructions");
        Phone.waitUntil(Phone.INSTRUCTIONS, () -> Phone.appState(game));
        assertTrue(Phone.text(game).startsWith(Phone.string(game, 132)));

        // One DOWN moves the view by a whole page of linesPerPage lines, and UP brings it back to
        // 0.
        int page = Phone.intField(game, "GameScreen", "linesPerPage");
        Phone.press(Phone.DOWN);
        assertEquals(page, Phone.intField(game, "GameScreen", "scrollPos"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.intField(game, "GameScreen", "scrollPos"));
        // A text that fits on one page stays at its top
        Phone.setField(game, "GameScreen", "wrapCount", page - 1);
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.intField(game, "GameScreen", "scrollPos"));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(Phone.MAIN_MENU, () -> Phone.appState(game));
    }

    @Test
    public void aboutShowsTheVersionFromTheManifest() {
        Object game = Phone.start();
        Phone.choose(game, "About");
        Phone.waitUntil(Phone.ABOUT, () -> Phone.appState(game));
        // The expected version comes from the midlet.version system property; the full text serves
        // as the failure message.
        assertTrue(Phone.text(game), Phone.text(game).contains("Version " + System.getProperty("midlet.version")));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(Phone.MAIN_MENU, () -> Phone.appState(game));
    }

    @Test
    public void quitAsksFirstThenShowsTheCreditsAndEndsTheMidlet() {
        Object game = Phone.start();
        Phone.choose(game, "Quit");
        Phone.waitUntil(Phone.QUIT, () -> Phone.appState(game));
        Phone.choose(game, "No");
        Phone.waitUntil(Phone.MAIN_MENU, () -> Phone.appState(game));

        Phone.choose(game, "Quit");
        Phone.choose(game, "Yes");
        // After Yes the state becomes 6, the loop's thread field clears, and the current MIDlet
        // stops being Gamelet.
        Phone.waitUntil(6, () -> Phone.appState(game));
        Phone.waitUntil(() -> Phone.field(game, "GameScreen", "thread") == null);
        Phone.waitUntil(() -> !"Gamelet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
    }

    @Test
    public void profileSoundAndDeckCountSurviveAQuitAndANewStart() {
        Object game = Phone.start();
        Phone.choose(game, "Play");
        // Two DOWN presses on the avatar screen before the left soft key; after the restart
        // stats[0][0] reads 2.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(game, "Options");
        Phone.choose(game, "Sound");
        // Choosing Decks plus one SELECT moves the count from 1 to 2 to 4, the value checked after
        // the restart.
        Phone.choose(game, "Decks");
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT_SOFT);

        Object next = Phone.restart();
        assertEquals(2, ((long[][]) Phone.field(next, "GameScreen", "stats"))[0][0]);
        assertFalse((Boolean) Phone.field(next, "GameScreen", "soundOn"));
        assertEquals(4, Phone.intField(next, "BlackjackGame", "deckCount"));
    }

    @Test
    public void hidingTheCanvasPausesAndAKeyResumesWhereItStood() {
        Object game = Phone.start();
        Phone.press(Phone.DOWN, 2);
        Phone.display().setCurrent(new Form(""));
        Phone.waitUntil(() -> Phone.intField(game, "GameScreen", "mode") == 1);

        Phone.display().setCurrent((javax.microedition.lcdui.Displayable) game);
        Phone.press('5');
        Phone.waitUntil(() -> Phone.intField(game, "GameScreen", "mode") == 0);
        assertEquals(Phone.MAIN_MENU, Phone.appState(game));
        assertEquals(3, Phone.intField(game, "GameScreen", "selectedLine"));
    }
}
