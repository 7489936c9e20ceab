import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound clips, played through MIDP's media Players. Where the device has no audio the
 * Players fail and the game goes on silent.
 */
public final class Sfx {
    /** Whether clips are played (the sound item of the idle menu turns it over). */
    static boolean on = true;
    /** The loaded Players; a clip's id is its index here. */
    private static Vector players = new Vector();

    /**
     * Loads the clip {@code /NAME.wav} and returns its id; an id already loaded is returned as it
     * is, and -1 where the clip can't be had.
     */
    static int loadSound(String name, int id) {
        // Callers keep the returned id and pass -1 before the first load, so each clip is loaded
        // once.
        if (id >= 0) {
            return id;
        }
        try {
            Player player = Manager.createPlayer(Sfx.class.getResourceAsStream("/" + name + ".wav"), "audio/x-wav");
            // Realizing and prefetching here keeps that work out of the first play.
            player.realize();
            player.prefetch();
            players.addElement(player);
            return players.size() - 1;
        } catch (Exception e) {
            // Any failure, a missing resource or no audio, gives -1, which play skips.
            return -1;
        }
    }

    /** Plays a loaded clip from its start, while sound is on. */
    static void play(int id) {
        if (!on || id < 0) {
            return;
        }
        try {
            Player player = (Player) players.elementAt(id);
            // A started Player ignores start, so it is stopped and rewound to make a replay begin
            // at the start.
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
            // no audio: silent
        }
    }

    /** Stops every clip that is playing. */
    static void stopAll() {
        for (int i = 0; i < players.size(); i++) {
            // Each stop has its own try, so one failing Player does not leave the rest playing.
            try {
                ((Player) players.elementAt(i)).stop();
            } catch (Exception e) {
                // no audio: nothing plays
            }
        }
    }
}
