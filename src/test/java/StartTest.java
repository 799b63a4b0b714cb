/*
 * Starts the game and checks the main menu's title and its five lines.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenuWithLinesFromTheLanguageFile() {
        Object game = Phone.start();
        assertArrayEquals(new String[] {"Blackjack", "Play", "Options", "Instructions", "About", "Quit"},
            Phone.lines(game));
    }
}
