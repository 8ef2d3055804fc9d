/*
 * Checks walking, a wall that stops the player, and horizontal scrolling of the view.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest {

    @Test
    public void arrowsMoveWallsRefuseAndTheViewScrolls() {
        Harness.newGame();
        Harness.press(Harness.DOWN);
        assertEquals(4, Harness.actor("actorY", 0));
        Harness.press(Harness.RIGHT);
        assertEquals(4, Harness.actor("actorX", 0));
        // The view stays at 0 with the player at x 4 and scrolls to 1 when the player reaches x 5.
        assertEquals(0, GameScreen.viewX);
        Harness.press(Harness.RIGHT);
        assertEquals(5, Harness.actor("actorX", 0));
        assertEquals(1, GameScreen.viewX);
        // Five steps left from x 5 stop at x 1, facing direction 2, with the view back at 0.
        Harness.press(Harness.LEFT, 5);
        assertEquals(1, Harness.actor("actorX", 0));
        assertEquals(2, Harness.actor("actorDir", 0));
        assertEquals(0, GameScreen.viewX);
    }
}
