/*
 * Starts a new game and checks chapter 1's unit placement, its title string and that the title is
 * being drawn.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void chapterOnePlacesThePlayerAndTheUnitsAndShowsItsTitle() {
        Harness.newGame();
        assertEquals(1, GameScreen.chapter);
        // Each row gives x, y and type for slots 0, 1 and 2.
        int[][] units = { { 3, 3, 0 }, { 8, 7, 1 }, { 12, 3, 2 } };
        for (int slot = 0; slot < 3; slot++) {
            assertEquals(1, Harness.actor("actorActive", slot));
            assertEquals(units[slot][0], Harness.actor("actorX", slot));
            assertEquals(units[slot][1], Harness.actor("actorY", slot));
            assertEquals(units[slot][2], Harness.actor("actorType", slot));
        }
        assertEquals("第一章 初入江湖", GameScreen.strings[9]);
        // A positive messageTimer shows that the chapter title is on screen.
        Harness.waitFor("the chapter title drawn", () -> (Integer) Harness.game("messageTimer") > 0);
    }
}
