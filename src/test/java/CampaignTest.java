import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The campaign: a new game, its level script, winning a level, and the level list it unlocks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    private static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.toTitle();
        game = Panel.game;
    }

    private static String levelText(int index) throws Exception {
        return ((String[]) Emulator.field(GameScreen.class, game, "levelTexts"))[index].substring(0, 20);
    }

    private static void waitForPanel(final int kind, final String start) throws Exception {
        Emulator.waitFor("panel kind " + kind + " showing " + start, new Emulator.Condition() {
            public boolean holds() {
                return game.engine.state == 2 && Panel.focusedPanel.kind == kind && Emulator.text().startsWith(start);
            }
        });
    }

    /** Skips the level's story text, then waits for its name. */
    private static void waitForLevel(final int index) throws Exception {
        Emulator.waitFor("the story of level " + (index + 1), new Emulator.Condition() {
            public boolean holds() {
                return game.levelIndex == index && game.screenMode == 2;
            }
        });
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("level " + (index + 1), new Emulator.Condition() {
            public boolean holds() {
                return game.levelIndex == index && Panel.focusedPanel.kind == 2
                        && Emulator.text().startsWith(GameCanvas.strings[91 + index]);
            }
        });
    }

    /**
     * Goes through level 2's messages and objective to the board, where the player moves; tells
     * whether the view was on the dwarf at (10,4) during his message.
     */
    private static boolean toPlay() throws Exception {
        boolean looked = false;
        for (int i = 0; !(game.engine.state == 1 && (Boolean) Emulator.field(GameScreen.class, game, "inputEnabled")); i++) {
            assertTrue("the board never waits for the player", i < 100);
            if (game.engine.state == 2 && Panel.focusedPanel.kind == 9 && Emulator.text().startsWith(levelText(3))) {
                looked = game.cursorCol == 10 && game.cursorRow == 4 && game.cameraX < 0;
            }
            if (game.engine.state == 2) {
                Emulator.press(Panel.focusedPanel.kind == 9 ? Emulator.RIGHT_SOFT : Emulator.LEFT_SOFT);
            }
            Thread.sleep(300);
        }
        return looked;
    }

    @Test
    public void a_newGameShowsTheLevelItsScriptAndTheBoard() throws Exception {
        Emulator.choose(GameCanvas.strings[GameCanvas.dataValues[72]]);
        waitForLevel(0);
        // The script brings in the king, a soldier and an archer, then speaks twice.
        waitForPanel(9, levelText(2));
        assertEquals(3, game.activeSprites.size());
        Emulator.press(Emulator.RIGHT_SOFT);
        waitForPanel(9, levelText(3));
        Emulator.press(Emulator.RIGHT_SOFT);
        waitForPanel(2, levelText(0));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the board", new Emulator.Condition() {
            public boolean holds() {
                return game.engine.state == 1;
            }
        });
        assertEquals(0, game.mode);
        assertEquals(7, game.scriptStep);
    }

    @Test
    public void b_winningUnlocksAndStartsTheNextLevel() throws Exception {
        Method win = GameScreen.class.getDeclaredMethod("winLevel");
        win.setAccessible(true);
        win.invoke(game);
        waitForLevel(1);
        assertEquals(1, game.engine.loadRecord("settings", 1)[0]);
    }

    @Test
    public void c_logPagesThenTheLevelListOffersTheUnlockedLevels() throws Exception {
        // The script turns the view to the dwarf at (10,4) before his message.
        assertTrue("the view never turned to the dwarf", toPlay());
        // The game menu's log pages show the level's messages so far, the newest first.
        game.setCursor(0, 0);
        Emulator.press(Emulator.LEFT_SOFT);
        waitForPanel(3, game.labels[0]);
        Emulator.choose(GameCanvas.strings[47]);
        int shown = (Integer) Emulator.field(GameScreen.class, game, "levelTextIndex");
        waitForPanel(2, levelText(shown));
        Emulator.press(Emulator.LEFT);
        waitForPanel(2, levelText(shown - 1));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.LEFT_SOFT);
        waitForPanel(3, game.labels[0]);
        Emulator.choose(GameCanvas.strings[34]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the title ring", new Emulator.Condition() {
            public boolean holds() {
                return Panel.focusedPanel.kind == 0;
            }
        });
        Emulator.choose(GameCanvas.strings[3]);
        assertArrayEquals(new String[] {"1. " + GameCanvas.strings[91], "2. " + GameCanvas.strings[92]}, Emulator.labels());
        Emulator.choose("2. " + GameCanvas.strings[92]);
        waitForLevel(1);
    }

    @Test
    public void d_losingTheKingEndsTheLevel() throws Exception {
        toPlay();
        // King Aldric falls: the script's check ends the level and returns to the title.
        game.kings[0].state = Unit.STATE_GRAVE;
        Emulator.waitFor("the title ring", new Emulator.Condition() {
            public boolean holds() {
                return Panel.focusedPanel.kind == 0;
            }
        });
        assertEquals(1, game.engine.loadRecord("settings", 1)[0]);
    }
}
