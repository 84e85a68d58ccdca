/*
 * Checks the title-ring entries that need no level by choosing them with emulator keys and reading
 * back labels, texts, currentSound and the stored settings record. BeforeClass opens the title
 * once, and each test ends by calling backToTitle, so the next test starts on the ring again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title ring's entries that need no level: help, tips, about and options. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.toTitle();
    }

    private static int currentSound() throws Exception {
        // currentSound is a private static int read by reflection; the options test expects 0
        // while the music plays and -1 once it is switched off.
        return (Integer) Emulator.field(GameCanvas.class, null, "currentSound");
    }

    private static void backToTitle() throws Exception {
        // Presses the right soft key at most four times, 300 ms apart, stopping as soon as the
        // title ring, kind 0, is focused; the test fails if it is still not there.
        for (int i = 0; i < 4 && Panel.focusedPanel.kind != 0; i++) {
            Emulator.press(Emulator.RIGHT_SOFT);
            Thread.sleep(300);
        }
        assertEquals(0, Panel.focusedPanel.kind);
    }

    @Test
    public void helpListOpensTheTipsAndAbout() throws Exception {
        Emulator.choose(GameCanvas.strings[14]);
        assertArrayEquals(new String[] {GameCanvas.strings[8], GameCanvas.strings[9]}, Emulator.labels());
        Emulator.choose(GameCanvas.strings[8]);
        assertTrue(Emulator.text().startsWith("Move the cursor"));
        // RIGHT turns to the next tip, whose text must start with the first 10 characters of
        // strings[123].
        Emulator.press(Emulator.RIGHT);
        Thread.sleep(300);
        assertTrue(Emulator.text(), Emulator.text().startsWith(GameCanvas.strings[123].substring(0, 10)));
        Emulator.press(Emulator.RIGHT_SOFT);
        Thread.sleep(300);
        Emulator.choose(GameCanvas.strings[9]);
        assertTrue(Emulator.text(), Emulator.text().contains("1.0.0") && Emulator.text().contains("EN"));
        backToTitle();
    }

    @Test
    public void optionsSwitchTheMusicAndStoreIt() throws Exception {
        GameCanvas engine = Panel.game.engine;
        assertEquals(0, currentSound());
        Emulator.choose(GameCanvas.strings[7]);
        assertArrayEquals(new String[] {GameCanvas.strings[15], GameCanvas.strings[16]}, Emulator.labels());
        // FIRE toggles the first option and stops the music. Leaving the panel writes the settings
        // record, whose first byte reads 2 at that point.
        Emulator.press(Emulator.FIRE);
        Thread.sleep(300);
        assertEquals(-1, currentSound());
        Emulator.press(Emulator.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals(2, engine.loadRecord("settings", 0)[0]);
        Emulator.choose(GameCanvas.strings[7]);
        // Toggling the music back on restarts it; the record's first byte reads 3 once backToTitle
        // has left the options panel.
        Emulator.press(Emulator.FIRE);
        Thread.sleep(300);
        assertEquals(0, currentSound());
        backToTitle();
        assertEquals(3, engine.loadRecord("settings", 0)[0]);
    }
}
