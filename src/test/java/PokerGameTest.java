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
}
