/*
 * Walks the field menu's entries in turn: save, load, help and exit. It checks positions after a
 * load and compares raw screen pixels to see that help scrolls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FieldMenuTest {

    private static int[] screen() {
        // The game draws into a 128 by 128 image, read here as ARGB ints.
        int[] pixels = new int[128 * 128];
        ((Image) Harness.game("image")).getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }

    @Test
    public void saveLoadHelpAndExit() {
        Harness.newGame();
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitLoop("runFieldMenu");
        // The first entry saves, and RIGHT_SOFT leaves the menu; the step after the save moves the
        // player to x 4.
        Harness.press(Harness.SELECT);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitLoop("runField");
        Harness.press(Harness.RIGHT);
        assertEquals(4, Harness.actor("actorX", 0));

        Harness.press(Harness.LEFT_SOFT);
        // The second entry loads, putting the player back at x 3 with slot 2 active.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.SELECT);
        Harness.waitLoop("runField");
        assertEquals(3, Harness.actor("actorX", 0));
        assertEquals(1, Harness.actor("actorActive", 2));

        Harness.press(Harness.LEFT_SOFT);
        Harness.press(Harness.DOWN, 2);
        Harness.press(Harness.SELECT);
        Harness.waitLoop("showHelp");
        int[] first = screen();
        Harness.press(Harness.DOWN);
        // Two DOWN presses in help must change the picture.
        Harness.press(Harness.DOWN);
        assertFalse(Arrays.equals(first, screen()));
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitLoop("runField");

        Harness.press(Harness.LEFT_SOFT);
        // UP from the first entry wraps to the last one, which exits to the title.
        Harness.press(Harness.UP);
        Harness.press(Harness.SELECT);
        Harness.waitLoop("runCommandMenu");
    }
}
