/*
 * Opens the unit menu beside the old man and tries look, two talk choices and a long look text
 * loaded by hand.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class UnitsTest {

    @Test
    public void selectBesideTheOldManOpensLookAndTalk() {
        Harness.newGame();
        // These moves put the player beside slot 1, the old man.
        Harness.press(Harness.RIGHT, 4);
        Harness.press(Harness.DOWN, 4);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.SELECT);
        Harness.waitLoop("runUnitMenu");
        Harness.press(Harness.SELECT);
        Harness.dismissText("runUnitMenu");

        // The second entry is talk; the choice's second option sets var 20 to 1.
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.SELECT);
        Harness.waitLoop("showChoice");
        Harness.press(Harness.DOWN);
        Harness.press(Harness.SELECT);
        Harness.dismissText("runUnitMenu");
        assertEquals(1, GameScreen.gameVars[20]);

        // The choice's third option restores vars 202 and 203 to stats[0].
        GameScreen.gameVars[202] = 10;
        GameScreen.gameVars[203] = 5;
        Harness.press(Harness.SELECT);
        Harness.waitLoop("showChoice");
        Harness.press(Harness.DOWN, 2);
        Harness.press(Harness.SELECT);
        Harness.waitLoop("runUnitMenu");
        assertEquals(GameScreen.stats[0][0], GameScreen.gameVars[202]);
        assertEquals(GameScreen.stats[0][1], GameScreen.gameVars[203]);

        // A look text of 131 to 139 characters shows all seven of its pages.
        byte[] look = new byte[144];
        Arrays.fill(look, (byte) 'a');
        // Two frames with offsets 5 and 6: frame 0 is END, and frame 1 is TEXT with a length of
        // 135, so the bytes from 8 to 142 are text and 143 is END.
        System.arraycopy(new byte[] { 2, 5, 0, 6, 0, Bank.END, Bank.TEXT, (byte) 135 }, 0, look, 0, 8);
        look[143] = Bank.END;
        GameScreen.unitScript.load(look, 0, look.length);
        Harness.press(Harness.LEFT);
        // One SELECT opens the look text and seven more page through it, leaving the game in the
        // unit menu.
        for (int press = 0; press < 8; press++) {
            BJGame.canvas.keyPressed(Harness.SELECT);
            BJGame.canvas.keyReleased(Harness.SELECT);
            Harness.waitFor("select taken", () -> !GameScreen.cKey && !Harness.loop().isEmpty());
        }
        assertEquals("runUnitMenu", Harness.loop());
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitLoop("runField");
    }
}
