/*
 * Tests the table's side screens: the bank, loans with item sales and repayment, the default when
 * a loan runs out, profile and help pages, the room, big-win treats and in-game options. Each case
 * reaches the table through Phone.toTable with a chip count, then presses keys or calls
 * GameScreen's private methods by reflection under the game's lock. The stats rows used here are
 * chips in stats[2][0], bank in stats[1][1], loan in stats[3][1] and its rounds left in
 * stats[4][1].
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class TableScreensTest {
    private static int screen(Object game) {
        return Phone.intField(game, "GameScreen", "screenId");
    }

    /** At the table with the chips given, takes the table menu's line and waits for the screen. */
    private static Object open(long chips, String line, int screen) {
        Object game = Phone.toTable(chips);
        Phone.choose(game, line);
        // choose returns once the key has been taken, so open also waits for the screen id.
        Phone.waitUntil(() -> screen(game) == screen);
        return game;
    }

    private static void quickly(int key, int times) {
        for (int i = 0; i < times; i++) {
            // Each press goes straight to the display 150 ms apart, without waiting for a paint as
            // Phone.press does. The presses therefore come fast enough for the bank to speed up,
            // and settle lets a frame act on the last one.
            Phone.display().keyPressed(key);
            Phone.display().keyReleased(key);
            Phone.pause(150);
        }
        Phone.settle(Phone.game());
    }

    private static String[] menuItems(Object game) {
        return (String[]) Phone.field(game, "GameScreen", "menuItems");
    }

    /** Calls enterScreen while the game loop waits, as updateScreen does. */
    private static void enter(Object game, int screen) {
        // Callers hold the game's lock, so enterScreen runs between frames.
        Phone.invoke(game, "GameScreen", "enterScreen", screen);
    }

    @Test
    public void theBankMovesMoneyFasterWhilePressedAndNeverBelowZero() {
        Object game = open(0, "Bank", 20);
        long[][] stats = Phone.stats(game);
        // One DOWN moves 10 from the bank to the chips: 5000 becomes 4990. Ten quick presses then
        // add more than 10 × 10, so the step grows while presses keep coming.
        Phone.press(Phone.DOWN);
        Phone.waitUntil(10L, () -> stats[2][0]);
        assertEquals(4990, stats[1][1]);
        quickly(Phone.DOWN, 10);
        Phone.waitUntil(() -> stats[2][0] > 10 + 10 * 10);

        // Thirty quick UP presses stop with the chips at 0 and the bank back at 5000. With 25 in
        // the bank, two DOWN presses move only those 25.
        quickly(Phone.UP, 30);
        Phone.waitUntil(0L, () -> stats[2][0]);
        assertEquals(5000, stats[1][1]);
        stats[1][1] = 25;
        quickly(Phone.DOWN, 2);
        Phone.waitUntil(25L, () -> stats[2][0]);
        assertEquals(0, stats[1][1]);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(4, () -> screen(game));
    }

    @Test
    public void aLoanIsTakenAnItemSoldAndTheLoanRepaid() {
        Object game = open(1000, "Loans", 15);
        long[][] stats = Phone.stats(game);
        Phone.waitUntil(() -> screen(game) == 16);
        assertEquals("Borrow $100,000", Phone.lines(game)[5]);
        Phone.choose(game, "Borrow $5,000");
        // Borrowing 5000 adds it to the bank (5000 to 10000), records the loan and sets 70 rounds
        // left. Screen 35 then returns to the table by itself.
        Phone.waitUntil(35, () -> screen(game));
        assertEquals(10000, stats[1][1]);
        assertEquals(5000, stats[3][1]);
        assertEquals(70, stats[4][1]);

        Phone.waitUntil(() -> screen(game) == 4);
        Phone.choose(game, "Loans");
        Phone.waitUntil(() -> screen(game) == 16);
        assertArrayEquals(new String[] {"Loan Office", "Sell items", "Repay loan"}, Phone.lines(game));
        Phone.choose(game, "Sell items");
        Phone.waitUntil("Gold watch ($5,000)", () -> Phone.lines(game)[1]);
        // Selling the gold watch adds its 5000 to the bank and takes stats[18][1] to 0.
        Phone.press(Phone.SELECT);
        Phone.waitUntil(30, () -> screen(game));
        assertEquals(15000, stats[1][1]);
        assertEquals(0, stats[18][1]);

        Phone.waitUntil(() -> screen(game) == 4);
        Phone.choose(game, "Loans");
        Phone.waitUntil(() -> screen(game) == 16);
        Phone.choose(game, "Repay loan");
        Phone.choose(game, "Repay $5,000");
        // Repaying 5000 clears the loan and both rounds counters and takes the 5000 from the bank.
        Phone.waitUntil(4, () -> screen(game));
        assertEquals(0, stats[3][1]);
        assertEquals(0, stats[4][0] + stats[4][1]);
        assertEquals(10000, stats[1][1]);
    }

    @Test
    public void aRoundWithALoanChargesInterestAndWarnsAtTwentyRoundsLeft() {
        Object game = Phone.toTable(1000);
        long[][] stats = Phone.stats(game);
        stats[3][1] = 7000;
        stats[4][1] = 21;
        Phone.choose(game, "Play");
        Phone.stack(game, RoundTest.TEN, RoundTest.TEN, RoundTest.NINE, RoundTest.SEVEN);
        Phone.press(Phone.LEFT_SOFT);
        // This is the same stacked 19-against-17 win as in RoundTest. Afterwards the loan grows by
        // 10 to 7010 and the rounds left drop from 21 to 20, which shows warning screen 25 before
        // the table.
        Phone.waitUntil(() -> Phone.round(game) == 104);
        Phone.choose(game, "Stand");
        Phone.waitUntil(() -> Phone.round(game) == 109);
        Phone.press(Phone.LEFT_SOFT, 2);
        Phone.waitUntil(() -> screen(game) == 25);
        assertEquals(7010, stats[3][1]);
        assertEquals(20, stats[4][1]);
        Phone.waitUntil(() -> screen(game) == 4);
    }

    @Test
    public void checkRoundEndChargesInterestAndPutsTheDefaultFirst() {
        Object game = Phone.toTable(0);
        long[][] stats = Phone.stats(game);
        synchronized (game) {
            Phone.setField(game, "GameScreen", "difficulty", 1);
            stats[3][1] = 100000;
            stats[4][1] = 50;
            // At difficulty 1, a 100000 loan with 50 rounds left grows to 100285 and drops to 49
            // rounds, and no screen is due (-1).
            assertEquals(-1, Phone.invoke(game, "GameScreen", "checkRoundEnd", 0, -1));
            assertEquals(100285, stats[3][1]);
            assertEquals(49, stats[4][1]);

            stats[4][1] = 21;
            // At 21 rounds the result is warning screen 25. A first argument of 62500 gives screen
            // 5 instead, the big-win screen. At 1 round, the default screen 24 comes before both.
            assertEquals(25, Phone.invoke(game, "GameScreen", "checkRoundEnd", 0, -1));
            stats[4][1] = 21;
            assertEquals(5, Phone.invoke(game, "GameScreen", "checkRoundEnd", 62500, -1));
            stats[4][1] = 1;
            assertEquals(24, Phone.invoke(game, "GameScreen", "checkRoundEnd", 62500, -1));

            stats[3][1] = 0;
            stats[4][1] = 0;
            // With no loan there is no countdown. 62499, one below the value that gave 5, gives no
            // screen.
            assertEquals(-1, Phone.invoke(game, "GameScreen", "checkRoundEnd", 62499, -1));
            assertEquals(0, stats[4][1]);
            Phone.setField(game, "GameScreen", "difficulty", 0);
        }
    }

    @Test
    public void theDefaultTakesFromTheBankThenTheChipsThenTheItems() {
        Object game = Phone.toTable(2000);
        long[][] stats = Phone.stats(game);
        synchronized (game) {
            Arrays.fill(stats[18], 0);
            Arrays.fill(stats[19], 0);
            Arrays.fill(stats[20], 0);
            Arrays.fill(stats[25], 0);
            stats[1][1] = 3000;
            stats[3][1] = 4000;
            stats[24][1] = 1;
            stats[29][1] = 1;
            // The 4000 default takes all 3000 from the bank, then 1000 of the 2000 chips.
            // stats[29][1] drops to 0 while stats[24][1] stays 1, and the screen shows text 123.
            enter(game, 24);
            assertEquals(0, stats[1][1]);
            assertEquals(1000, stats[2][0]);
            assertEquals(1, stats[24][1]);
            assertEquals(0, stats[29][1]);
            assertEquals(0, stats[3][1]);
            assertEquals(Phone.string(game, 123), Phone.text(game));

            // Items pay the rest; the item left over is still taken, and the profile stays
            stats[2][0] = 0;
            stats[3][1] = 50000;
            stats[24][1] = 0;
            stats[17][1] = 2;
            enter(game, 24);
            assertEquals(0, stats[17][1]);
            assertEquals(0, stats[0][0]);

            stats[3][1] = 1000;
            enter(game, 24);
            // With nothing left to cover 1000, text 124 shows and the profile id becomes -1, as
            // after a reset. The game then returns to the main menu.
            assertEquals(Phone.string(game, 124), Phone.text(game));
            assertEquals(-1, stats[0][0]);
        }
        Phone.waitUntil(() -> Phone.appState(game) == Phone.MAIN_MENU);
    }

    @Test
    public void repaymentOffersClimbTheTiersAndNeverPassTheFunds() {
        Object game = Phone.toTable(0);
        long[][] stats = Phone.stats(game);
        synchronized (game) {
            stats[3][1] = 12000;
            stats[1][1] = 20000;
            // lineIds starts with -1 for the title line. A 12000 loan with 20000 in the bank
            // offers 5000, 9000, 10000 and the full 12000. A 50000 loan with 3000 in the bank
            // offers 1000 and then the 3000 held.
            enter(game, 19);
            assertArrayEquals(new int[] {-1, 5000, 9000, 10000, 12000}, (int[]) Phone.field(game, "GameScreen", "lineIds"));
            stats[3][1] = 50000;
            stats[1][1] = 3000;
            enter(game, 19);
            assertArrayEquals(new int[] {-1, 1000, 3000}, (int[]) Phone.field(game, "GameScreen", "lineIds"));
        }
    }

    @Test
    public void formatMoneyGroupsDigitsAndShortensOnNarrowScreens() {
        Object game = Phone.start();
        String[] wide = {"$12,345", "$0"};
        String[] narrow = {"$12.3K", "$1M", "$999"};
        long[] values = {12345, -5};
        long[] narrowValues = {12345, 1000000, 999};
        synchronized (game) {
            for (int i = 0; i < values.length; i++) {
                // At width 176, digits are grouped and -5 shows as $0. At 128, large values
                // shorten to K or M and 999 stays whole. The width is restored before the lock is
                // released.
                assertEquals(wide[i], Phone.invoke(game, "GameScreen", "formatMoney", values[i]));
            }
            Phone.setField(game, "BaseCanvas", "width", 128);
            for (int i = 0; i < narrowValues.length; i++) {
                assertEquals(narrow[i], Phone.invoke(game, "GameScreen", "formatMoney", narrowValues[i]));
            }
            Phone.setField(game, "BaseCanvas", "width", 176);
        }
    }

    @Test
    public void theLevelIsTheLowestOfTheCountersAndTheFunds() {
        Object game = Phone.toTable(0);
        long[][] stats = Phone.stats(game);
        stats[8][1] = 25;
        stats[9][1] = 40;
        stats[10][1] = 31;
        stats[1][1] = 150000;
        // Counters 8, 9, 10 at 25, 40, 31 with a 150000 bank give level 1. Dropping counter 9 to 9
        // gives 0. All three at 500 with 5000000 give 9.
        assertEquals(1, Phone.invoke(game, "GameScreen", "getLevel"));
        stats[9][1] = 9;
        assertEquals(0, Phone.invoke(game, "GameScreen", "getLevel"));
        stats[8][1] = stats[9][1] = stats[10][1] = 500;
        stats[1][1] = 5000000;
        assertEquals(9, Phone.invoke(game, "GameScreen", "getLevel"));
    }

    @Test
    public void theProfileListsTheMoneyCountersAndItemsAndPages() {
        Object game = open(1000, "Profile", 36);
        String text = Phone.text(game);
        // A new profile shows a 5000 bank, the chips given and one gold watch.
        assertTrue(text, text.startsWith("Profile:Newcomer\n\nBank:$5,000\nChips:$1,000\nLuck:0"));
        assertTrue(text, text.contains("\nGold watch:1"));
        int page = Phone.intField(game, "GameScreen", "linesPerPage");
        Phone.press(Phone.DOWN);
        Phone.waitUntil(page, () -> Phone.intField(game, "GameScreen", "scrollPos"));
        Phone.press(Phone.UP);
        Phone.waitUntil(0, () -> Phone.intField(game, "GameScreen", "scrollPos"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(4, () -> screen(game));
    }

    @Test
    public void helpShowsItsPagesAndBackReturnsToTheTable() {
        Object game = open(0, "Help", 37);
        assertTrue(Phone.text(game).startsWith(Phone.string(game, 166)));
        Phone.press(Phone.DOWN);
        Phone.waitUntil(() -> Phone.intField(game, "GameScreen", "scrollPos") > 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(4, () -> screen(game));
    }

    @Test
    public void theRoomOffersWhatTheChipsAllowAndItsDoorsOpenByLevel() {
        // The room's line is text 92, read from a game that toTable's own start then stops. Screen
        // 7 passes on to 8.
        Object game = open(1000, Phone.string(Phone.start(), 92), 7);
        Phone.waitUntil(() -> screen(game) == 8);
        assertArrayEquals(new String[] {"Buy a drink\n$25", "Order a meal\n$50", "Tip the staff\n$25", "Other rooms"},
            menuItems(game));
        // Screen 9 lists five different drinks. Taking one costs 25 (1000 to 975) and adds 1 or 2
        // across counters 8 to 10.
        Phone.press(Phone.SELECT);
        Phone.waitUntil(9, () -> screen(game));
        List<String> drinks = Arrays.asList(Phone.lines(game)).subList(1, 6);
        assertEquals(5, new HashSet<String>(drinks).size());
        long[][] stats = Phone.stats(game);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(11, () -> screen(game));
        assertEquals(975, stats[2][0]);
        long stake = stats[8][1] + stats[9][1] + stats[10][1];
        assertTrue(stake == 1 || stake == 2);

        Phone.waitUntil(() -> screen(game) == 4);
        Phone.choose(game, Phone.string(game, 92));
        Phone.waitUntil(() -> screen(game) == 8);
        // UP then SELECT opens screen 12, and its first choice passes through 14 back to the
        // table.
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(12, () -> screen(game));
        Phone.press(Phone.SELECT);
        Phone.waitUntil(14, () -> screen(game));
        Phone.waitUntil(() -> screen(game) == 4);
    }

    @Test
    public void aBigWinOffersItsTreatsAndThePayoffCostsAndRaisesTheCounters() {
        Object game = Phone.toTable(5000);
        Phone.choose(game, "Play");
        ((int[]) Phone.field(game, "BlackjackGame", "playerBet"))[0] = 2000;
        // Ace and king against 10 and 7 is a blackjack, so the 2000 bet wins 3000 at state 110 and
        // treat screen 5 follows.
        Phone.stack(game, RoundTest.ACE, RoundTest.TEN, RoundTest.KING, RoundTest.SEVEN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> Phone.round(game) == 110);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> screen(game) == 5);
        assertEquals("A weekend away\n$3,500", menuItems(game)[0]);
        assertEquals("A shopping spree", menuItems(game)[4]);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(6, () -> screen(game));
        long[][] stats = Phone.stats(game);
        // The 3500 weekend comes out of 5000 plus the 3000 won. Counters 8 to 10 then read 9, 6,
        // 2.
        assertEquals(5000 + 3000 - 3500, stats[2][0]);
        assertArrayEquals(new long[] {9, 6, 2}, new long[] {stats[8][1], stats[9][1], stats[10][1]});
        Phone.waitUntil(() -> screen(game) == 4);

        synchronized (game) {
            // Treat 4 with a 3000 win adds one to item row 20 and takes 3000, so 4500 becomes
            // 1500.
            Phone.setField(game, "GameScreen", "selectedOption", 4);
            Phone.setField(game, "GameScreen", "lastScore", 3000);
            long owned = stats[20][1];
            enter(game, 6);
            assertEquals(owned + 1, stats[20][1]);
            assertEquals(1500, stats[2][0]);

            // A big win below every item's price buys nothing
            Phone.setField(game, "GameScreen", "lastScore", 2999);
            enter(game, 6);
            assertEquals(1500, stats[2][0]);
        }
    }

    @Test
    public void inGameOptionsTurnSoundOffAndQuitGameAsksFirst() {
        // The first line of screen 33 toggles sound. Quit game opens confirm screen 34, where No
        // returns to the table and Yes goes to the main menu.
        Object game = open(0, "Options", 33);
        Phone.press(Phone.SELECT);
        Phone.waitUntil("Sound: Off", () -> Phone.lines(game)[1]);
        assertFalse((Boolean) Phone.field(game, "GameScreen", "soundOn"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(4, () -> screen(game));

        Phone.choose(game, "Quit game");
        Phone.waitUntil(34, () -> screen(game));
        Phone.choose(game, "No");
        Phone.waitUntil(4, () -> screen(game));
        Phone.choose(game, "Quit game");
        Phone.choose(game, "Yes");
        Phone.waitUntil(Phone.MAIN_MENU, () -> Phone.appState(game));
    }
}
