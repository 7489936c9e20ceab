import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The game as the MIDlet runs it, in MicroEmulator's headless device. The frame loop is paused
 * and the tests run its frames themselves.
 */
public class PokerGameTest {
    static final int IDLE = 0, BETTING = 1, SETTLE = 5, DRAW = 22;

    static Gamelet gamelet;
    static GameTable table;
    static Image screen;

    @BeforeClass
    public static void startGame() throws Exception {
        Headless.main(new String[0]);
        gamelet = new Gamelet();
        gamelet.startApp();
        Thread loop = gamelet.loop;
        gamelet.pauseApp();
        loop.join();
        table = gamelet.table;
        screen = Image.createImage(table.width, table.height);
    }

    @Before
    public void newGameAtFirstTable() {
        table.level = 0;
        gamelet.show(37);
    }

    /** Runs frames of the game loop, painting each. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            gamelet.frame();
            table.paint(screen.getGraphics());
        }
    }

    static void press(int gameAction) {
        int key = table.getKeyCode(gameAction);
        table.keyPressed(key);
        table.keyReleased(key);
        frames(1);
    }

    static Object get(String name) throws Exception {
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
        method.invoke(table, new Object[] {new Integer(state)});
    }

    static long cash() {
        return table.balances[2][0];
    }

    /** Card index of a number (1 is the ace, 13 the king) in a suit. */
    static int card(int number, int suit) {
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
        int[][] cards = (int[][]) get("cards");
        for (int i = 0; i < 4; i++) {
            cards[i][1] = card(1, i);
        }
        ((byte[]) get("tableDeck"))[9] = (byte) card(13, 0); // drawn for slot 4
    }

    /** Holds slots 0 to 3, draws, and collects. */
    static void drawToFourAces() throws Exception {
        for (int i = 0; i < 4; i++) {
            table.keyPressed('5');
            press(Canvas.RIGHT);
        }
        table.commandAction(table.cmdDeal, table);
        frames(40);
        assertEquals(SETTLE, state());
    }

    @Test
    public void playsAHandToThePayout() throws Exception {
        dealFourAces();
        assertEquals(90, cash());
        drawToFourAces();
        assertEquals(90 + 10 * 25, cash());
        press(Canvas.FIRE);
        assertEquals(BETTING, state());
    }

    @Test
    public void betKeysStepTheBetWithinTheLimits() throws Exception {
        PokerGame poker = (PokerGame) table;
        press(Canvas.FIRE); // Play: the bet starts at the table's minimum, 10
        table.balances[2][0] = 1000000;
        press(Canvas.UP);
        assertEquals(20, poker.currentBet);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals(10, poker.currentBet);

        int up = table.getKeyCode(Canvas.UP);
        table.keyPressed(up);
        frames(1);
        int[] held = {40, 60, 80, 100, 120, 160}; // the step doubles after five repeats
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
        table.balances[2][0] = 0;
        setGameState(SETTLE);
        assertEquals(rank, ((PokerGame) table).handRank);
        assertEquals(payout, cash());
    }

    @Test
    public void handsPayTheirShareOfTheStake() throws Exception {
        assertPays(0, 0, card(1, 0), card(3, 1), card(5, 2), card(7, 3), card(9, 0));
        assertPays(11, 0, card(2, 0), card(2, 1), card(5, 2), card(7, 3), card(9, 0));
        assertPays(2, 150, card(11, 0), card(11, 1), card(5, 2), card(7, 3), card(9, 0));
        assertPays(2, 150, card(1, 0), card(1, 1), card(5, 2), card(7, 3), card(9, 0));
        assertPays(3, 200, card(4, 0), card(4, 1), card(9, 2), card(9, 3), card(12, 0));
        assertPays(4, 300, card(6, 0), card(6, 1), card(6, 2), card(2, 3), card(12, 0));
        assertPays(5, 400, card(9, 0), card(5, 1), card(7, 2), card(6, 3), card(8, 0));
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
        assertPays(9, 5000, card(2, 3), card(3, 3), card(4, 3), card(5, 3), card(1, 3));
    }
}
