/*
 * Drives side 1's king through moving and attacking on the first skirmish map, checking the reach
 * marks in reachMap, the path the unit walks, the numbers painted in the attack forecast, and the
 * results of the battle. The helpers wait on GameScreen's private state byte together with
 * engine.state: 1 while the board takes keys, and 2 while a menu panel is open. The tests run in
 * name order and share king and soldier. c spawns the soldier that d kills, and d and e put the
 * king back to idle by hand so it can act again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Moving and attacking with side 1's king (team 0, on its castle at 1,1) in a skirmish on the
 * first map: the range, the walk, cancel, target cycling, the forecast and the battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoveAttackTest {
    private static GameScreen game;
    private static Unit king;
    /**
     * Spawned in c and attacked again in d.
     */
    private static Unit soldier;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.toSkirmish();
        // The king is the piece on the castle at 1,1 when the skirmish starts.
        king = game.findPieceAt(1, 1, Unit.MODE_ANY);
    }

    private static byte state() throws Exception {
        return (Byte) Emulator.field(GameScreen.class, game, "state");
    }

    private static void waitForState(final int wanted) throws Exception {
        Emulator.waitFor("board state " + wanted, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return state() == wanted && game.engine.state == 1;
            }
        });
    }

    /**
     * After a walk, the board state is 3 and the unit menu, kind 11, is open.
     */
    private static void waitForMenuAfterMoving() throws Exception {
        Emulator.waitFor("the menu after moving", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return game.engine.state == 2 && state() == 3 && Panel.focusedPanel.kind == 11;
            }
        });
    }

    /**
     * A shorter pause than the other test classes use, since most checks here are followed by a
     * wait.
     */
    private static void press(int key) throws Exception {
        Emulator.press(key);
        Thread.sleep(150);
    }

    /** Opens the unit menu under the cursor, checks its labels and picks one (the menu turns sideways). */
    private static void pick(String label, String... menu) throws Exception {
        press(Emulator.FIRE);
        Emulator.waitFor("the unit menu", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return game.engine.state == 2 && Panel.focusedPanel.kind == 11;
            }
        });
        assertArrayEquals(menu, Emulator.labels());
        Emulator.choose(label);
    }

    /**
     * The board is walked column by column, so each "/" group in the result is one column x,
     * listed from row 0 down; marks(2) on an unmarked board gives "0 0/0 0/". Any non-zero mark
     * outside the size by size corner fails the test.
     */
    private static String marks(int size) {
        StringBuilder all = new StringBuilder();
        for (int x = 0; x < game.boardWidth; x++) {
            for (int y = 0; y < game.boardHeight; y++) {
                if (x >= size || y >= size) {
                    assertEquals("mark at " + x + "," + y, 0, game.reachMap[x][y]);
                } else {
                    all.append(game.reachMap[x][y]).append(y == size - 1 ? "/" : " ");
                }
            }
        }
        return all.toString();
    }

    /**
     * Each path element is a short[] holding column and row, written as "x,y" with spaces between
     * the cells.
     */
    private static String cells(Vector<?> path) {
        StringBuilder all = new StringBuilder();
        for (Object cell : path) {
            all.append(((short[]) cell)[0]).append(',').append(((short[]) cell)[1]).append(' ');
        }
        return all.toString().trim();
    }

    /** Presses fire and lists the tiles the unit stands on until the menu after moving is due. */
    private static List<String> fireAndTrack(Unit unit) throws Exception {
        // Uses microemu's DisplayAccess to send the press and the release separately, holding FIRE
        // for about 150 ms while the walk starts. Polling every 5 ms records each new tile once
        // until board state 3 or ten seconds have passed.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        List<String> walked = new ArrayList<String>();
        display.keyPressed(Emulator.FIRE);
        long start = System.currentTimeMillis();
        boolean released = false;
        while (state() != 3 && System.currentTimeMillis() - start < 10000) {
            String tile = unit.tileX + "," + unit.tileY;
            if (walked.isEmpty() || !walked.get(walked.size() - 1).equals(tile)) {
                walked.add(tile);
            }
            if (!released && System.currentTimeMillis() - start > 150) {
                display.keyReleased(Emulator.FIRE);
                released = true;
            }
            Thread.sleep(5);
        }
        if (!released) {
            display.keyReleased(Emulator.FIRE);
        }
        return walked;
    }

    /** The numbers the game draws with its digit font on one paint of the board, one word a run. */
    private static List<String> paintedNumbers() throws Exception {
        // charIndexMap gives, for the character '+' + i, the font frame that draws it, or a
        // negative value if there is none. The loop inverts it, so chars[frame] is the character
        // that the frame draws.
        byte[] glyphs = (byte[]) Emulator.field(GameCanvas.class, null, "charIndexMap");
        final char[] chars = new char[16];
        for (int i = 0; i < glyphs.length; i++) {
            if (glyphs[i] >= 0) {
                chars[glyphs[i]] = (char) ('+' + i);
            }
        }
        final Thread me = Thread.currentThread();
        final List<String> words = new ArrayList<String>();
        final int[] last = {-100, -100};
        Sprite font = GameCanvas.numberFont;
        // Swaps in a font that records draws made from this thread only, so frames the game loop
        // draws meanwhile still paint normally. A glyph exactly one cellWidth right of the
        // previous one, on the same row, extends the current word; any other position starts a new
        // word. The finally block restores the real font even if the paint throws.
        GameCanvas.numberFont = new Sprite(font) {
            public void draw(Graphics g, int x, int y) {
                if (Thread.currentThread() != me) {
                    super.draw(g, x, y);
                    return;
                }
                if (x == last[0] + cellWidth && y == last[1]) {
                    words.set(words.size() - 1, words.get(words.size() - 1) + chars[frameIndex]);
                } else {
                    words.add("" + chars[frameIndex]);
                }
                last[0] = x;
                last[1] = y;
            }
        };
        try {
            // Paints one frame onto a 240 by 320 off-screen image, only to collect the numbers
            // drawn.
            game.paint(Image.createImage(240, 320).getGraphics());
        } finally {
            GameCanvas.numberFont = font;
        }
        return words;
    }

    @Test
    public void a_cursorFindsTheKingAndTheRangeKeyShowsItsReach() throws Exception {
        // Starts from the cursor at 2,2; '9' then jumps it to the king at 1,1.
        press(Emulator.RIGHT);
        press(Emulator.DOWN);
        assertEquals("2,2", game.cursorCol + "," + game.cursorRow);
        press('9');
        assertEquals("1,1", game.cursorCol + "," + game.cursorRow);
        // '0' shows the king's reach. Column 0 of the result reads 127 2 2 1 127 0 from row 0
        // down, and pressing '0' again clears all the marks.
        press('0');
        // Points left from the castle: the village and road cost 1, hills 2; 127 is the attack
        // reach one cell beyond.
        assertEquals("127 2 2 1 127 0/2 4 3 2 127 0/2 3 2 127 0 0/1 2 127 0 0 0/127 1 127 0 0 0/0 127 0 0 0 0/",
                marks(6));
        press('0');
        assertEquals("0 0 0/0 0 0/0 0 0/", marks(3));
    }

    @Test
    public void b_movedUnitWalksTheCheapestPathAndCancelPutsItBack() throws Exception {
        // With no enemy in reach, the unit menu offers only two entries, and strings[35] starts
        // the move. The marks are those of the reach view without the attack cells.
        pick(GameCanvas.strings[35], GameCanvas.strings[37], GameCanvas.strings[35]);
        waitForState(1);
        assertEquals("0 2 2 1 0/2 4 3 2 0/2 3 2 0 0/1 2 0 0 0/0 1 0 0 0/", marks(5));
        press(Emulator.DOWN);
        press(Emulator.LEFT);
        press(Emulator.LEFT);
        assertEquals("0,2", game.cursorCol + "," + game.cursorRow);
        // Through the village (3 left), not over the hills at 0,1 (2 left).
        assertEquals("1,1 1,2 0,2", cells((Vector<?>) Emulator.field(GameScreen.class, game, "movePath")));

        // The walk goes from the castle through 1,2 to 0,2, the same cells the stored movePath
        // lists.
        assertEquals(Arrays.asList("1,1", "1,2", "0,2"), fireAndTrack(king));
        waitForMenuAfterMoving();
        // After the walk, the menu offers only strings[38].
        assertArrayEquals(new String[] {GameCanvas.strings[38]}, Emulator.labels());

        // The first right soft key undoes the walk: the king is back on 1,1, which again shows 4
        // points left. The second leaves moving, with the cursor on the king, its state 0 and
        // every mark cleared.
        press(Emulator.RIGHT_SOFT);
        waitForState(1);
        assertEquals("1,1", king.tileX + "," + king.tileY);
        assertEquals(4, game.reachMap[1][1]);
        press(Emulator.RIGHT_SOFT);
        waitForState(0);
        assertEquals("1,1 0", game.cursorCol + "," + game.cursorRow + " " + king.state);
        assertEquals("0 0/0 0/", marks(2));
    }

    @Test
    public void c_attackCyclesTargetsForecastsAndTheDefenderStrikesBack() throws Exception {
        // Puts two enemy units next to the king, at 2,1 and 1,2, so the attack has two targets to
        // cycle through.
        soldier = Unit.spawn((byte) 0, (byte) 1, 2, 1);
        Unit catapult = Unit.spawn((byte) 8, (byte) 1, 1, 2);
        // With targets in reach, the menu gains strings[36], which starts the attack on the first
        // target, 1,2.
        pick(GameCanvas.strings[36], GameCanvas.strings[37], GameCanvas.strings[36], GameCanvas.strings[35]);
        waitForState(4);
        // Per side: attack range, defence with terrain, energy; the HUD ends with the cell's
        // defence bonus. A catapult cannot strike back at 1 cell, so it shows 0-0.
        assertEquals("1,2", game.cursorCol + "," + game.cursorRow);
        assertEquals(Arrays.asList(".15", "55-65", "0-0", "45", "25", "100", "100"), paintedNumbers());
        // DOWN and UP each step to the other target; with only two targets, each press alternates
        // between 1,2 and 2,1.
        press(Emulator.DOWN);
        assertEquals("2,1", game.cursorCol + "," + game.cursorRow);
        assertEquals(Arrays.asList(".0", "55-65", "50-55", "45", "5", "100", "100"), paintedNumbers());
        press(Emulator.DOWN);
        assertEquals("1,2", game.cursorCol + "," + game.cursorRow);
        press(Emulator.UP);
        assertEquals("2,1", game.cursorCol + "," + game.cursorRow);
        // Cancel goes back to the menu; attack again starts at the first target.
        press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the menu again", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return game.engine.state == 2 && state() == 0;
            }
        });
        // Cancel returns to the unit menu with the attack entry still selected, and choosing it
        // again starts over at 1,2.
        assertEquals(GameCanvas.strings[36], Emulator.labels()[Panel.focusedPanel.selectedIndex]);
        press(Emulator.FIRE);
        waitForState(4);
        assertEquals("1,2", game.cursorCol + "," + game.cursorRow);
        press(Emulator.UP);

        press(Emulator.FIRE);
        Emulator.waitFor("the battle's end", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return state() == 0 && king.state == Unit.STATE_DONE;
            }
        });
        // King 55..64 against soldier 5 on the road; the soldier's 50..54 against king 20 plus
        // castle 25, scaled by the energy it has left.
        int damage = 100 - soldier.energy;
        int back = 100 - king.energy;
        // Damage is the energy the soldier lost, and back is the king's. The strike-back bounds
        // scale 5 to 9 by the soldier's remaining energy; with 45 left, for example, back must lie
        // between 2 and 4.
        assertTrue("damage " + damage, damage >= 50 && damage <= 59);
        assertTrue("strike back " + back, back >= 5 * soldier.energy / 100 && back <= 9 * soldier.energy / 100 && back > 0);
        // Experience is 110 per point dealt for the king and 140 per point dealt for the soldier,
        // so 55 damage gives the king 6050.
        assertEquals(110 * damage, king.experience);
        assertEquals(140 * back, soldier.experience);
        assertEquals(100, catapult.energy);
    }

    @Test
    public void d_killLeavesAGraveAndExperienceRaisesALevel() throws Exception {
        // As at the start of the king's next turn; one point short of a level.
        king.state = Unit.STATE_IDLE;
        // One point short of the upgrade cost; the kill of a 1-energy soldier adds 110, and the
        // level-up leaves 110 - 1 = 109.
        king.experience = king.getUpgradeCost() - 1;
        soldier.energy = 1;
        int energy = king.energy;
        pick(GameCanvas.strings[36], GameCanvas.strings[37], GameCanvas.strings[36], GameCanvas.strings[35]);
        waitForState(4);
        press(Emulator.DOWN);
        press(Emulator.FIRE);
        Emulator.waitFor("the soldier's grave", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return soldier.state == Unit.STATE_GRAVE && state() == 0;
            }
        });
        // The dead soldier no longer counts as a piece on 2,1, but it can still be found there as
        // a grave.
        assertNull(game.findPieceAt(2, 1, Unit.MODE_ANY));
        assertSame(soldier, game.findPieceAt(2, 1, Unit.MODE_GRAVE));
        // The king's energy is unchanged, since the dead soldier does not strike back.
        assertEquals("no strike back from the dead", energy, king.energy);
        assertEquals(1, king.level);
        // The king's attack range and defence after reaching level 1.
        assertEquals("57 67 22", king.attackMin + " " + king.attackMax + " " + king.defense);
        assertEquals(110 - 1, king.experience);
    }

    @Test
    public void e_waitEndsTheMoveWhereTheUnitStands() throws Exception {
        // The king is set back to idle by hand, and '9' puts the cursor on it at 1,1.
        king.state = Unit.STATE_IDLE;
        press('9');
        // The soldier is dead but the catapult still stands at 1,2, so the menu offers three
        // entries again.
        pick(GameCanvas.strings[35], GameCanvas.strings[37], GameCanvas.strings[36], GameCanvas.strings[35]);
        waitForState(1);
        press(Emulator.RIGHT);
        press(Emulator.UP);
        press(Emulator.FIRE);
        waitForMenuAfterMoving();
        // After the walk to 2,0, the only entry is strings[38]; choosing it leaves the king there
        // in the done state and clears the marks.
        assertArrayEquals(new String[] {GameCanvas.strings[38]}, Emulator.labels());
        press(Emulator.FIRE);
        waitForState(0);
        assertEquals("2,0 " + Unit.STATE_DONE, king.tileX + "," + king.tileY + " " + king.state);
        assertEquals("0 0 0/0 0 0/0 0 0/", marks(3));
    }
}
