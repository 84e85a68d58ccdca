import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Starts the MIDlet in MicroEmulator, headless, as the README's start command does in a window. */
public class MidletStartTest {
    @Test
    public void gameCanvasLoopRunsUpToTheDataPack() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "352", "416", "--appclassloader", "system", "Midlet"});
        Displayable shown = null;
        for (int i = 0; i < 100 && !(shown instanceof Form); i++) {
            Thread.sleep(100);
            if (Midlet.instance != null) {
                shown = Display.getDisplay(Midlet.instance).getCurrent();
            }
        }
        // Without the data files, GameCanvas.run passes the splash and stops on its own error form.
        assertEquals("Fatal error!", shown.getTitle());
    }
}
