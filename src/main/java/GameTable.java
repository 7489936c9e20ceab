import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas a game table is drawn on: the player's wallet, the keys and soft keys, the status
 * line, the idle menu, and the texts, images and sounds of the table.
 */
public abstract class GameTable extends Canvas {
    /** The layer the idle menu is shown on. */
    static final int LAYER_TABLE = 0;
    /**
     * Layout measures with this font and paint sets it before drawing, so measured widths and line
     * heights match the drawn text.
     */
    static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /** Colour of the text on panels. */
    static final int COL_TEXT = 0xFF96ACFF;

    Gamelet gamelet;
    /** Where the table's commands go. */
    CommandListener listener;
    Command cmdDeal;
    Command cmdHold;
    Command cmdDraw;
    Command cmdExit;

    int width;
    int height;
    /** The table played at, 0 to 2. */
    int level;
    /** {@code balances[2][0]} is the player's cash. */
    long[][] balances = new long[3][1];

    boolean okPressed;
    boolean resetRequested;
    /** 0 on a fresh key press, above 0 while the key repeats. */
    int keyHeldTicks;
    /** Presses of UP and of DOWN since the table last read them. */
    int betUps;
    int betDowns;
    /** Frame counter. */
    int tick;
    String statusText = "";

    // The idle menu
    private int layer = -1; // -1: no menu
    private int focus;
    private int menuY;
    private String message;
    private Image messageIcon;
    private int messageColor;
    private int messagePanel;
    private Vector labels = new Vector();
    private Vector actions = new Vector();

    /** The text table, by id. */
    private static Hashtable texts;

    protected GameTable(Gamelet gamelet) {
        this.gamelet = gamelet;
        width = getWidth();
        height = getHeight();
        // The first getText call loads /texts.txt for every table.
        cmdDeal = new Command(getText(180), Command.OK, 1);
        cmdDraw = new Command(getText(182), Command.OK, 1);
        cmdHold = new Command(getText(181), Command.SCREEN, 2);
        cmdExit = new Command(getText(94), Command.EXIT, 3);
    }

    protected abstract void initTable(boolean newGame);

    protected abstract void releaseImages(boolean dispose);

    /** Advances the table one frame; returns the screen to go to, {@code state} to stay. */
    protected abstract int update(int state);

    protected abstract void paintTable(Graphics g);

    protected abstract boolean isIdle();

    protected abstract boolean isActionKey(int keyCode);

    protected abstract boolean canRepaint();

    public void commandAction(Command c, Displayable d) {
        // Deal and Draw raise the same flag as an action key, so either soft key counts as FIRE.
        if (c == cmdDeal || c == cmdDraw) {
            okPressed = true;
        } else if (c == cmdHold) {
            // Only a flag: the table acts on Hold in a later frame, not here.
            resetRequested = true;
        } else if (c == cmdExit) {
            // 34 is the exit code of Gamelet.show: the MIDlet is destroyed.
            gamelet.show(34);
        }
    }

    protected void paint(Graphics g) {
        g.setFont(FONT);
        paintTable(g);
    }

    // -----------------------------------------------------------------------
    // Keys
    // -----------------------------------------------------------------------

    protected void keyPressed(int keyCode) {
        // A key that is both an action key and a game action counts only as OK.
        if (isActionKey(keyCode)) {
            okPressed = true;
            return;
        }
        int action = keyToAction(keyCode);
        // Other game actions are ignored here.
        if (action != UP && action != DOWN) {
            return;
        }
        // While playing, presses are counted rather than acted on, so several presses between two
        // frames are not lost.
        if (!isIdle()) {
            if (action == UP) {
                betUps++;
            } else {
                betDowns++;
            }
        } else if (labels.size() > 0) {
            // Adding size - 1 steps back one place without a negative remainder. With 8 buttons
            // and focus 0, UP gives 7 and DOWN gives 1.
            focus = (focus + (action == UP ? labels.size() - 1 : 1)) % labels.size();
        }
    }

