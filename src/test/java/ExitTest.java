import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Leaving from the title ring: the back key asks first, then the MIDlet ends. */
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Emulator.toTitle();
        Emulator.press(Emulator.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals(GameCanvas.strings[62], Emulator.labels()[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the MIDlet's end", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Midlet.instance == null;
            }
        });
    }
}
