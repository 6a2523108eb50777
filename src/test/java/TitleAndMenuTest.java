/*
 * Plays one running game through its title screens and main menu, started once for the class.
 * NAME_ASCENDING runs t1 to t8 in order, and each test begins on the screen the previous one left,
 * usually the menu. t8 quits the MIDlet, so it has to stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The title screens and the main menu, played in order from one start of GameMIDlet with sound
 * turned on at the prompt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleAndMenuTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void t1_startRunsSplashSoundPromptAnimationLoadingAndMenu() {
        // Read at once, before the splash moves on; 240 by 320 is the size given to the headless
        // device.
        assertEquals(0, Phone.screen());
        assertEquals(240, GameResources.screenWidth);
        assertEquals(320, GameResources.screenHeight);
        Phone.waitScreen(21, 15000);
        Phone.key(-6);
        assertEquals(1, GameScreen.sound.soundOn);
        assertEquals(1, Phone.screen());
        Phone.waitScreen(2, 15000);
        Phone.waitScreen(6, 15000);
        Phone.waitFor("menu music", 5000, () -> GameScreen.sound.currentTrack == 4);
    }

    @Test
    public void t2_menuCyclesSevenEntriesBothWays() {
        Phone.key(-3);
        // On the menu screenTick holds the selected entry: left from 0 wraps to 6 and right from 6
        // wraps to 0, so there are seven entries; keys 54 and 52 step the same way.
        assertEquals(6, Phone.tick());
        Phone.key(-4);
        assertEquals(0, Phone.tick());
        Phone.keys(54, 54);
        assertEquals(2, Phone.tick());
        Phone.keys(52, 52);
        assertEquals(0, Phone.tick());
    }

    @Test
    public void t3_helpPagesStopAtBothEndsAndGoBack() {
        Phone.menuPick(4);
        assertEquals(9, Phone.screen());
        // Lets the help screen settle first. Left on page 0 stays at 0, and three presses right
        // stop at page 2.
        Phone.sleep(200);
        Phone.key(-3);
        assertEquals(0, Phone.tick());
        Phone.keys(-4, -4, -4);
        assertEquals(2, Phone.tick());
        Phone.key(-3);
        assertEquals(1, Phone.tick());
        Phone.key(-7);
        assertEquals(6, Phone.screen());
    }

    @Test
    public void t4_creditsScrollBackToTheMenuOrOnAKey() {
        Phone.menuPick(5);
        assertEquals(10, Phone.screen());
        Phone.sleep(500);
        // Credits advance screenTick while shown; fire leaves at once, and the second visit waits
        // for the scroll to end and return to the menu by itself.
        assertTrue(Phone.tick() > 0);
        Phone.key(-5);
        assertEquals(6, Phone.screen());
        Phone.menuPick(5);
        Phone.waitScreen(6, 60000);
    }

    @Test
    public void t5_soundSettingsTurnOffAndOnWithoutRestartingTheMenuMusic() {
        Phone.menuPick(2);
        assertEquals(8, Phone.screen());
        Phone.key(-7);
        assertEquals(0, GameScreen.sound.soundOn);
        assertNull(Phone.get(GameScreen.sound, "player"));
        assertEquals(6, Phone.screen());
        Phone.menuPick(2);
        Phone.key(-5);
        assertEquals(1, GameScreen.sound.soundOn);
        assertEquals(6, Phone.screen());
        Object player = Phone.get(GameScreen.sound, "player");
        assertNotNull(player);
        Phone.sleep(200);
        // The same player object after turning sound back on shows the menu track kept playing
        // rather than restarting.
        assertSame(player, Phone.get(GameScreen.sound, "player"));
        assertEquals(4, GameScreen.sound.currentTrack);
    }

    @Test
    public void t6_hidingPausesAndStopsSoundUntilAKey() {
        Phone.interrupt();
        assertTrue(((Boolean) Phone.get(Phone.canvas(), "paused")).booleanValue());
        assertNull(Phone.get(GameScreen.sound, "player"));
        // While paused the loop draws nothing, so frameCount must not change.
        int frames = GameScreen.frameCount;
        Phone.sleep(300);
        assertEquals(frames, GameScreen.frameCount);
        Phone.key(-4);
        assertFalse(((Boolean) Phone.get(Phone.canvas(), "paused")).booleanValue());
        // The key that resumes is not taken as a menu move: screenTick stays 0 and the player is
        // back.
        assertEquals(0, Phone.tick());
        assertNotNull(Phone.get(GameScreen.sound, "player"));
    }

    @Test
    public void t7_pointerPressAndRelease() {
        Phone.display().pointerPressed(100, 150);
        Phone.sleep(200);
        assertEquals(100, ((Integer) Phone.get(Phone.canvas(), "pointerX")).intValue());
        assertEquals(150, ((Integer) Phone.get(Phone.canvas(), "pointerY")).intValue());
        Phone.display().pointerReleased(100, 150);
        Phone.sleep(200);
        // -1 in pointerX marks that no pointer is down.
        assertEquals(-1, ((Integer) Phone.get(Phone.canvas(), "pointerX")).intValue());
    }

    @Test
    public void t8_exitPromptGoesBackOrQuits() {
        Phone.menuPick(6);
        assertEquals(26, Phone.screen());
        Phone.key(-7);
        assertEquals(6, Phone.screen());
        Phone.menuPick(6);
        Phone.key(-6);
        // From the exit prompt the right soft key goes back to the menu, the left one leads to
        // screen 27, where the right soft key quits.
        assertEquals(27, Phone.screen());
        GameMIDlet game = GameMIDlet.instance;
        Phone.key(-7);
        Phone.sleep(500);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
