/*
 * Shows another screen over the game, checks that a key is then ignored, and checks that the game
 * takes keys again once its canvas returns.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class PauseTest {

    @Test
    public void anotherScreenHoldsTheGameAndShowingItAgainGoesOn() throws Exception {
        Harness.newGame();
        Display display = Display.getDisplay((MIDlet) Harness.game("game"));
        display.setCurrent(new Form("pause"));
        Harness.waitFor("the game paused", () -> !(Boolean) Harness.game("active"));
        // The waits give the paused thread time to act on the key if it wrongly did, which would
        // move x to 4.
        Thread.sleep(200);
        BJGame.canvas.keyPressed(Harness.RIGHT);
        Thread.sleep(500);
        assertEquals(3, Harness.actor("actorX", 0));

        display.setCurrent(BJGame.canvas);
        Harness.waitFor("the game going on", () -> (Boolean) Harness.game("active"));
        Harness.press(Harness.RIGHT);
        // A step right from x 3 lands on 4 once the game is active again.
        assertEquals(4, Harness.actor("actorX", 0));
    }
}
