/*
 * Uses three items from the inventory screen, reached through the status screen. It checks that
 * two of them raise their stat and vanish, and that the third is kept and changes nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ItemsTest {

    @Test
    public void theRationAndTheHerbRaiseAtkAndHpAndAreUsedUpAndTheJadeTokenDoesNothing() {
        Harness.newGame();
        // These moves open the chest, which puts item 1 in the inventory, as MapEventsTest shows.
        Harness.press(Harness.LEFT);
        Harness.press(Harness.UP);
        Harness.dismissText("runField");
        BJGame.canvas.inventory.addElement(new Integer(0));
        BJGame.canvas.inventory.addElement(new Integer(2));
        // Items 0 and 2 are added by hand, and vars 20 and 22 are set to 1 beforehand.
        GameScreen.gameVars[20] = 1;
        GameScreen.gameVars[22] = 1;
        GameScreen.gameVars[202] = 50;
        GameScreen.gameVars[203] = 40;

        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitLoop("showStatus");
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitLoop("runInventory");
        // The first SELECT uses item 1, raising var 203 to stats[0][1] and removing the item.
        Harness.press(Harness.SELECT);
        Harness.dismissText("runInventory");
        assertEquals(GameScreen.stats[0][1], GameScreen.gameVars[203]);
        assertFalse(BJGame.canvas.inventory.contains(new Integer(1)));
        // Item 0 then raises var 202 from 50 to 80 and is used up.
        Harness.press(Harness.SELECT);
        Harness.dismissText("runInventory");
        assertEquals(80, GameScreen.gameVars[202]);
        assertFalse(BJGame.canvas.inventory.contains(new Integer(0)));
        // Item 2 stays as the only entry and leaves vars 22 and 202 as they were.
        Harness.press(Harness.SELECT);
        Harness.dismissText("runInventory");
        assertEquals(1, BJGame.canvas.inventory.size());
        assertEquals(1, GameScreen.gameVars[22]);
        assertEquals(80, GameScreen.gameVars[202]);

        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitLoop("showStatus");
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitLoop("runField");
    }
}
