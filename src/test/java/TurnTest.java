import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A skirmish on River Ford, Blue (team 0) played by hand against a Red computer: buying, the unit
 * menu's actions, ending the turn, the computer's turn, and the rules they rest on. The map (data/
 * maps/map64.txt, cells [x][y]): Blue castle (1,1) and village (1,2), Red castle (10,10) and village
 * (11,10), neutral temple (0,6), neutral village (6,3), village ruins (4,8), grass at (6,2), (4,7),
 * (8,2), (9,0), (9,1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest {
    static GameScreen game;

    @BeforeClass
    public static void toSkirmishAgainstTheComputer() throws Exception {
        Emulator.toTitle();
        Emulator.choose(GameCanvas.strings[6]);
        key(Emulator.FIRE);
        key(Emulator.FIRE);
        // Setup form: focus starts on Blue's player row; two steps down (past Blue's team) is
        // Red's, one step right makes it Computer.
        key(Emulator.DOWN);
        key(Emulator.DOWN);
        key(Emulator.RIGHT);
        key(Emulator.FIRE);
        Emulator.waitFor("the objective", () -> Panel.game.screenMode == 1 && Panel.focusedPanel.kind == 2);
        game = Panel.game;
        key(Emulator.LEFT_SOFT);
        waitForBoard();
        assertArrayEquals(new byte[] {1, 0, 0, 0}, game.teamControl);
    }

    private static void key(int code) throws Exception {
        Emulator.press(code);
        Thread.sleep(100);
    }

    private static byte state() throws Exception {
        return (Byte) Emulator.field(GameScreen.class, game, "state");
    }

    private static Object field(String name) throws Exception {
        return Emulator.field(GameScreen.class, game, name);
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(game, args);
    }

    private static void waitForBoard() throws Exception {
        Emulator.waitFor("the board, nothing going on", () -> game.engine.state == 1 && state() == 0
                && game.deathUnit == null && field("convertingUnit") == null);
    }

    private static void waitForMenu() throws Exception {
        Emulator.waitFor("a menu", () -> game.engine.state == 2);
    }

    /** Moves the board cursor one cell at a time, waiting for each step to land. */
    private static void cursorTo(int x, int y) throws Exception {
        while (game.cursorCol != x || game.cursorRow != y) {
            final int fromX = game.cursorCol;
            final int fromY = game.cursorRow;
            key(x < fromX ? Emulator.LEFT : x > fromX ? Emulator.RIGHT : y < fromY ? Emulator.UP : Emulator.DOWN);
            Emulator.waitFor("the cursor to move", () -> game.cursorCol != fromX || game.cursorRow != fromY);
        }
    }

    /** Picks a label in the open menu: the unit menu's tab bar turns with right, lists go down. */
    /** Selects the unit under the cursor and moves it to (x, y); the after-move menu is open. */
    private static void moveUnit(int fromX, int fromY, int x, int y) throws Exception {
        game.setCursor(fromX, fromY);
        key(Emulator.FIRE);
        Emulator.waitFor("the move range", () -> state() == 1);
        cursorTo(x, y);
        key(Emulator.FIRE);
        Emulator.waitFor("the unit menu after the move", () -> state() == 3 && game.engine.state == 2);
    }

    /** Buy, in the castle's menu: the strip of units for sale opens. */
    private static void openStrip() throws Exception {
        Emulator.choose(GameCanvas.strings[37]);
        Emulator.waitFor("the strip", () -> field("buyList") != null && game.engine.state == 2);
    }

    private static Unit unitAt(int x, int y) {
        return game.findPieceAt(x, y, Unit.MODE_ANY);
    }

    private static String dialogText() {
        Panel panel = Panel.focusedPanel;
        return game.engine.state == 2 && panel.labels != null ? String.join(" ", panel.labels) : "";
    }

    @Test
    public void a_buyingAtTheCastlePlacesTheUnitThereForItsPrice() throws Exception {
        Unit king = unitAt(1, 1);
        assertEquals(9, king.type);
        key(Emulator.FIRE);
        waitForMenu();
        assertEquals(Arrays.asList(GameCanvas.strings[37], GameCanvas.strings[35]), Arrays.asList(Emulator.labels()));
        openStrip();
        Panel strip = (Panel) field("buyList");
        Panel sheet = (Panel) field("buyUnitStats");
        Panel text = (Panel) field("buyUnitText");
        // Soldier to catapult are for sale; the sheet (kind 8, which shows the price) and the text
        // follow the strip.
        assertEquals(9, strip.entries.length);
        assertEquals(8, sheet.kind);
        assertEquals(0, sheet.detailItem.type);
        key(Emulator.RIGHT);
        Emulator.waitFor("the archer's sheet", () -> sheet.detailItem.type == 1);
        assertTrue(text.labels[0], text.labels[0].startsWith(GameCanvas.strings[100]));
        key(Emulator.LEFT);
        Emulator.waitFor("the soldier's sheet", () -> sheet.detailItem.type == 0);
        key(Emulator.FIRE);
        Emulator.waitFor("the bought soldier to be placed", () -> state() == 1);
        assertEquals(500 - GameCanvas.dataValues[15], game.teamFunds[0]);
        Unit soldier = (Unit) game.activeSprites.lastElement();
        assertEquals(0, soldier.type);
        assertEquals(0, soldier.team);
        assertEquals(1, soldier.tileX);
        assertEquals(1, soldier.tileY);
        // It has to leave the castle: the only choice after the move is Wait, which ends its turn.
        cursorTo(1, 2);
        key(Emulator.FIRE);
        Emulator.waitFor("the unit menu after the move", () -> state() == 3 && game.engine.state == 2);
        assertEquals(Arrays.asList(GameCanvas.strings[38]), Arrays.asList(Emulator.labels()));
        Emulator.choose(GameCanvas.strings[38]);
        waitForBoard();
        assertEquals(Unit.STATE_DONE, soldier.state);
        assertEquals(soldier, unitAt(1, 2));
    }

    @Test
    public void b_occupyTakesTheVillageForTheSide() throws Exception {
        Unit soldier = Unit.spawn((byte) 0, (byte) 0, 6, 2);
        assertEquals(44, game.cellTypes[6][3]);
        moveUnit(6, 2, 6, 3);
        assertEquals(Arrays.asList(GameCanvas.strings[40], GameCanvas.strings[38]), Arrays.asList(Emulator.labels()));
        Emulator.choose(GameCanvas.strings[40]);
        Emulator.waitFor("the capture message", () -> dialogText().equals(GameCanvas.strings[49]));
        // Village, side 1 (Blue): 44 + 3 * 1.
        assertEquals(47, game.cellTypes[6][3]);
        assertEquals(Unit.STATE_DONE, soldier.state);
        waitForBoard();
    }

    /** The after-move menu of a unit of the type standing on the cell. */
    private static List<String> menuOn(int type, int x, int y) throws Exception {
        Unit unit = Unit.spawn((byte) type, (byte) 0, x, y, false);
        byte[] actions = (byte[]) call("collectActions", new Class<?>[] {Unit.class, byte.class}, unit, (byte) 0);
        List<String> labels = new ArrayList<String>();
        for (byte action : actions) {
            labels.add(GameCanvas.strings[GameCanvas.dataValues[64 + action]]);
        }
        return labels;
    }

    @Test
    public void c_occupyAndRebuildFollowTheUnitAndTheCell() throws Exception {
        String occupy = GameCanvas.strings[40];
        String rebuild = GameCanvas.strings[41];
        // Soldiers take villages, castles and temples of other sides or none, not their own.
        assertTrue(menuOn(0, 10, 10).contains(occupy));
        assertTrue(menuOn(0, 0, 6).contains(occupy));
        assertFalse(menuOn(0, 1, 2).contains(occupy));
        assertFalse(menuOn(0, 1, 1).contains(occupy));
        // Dwarves take villages only; archers take nothing.
        assertTrue(menuOn(3, 11, 10).contains(occupy));
        assertFalse(menuOn(3, 10, 10).contains(occupy));
        assertFalse(menuOn(1, 4, 6).contains(occupy));
        // Ruins are rebuilt, not occupied, by units that occupy villages.
        assertEquals(Arrays.asList(rebuild, GameCanvas.strings[38]), menuOn(3, 4, 8));
        assertFalse(menuOn(1, 4, 8).contains(rebuild));
    }

    @Test
    public void d_rebuildTurnsTheRuinsIntoAFreeVillage() throws Exception {
        Unit soldier = Unit.spawn((byte) 0, (byte) 0, 4, 7);
        assertEquals(27, game.cellTypes[4][8]);
        moveUnit(4, 7, 4, 8);
        Emulator.choose(GameCanvas.strings[41]);
        Emulator.waitFor("the rebuilt message", () -> dialogText().equals(GameCanvas.strings[50]));
        assertEquals(44, game.cellTypes[4][8]);
        assertEquals(Unit.STATE_DONE, soldier.state);
        waitForBoard();
    }

    @Test
    public void e_raiseTurnsAGraveIntoASkeleton() throws Exception {
        // A fallen Red soldier leaves a grave.
        Unit fallen = Unit.spawn((byte) 0, (byte) 1, 8, 2);
        game.deathUnit = fallen;
        Emulator.waitFor("the grave", () -> fallen.state == Unit.STATE_GRAVE);
        assertTrue(game.activeSprites.contains(fallen));
        Unit sorceress = Unit.spawn((byte) 5, (byte) 0, 9, 0);
        moveUnit(9, 0, 9, 1);
        assertEquals(Arrays.asList(GameCanvas.strings[42], GameCanvas.strings[38]), Arrays.asList(Emulator.labels()));
        Emulator.choose(GameCanvas.strings[42]);
        Emulator.waitFor("the grave to be picked", () -> state() == 5 && game.cursorCol == 8 && game.cursorRow == 2);
        // Going back from the grave returns to the after-move menu.
        key(Emulator.RIGHT_SOFT);
        waitForMenu();
        assertEquals(3, state());
        Emulator.choose(GameCanvas.strings[42]);
        Emulator.waitFor("the grave to be picked", () -> state() == 5);
        key(Emulator.FIRE);
        waitForBoard();
        Unit skeleton = unitAt(8, 2);
        assertNotNull(skeleton);
        assertEquals(10, skeleton.type);
        assertEquals(0, skeleton.team);
        assertFalse(game.activeSprites.contains(fallen));
        assertEquals(Unit.STATE_DONE, sorceress.state);
    }

    @Test
    public void f_buyingNeedsTheFundsAndRoomUnderTheUnitLimit() throws Exception {
        int funds = game.teamFunds[0];
        int units = game.activeSprites.size();
        game.setCursor(1, 1);
        key(Emulator.FIRE);
        waitForMenu();
        openStrip();
        Panel sheet = (Panel) field("buyUnitStats");
        for (int i = 1; i <= 4; i++) {
            final int type = i;
            key(Emulator.RIGHT);
            Emulator.waitFor("the next sheet", () -> sheet.detailItem.type == type);
        }
        // A wisp costs more than is left: nothing is bought and the strip stays open.
        assertTrue(GameCanvas.dataValues[15 + 4] > funds);
        key(Emulator.FIRE);
        Thread.sleep(300);
        assertEquals(2, game.engine.state);
        assertEquals(funds, game.teamFunds[0]);
        assertEquals(units, game.activeSprites.size());
        key(Emulator.RIGHT_SOFT);
        waitForBoard();
        // The limit counts Blue's units but not its skeleton: king, three soldiers, sorceress.
        int limit = (Integer) field("unitLimit");
        try {
            setLimit(5);
            assertFalse(canBuy(0));
            setLimit(6);
            assertTrue(canBuy(0));
            // The king and the skeleton are not for sale.
            assertFalse(canBuy(9));
            assertFalse(canBuy(10));
        } finally {
            setLimit(limit);
        }
    }

    private static void setLimit(int limit) throws Exception {
        java.lang.reflect.Field slot = GameScreen.class.getDeclaredField("unitLimit");
        slot.setAccessible(true);
        slot.setInt(game, limit);
    }

    /** Whether Blue may buy the type at its castle now. */
    private static boolean canBuy(int type) throws Exception {
        return (Boolean) call("canSpawnPiece", new Class<?>[] {byte.class, int.class, int.class}, (byte) type, 1, 1);
    }

    @Test
    public void g_endTurnLetsTheComputerPlayThenPaysTheIncome() throws Exception {
        // A Blue soldier by the Red castle draws the computer's attack.
        Unit bait = Unit.spawn((byte) 0, (byte) 0, 9, 9);
        // Blue holds the temple too (as Occupy leaves it), which earns nothing.
        takeCell(0, 6, 1);
        int funds = game.teamFunds[0];
        game.setCursor(3, 1);
        key(Emulator.FIRE);
        waitForMenu();
        assertEquals(GameCanvas.strings[39], Emulator.labels()[0]);
        Emulator.choose(GameCanvas.strings[39]);
        // The computer's income is hidden.
        Emulator.waitFor("Red's turn", () -> game.currentPlayer == 1
                && dialogText().equals(GameCanvas.strings[52] + "?"));
        // Castle 10 and village 20, added when Red's turn starts.
        assertEquals(500 + 30, game.teamFunds[1]);
        Emulator.waitFor("Blue's turn", () -> game.currentPlayer == 0 && game.engine.state == 2);
        // Castle 10 and two villages 20 each; the temple earns nothing.
        assertEquals(GameCanvas.strings[52] + 50, dialogText());
        assertEquals(funds + 50, game.teamFunds[0]);
        waitForBoard();
        // Red bought units at its castle and paid for them, moved, and attacked the bait.
        int spent = 0;
        int bought = 0;
        int moved = 0;
        for (Object o : game.activeSprites) {
            Unit unit = (Unit) o;
            if (unit.team == 1 && unit.type != 9 && unit.state != Unit.STATE_GRAVE) {
                bought++;
                spent += GameCanvas.dataValues[15 + unit.type];
            }
            if (unit.team == 1 && (unit.tileX != 10 || unit.tileY != 10)) {
                moved++;
            }
        }
        assertTrue(bought > 0);
        assertEquals(530 - spent, game.teamFunds[1]);
        assertTrue(moved > 0);
        assertTrue(bait.energy < 100);
    }

    /** Gives the cell to the side, as Occupy does. */
    private static void takeCell(int x, int y, int side) throws Exception {
        call("setCellSide", new Class<?>[] {int.class, int.class, int.class}, x, y, side);
    }

    private static void assertStillPlaying() throws Exception {
        Thread.sleep(500);
        assertEquals(101, game.scriptStep);
        assertEquals(1, game.engine.state);
    }

    @Test
    public void h_aSideWithoutKingCastleAndTempleIsOut() throws Exception {
        takeCell(0, 6, 2);
        // Red loses its king but keeps its castle and the temple, then the castle: it stays in.
        Unit king = game.kings[1];
        game.deathUnit = king;
        Emulator.waitFor("the king's fall", () -> king.state == Unit.STATE_GRAVE);
        assertStillPlaying();
        takeCell(10, 10, 1);
        assertStillPlaying();
        // With the temple gone Red is out; its village and units do not keep it in.
        takeCell(0, 6, 1);
        Emulator.waitFor("the result", () -> dialogText().startsWith(GameCanvas.strings[27] + 1 + GameCanvas.strings[55]));
        assertTrue(dialogText(), dialogText().contains(GameCanvas.strings[65]));
        assertFalse(dialogText(), dialogText().contains(GameCanvas.strings[66]));
        key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the title ring", () -> Panel.focusedPanel.kind == 0 && game.engine.state == 2);
    }
}
