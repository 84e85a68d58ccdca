/*
 * Hides the canvas by making an empty Form current through Display, shows it again the same way,
 * and reads GameCanvas's private static paused and currentSound by reflection. a runs on the title
 * ring, b starts a skirmish and pauses its board, and c goes on from that board back to the title,
 * so the tests depend on running in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Hiding the MIDlet, as the phone does when another screen comes to the front: before the first
 * game only the music stops; once a game runs, the game and its music pause until '*'.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * Key code 42 is the '*' character.
     */
    private static final int STAR = 42;
    private static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.toTitle();
        canvas = Panel.game.engine;
    }

    /**
     * Waits until isShown turns false, so the canvas has handled being hidden before anything is
     * checked.
     */
    private static void hide() throws Exception {
        Display.getDisplay(Midlet.instance).setCurrent(new Form(""));
        Emulator.waitFor("the game hidden", new Emulator.Condition() {
            public boolean holds() {
                return !canvas.isShown();
            }
        });
    }

    private static void show() throws Exception {
        Display.getDisplay(Midlet.instance).setCurrent(canvas);
        Emulator.waitFor("the game shown", new Emulator.Condition() {
            public boolean holds() {
                return canvas.isShown();
            }
        });
    }

    private static boolean paused() throws Exception {
        return (Boolean) Emulator.field(GameCanvas.class, null, "paused");
    }

    private static int sound() throws Exception {
        return (Integer) Emulator.field(GameCanvas.class, null, "currentSound");
    }

    private static void waitForMusic() throws Exception {
        Emulator.waitFor("the music", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return sound() == 0;
            }
        });
    }

    private static void pressAndWait(int key) throws Exception {
        Emulator.press(key);
        Thread.sleep(300);
    }

    /** The screen as the canvas paints it now, as 0xRRGGBB values. */
    private static int[] screen() {
        // Paints into an off-screen 352 by 416 image; masking off the alpha byte makes a black
        // pixel read exactly 0.
        Image image = Image.createImage(352, 416);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[352 * 416];
        image.getRGB(pixels, 0, 352, 0, 0, 352, 416);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    @Test
    public void a_beforeAnyGameHidingOnlyStopsTheMusic() throws Exception {
        assertEquals(0, sound());
        hide();
        assertEquals(-1, sound());
        assertFalse(paused());
        show();
        waitForMusic();
    }

    @Test
    public void b_hidingTheBoardPausesItUntilStar() throws Exception {
        final GameScreen game = Panel.game;
        // Opens the skirmish entry and confirms three times, then waits for screenMode 1 with the
        // objective panel, kind 2, in front. The left soft key then leaves the objective for the
        // board.
        Emulator.choose(GameCanvas.strings[6]);
        pressAndWait(Emulator.FIRE);
        pressAndWait(Emulator.FIRE);
        pressAndWait(Emulator.FIRE);
        Emulator.waitFor("the objective", new Emulator.Condition() {
            public boolean holds() {
                return game.screenMode == 1 && Panel.focusedPanel.kind == 2;
            }
        });
        pressAndWait(Emulator.LEFT_SOFT);
        Emulator.waitFor("the board", new Emulator.Condition() {
            public boolean holds() {
                return canvas.state == 1;
            }
        });
        hide();
        assertTrue(paused());
        show();
        // The clock is read after showing, and it must not move while the game stays paused.
        long clock = game.clock;
        // The pause screen: black, with the two lines of text in the middle band only.
        int[] pixels = screen();
        int lit = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != 0) {
                // i / 352 is the pixel row, and every lit pixel must lie within 40 rows of row
                // 208, the middle of the 416 rows. The check that follows needs more than 100 lit
                // pixels, so some text was drawn.
                assertTrue(Math.abs(i / 352 - 208) < 40);
                lit++;
            }
        }
        assertTrue(lit > 100);
        // Neither the soft key nor FIRE leaves the pause, and the clock and engine.state stay
        // where they were; only '*' resumes the game.
        pressAndWait(Emulator.LEFT_SOFT);
        pressAndWait(Emulator.FIRE);
        assertTrue(paused());
        assertEquals(clock, game.clock);
        assertEquals(1, canvas.state);
        pressAndWait(STAR);
        assertFalse(paused());
        assertTrue(game.clock > clock);
    }

    @Test
    public void c_musicPausedWithTheGameReturnsAfterStar() throws Exception {
        GameScreen game = Panel.game;
        // Uses the same free-square search as GameMenuTest, but without a step limit, then leaves
        // for the title through the menu and its confirmation.
        while (game.findPieceAt(game.cursorCol, game.cursorRow, Unit.MODE_ANY) != null
                || game.cellStyle(game.cursorCol, game.cursorRow) >= 10) {
            Emulator.press(Emulator.RIGHT);
        }
        pressAndWait(Emulator.LEFT_SOFT);
        Emulator.choose(GameCanvas.strings[34]);
        pressAndWait(Emulator.FIRE);
        waitForMusic();
        // Unlike before the first game, showing the canvas again keeps the music off for at least
        // a second; only '*' brings it back.
        hide();
        assertEquals(-1, sound());
        show();
        Thread.sleep(1000);
        assertEquals(-1, sound());
        pressAndWait(STAR);
        waitForMusic();
    }
}
