import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game's jar in MicroEmulator's headless runner, as the phone does, and reaches the
 * running game through MIDletBridge and reflection: its classes come from the emulator's own
 * MIDlet class loader, so they are not the copies a test could name.
 */
final class Phone {
    /**
     * Key codes as the display receives them: negative codes for the soft keys and select, and the
     * digits 2 and 8 for up and down.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = '2', DOWN = '8';

    // GameScreen's application states
    static final int MAIN_MENU = 8, INSTRUCTIONS = 9, ABOUT = 10, OPTIONS = 11, QUIT = 14, RESET = 15;

    private Phone() {
    }

    /** Starts Gamelet in a new headless emulator, with an empty record store, and waits for the main menu. */
    static Object start() {
        // Ends the last test's game first, so it has saved and left before a new emulator starts.
        stop();
        Headless.main(new String[] {"--propertiesjad", "target/blackjack.jad", "Gamelet"});
        return waitForMenu();
    }

    /** Starts Gamelet again in the same emulator, so it keeps the record store of the last run. */
    static Object restart() {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return waitForMenu();
    }

    /** Ends the running game's loop the way Quit does, so that it saves and tells the phone it is done. */
    static void stop() {
        Object game = game();
        if (game != null) {
            // Set again until the loop ends, in case a state change of the running frame overwrites it
            waitUntil(() -> {
                setField(game, "GameScreen", "state", 7);
                return field(game, "GameScreen", "thread") == null;
            });
        }
    }

    private static Object waitForMenu() {
        // Waits for the menu lines too, since choose and lines read them next.
        waitUntil(() -> game() != null && appState(game()) == MAIN_MENU
            && field(game(), "GameScreen", "lines") != null);
        return game();
    }

