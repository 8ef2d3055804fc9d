/*
 * Drives whole fights through the key harness. A first fight is lost with little health to see the
 * game end on the title menu. A second fight is won, checking the damage, the rewards and the
 * wolf's removal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    // From the start, beside the wolf, into the fight.
    private static void fightTheWolf() {
        // Nine steps right from the start put the player beside slot 2. SELECT opens the unit
        // menu, and its second entry starts the fight.
        Harness.press(Harness.RIGHT, 9);
        Harness.press(Harness.SELECT);
        Harness.waitLoop("runUnitMenu");
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.SELECT);
        Harness.waitLoop("runBattle");
    }

    @Test
    public void losingEndsTheGameAndWinningGivesExperienceALevelAndTheJadeToken() {
        Harness.newGame();
        fightTheWolf();
        // With var 202 at 10, the first round loses and the game goes back to the title.
        GameScreen.gameVars[202] = 10;
        Harness.press(Harness.SELECT);
        Harness.waitLoop("showScrollingText");
        Harness.press(Harness.SELECT, 2);
        Harness.waitLoop("runCommandMenu");

        Harness.press(Harness.SELECT);
        Harness.waitLoop("runField");
        fightTheWolf();
        // With var 203 at 2, the attack leaves monsterHp at 60.
        GameScreen.gameVars[203] = 2;
        Harness.press(Harness.SELECT);
        assertEquals("runBattle", Harness.loop());
        assertEquals(60, Harness.game("monsterHp"));
        GameScreen.gameVars[203] = 40;
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.SELECT);
        Harness.waitLoop("runBattle");
        // Integer division makes this 100 - 7, which is 93.
        assertEquals(100 - 15 / 2, GameScreen.gameVars[202]);
        assertEquals(41, GameScreen.gameVars[203]);
        // Rounds go on until the end-of-fight text appears.
        while (!Harness.loop().equals("showScrollingText")) {
            Harness.press(Harness.SELECT);
            Harness.waitFor("the round over", () -> Harness.loop().matches("runBattle|showScrollingText"));
        }
        // After the win, var 205 is 12, var 204 becomes 1 and var 202 is refilled from
        // stats[1][0].
        assertEquals(12, GameScreen.gameVars[205]);
        Harness.dismissText("showScrollingText");
        assertEquals(1, GameScreen.gameVars[204]);
        assertEquals(GameScreen.stats[1][0], GameScreen.gameVars[202]);
        Harness.dismissText("showScrollingText");
        Harness.dismissText("runField");
        // Slot 2 is cleared from the field and item 2 is in the inventory.
        assertEquals(0, Harness.actor("actorActive", 2));
        assertTrue(BJGame.canvas.inventory.contains(new Integer(2)));
    }
}
