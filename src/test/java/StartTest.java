/*
 * Drives the emulator to the main menu in this JVM, then runs the Emulator main class twice in
 * child JVMs that share one temporary home directory, so the second run can see what the first one
 * stored. Each child's last output line starting with "preselected" is what gets compared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import org.junit.Test;

/** The start: splash, loading, the sound question and the title ring, then a second start. */
public class StartTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(0);
        assertTrue(Emulator.current() instanceof GameCanvas);
    }

    @Test
    public void secondStartFindsTheStoredSettings() throws Exception {
        // A new temporary directory per run gives the first child an empty home, and both children
        // point user.home at it.
        File home = Files.createTempDirectory("rms").toFile();
        // The second run expects the answer given in the first run, not its own answer of 0.
        assertEquals("preselected 0", startInNewJvm(home, 1));
        assertEquals("preselected 1", startInNewJvm(home, 0));
    }

    private static String startInNewJvm(File home, int soundAnswer) throws Exception {
        // Uses the same java binary and classpath as the test. Headless mode opens no window, and
        // merging stderr lets one reader drain all output.
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "Emulator", "" + soundAnswer)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(run.getInputStream()));
        String line;
        String result = null;
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("preselected")) {
                result = line;
            }
        }
        assertEquals(0, run.waitFor());
        return result;
    }
}
