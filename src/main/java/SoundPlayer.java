import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one MIDI track at a time from /sound/track.mid, tracks 0..5. While soundOn is
 * 0 nothing plays, but the requested track is still remembered in currentTrack so that turning
 * sound on can start it. A phone without a sound device cannot start a player; that is printed
 * and the game goes on silent.
 */
public final class SoundPlayer {
    /** 1 plays music, 0 keeps silent. */
    public int soundOn = 0;
    public int currentTrack = 0;
    private Player player;

    /**
     * Stops what plays and starts track, looping loops times in all; -1 loops endlessly.
     */
    public void play(int track, int loops) {
        this.stop();
        this.currentTrack = track;
        if (this.soundOn == 0) {
            return;
        }
        try {
            InputStream in = this.getClass().getResourceAsStream("/sound/" + track + ".mid");
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.realize();
            this.player.setLoopCount(loops);
            this.player.start();
        } catch (Exception e) {
            System.out.println("no sound: " + e);
            this.stop();
        }
    }

    public void stop() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
        } catch (Exception e) {
        }
        this.player.close();
        this.player = null;
    }
}