    protected void keyRepeated(int keyCode) {
        // Counted before keyPressed runs, so a repeat is told apart from a fresh press (0).
        keyHeldTicks++;
        keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyHeldTicks = 0;
    }

    /** The MIDP game action of a key, 0 for none. */
    protected int keyToAction(int keyCode) {
        try {
            // getGameAction throws IllegalArgumentException on a code that is no key. Such keys
            // map to 0, which matches neither UP nor DOWN.
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    // -----------------------------------------------------------------------
    // The idle menu
    // -----------------------------------------------------------------------

    /** Starts the menu anew on a layer, with the button at {@code focus} marked (-1: the first). */
    protected void setLayer(int layer, int focus) {
        this.layer = layer;
        // Kept as passed, even -1. layoutButtons must run after the last addButton to put it in
        // range.
        this.focus = focus;
        message = null;
        labels.removeAllElements();
        actions.removeAllElements();
    }

    /** The line above the buttons: text in a colour, on a panel of a colour, after an icon. */
    protected void showMessage(String text, Image icon, int color, int panelColor) {
        message = text;
        messageIcon = icon;
        messageColor = color;
        messagePanel = panelColor;
    }

    protected void addButton(String label, int action) {
        labels.addElement(label);
        actions.addElement(new Integer(action));
    }

    /** Centres the message and the buttons above the footer. */
    protected void layoutButtons() {
        // -1, or a focus past the buttons now added, marks the first button.
        if (focus < 0 || focus >= labels.size()) {
            focus = 0;
        }
        menuY = (height - getFooterHeight() - (labels.size() + 1) * getLineHeight()) / 2;
    }

    /** The action of the marked button, 0 with no buttons. */
    protected int pickAction() {
        if (labels.size() == 0) {
            return 0;
        }
        // Needs focus in range. layoutButtons clamps it and keyPressed keeps it in range, so no
        // button may be added after layoutButtons.
        return ((Integer) actions.elementAt(focus)).intValue();
    }

    /** Takes the menu away. */
    protected void endIntro() {
        // Only the layer changes; the buttons and message stay until the next setLayer.
        layer = -1;
    }

    // -----------------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------------

    protected int getLineHeight() {
        return FONT.getHeight();
    }

    protected int getFooterHeight() {
        // One line, with a pixel above and below the status text, which is drawn at top + 1.
        return getLineHeight() + 2;
    }

    protected void setStatus(String text) {
        statusText = text;
    }

    /** Draws the footer, with the status line in it when {@code withStatus}. */
    protected void drawHud(Graphics g, boolean withStatus) {
        int top = height - getFooterHeight();
        g.setColor(0x000000);
        g.fillRect(0, top, width, getFooterHeight());
        if (withStatus) {
            g.setColor(0xFFFFFF);
            g.drawString(statusText, width / 2, top + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** A panel behind text of width {@code w}: lit when it is the one in use, framed to mark it. */
    protected void drawPanel(Graphics g, int x, int y, int w, int h, boolean lit, boolean framed) {
        g.setColor(lit ? 0x3A4C8C : 0x141C3C);
        // Two pixels of margin each side of the text.
        g.fillRect(x - 2, y, w + 4, h);
        if (framed) {
            g.setColor(0xFFFFFF);
            // drawRect covers w + 1 by h + 1 pixels, so w + 3 and h - 1 outline exactly the w + 4
            // by h fill.
            g.drawRect(x - 2, y, w + 3, h - 1);
        }
    }

    /** Draws what lies over the table: a black fill, the idle menu, a border round the screen. */
    protected void drawFrame(Graphics g, boolean fill, boolean menu, boolean border) {
        if (fill) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
        }
        // With layer -1 (after endIntro) or any other layer, no menu is drawn.
        if (menu && layer == LAYER_TABLE) {
            // The message takes the line at menuY, and the first button the line below. With no
            // message that line stays empty.
            int y = menuY;
            if (message != null) {
                int w = FONT.stringWidth(message);
                int x = (width - w) / 2;
                g.setColor(messagePanel);
                g.fillRect(x - 2, y, w + 4, getLineHeight());
                g.setColor(messageColor);
                g.drawString(message, x, y, Graphics.TOP | Graphics.LEFT);
                if (messageIcon != null) {
                    // Right-anchored 4 px left of the text, so 2 px clear of the panel's edge at x
                    // - 2.
                    g.drawImage(messageIcon, x - 4, y, Graphics.TOP | Graphics.RIGHT);
                }
            }
            for (int i = 0; i < labels.size(); i++) {
                y += getLineHeight();
                String label = (String) labels.elementAt(i);
                int w = FONT.stringWidth(label);
                int x = (width - w) / 2;
                drawPanel(g, x, y, w, getLineHeight(), i == focus, i == focus);
                g.setColor(COL_TEXT);
                g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (border) {
            g.setColor(0xFFFFFF);
            // width - 1 and height - 1 keep the right and bottom edges on screen.
            g.drawRect(0, 0, width - 1, height - 1);
        }
    }

    // -----------------------------------------------------------------------
    // Resources, sound and money
    // -----------------------------------------------------------------------

    /** The image {@code /NAME.png}, null where there is none. */
    protected Image loadImage(String name) {
        try {
            // The name has no slash or extension. A missing resource throws IOException, which
            // gives null.
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    /** A text by id from the text table {@code /texts.txt}. */
    protected String getText(int id) {
        // Static: loaded once and shared by every table. An unknown id gives null.
        if (texts == null) {
            texts = loadTexts();
        }
        return (String) texts.get(new Integer(id));
    }

    /**
     * Reads the text table: a line {@code ID=TEXT} starts a text, and a line with no id goes on
     * the text above it, on a new line. Lines before the first id and empty lines are skipped.
     */
    private static Hashtable loadTexts() {
        Hashtable table = new Hashtable();
        try {
            Reader in = new InputStreamReader(GameTable.class.getResourceAsStream("/texts.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            Integer id = null;
            // The loop body still runs on the -1 that ends it, so a last line with no newline is
            // stored.
            for (int c = 0; c != -1; ) {
                c = in.read();
                if (c != '\n' && c != -1) {
                    line.append((char) c);
                    continue;
                }
                String s = line.toString();
                line.setLength(0);
                try {
                    // With no '=', substring(0, -1) throws; a non-numeric id throws
                    // NumberFormatException. Either way the line goes on the last text. "12=Deal"
                    // then "more" gives 12 -> "Deal\nmore". A repeated id replaces the earlier
                    // text.
                    id = new Integer(Integer.parseInt(s.substring(0, s.indexOf('='))));
                    table.put(id, s.substring(s.indexOf('=') + 1));
                } catch (RuntimeException noId) {
                    // An empty line ends up here too (its indexOf is -1) and is dropped.
                    if (id != null && s.length() > 0) {
                        table.put(id, table.get(id) + "\n" + s);
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            // the texts read so far stay
        }
        return table;
    }

    /** The label of the sound item: whether sound is on or off. */
    protected String getPlayLabel() {
        // 183 is the label while sound is on, 184 while it is off.
        return getText(Sfx.on ? 183 : 184);
    }

    protected void playSound(int id) {
        Sfx.play(id);
    }

    protected String formatMoney(long money) {
        return "$" + money;
    }

    /**
     * Collects a hand's winnings (already in the wallet) and returns the screen to show next:
     * {@code screen} itself keeps the player at the table.
     */
    protected int settle(int payout, int screen) {
        // Returns screen unchanged, so the player stays at the table unless a subclass overrides
        // this.
        return screen;
    }
}
