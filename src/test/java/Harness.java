/*
 * Launches the game once in MicroEmulator and then serves every test from that one running
 * instance. press feeds key codes to the canvas and blocks until the game thread has taken the
 * key. loop reads that thread's stack to name the game loop it is waiting in. waitFor is the
 * single polling primitive behind all of this, and field and game read private GameScreen state by
 * reflection.
 */
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the device would, presses keys through
 * the canvas and polls the game's own state.
 */
public class Harness {

    /**
     * Key codes handed straight to the canvas's keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    public static void launch() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "BJGame" });
        waitFor("the game screen shown", () -> BJGame.canvas != null && BJGame.canvas.isShown());
    }

    /**
     * Presses and releases a key, then waits until a game loop has taken it and is waiting for its
     * next frame.
     */
    public static void press(int key) {
        BJGame.canvas.keyPressed(key);
        BJGame.canvas.keyReleased(key);
        // The key counts as taken once action is back to 0 or every key flag has been cleared.
        waitFor("key " + key + " taken", () -> (Integer) game("action") == 0 || !(GameScreen.uKey
                || GameScreen.dKey || GameScreen.lKey || GameScreen.rKey || GameScreen.cKey
                || GameScreen.leftSoftKey || GameScreen.rightSoftKey));
        // An empty name means the game thread is still working, so this waits until it sleeps for
        // a frame again.
        waitFor("a frame", () -> !loop().isEmpty());
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * The innermost GameScreen method the game thread is in while it waits for a frame, or "" while
     * it works.
     */
    public static String loop() {
        boolean waiting = false;
        // The stack runs from the innermost frame outward. After sleepUntilActive is seen, the
        // first GameScreen frame other than refreshAndWait is the loop. startsWith also takes
        // GameScreen's inner classes.
        for (StackTraceElement e : ((Thread) game("thread")).getStackTrace()) {
            String m = e.getMethodName();
            if (m.equals("sleepUntilActive")) {
                waiting = true;
            } else if (waiting && e.getClassName().startsWith("GameScreen") && !m.equals("refreshAndWait")) {
                return m;
            }
        }
        return "";
    }

    public static void waitLoop(String name) {
        waitFor("the game in " + name, () -> loop().equals(name));
    }

    // Waits for a scrolling text, dismisses it and waits for the loop it goes back to.
    public static void dismissText(String next) {
        waitLoop("showScrollingText");
        press(SELECT);
        waitLoop(next);
    }

    // From the title menu: a new game, waiting in the field.
    public static void newGame() {
        launch();
        waitLoop("runCommandMenu");
        press(SELECT);
        waitLoop("runField");
    }

    public static int actor(String array, int slot) {
        return ((byte[]) game(array))[slot];
    }

    public static void waitFor(String what, Callable<Boolean> condition) {
        // Gives up after 20 seconds and checks every 5 ms.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // A timeout's assertion failure is an Error, not an Exception, so it passes through
            // with its own message; only exceptions from the condition are wrapped here.
            throw new AssertionError(what, e);
        }
    }

    // A field declared by the class c, of the owner or static.
    public static Object field(Class<?> c, Object owner, String name) {
        try {
            // getDeclaredField sees no inherited fields, so c must be the declaring class, as
            // LaunchTest does with MIDlet.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(name, e);
        }
    }

    public static Object game(String name) {
        // For a static field the owner is ignored, so this also reads GameScreen's statics.
        return field(GameScreen.class, BJGame.canvas, name);
    }
}
