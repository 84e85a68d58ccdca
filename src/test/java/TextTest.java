/*
 * Checks text fitting in two ways: the game font through the engine's truncateText and splitText,
 * and TextLayout's truncate, wrap and drawChar with a supplied glyph image. The title screen is
 * reached once beforehand so that Panel.game exists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Fitting text to a width: the game's font through GameCanvas, and the device-font TextLayout. */
public class TextTest {
    private static final String LONG = "abcdefghijklmnopqrstuvwxyz";

    @BeforeClass
    public static void start() throws Exception {
        Emulator.toTitle();
    }

    @Test(timeout = 10000)
    public void gameFontShortensAndWrapsWithinTheWidth() throws Exception {
        String shortened = Panel.game.engine.truncateText(LONG, 100);
        assertTrue(shortened, shortened.endsWith("...") && GameCanvas.measureText(shortened) <= 100);
        // A width of 1 is narrower than any character, so each character gets its own line.
        assertArrayEquals(new String[] {"a", "b"}, Panel.game.engine.splitText("ab", 1));
    }

    @Test(timeout = 10000)
    public void textLayoutFitsItsLines() throws Exception {
        TextLayout layout = new TextLayout();
        // The width of eight characters is the limit, so the 26-letter string has to be cut.
        int width = layout.getWidth("abcdefgh");
        String shortened = layout.truncate(LONG, width, "...", layout.getWidth("..."));
        assertTrue(shortened, shortened.endsWith("...") && layout.getWidth(shortened) <= width);
        assertArrayEquals(new String[] {"a", "b"}, layout.wrap("ab", 1));
        // The newline ends the first line, so "a~b" stays whole and the long remainder wraps over
        // further lines.
        String[] lines = layout.wrap("a~b\n" + LONG, width);
        assertEquals("a~b", lines[0]);
        assertTrue(lines.length > 2);

        // The test passes if drawChar with three codes, three characters and an 18x10 image runs
        // without throwing.
        layout.setText(new byte[] {5, 6, 7}, "abc");
        layout.setImage(Image.createImage(18, 10));
        Graphics g = Image.createImage(20, 20).getGraphics();
        layout.drawChar(1, 0, 0, g);
    }
}
