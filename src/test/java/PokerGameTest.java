/*
 * Drives the poker game through the real MIDlet inside MicroEmulator's headless device. startGame
 * starts the MIDlet once, stops its frame loop and keeps its table for every test, and each test
 * then begins with a new game at the first table. The helpers press keys and run frames by calling
 * Gamelet.frame and paint directly, read and call PokerGame's private members by reflection, and
 * wait for the screens the MIDlet puts on the display. All tests share one MIDlet and table, so
 * static state such as Sfx.on carries over unless a test puts it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the MIDlet runs it, in MicroEmulator's headless device. The frame loop is paused
 * and the tests run its frames themselves.
 */
public class PokerGameTest {
    /**
     * Values of PokerGame's private gameState, compared with what state() reads.
     */
    static final int IDLE = 0, BETTING = 1, SETTLE = 5, DRAW = 22;

    static Gamelet gamelet;
    static GameTable table;
    static Image screen;

    @BeforeClass
    public static void startGame() throws Exception {
        // The emulated device has to exist before the MIDlet asks for its Display or builds its
        // Canvas.
        Headless.main(new String[0]);
        gamelet = new Gamelet();
        gamelet.startApp();
        // The thread is kept here because pauseApp sets gamelet.loop to null, which makes run()
        // leave its loop; join waits for that so that no frame runs beside the tests' own.
        Thread loop = gamelet.loop;
        gamelet.pauseApp();
        loop.join();
        table = gamelet.table;
        // An off-screen image the size of the table gives paint a Graphics without a visible
        // display.
        screen = Image.createImage(table.width, table.height);
    }

    @Before
    public void newGameAtFirstTable() {
        table.level = 0;
        // Code 37 sets the wallet to the first table's starting cash, initialises the table for a
        // new game and shows it.
        gamelet.show(37);
    }

