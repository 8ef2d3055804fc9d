/*
 * Checks the title menu's four labels, then exits through the menu and waits for the MIDlet to be
 * destroyed.
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void theTitleMenuShowsItsLabelsAndExitEndsTheMidlet() {
        Harness.launch();
        Harness.waitLoop("runCommandMenu");
        assertArrayEquals(new String[] { "新的游戏", "继续游戏", "游戏帮助", "退出游戏" },
                Arrays.copyOf(GameScreen.strings, 4));
        // LEFT from the first entry wraps to the last one, which exits.
        Harness.press(Harness.LEFT);
        Object midlet = Harness.game("game");
        // keyPressed is called alone because press would wait for a frame that never comes after
        // the exit.
        BJGame.canvas.keyPressed(Harness.SELECT);
        Harness.waitFor("the MIDlet destroyed", () -> (Boolean) Harness.field(MIDlet.class, midlet, "destroyed"));
    }
}
