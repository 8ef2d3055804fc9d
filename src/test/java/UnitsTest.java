import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitsTest {

    @Test
    public void selectBesideTheOldManOpensLookAndTalk() {
        Harness.newGame();
        Harness.press(Harness.RIGHT, 4);
        Harness.press(Harness.DOWN, 4);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.SELECT);
        Harness.waitLoop("chooseItem");
        Harness.press(Harness.SELECT);
        Harness.dismissText("chooseItem");

        Harness.press(Harness.RIGHT);
        Harness.press(Harness.SELECT);
        Harness.waitLoop("showChoice");
        Harness.press(Harness.DOWN);
        Harness.press(Harness.SELECT);
        Harness.dismissText("chooseItem");
        assertEquals(1, GameScreen.gameVars[20]);

        GameScreen.gameVars[202] = 10;
        GameScreen.gameVars[203] = 5;
        Harness.press(Harness.SELECT);
        Harness.waitLoop("showChoice");
        Harness.press(Harness.DOWN, 2);
        Harness.press(Harness.SELECT);
        Harness.waitLoop("chooseItem");
        assertEquals(GameScreen.stats[0][0], GameScreen.gameVars[202]);
        assertEquals(GameScreen.stats[0][1], GameScreen.gameVars[203]);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitLoop("runField");
    }
}