    /** Runs frames of the game loop, painting each. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // frame does nothing unless gamelet.screen is the table. Painting after it runs the
            // drawing code for each state.
            gamelet.frame();
            table.paint(screen.getGraphics());
        }
    }

    static void press(int gameAction) {
        int key = table.getKeyCode(gameAction);
        // Releasing straight after the press sets keyHeldTicks back to 0, so every press counts as
        // fresh. The one frame lets the table read the press.
        table.keyPressed(key);
        table.keyReleased(key);
        frames(1);
    }

    /** Picks the menu's item at an index. */
    static void pick(int item) {
        // Focus steps down one item per DOWN, wrapping. For example, pick(2) gives DOWN, DOWN,
        // FIRE from the first item, which reaches Sound.
        for (int i = 0; i < item; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    /** The screen with a title from the text table, once the display shows it. */
    static Screen shown(int title) throws InterruptedException {
        // setCurrent can take effect later, so this polls up to 100 times at 20 ms, about two
        // seconds, and matches the title by its text-table string.
        for (int i = 0; i < 100; i++) {
            Displayable current = gamelet.display.getCurrent();
            if (current instanceof Screen && table.getText(title).equals(((Screen) current).getTitle())) {
                return (Screen) current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not shown: " + table.getText(title));
    }

    static Object get(String name) throws Exception {
        // getDeclaredField and setAccessible reach PokerGame's private fields.
        Field field = PokerGame.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(table);
    }

    static int state() throws Exception {
        return ((Integer) get("gameState")).intValue();
    }

    static void setGameState(int state) throws Exception {
        Method method = PokerGame.class.getDeclaredMethod("setGameState", new Class[] {int.class});
        method.setAccessible(true);
        // Invoking setGameState runs its entry work, such as paying a settled hand, and does not
        // just store the value.
        method.invoke(table, new Object[] {new Integer(state)});
    }

    static long cash() {
        return table.balances[2][0];
    }

    /** Card index of a number (1 is the ace, 13 the king) in a suit. */
    static int card(int number, int suit) {
        // For example, card(1, 0) is 0, card(13, 0) is 12 and card(1, 1) is 13.
        return suit * 13 + number - 1;
    }

    /** Plays from the idle menu to the cards to hold, with four aces in slots 0 to 3. */
    static void dealFourAces() throws Exception {
        press(Canvas.FIRE); // Play
        assertEquals(BETTING, state());
        frames(30);
        press(Canvas.FIRE); // Deal
        frames(10);
        assertEquals(DRAW, state());
        // The dealt faces are overwritten after the deal, so the four aces are whatever the
        // shuffle gave.
        int[][] cards = (int[][]) get("cards");
        for (int i = 0; i < 4; i++) {
            cards[i][1] = card(1, i);
        }
        ((byte[]) get("tableDeck"))[9] = (byte) card(13, 0); // drawn for slot 4
    }

    /** Holds slots 0 to 3, draws, and collects. */
    static void drawToFourAces() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Key '5' holds the slot under the cursor, and RIGHT moves the cursor one slot on.
            table.keyPressed('5');
            press(Canvas.RIGHT);
        }
        // cmdDeal sets okPressed, which asks for the draw.
        table.commandAction(table.cmdDeal, table);
        frames(40);
        assertEquals(SETTLE, state());
    }

    @Test
    public void playsAHandToThePayout() throws Exception {
        dealFourAces();
        // The first table's opening stake of 10 has already left the starting 100.
        assertEquals(90, cash());
        drawToFourAces();
        // Four aces pay 25 times the stake of 10, so 90 + 250 = 340.
        assertEquals(90 + 10 * 25, cash());
        press(Canvas.FIRE);
        assertEquals(BETTING, state());
    }

    @Test
    public void betKeysStepTheBetWithinTheLimits() throws Exception {
        PokerGame poker = (PokerGame) table;
        press(Canvas.FIRE); // Play: the bet starts at the table's minimum, 10
        // A large wallet keeps the cash from capping the bet.
        table.balances[2][0] = 1000000;
        press(Canvas.UP);
        assertEquals(20, poker.currentBet);
        press(Canvas.DOWN);
        // The second DOWN would go below the minimum, so the bet stays at 10.
        press(Canvas.DOWN);
        assertEquals(10, poker.currentBet);

        int up = table.getKeyCode(Canvas.UP);
        table.keyPressed(up);
        frames(1);
        int[] held = {40, 60, 80, 100, 120, 160}; // the step doubles after five repeats
        // After the fresh press the bet is 20. Each repeat adds 20 up to 120, and then the sixth
        // repeat adds 40.
        for (int i = 0; i < held.length; i++) {
            table.keyRepeated(up);
            frames(1);
            assertEquals(held[i], poker.currentBet);
        }
        for (int i = 0; i < 30; i++) {
            table.keyRepeated(up);
            frames(1);
        }
        table.keyReleased(up);
        // Thirty more repeats overshoot, and the bet is clamped to 2000.
        assertEquals(2000, poker.currentBet); // the table's maximum

        table.balances[2][0] = 150;
        press(Canvas.DOWN);
        assertEquals(150, poker.currentBet); // no more than the wallet
    }

    /** Settles the hand c0..c4 on a stake of 100, from an empty wallet. */
    static void assertPays(int rank, int payout, int c0, int c1, int c2, int c3, int c4) throws Exception {
        int[] hand = {c0, c1, c2, c3, c4};
        int[][] cards = (int[][]) get("cards");
        for (int i = 0; i < 5; i++) {
            cards[i][1] = hand[i];
        }
        ((PokerGame) table).currentBet = 100;
        // With an empty wallet, the cash after settling is exactly the payout.
        table.balances[2][0] = 0;
        setGameState(SETTLE);
        assertEquals(rank, ((PokerGame) table).handRank);
        assertEquals(payout, cash());
    }

    @Test
    public void handsPayTheirShareOfTheStake() throws Exception {
        // On a stake of 100: a low pair (rank 11) pays nothing, jacks or better pay 150, two pair
        // 200, trips 300, a straight 400, a flush 600, a full house 900, four of a kind 2500 and a
        // straight flush 5000.
        assertPays(0, 0, card(1, 0), card(3, 1), card(5, 2), card(7, 3), card(9, 0));
        assertPays(11, 0, card(2, 0), card(2, 1), card(5, 2), card(7, 3), card(9, 0));
        assertPays(2, 150, card(11, 0), card(11, 1), card(5, 2), card(7, 3), card(9, 0));
        assertPays(2, 150, card(1, 0), card(1, 1), card(5, 2), card(7, 3), card(9, 0));
        assertPays(3, 200, card(4, 0), card(4, 1), card(9, 2), card(9, 3), card(12, 0));
        assertPays(4, 300, card(6, 0), card(6, 1), card(6, 2), card(2, 3), card(12, 0));
        assertPays(5, 400, card(9, 0), card(5, 1), card(7, 2), card(6, 3), card(8, 0));
        // Ten to ace counts as a straight, like the nine-high row above it.
        assertPays(5, 400, card(1, 0), card(10, 1), card(11, 2), card(12, 3), card(13, 0));
        assertPays(6, 600, card(2, 1), card(5, 1), card(7, 1), card(9, 1), card(12, 1));
        assertPays(7, 900, card(3, 0), card(3, 1), card(3, 2), card(8, 0), card(8, 1));
        assertPays(8, 2500, card(7, 0), card(7, 1), card(7, 2), card(7, 3), card(2, 0));
        assertPays(9, 5000, card(5, 2), card(6, 2), card(7, 2), card(8, 2), card(9, 2));
    }

    @Test
    public void royalFlushIsToldWhereverItsAceLies() throws Exception {
        assertPays(10, 25000, card(1, 1), card(10, 1), card(11, 1), card(12, 1), card(13, 1));
        assertPays(10, 25000, card(10, 1), card(11, 1), card(12, 1), card(13, 1), card(1, 1));
        // Ace to five of one suit is a plain straight flush, rank 9, and not royal.
        assertPays(9, 5000, card(2, 3), card(3, 3), card(4, 3), card(5, 3), card(1, 3));
    }

    // The menu: Play, New game, Sound, Pay table, Change table, Help, About, Exit.

    @Test
    public void menuItemsReachTheirScreensAndComeBack() throws Exception {
        String soundLabel = table.getPlayLabel();
        // Sound is item 2. Picking it again sets Sfx.on back, because Sfx.on is static and later
        // tests share it.
        pick(2);
        assertFalse(soundLabel.equals(table.getPlayLabel()));
        assertFalse(Sfx.on);
        pick(2);
        assertTrue(Sfx.on);

        // Parallel arrays: Pay table is item 3 and goes to code 36 with title 99, Help is item 5
        // with code 15 and title 119, About is item 6 with code 33 and title 15.
        int[] items = {3, 5, 6};
        int[] codes = {36, 15, 33};
        int[] titles = {99, 119, 15};
        for (int i = 0; i < items.length; i++) {
            pick(items[i]);
            assertEquals(codes[i], gamelet.screen);
            // Any command other than SELECT brings the table back without a new game.
            gamelet.commandAction(gamelet.back, shown(titles[i]));
            assertEquals(Gamelet.SCREEN_TABLE, gamelet.screen);
            assertEquals(IDLE, state());
            // Back at the menu, focus is on the first button, whose action is 9.
            assertEquals(9, table.pickAction());
        }
    }

    @Test
    public void tablesSetTheirLimitsAndABrokeWalletCannotPlay() throws Exception {
        pick(4);
        List tables = (List) shown(95);
        tables.setSelectedIndex(1, true);
        // SELECT_COMMAND takes the table's level from the list's selected index.
        gamelet.commandAction(List.SELECT_COMMAND, tables);
        assertEquals(1, table.level);
        // The wallet still holds the 100 from the first table, which is below this table's
        // minimum.
        assertEquals(2, table.pickAction()); // $100 is below the minimum: no Play, New game first
        String shownStatus = "";
        // The status line changes between frames, so seven frames are collected and the table name
        // and the wallet are looked for in any of them.
        for (int i = 0; i < 7; i++) {
            frames(1);
            shownStatus += table.statusText + " ";
        }
        assertTrue(shownStatus.indexOf(table.getText(95)) >= 0 && shownStatus.indexOf("$100") >= 0);

        pick(0); // New game at this table
        // A new game at table 1 starts the wallet at 1000.
        assertEquals(1000, cash());
        press(Canvas.FIRE);
        assertEquals(BETTING, state());
        assertEquals(1000, ((PokerGame) table).currentBet);

        table.commandAction(table.cmdHold, table);
        frames(1);
        pick(4);
        tables = (List) shown(95);
        tables.setSelectedIndex(2, true);
        gamelet.commandAction(List.SELECT_COMMAND, tables);
        assertEquals(2, table.level);
        // Table 2 has no background image loaded.
        assertNull(get("tableImage")); // no bg3: the fill colour is drawn
        frames(1);
    }

    @Test
    public void holdPutsTheHandAsideAndPlayTakesItUp() throws Exception {
        press(Canvas.FIRE);
        Object deck = get("tableDeck");
        table.commandAction(table.cmdHold, table);
        frames(1);
        assertEquals(IDLE, state());
        press(Canvas.FIRE);
        assertEquals(BETTING, state());
        // Holding while betting drops the hand, so Play shuffles a fresh deck.
        assertNotSame(deck, get("tableDeck")); // a hand on hold while betting is not kept
        table.commandAction(table.cmdHold, table);
        frames(1);

        dealFourAces();
        int[][] cards = (int[][]) get("cards");
        int[] faces = new int[5];
        for (int i = 0; i < 5; i++) {
            faces[i] = cards[i][1];
        }
        // Holding after the deal keeps the hand: Play resumes at DRAW with the same faces, the
        // same stake of 10 and the wallet still at 90.
        table.commandAction(table.cmdHold, table);
        frames(1);
        assertEquals(IDLE, state());
        assertEquals(9, table.pickAction());
        press(Canvas.FIRE);
        assertEquals(DRAW, state());
        for (int i = 0; i < 5; i++) {
            assertEquals(faces[i], cards[i][1]);
        }
        assertEquals(10, ((PokerGame) table).currentBet);
        assertEquals(90, cash());
        drawToFourAces();
        assertEquals(90 + 10 * 25, cash());

        // Holding a settled hand and playing it again brings back SETTLE without paying a second
        // time.
        table.commandAction(table.cmdHold, table); // Hold as the hand settles
        frames(1);
        press(Canvas.FIRE);
        assertEquals(SETTLE, state());
        assertEquals(90 + 10 * 25, cash()); // paid once
    }

    @Test
    public void exitSoftKeyEndsTheMIDlet() throws Exception {
        // A MIDlet of its own, on a thread of its own, for the host starts the launcher after it.
        final Gamelet[] ended = new Gamelet[1];
        Thread host = new Thread() {
            public void run() {
                ended[0] = new Gamelet();
                ended[0].startApp();
                ended[0].pauseApp();
                // The exit command goes through show(34), which calls destroyApp and
                // notifyDestroyed.
                ended[0].table.commandAction(ended[0].table.cmdExit, ended[0].table);
            }
        };
        host.start();
        host.join();
        // A null context shows that the emulator dropped the ended MIDlet.
        assertNull(MIDletBridge.getMIDletContext(ended[0]));
    }
}
