/*
 * Runs the MIDlet lifecycle. startApp hands control to mas_startAppienwpkdoz, which puts the
 * shared static GameScreen on the display once and then resumes it. pauseApp and destroyApp pause
 * that screen. The first start is gated by TrialOnLaunches, and later starts skip the check.
 */
import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BJGame extends MIDlet {

    public static GameScreen canvas;
    private static boolean isMasTrialStarted = false;
    private static boolean debugEnabled = true;
    private static boolean screenShown = false;

    public BJGame() {
        screenShown = false;
        canvas = new GameScreen(this);
    }

    protected void startApp() {
        // Only the first successful start asks TrialOnLaunches. If expirationOnLaunches returns
        // true, nothing is shown and the flag stays false, so the next startApp checks again.
        if (isMasTrialStarted == false) {
            if (!TrialOnLaunches.expirationOnLaunches(this)) {
                isMasTrialStarted = true;
                TrialOnLaunches.setIsCheckedExpiration();
                mas_startAppienwpkdoz();
            }
        } else {
            mas_startAppienwpkdoz();
        }
    }

    // Builds an unsigned 16-bit value from two bytes, low byte first.
    public static int combineBytes(byte low, byte high) {
        // Masking with 255 undoes sign extension, so a low byte of -1 and a high byte of 1 give
        // 256 | 255 = 511.
        int highPart = (high & 255) << 8;
        int lowPart = low & 255;
        return highPart | lowPart;
    }

    public static void debugPrint(String message) {
        if (debugEnabled) {
            System.out.println(message);
        }
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {
        canvas.pause();
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void mas_startAppienwpkdoz() {
        if (screenShown == false) {
            screenShown = true;
            Display.getDisplay(this).setCurrent(canvas);
        }

        canvas.resume();
    }
}
