/*
 * Takes the title menu's second entry twice. With no save it starts chapter 1 at x 3; after a save
 * at x 4 it resumes there.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    private static void continueFromTheTitle() {
        Harness.waitLoop("runCommandMenu");
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.SELECT);
        Harness.waitLoop("runField");
    }

    @Test
    public void continueStartsANewGameWithoutASaveAndResumesASave() {
        Harness.launch();
        continueFromTheTitle();
        assertEquals(1, GameScreen.chapter);
        assertEquals(3, Harness.actor("actorX", 0));

        // Step right, save from the first entry of the field menu, then go up to its last entry to
        // exit to the title.
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.LEFT_SOFT);
        Harness.press(Harness.SELECT);
        Harness.press(Harness.UP);
        Harness.press(Harness.SELECT);
        continueFromTheTitle();
        assertEquals(4, Harness.actor("actorX", 0));
    }
}
