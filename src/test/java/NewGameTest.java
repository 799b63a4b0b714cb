/*
 * Walks a new game from the main menu to the table. Without a profile, Play opens the avatar
 * screen 0, then difficulty 1, then screen 2, which passes on by itself to room select 3, then the
 * table 4 with round state 100. With a profile, Play starts at difficulty, where the bank decides
 * which tiers are open. At the table, Play is offered only while the chips cover the minimum bet,
 * and the bet moves between 10 and the chips held.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class NewGameTest {
    private static int screen(Object game) {
        return Phone.intField(game, "GameScreen", "screenId");
    }

    @Test
    public void playWithNoProfileGoesThroughAvatarDifficultyAndRoomToTheTable() {
        Object game = Phone.start();
        Phone.choose(game, "Play");
        Phone.waitUntil(0, () -> screen(game));
        assertEquals(4, ((Object[]) Phone.field(game, "GameScreen", "optionImages")).length);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(1, () -> screen(game));
        // DOWN selects the second tier, which is still closed. The left command label turns to
        // string 13, and neither the left soft key nor SELECT leaves screen 1.
        Phone.press(Phone.DOWN);
        Phone.waitUntil(Phone.string(game, 13), () -> ((Command) Phone.field(game, "BaseCanvas", "leftCommand")).getLabel());
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.SELECT);
        assertEquals(1, screen(game));

        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(2, () -> screen(game));
        Phone.waitUntil(() -> screen(game) == 3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(4, () -> screen(game));
        Phone.waitUntil(() -> Phone.round(game) == 100);
    }

    @Test
    public void withAProfilePlayStartsAtDifficultyWhereFundsOpenTheTiers() {
        Object game = Phone.start();
        Phone.choose(game, "Play");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("[true, false, false]", () -> Arrays.toString((boolean[]) Phone.field(game, "GameScreen", "optionEnabled")));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(Phone.MAIN_MENU, () -> Phone.appState(game));

        // Raising the bank value stats[1][1] to 100000 opens the second tier; the third stays
        // closed.
        Phone.stats(game)[1][1] = 100000;
        Phone.choose(game, "Play");
        Phone.waitUntil(1, () -> screen(game));
        assertArrayEquals(new boolean[] {true, true, false}, (boolean[]) Phone.field(game, "GameScreen", "optionEnabled"));
    }

    @Test
    public void theTableMenuOffersPlayOnlyWhileTheChipsCoverTheMinimumBet() {
        Object game = Phone.toTable(0);
        assertFalse(Arrays.asList(Phone.lines(game)).contains("Play"));
        Phone.waitUntil(() -> Phone.lines(game)[0].equals(Phone.string(game, 95)));

        Object rich = Phone.toTable(10);
        assertEquals("Play", Phone.lines(rich)[1]);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.intField(rich, "GameScreen", "selectedLine"));
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(101, () -> Phone.round(rich));
    }

    @Test
    public void theBetMovesByTheStepWithinTheLimitsAndOkDeals() {
        Object game = Phone.toTable(1000);
        Phone.choose(game, "Play");
        int[] bet = (int[]) Phone.field(game, "BlackjackGame", "playerBet");
        Phone.waitUntil(10, () -> bet[0]);
        Phone.press(Phone.DOWN);
        assertEquals(10, bet[0]);
        Phone.press(Phone.UP);
        Phone.waitUntil(20, () -> bet[0]);

        // Raw presses without a release, 60 ms apart, keep UP held. The bet climbs until it
        // reaches the 1000 chips and stops there.
        for (int i = 0; i < 40 && bet[0] < 1000; i++) {
            Phone.display().keyPressed(Phone.UP);
            Phone.pause(60);
        }
        Phone.settle(game);
        Phone.waitUntil(1000, () -> bet[0]);
        Phone.press(Phone.DOWN);
        Phone.waitUntil(() -> bet[0] < 1000 && bet[0] >= 10);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> Phone.round(game) >= 102);
        // Dealing takes the stake from the chips, so 1000 minus the bet remains.
        assertEquals(1000 - bet[0], Phone.stats(game)[2][0]);
    }
}
