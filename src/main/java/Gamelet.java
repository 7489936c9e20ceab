import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the poker table, runs its frames, and shows the screens that the table's
 * idle menu asks for.
 */
public class Gamelet extends MIDlet implements CommandListener, Runnable {
    /** The screen code of the table itself. */
    static final int SCREEN_TABLE = 0;
    /**
     * A pause after each frame, so a frame comes at most every 50 ms plus the frame's own time.
     */
    static final int FRAME_MILLIS = 50;

    GameTable table;
    Display display;
    /** The screen shown: SCREEN_TABLE or the code that left the table. */
    int screen;
    Command back;
    Thread loop;

    protected void startApp() {
        // startApp runs again on resume; the table is built once, so a resumed game keeps its
        // state.
        if (table == null) {
            display = Display.getDisplay(this);
            table = new PokerGame(this);
            table.setCommandListener(table.listener);
            back = new Command(table.getText(185), Command.BACK, 1);
            // 37 is the new-game code: starting cash for the level, then the table.
            show(37);
        }
        // pauseApp clears loop, and the old thread leaves run, so a resume needs a new thread.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
        Sfx.stopAll();
    }

    /** The frame loop, until the MIDlet is paused or ends. */
    public void run() {
        // Identity check: a thread from before a pause sees a different loop and ends instead of
        // running beside the new one.
        while (loop == Thread.currentThread()) {
            frame();
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                // next frame
            }
        }
    }

    /** One frame: the table is advanced and painted while it is shown. */
    void frame() {
        // While another screen is up, the table neither advances nor ticks. showTable sets
        // SCREEN_TABLE again.
        if (screen != SCREEN_TABLE) {
            return;
        }
        table.tick++;
        int next = table.update(SCREEN_TABLE);
        if (next != SCREEN_TABLE) {
            // The code must be one of show's cases. Any other code does nothing, and the table
            // stays shown.
            show(next);
        } else if (table.canRepaint()) {
            table.repaint();
        }
    }

    /** Goes to the screen that a code of the table's idle menu names. */
    void show(int code) {
        switch (code) {
            case 20: // change table
                List tables = new List(table.getText(95), List.IMPLICIT,
                        new String[] {table.getText(186), table.getText(187), table.getText(188)}, null);
                // The current table is marked in the list.
                tables.setSelectedIndex(table.level, true);
                leaveTable(code, tables);
                break;
            case 37: // new game
                // Cash comes from the current level, so changing table and then New game gives
                // that table's starting cash.
                table.balances[2][0] = PokerGame.STARTING_CASH[table.level];
                showTable(true);
                break;
            case 7: // sound on or off
                Sfx.on = !Sfx.on;
                showTable(false);
                break;
            case 36: // pay table
                showText(code, 99, table.getText(189));
                break;
            case 15: // help
                showText(code, 119, table.getText(190));
                break;
            case 33: // about
                showText(code, 15, getAppProperty("MIDlet-Name") + " " + getAppProperty("MIDlet-Version")
                        + "\n" + getAppProperty("MIDlet-Vendor"));
                break;
            case 34: // exit
                // notifyDestroyed does not call destroyApp, so the loop and sounds are stopped
                // here first.
                destroyApp(true);
                notifyDestroyed();
                break;
        }
    }

    private void showText(int code, int title, String text) {
        Form form = new Form(table.getText(title));
        form.append(text);
        leaveTable(code, form);
    }

    private void leaveTable(int code, Screen next) {
        table.releaseImages(true);
        next.addCommand(back);
        next.setCommandListener(this);
        // Any code other than SCREEN_TABLE stops frame from running the table.
        screen = code;
        display.setCurrent(next);
    }

    /** Back from a screen, or a table picked from the list: the table's idle menu again. */
    public void commandAction(Command c, Displayable d) {
        // Only the tables List sends SELECT_COMMAND; Back on any screen only returns to the table.
        if (c == List.SELECT_COMMAND) {
            table.level = ((List) d).getSelectedIndex();
        }
        showTable(false);
    }

    /** The table again, its idle menu shown: a new game, or any hand on hold kept. */
    private void showTable(boolean newGame) {
        // initTable runs before setCurrent, so the table is ready when shown.
        table.initTable(newGame);
        screen = SCREEN_TABLE;
        display.setCurrent(table);
    }
}
