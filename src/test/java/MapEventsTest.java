/*
 * Plays through chapter 1's map events into chapter 2, and from there out to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapEventsTest {

    @Test
    public void chestLeverOldManAndGateLeadThroughChapterTwoToTheTitle() {
        Harness.newGame();
        Harness.press(Harness.LEFT);
        Harness.press(Harness.UP);
        Harness.dismissText("runField");
        // Going back to the chest opens nothing more: var 21 stays 1 and the inventory keeps one
        // item.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.UP);
        assertEquals("runField", Harness.loop());
        assertEquals(1, GameScreen.gameVars[21]);
        assertEquals(1, BJGame.canvas.inventory.size());

        // The lever clears collision at (8, 8) and shows the view at y 4 during its text; the view
        // returns to 1 afterwards.
        Harness.press(Harness.DOWN, 3);
        Harness.waitLoop("showScrollingText");
        assertEquals(0, GameScreen.collisionMap[8][8]);
        assertEquals(4, GameScreen.viewY);
        Harness.dismissText("runField");
        assertEquals(1, GameScreen.viewY);

        Harness.press(Harness.RIGHT, 6);
        Harness.press(Harness.DOWN);
        // The old man walks two tiles aside, to x 10, and turns to direction 4.
        Harness.waitFor("the old man one tile aside", () -> Harness.actor("actorX", 1) == 9);
        Harness.waitFor("the old man two tiles aside", () -> Harness.actor("actorX", 1) == 10);
        Harness.waitFor("the old man facing up", () -> Harness.actor("actorDir", 1) == 4);

        // The gate leads to chapter 2, with the player at y 6; four steps up end at the title.
        Harness.press(Harness.DOWN, 3);
        Harness.dismissText("runField");
        assertEquals(2, GameScreen.chapter);
        assertEquals(6, Harness.actor("actorY", 0));
        Harness.press(Harness.UP, 4);
        Harness.dismissText("runCommandMenu");
    }
}