    /** The game screen on the phone's display, or null while none is shown. */
    static Object game() {
        if (MIDletBridge.getCurrentMIDlet() == null || display() == null) {
            return null;
        }
        Object current = display().getCurrent();
        // Compared by name, because the game's class comes from the emulator's loader and is not
        // the test's BlackjackGame.
        return current != null && current.getClass().getName().equals("BlackjackGame") ? current : null;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases a key once the game has painted the state it is in, as GameScreen drops menu keys
     * until then, and waits until the game loop has taken it.
     */
    static void press(int key) {
        waitUntil(() -> ready(game()));
        // Taken before the key, so settle counts frames of the screen that received it.
        Object game = game();
        display().keyPressed(key);
        display().keyReleased(key);
        settle(game);
    }

    /** The game is shown and has painted its state; read under its lock, so not while a frame changes it. */
    private static boolean ready(Object game) {
        if (game == null || !((Displayable) game).isShown()) {
            return false;
        }
        synchronized (game) {
            return (Boolean) field(game, "GameScreen", "painted") && appState(game) != 0;
        }
    }

    /**
     * Waits until the keys sent so far have reached the game and its frame count has changed twice since, so
     * that a frame has acted on them.
     */
    static void settle(Object game) {
        CountDownLatch delivered = new CountDownLatch(1);
        // Runs after the key events queued before it, so the latch opens once they are delivered.
        display().getDisplay().callSerially(delivered::countDown);
        waitUntil(() -> delivered.getCount() == 0);
        // Waits for two changes, not one, because the first may come from a frame that began
        // before the keys arrived. A reset to 0 on a state or screen change also counts as a
        // change.
        int[] frames = {frameCount(game), 0};
        waitUntil(() -> {
            int now = frameCount(game);
            if (now != frames[0]) {
                frames[0] = now;
                frames[1]++;
            }
            return frames[1] == 2;
        });
    }

    /**
     * Goes up at the start of each frame and back to 0 when the state or screen changes. Read under the
     * game's lock, a change is seen once the frame's work on its state is done.
     */
    private static int frameCount(Object game) {
        synchronized (game) {
            return intField(game, "GameScreen", "frameCount");
        }
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Starts a new game and plays through avatar, difficulty and room select to the table, with the chips given. */
    static Object toTable(long chips) {
        return toTable(start(), chips);
    }

    static Object toTable(Object game, long chips) {
        choose(game, "Play");
        press(LEFT_SOFT, 2);
        waitUntil(() -> intField(game, "GameScreen", "screenId") == 3);
        stats(game)[2][0] = chips;
        press(LEFT_SOFT);
        waitUntil(() -> round(game) == 100);
        return game;
    }

    /** BlackjackGame's round state. */
    static int round(Object game) {
        return intField(game, "BlackjackGame", "state");
    }

    static long[][] stats(Object game) {
        return (long[][]) field(game, "GameScreen", "stats");
    }

    /** Puts the cards on top of the shoe; they are dealt player, dealer, player, dealer, then as asked. */
    static void stack(Object game, int... cards) {
        // Writes over the shoe from nextCard on. Ids are suit * 13 + rank and must fit a byte.
        byte[] shoe = (byte[]) field(game, "BlackjackGame", "cards");
        int next = intField(game, "BlackjackGame", "nextCard");
        for (int i = 0; i < cards.length; i++) {
            shoe[next + i] = (byte) cards[i];
        }
    }

    /** A hand of face-up cards as BlackjackGame keeps it. */
    static Vector<int[]> hand(int... cards) {
        Vector<int[]> hand = new Vector<int[]>();
        for (int card : cards) {
            // The two trailing zeros make the card face up.
            hand.addElement(new int[] {card, 0, 0});
        }
        return hand;
    }

    static Object invoke(Object target, String owner, String name, Object... args) {
        try {
            // Matches on name and argument count only, so the first overload with that count is
            // taken. Boxed arguments are unboxed for primitive parameters.
            for (Method m : owner(target, owner).getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            // An AssertionError is an Error, so the catch below does not wrap it again.
            throw new AssertionError("no method " + name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the menu lines, the title first. */
    static String[] lines(Object game) {
        char[][] lines = (char[][]) field(game, "GameScreen", "lines");
        String[] text = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            text[i] = new String(lines[i]);
        }
        return text;
    }

    /** The wrapped text of a text page. */
    static String text(Object game) {
        return new String((char[]) field(game, "GameScreen", "wrapBuffer"), 0, intField(game, "GameScreen", "wrapLength"));
    }

    /** Moves the selection to the menu line that starts with the text and presses select. */
    static void choose(Object game, String text) {
        waitUntil(() -> ready(game) && field(game, "GameScreen", "lines") != null);
        // Bounded at 40 moves, so a menu without the line fails instead of cycling.
        for (int i = 0; i < 40; i++) {
            String[] lines = lines(game);
            // Matched by prefix, so "Sound" finds both "Sound: On" and "Sound: Off".
            if (lines[intField(game, "GameScreen", "selectedLine")].startsWith(text)) {
                press(SELECT);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no menu line " + text);
    }

    static String string(Object game, int index) {
        return (String) invoke(game, "GameScreen", "getString", index);
    }

    static int appState(Object game) {
        return intField(game, "GameScreen", "state");
    }

    static Object field(Object target, String owner, String name) {
        try {
            return find(target, owner, name).get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int intField(Object target, String owner, String name) {
        // Read through Number, so int, long and byte fields all work.
        return ((Number) field(target, owner, name)).intValue();
    }

    static void setField(Object target, String owner, String name, Object value) {
        try {
            find(target, owner, name).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field find(Object target, String owner, String name) throws NoSuchFieldException {
        Field f = owner(target, owner).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The class of the running game, or the superclass of it, that has the name given. */
    private static Class<?> owner(Object target, String owner) {
        Class<?> c = target.getClass();
        // Climbs from BlackjackGame, so a field declared on GameScreen or BaseCanvas is found on
        // the game object.
        while (!c.getName().equals(owner)) {
            c = c.getSuperclass();
        }
        return c;
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(Condition condition) {
        waitUntil(true, condition::holds);
    }

    /** Waits until the value read is the one expected, and fails as assertEquals does after 30 s. */
    static <T> void waitUntil(T expected, Supplier<T> actual) {
        long end = System.currentTimeMillis() + 30000;
        T value;
        // Compared with equals, so the boxed types must match: 0L matches a long read, and 0 does
        // not.
        while (!expected.equals(value = actual.get())) {
            if (System.currentTimeMillis() > end) {
                // Fails with both values shown.
                Assert.assertEquals("timed out", expected, value);
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
