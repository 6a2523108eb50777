import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's headless device, as a player would start it, and presses its
 * keys. The emulator keeps its state in statics, so each test class runs in a JVM of its own
 * (surefire reuseForks=false) and starts the phone once.
 */
final class Phone {
    private Phone() {
    }

    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static GameScreen canvas() {
        return (GameScreen) get(GameMIDlet.instance, "screen");
    }

    static GameWorld world() {
        return (GameWorld) get(canvas(), "world");
    }

    static int screen() {
        return ((Byte) get(GameScreen.class, "screen")).intValue();
    }

    static int tick() {
        return ((Integer) get(GameScreen.class, "screenTick")).intValue();
    }

    /** Presses and releases a key, as a short tap. */
    static void key(int code) {
        hold(code, 40);
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; ++i) {
            key(codes[i]);
        }
    }

    /** Holds a key for ms milliseconds; a held direction walks one step per game loop. */
    static void hold(int code, long ms) {
        display().keyPressed(code);
        sleep(ms);
        display().keyReleased(code);
        sleep(150);
    }

    /** Shows another displayable and then the game again, as an incoming call would. */
    static void interrupt() {
        display().getDisplay().setCurrent(new Form("call"));
        sleep(300);
        display().getDisplay().setCurrent(canvas());
        sleep(300);
    }

    static void waitScreen(int id, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (screen() != id) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen() + " instead of " + id);
            }
            sleep(20);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, long ms, Condition condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** From the start to the main menu, answering the sound prompt with soundKey. */
    static void toMenu(int soundKey) {
        waitScreen(21, 15000);
        key(soundKey);
        waitScreen(6, 20000);
    }

    /** Picks main-menu entry from entry 0 by pressing right, then fire. */
    static void menuPick(int entry) {
        for (int i = 0; i < entry; ++i) {
            key(-4);
        }
        key(-5);
    }

    /** From the main menu, a new game on map "0" after its story page. */
    static void newGame() {
        menuPick(0);
        waitScreen(24, 20000);
        waitFor("story page", 20000, new Condition() {
            public boolean holds() {
                return !GameResources.started && !world().dialogActive;
            }
        });
    }

    /** Fire until the running script ends, waiting for each page or choice to be ready. */
    static void finishDialog(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (world().dialogActive && screen() == 24) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("dialogue still open: " + scriptCommand());
            }
            if (((Boolean) get(world(), "choiceMade")).booleanValue()) {
                key(-5);
            } else {
                sleep(30);
            }
        }
    }

    /** Name of the script command now running, or null. */
    static String scriptCommand() {
        return ((String[]) get(world(), "scriptArgs"))[0];
    }

    /** Stops the game loop (the pause of hideNotify) so that a test can set up the world. */
    static void freeze() {
        set(canvas(), "paused", Boolean.TRUE);
        sleep(150);
    }

    static void thaw() {
        set(canvas(), "paused", Boolean.FALSE);
    }

    /** Moves the hero to cell (col, row), standing on the cell's lower edge like a map figure. */
    static void placeHero(int col, int row) {
        world().moveActorTo(0, col << 4, (row << 4) + 12);
        world().interactIndex = -1;
        world().updateCamera();
    }

    /** Pauses the loop, puts the hero at (col, row), then walks it by holding key for ms. */
    static void walkFrom(int col, int row, int key, long ms) {
        freeze();
        placeHero(col, row);
        thaw();
        hold(key, ms);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object owner, String name) {
        try {
            Field field = field(owner, name);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
