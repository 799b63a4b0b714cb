/*
 * Plays whole rounds with stacked cards and checks the round states, hands and chips that result.
 * It also calls BlackjackGame's private deck, hand-value and settling methods by reflection. The
 * deal helper reaches the table with 1000 chips, opens betting at the minimum of 10, stacks the
 * shoe and waits for a round state. Chips are stats[2][0]. Direct method calls hold the game's
 * lock, so no frame changes the fields in between.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class RoundTest {
    // Card ids: suit * 13 + rank, where rank 0 is the ace and ranks 9 to 12 are worth ten
    static final int ACE = 0, THREE = 2, FIVE = 4, SIX = 5, SEVEN = 6, EIGHT = 7, NINE = 8, TEN = 9, KING = 12;

    /** At the table with 1000 chips, bets the minimum of 10 with the cards stacked, and waits for the state. */
    private static Object deal(int state, int... cards) {
        Object game = Phone.toTable(1000);
        Phone.choose(game, "Play");
        // Stacking after Play means nextCard points at the cards this deal will use.
        Phone.stack(game, cards);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> Phone.round(game) == state);
        return game;
    }

    private static long chips(Object game) {
        return Phone.stats(game)[2][0];
    }

    private static Vector<?> playerHand(Object game, int index) {
        return ((Vector<?>[]) Phone.field(game, "BlackjackGame", "playerHands"))[index];
    }

    @Test
    public void aRoundIsDealtPlayedAndSettledThenBettingStartsAgain() {
        // Player 10 and 9 make 19 against the dealer's 10 and 7. After the bet the chips are 990,
        // and the win at state 109 pays 20, for 1010.
        Object game = deal(104, TEN, TEN, NINE, SEVEN);
        assertEquals(990, chips(game));
        Phone.choose(game, "Stand");
        Phone.waitUntil(() -> Phone.round(game) == 109);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(Phone.string(game, 155) + " $10!!", () -> Phone.field(game, "GameScreen", "title"));
        Phone.waitUntil(() -> Phone.round(game) == 101);
        Phone.waitUntil(1010L, () -> chips(game));
    }

    @Test
    public void doubleTakesOneCardForADoubledStake() {
        // 5 and 6 make 11. Doubling stakes another 10 and draws the 10 for 21 against 17, so 1000
        // - 20 + 40 = 1020, with three cards in the hand.
        Object game = deal(104, FIVE, TEN, SIX, SEVEN, TEN);
        Phone.choose(game, "Double");
        Phone.waitUntil(() -> Phone.round(game) == 109);
        assertEquals(3, playerHand(game, 0).size());
        assertEquals(1020, chips(game));
    }

    @Test
    public void splitHandsArePlayedAndSettledInTurn() {
        // The second eight is 13 ids on, the same rank in another suit. Splitting stakes another
        // 10, leaving 980. Hand one draws 10 for 18 and stands; hand two draws 3 for 11, hits a 9
        // for 20 and stands. Against the dealer's 19, one stake is lost and one is paid 20, ending
        // at 1000.
        Object game = deal(104, EIGHT, TEN, EIGHT + 13, NINE, TEN, THREE, NINE);
        Phone.choose(game, "Split");
        Phone.waitUntil(980L, () -> chips(game));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> Phone.round(game) == 104);
        Phone.choose(game, "Stand");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> Phone.round(game) == 104);
        Phone.choose(game, "Hit");
        Phone.waitUntil(() -> Phone.round(game) == 104);
        Phone.choose(game, "Stand");
        Phone.waitUntil(() -> Phone.round(game) == 115);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(111, () -> Phone.round(game));
        Phone.press(Phone.LEFT_SOFT, 2);
        Phone.waitUntil(109, () -> Phone.round(game));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(Phone.string(game, 154), () -> Phone.field(game, "GameScreen", "title"));
        Phone.waitUntil(1000L, () -> chips(game));
    }

    @Test
    public void splitAcesTakeOneCardEach() {
        // The king and the five go one to each ace, and state 115 follows with both split hands
        // still at two cards.
        Object game = deal(104, ACE, TEN, ACE + 13, SEVEN, KING, FIVE);
        Phone.choose(game, "Split");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> Phone.round(game) == 114);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> Phone.round(game) == 115);
        assertEquals(2, playerHand(game, 0).size());
        assertEquals(2, playerHand(game, 1).size());
    }

    @Test
    public void insurancePaysTwoToOneWhenTheDealerHasBlackjack() {
        // The dealer's 10 and ace make blackjack, so the round ends at loss state 111. The
        // insurance payout makes up the lost 10, leaving 1000.
        Object game = deal(103, TEN, KING, NINE, ACE);
        Phone.choose(game, "Yes");
        Phone.waitUntil(() -> Phone.round(game) == 111);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(Phone.string(game, 153), () -> Phone.field(game, "GameScreen", "title"));
        Phone.waitUntil(1000L, () -> chips(game));
    }

    @Test
    public void theRightSoftKeyOpensTheTableMenuAndPlayCarriesOn() {
        Object game = deal(104, TEN, TEN, NINE, SEVEN);
        // The right soft key mid-round opens the table menu (state 100) with the stake still out,
        // and Play returns to the same two-card hand. During betting it keeps the chips at 1000
        // even after the bet was raised.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(100, () -> Phone.round(game));
        assertEquals(990, chips(game));
        Phone.choose(game, "Play");
        Phone.waitUntil(104, () -> Phone.round(game));
        assertEquals(2, playerHand(game, 0).size());

        Object betting = Phone.toTable(1000);
        Phone.choose(betting, "Play");
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(100, () -> Phone.round(betting));
        Phone.waitUntil(1000L, () -> chips(betting));
    }

    @Test
    public void theShoeHoldsTheChosenDecksAndIsBuiltAgainAroundTheTableCards() {
        Object game = Phone.start();
        Phone.choose(game, "Options");
        Phone.choose(game, "Decks");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toTable(game, 1000);
        assertEquals(104, ((byte[]) Phone.field(game, "BlackjackGame", "cards")).length);

        Phone.choose(game, "Play");
        // Only ids 102 and 103 are left, so the four-card deal runs the shoe out. The rebuilt shoe
        // holds NINE then TEN at its front and every card id exactly twice.
        Phone.setField(game, "BlackjackGame", "nextCard", 102);
        Phone.stack(game, TEN, NINE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> Phone.round(game) >= 103);
        byte[] shoe = (byte[]) Phone.field(game, "BlackjackGame", "cards");
        assertEquals(104, shoe.length);
        assertEquals(NINE, shoe[0]);
        assertEquals(TEN, shoe[1]);
        int[] copies = new int[52];
        for (byte card : shoe) {
            copies[card]++;
        }
        int[] two = new int[52];
        Arrays.fill(two, 2);
        assertArrayEquals(two, copies);
    }

    @Test
    public void aShuffledDeckHoldsEachCardOnce() {
        Object game = Phone.toTable(0);
        byte[] deck;
        synchronized (game) {
            // The deck is reset and copied under the lock, so no frame deals from it in between.
            // Sorted, one deck is ids 0 to 51, once each.
            Phone.invoke(game, "BlackjackGame", "resetDeck", 1);
            deck = ((byte[]) Phone.field(game, "BlackjackGame", "cards")).clone();
        }
        Arrays.sort(deck);
        for (int i = 0; i < 52; i++) {
            assertEquals(i, deck[i]);
        }
    }

    @Test
    public void handValuesCountAcesAsElevenOrOne() {
        Object game = Phone.start();
        // An ace counts 11 unless that busts the hand: ace, ace, nine is 11 + 1 + 9 = 21. Ten,
        // six, nine stays 25, since there is no ace to lower.
        int[][] hands = {{ACE, KING}, {ACE, ACE}, {ACE, ACE, NINE}, {TEN, SIX, ACE}, {TEN, SIX, NINE}};
        int[] values = {21, 12, 21, 17, 25};
        for (int i = 0; i < hands.length; i++) {
            assertEquals(values[i], Phone.invoke(game, "BlackjackGame", "handValue", Phone.hand(hands[i])));
        }
        // The second card id is raised by 400, and the hand's value comes only from the ace's 11.
        Vector<int[]> faceDown = Phone.hand(ACE, FIVE + 400);
        assertEquals(11, Phone.invoke(game, "BlackjackGame", "handValue", faceDown));
    }

    @Test
    public void settleHandsDecidesInItsOrderAndPaysEachResult() {
        Object game = Phone.toTable(0);
        int[][][] cases = {
            {{ACE, KING}, {TEN, NINE}}, {{ACE, KING}, {ACE, KING}}, {{ACE, KING}, {TEN, FIVE, SIX}},
            {{TEN, FIVE, SIX}, {ACE, KING}}, {{TEN, NINE}, {TEN, EIGHT}}, {{TEN, EIGHT}, {TEN, EIGHT}},
            {{TEN, EIGHT}, {TEN, NINE}}, {{TEN, SIX, NINE}, {TEN, SIX, EIGHT}}, {{TEN, SIX, NINE}, {TEN, SEVEN}},
            {{TEN, SEVEN}, {TEN, SIX, NINE}}};
        // Each case bets 100 from 0 chips. A blackjack gives 110 and 250, a win 109 and 200, a
        // push 112 and the 100 stake back, and a loss 111 and nothing. Blackjack is checked first,
        // so it beats a three-card 21 on either side.
        int[] states = {110, 112, 110, 111, 109, 112, 111, 112, 111, 109};
        long[] paid = {250, 100, 250, 0, 200, 100, 0, 100, 0, 200};
        for (int i = 0; i < cases.length; i++) {
            synchronized (game) {
                Phone.setField(game, "BlackjackGame", "playerHands", new Vector<?>[] {Phone.hand(cases[i][0]), null});
                Phone.setField(game, "BlackjackGame", "dealerHand", Phone.hand(cases[i][1]));
                Phone.setField(game, "BlackjackGame", "playerBet", new int[] {100, 0});
                Phone.stats(game)[2][0] = 0;
                Phone.invoke(game, "BlackjackGame", "settleHands");
                assertEquals("case " + i, states[i], Phone.round(game));
                assertEquals("case " + i, paid[i], chips(game));
            }
        }
    }
}
