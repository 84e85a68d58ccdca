/*
 * Drives one skirmish through the in-game menu by pressing keys in the emulator, then reads back
 * labels, panel kinds and private fields by reflection. The helpers build on one another:
 * waitForBoard waits until the board takes keys, openMenu starts there and opens the menu on a
 * free square, and endTurn, openSaveSlots and toTitle each begin with openMenu. The tests run in
 * name order and share the static game, firstSave and savedText, so d writes the save that e, g
 * and i compare against. f leaves the title ring open, and g starts loading from it without going
 * there itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu on a skirmish (map, objective, options, saving, back to the title) and loading
 * the saved game from the title ring; the tests build on each other's game and saves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    /**
     * The skirmish board that every test drives; start sets it once and no test replaces it.
     */
    private static GameScreen game;
    /** The record of Slot 1/3 as the first save wrote it: the second side's turn, turn 2. */
    private static byte[] firstSave;
    /** What the slot list shows for that save. */
    private static String savedText;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.toSkirmish();
        // Three table strings and the turn digit "2", joined by newlines; game.slotTexts[0] must
        // equal this after the first save in d, on loading in g, and after i rewrites the slots.
        savedText = GameCanvas.strings[21] + "\n" + GameCanvas.strings[83] + "\n" + GameCanvas.strings[22] + "2";
    }

    /**
     * Turns a list of table ids into their texts, so an expected label array can be written as
     * ids; strings(15, 16), for example, gives the two option labels.
     */
    private static String[] strings(int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = GameCanvas.strings[ids[i]];
        }
        return texts;
    }

    /**
     * Reads GameScreen's private byte field state by reflection; waitForBoard treats 0, together
     * with engine.state 1, as the board waiting for a key.
     */
    private static int state() throws Exception {
        return (Byte) Emulator.field(GameScreen.class, game, "state");
    }

    private static short turns() throws Exception {
        return (Short) Emulator.field(GameScreen.class, game, "turnNumber");
    }

    /**
     * The fixed 300 ms gives the game loop time to handle the key, because the assertions that
     * follow read state at once and do not poll.
     */
    private static void pressAndWait(int key) throws Exception {
        Emulator.press(key);
        Thread.sleep(300);
    }

    /**
     * The tests here wait for kind 3 for the in-game menu and kind 12 for the slot list, each only
     * while engine.state is 2.
     */
    private static void waitForPanel(final int kind) throws Exception {
        Emulator.waitFor("panel kind " + kind, new Emulator.Condition() {
            public boolean holds() {
                return game.engine.state == 2 && Panel.focusedPanel.kind == kind;
            }
        });
    }

    private static void waitForBoard() throws Exception {
        Emulator.waitFor("the board, waiting for a key", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return game.engine.state == 1 && state() == 0;
            }
        });
    }

    /** Moves the cursor right (down at the edge) to a square with no unit and no building, then opens the menu there. */
    private static void openMenu() throws Exception {
        waitForBoard();
        // At the last column each step presses DOWN, so the search runs down that column. The
        // 30-step cap makes a missing free square fail the test instead of looping forever.
        for (int i = 0; game.findPieceAt(game.cursorCol, game.cursorRow, Unit.MODE_ANY) != null
                || game.cellStyle(game.cursorCol, game.cursorRow) >= 10; i++) {
            assertTrue("no free square", i < 30);
            Emulator.press(game.cursorCol < game.boardWidth - 1 ? Emulator.RIGHT : Emulator.DOWN);
        }
        pressAndWait(Emulator.LEFT_SOFT);
        waitForPanel(3);
        // game.labels is the list the game offers for this square. Later tests compare against the
        // same array to check that closing a panel returned to this menu.
        assertArrayEquals(game.labels, Emulator.labels());
    }

    private static void endTurn() throws Exception {
        // The side is captured before the menu opens, so the wait ends only once currentPlayer
        // differs from it. The waitForBoard after it makes sure the new side's board takes keys
        // before the next helper presses anything.
        int player = game.currentPlayer;
        openMenu();
        Emulator.choose(GameCanvas.strings[39]);
        Emulator.waitFor("the other side's turn", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return game.currentPlayer != player;
            }
        });
        waitForBoard();
    }

    /** Opens the save slots from the menu; the first slot is selected. Only the left soft key picks a slot. */
    private static void openSaveSlots() throws Exception {
        openMenu();
        Emulator.choose(GameCanvas.strings[4]);
        waitForPanel(12);
        // The slot titles are literal strings, not entries of the string table.
        assertArrayEquals(new String[] {"Slot 1/3", "Slot 2/3", "Slot 3/3"}, Panel.focusedPanel.titleBar.labels);
    }

    private static void toTitle() throws Exception {
        openMenu();
        // Choosing this entry first shows the question strings[63], and only FIRE confirms it. The
        // wait then needs panel kind 0 and Panel's private state byte to be 1, which it reads by
        // reflection.
        Emulator.choose(GameCanvas.strings[34]);
        assertEquals(GameCanvas.strings[63], Emulator.text());
        pressAndWait(Emulator.FIRE);
        Emulator.waitFor("the title ring", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Panel.focusedPanel.kind == 0 && (Byte) Emulator.field(Panel.class, Panel.focusedPanel, "state") == 1;
            }
        });
    }

    /**
     * Returns null instead of throwing when the record cannot be read.
     */
    private static byte[] slot(int index) {
        try {
            return game.engine.loadRecord("save", index);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void a_menuOnAnEmptySquareShowsTheMap() throws Exception {
        openMenu();
        // On a free square the menu lists these six entries in this order; strings[45] opens a
        // panel of kind 10 titled with the same string.
        assertArrayEquals(strings(39, 45, 47, 4, 7, 34), Emulator.labels());
        Emulator.choose(GameCanvas.strings[45]);
        assertEquals(10, Panel.focusedPanel.kind);
        assertEquals(GameCanvas.strings[45], Panel.focusedPanel.titleBar.labels[0]);
        // The first right soft key returns to the menu, and its labels again equal game.labels.
        // The second closes the menu, after which the board must be waiting for a key.
        pressAndWait(Emulator.RIGHT_SOFT);
        assertArrayEquals(game.labels, Emulator.labels());
        pressAndWait(Emulator.RIGHT_SOFT);
        waitForBoard();
    }

    @Test
    public void b_skirmishPagesItemShowsTheObjective() throws Exception {
        openMenu();
        Emulator.choose(GameCanvas.strings[47]);
        // Backs out the same way as the map test, with two right soft keys.
        assertEquals(GameCanvas.strings[98], Emulator.text());
        pressAndWait(Emulator.RIGHT_SOFT);
        assertArrayEquals(game.labels, Emulator.labels());
        pressAndWait(Emulator.RIGHT_SOFT);
    }

    @Test
    public void c_optionsSwitchTheEffectsAndStoreThem() throws Exception {
        openMenu();
        Emulator.choose(GameCanvas.strings[7]);
        // DOWN then FIRE toggles the second option, so soundEnabled[1] turns false. The first byte
        // of the settings record reads 1 once the options panel is left.
        assertArrayEquals(strings(15, 16), Emulator.labels());
        pressAndWait(Emulator.DOWN);
        pressAndWait(Emulator.FIRE);
        pressAndWait(Emulator.RIGHT_SOFT);
        assertArrayEquals(game.labels, Emulator.labels());
        assertFalse(game.engine.soundEnabled[1]);
        assertEquals(1, game.engine.loadRecord("settings", 0)[0]);
        pressAndWait(Emulator.RIGHT_SOFT);
    }

    @Test
    public void d_saveFillsAnEmptySlotAndAsksBeforeOverwriting() throws Exception {
        // The save then differs from a freshly loaded map: the second side plays, with its income.
        endTurn();
        openSaveSlots();
        // Before anything is saved, all three slots show strings[54], the same text that i expects
        // for damaged and empty records.
        assertArrayEquals(strings(54, 54, 54), game.slotTexts);
        // The left soft key picks the selected first slot. strings[53] shows while saving, after
        // which the list returns with savedText in slot 1.
        pressAndWait(Emulator.LEFT_SOFT);
        assertEquals(GameCanvas.strings[53], Emulator.text());
        waitForPanel(12);
        assertEquals(savedText, game.slotTexts[0]);
        // The stored record must equal what saveState gives at this moment; it is kept in
        // firstSave for e, g, h and i.
        firstSave = slot(0);
        assertArrayEquals(game.saveState(), firstSave);
        // Picking the now filled slot asks strings[64] before writing. FIRE confirms and saves
        // again through the same strings[53] step.
        pressAndWait(Emulator.LEFT_SOFT);
        assertEquals(GameCanvas.strings[64], Emulator.text());
        pressAndWait(Emulator.FIRE);
        assertEquals(GameCanvas.strings[53], Emulator.text());
        waitForPanel(12);
        // The two right soft keys close the slot list and then the menu.
        pressAndWait(Emulator.RIGHT_SOFT);
        pressAndWait(Emulator.RIGHT_SOFT);
    }

    @Test
    public void e_overwriteQuestionNoKeepsTheOldSave() throws Exception {
        // The game moves on (first side, turn 3), so a save now would differ from the one there.
        endTurn();
        openSaveSlots();
        pressAndWait(Emulator.LEFT_SOFT);
        assertEquals(GameCanvas.strings[64], Emulator.text());
        // The right soft key answers no. The slot must still hold firstSave byte for byte,
        // although the game has moved on since.
        pressAndWait(Emulator.RIGHT_SOFT);
        waitForPanel(12);
        assertArrayEquals(firstSave, slot(0));
        pressAndWait(Emulator.RIGHT_SOFT);
        pressAndWait(Emulator.RIGHT_SOFT);
    }

    @Test
    public void f_mainMenuAsksThenShowsTheTitle() throws Exception {
        toTitle();
        // After returning to the title, the ring's selected entry is labelled
        // strings[dataValues[72]].
        assertEquals(GameCanvas.strings[GameCanvas.dataValues[72]], Emulator.labels()[Panel.focusedPanel.selectedIndex]);
    }

    @Test
    public void g_loadShowsTheSlotsAndRestoresTheGame() throws Exception {
        // Starts on the title ring that f left open; strings[5] opens the same slot list, kind 12,
        // for loading.
        Emulator.choose(GameCanvas.strings[5]);
        waitForPanel(12);
        assertEquals(savedText, game.slotTexts[0]);
        // Slot 2 was never written, so it shows the empty-slot text.
        assertEquals(GameCanvas.strings[54], game.slotTexts[1]);
        // The world left in memory is at turn 3 with the first side to play.
        pressAndWait(Emulator.LEFT_SOFT);
        waitForBoard();
        // After loading, saveState reproduces firstSave exactly, so a save written, loaded and
        // saved again gives the same bytes.
        assertEquals(1, game.mode);
        assertEquals(1, game.currentPlayer);
        assertEquals(1, turns());
        assertArrayEquals(firstSave, game.saveState());
    }

    @Test
    public void h_restoreKeepsEveryUnitFieldTheSaveWrites() throws Exception {
        Display display = Display.getDisplay(Midlet.instance);
        // Another screen in front stops the game loop, so the world can be changed from here.
        display.setCurrent(new Form(""));
        Emulator.waitFor("the game hidden", new Emulator.Condition() {
            public boolean holds() {
                return !game.engine.isShown();
            }
        });
        // The extra 200 ms lets the loop come to rest before the unit's fields are changed from
        // this thread.
        Thread.sleep(200);
        Unit unit = (Unit) game.activeSprites.elementAt(1);
        // Each field is set to a value other than the one it had, so the restore test shows which
        // ones survive the round trip.
        unit.state = Unit.STATE_DISABLED;
        unit.flags = 3;
        unit.energy = 61;
        unit.level = 2;
        unit.experience = 45;
        byte[] saved = game.saveState();
        // restoreState is private, so the test calls it by reflection with the bytes just saved.
        Method restore = GameScreen.class.getDeclaredMethod("restoreState", byte[].class);
        restore.setAccessible(true);
        restore.invoke(game, (Object) saved);
        Unit back = game.findPieceAt(unit.tileX, unit.tileY, Unit.MODE_ANY);
        // The piece found on the same tile must be a different object, which shows that restore
        // builds new units instead of keeping the old ones.
        assertTrue(back != unit);
        assertEquals("" + Unit.STATE_DISABLED + 3 + 61 + 2 + 45, "" + back.state + back.flags + back.energy + back.level + back.experience);
        // Saving again after the restore must give the same bytes, so restore and save agree on
        // every field written.
        assertArrayEquals(saved, game.saveState());
        // Puts the canvas back in front and waits until it is shown.
        display.setCurrent(game.engine);
        Emulator.waitFor("the game shown", new Emulator.Condition() {
            public boolean holds() {
                return game.engine.isShown();
            }
        });
        // Key code 42 is '*', the key that PauseTest uses to leave the pause the game entered
        // while hidden.
        pressAndWait(42);
    }

    @Test
    public void i_corruptOrEmptySlotsShowAsEmptyAndLoadNothing() throws Exception {
        toTitle();
        // Writes three kinds of record: a short 3-byte record, the valid firstSave, and an empty
        // array.
        game.engine.saveRecord("save", 0, new byte[] {1, 0, 2});
        game.engine.saveRecord("save", 1, firstSave);
        game.engine.saveRecord("save", 2, new byte[0]);
        Emulator.choose(GameCanvas.strings[5]);
        waitForPanel(12);
        // Only the valid record shows savedText; the short record and the empty one both show the
        // empty-slot text.
        assertArrayEquals(new String[] {GameCanvas.strings[54], savedText, GameCanvas.strings[54]}, game.slotTexts);
        // Loading the damaged first slot, then the empty third, changes nothing and fails nowhere.
        pressAndWait(Emulator.LEFT_SOFT);
        // LEFT from the first slot selects the third, so the selection wraps around.
        pressAndWait(Emulator.LEFT);
        pressAndWait(Emulator.LEFT_SOFT);
        // After 500 ms the canvas is still current and the slot list is still focused, which shows
        // that neither load left the list.
        Thread.sleep(500);
        assertTrue(Emulator.current() == game.engine);
        assertEquals(12, Panel.focusedPanel.kind);
    }
}
