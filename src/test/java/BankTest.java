/*
 * Checks Bank against hand-assembled scripts, byte for byte in the layout the Bank class
 * documents. The chapter test instead goes through GameScreen.bank on a launched game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class BankTest {

    @BeforeClass
    public static void launch() {
        Harness.launch();
    }

    @Test
    public void endAndMissingFramesGiveTheEndResult() {
        // The bank has not been loaded yet, so frame 0 is past an empty table.
        Bank bank = new Bank(9, 64);
        assertEquals(9, bank.ExecuteFrame(0));
        // One frame whose offset is 3, and the byte at offset 3 is END.
        bank.load(new byte[] { 1, 3, 0, Bank.END }, 0, 4);
        assertEquals(9, bank.ExecuteFrame(0));
        assertEquals(9, bank.ExecuteFrame(1));
    }

    @Test
    public void retGivesItsValueAndResumeGoesOnAfterIt() {
        Bank bank = new Bank(0, 64);
        // Frame 0 runs SET 60 = 7 (value bytes 7, 0), then RET 4; the resume runs SET 60 = 8, then
        // RET 6.
        byte[] script = { 1, 3, 0, Bank.SET, 60, 7, 0, Bank.RET, 4, Bank.SET, 60, 8, 0, Bank.RET, 6 };
        bank.load(script, 0, script.length);
        assertEquals(4, bank.ExecuteFrame(0));
        assertEquals(7, GameScreen.gameVars[60]);
        assertEquals(6, bank.resumeScript());
        assertEquals(8, GameScreen.gameVars[60]);
    }

    @Test
    public void ifRunsItsBytesOnlyWhenTheTestHolds() {
        Bank bank = new Bank(0, 64);
        // IF var 61 '=' 1 with skip 4 guards SET 62 = 5, and END follows.
        byte[] script = { 1, 3, 0, Bank.IF, 61, '=', 1, 0, 4, Bank.SET, 62, 5, 0, Bank.END };
        bank.load(script, 0, script.length);
        GameScreen.gameVars[61] = 0;
        bank.ExecuteFrame(0);
        assertEquals(0, GameScreen.gameVars[62]);
        GameScreen.gameVars[61] = 1;
        bank.ExecuteFrame(0);
        assertEquals(5, GameScreen.gameVars[62]);
    }

    @Test
    public void chapterLoadsTheChapterAndGivesFiveSoTheResumeRunsItsSetup() {
        // The title menu must be up so that GameScreen has finished loading before its bank is
        // replaced.
        Harness.waitLoop("runCommandMenu");
        BJGame.canvas.resetUnits();
        byte[] script = { 1, 3, 0, Bank.CHAPTER, 1 };
        assertEquals(5, GameScreen.bank.start(script, 0, script.length, 0));
        assertEquals(1, GameScreen.chapter);
        assertEquals(16, GameScreen.mapWidth);
        GameScreen.bank.resumeScript();
        assertEquals("第一章 初入江湖", GameScreen.strings[9]);
        assertEquals(12, Harness.actor("actorX", 2));
    }

    @Test
    public void aResourceUnloadedAfterLoadingReadsNoFrame() {
        // Checks only that readFrame gives null once a loaded resource has been unloaded.
        SpriteResource resource = new SpriteResource(3);
        resource.loadResource();
        resource.unload();
        assertNull(resource.readFrame(1, 0));
    }
}
