/*
 * Answers the sound prompt with key -7 so sound stays off, then picks main-menu entry 3 and
 * expects the game to hand a page address to the emulator and quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The other answer to the sound prompt, then "more games" from the main menu. */
public class SilentStartTest {
    @Test
    public void soundOffAtThePromptThenMoreGamesOpensThePageAndQuits() {
        // Filled by a listener on the emulator's messages, added before the phone starts so that
        // the page request shown by entry 3 is not missed.
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        Phone.start();
        Phone.toMenu(-7);
        assertEquals(0, GameScreen.sound.soundOn);
        // With sound off the menu track is still recorded as current, yet no player object exists.
        Phone.waitFor("menu music", 5000, () -> GameScreen.sound.currentTrack == 4);
        assertNull(Phone.get(GameScreen.sound, "player"));
        GameMIDlet game = GameMIDlet.instance;
        Phone.menuPick(3);
        Phone.waitFor("the page request", 5000, () -> messages.size() > 0);
        assertTrue(messages.toString().indexOf("http://downloads.example/gamecms/go/jpgd") >= 0);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
