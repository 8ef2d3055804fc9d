import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the device would, presses keys through
 * the canvas and polls the game's own state.
 */
public class Harness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    public static void launch() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "BJGame" });
        waitFor("the game screen shown", () -> BJGame.canvas != null && BJGame.canvas.isShown());
    }

    public static void press(int key) {
        BJGame.canvas.keyPressed(key);
        BJGame.canvas.keyReleased(key);
    }

    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    // A field of GameScreen (static or of BJGame.canvas) or of the MIDlet, by name.
    public static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(name, e);
        }
    }

    public static Object game(String name) {
        return field(BJGame.canvas, name);
    }
}
