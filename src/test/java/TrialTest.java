/*
 * Counts launches across processes. main is one launch that reports whether the canvas came up,
 * and the test runs it twice in child JVMs that share one home folder. The first launch must show
 * the game and the second must be refused.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Launches the MIDlet twice, each time in a JVM of its own over the same file record stores.
 */
public class TrialTest {

    // One launch: prints whether the game screen came up.
    public static void main(String[] args) throws Exception {
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "BJGame" });
        // A fixed three seconds is allowed for the game screen or the refusal to come up.
        Thread.sleep(3000);
        System.out.println("shown " + BJGame.canvas.isShown());
        // System.exit ends the child without waiting for any threads still running.
        System.exit(0);
    }

    private static String launch(File home) throws Exception {
        // The child gets the same home folder and class path, so both runs see the same record
        // stores.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), "TrialTest").redirectErrorStream(true).start();
        String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        p.waitFor();
        // Output that reports neither answer is returned whole, so the failed assert shows it.
        return out.contains("shown true") ? "shown" : out.contains("shown false") ? "refused" : out;
    }

    @Test
    public void aSecondLaunchIsRefused() throws Exception {
        File home = Files.createTempDirectory("trial").toFile();
        assertEquals("shown", launch(home));
        assertEquals("refused", launch(home));
    }
}
