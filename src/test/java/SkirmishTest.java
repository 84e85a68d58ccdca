/*
 * Walks the skirmish setup from the title ring: BeforeClass opens the map list, a checks the
 * locked maps and the warning for a one-team setup, and b starts the game from the setup panel
 * that a leaves open. b therefore depends on running after a.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Skirmish from the title ring: the map list, the preview, the side setup, then the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkirmishTest {
    @BeforeClass
    public static void toSetup() throws Exception {
        Emulator.toTitle();
        Emulator.choose(GameCanvas.strings[6]);
    }

    private static void pressAndWait(int key) throws Exception {
        Emulator.press(key);
        Thread.sleep(400);
    }

    @Test
    public void a_mapListMarksLockedMapsAndWarnsOfOneTeam() throws Exception {
        // Only the first map is open; the seven others all show strings[31].
        String locked = GameCanvas.strings[31];
        assertArrayEquals(new String[] {GameCanvas.strings[83], locked, locked, locked, locked, locked, locked, locked},
                Emulator.labels());
        // FIRE on a locked map keeps the map list, kind 3, in front.
        pressAndWait(Emulator.DOWN);
        pressAndWait(Emulator.FIRE);
        assertEquals(3, Panel.focusedPanel.kind);
        pressAndWait(Emulator.UP);
        pressAndWait(Emulator.FIRE);
        assertEquals("map preview", 10, Panel.focusedPanel.kind);
        pressAndWait(Emulator.FIRE);
        assertEquals("side setup", 12, Panel.focusedPanel.kind);
        // Side 1 joins team 2, which side 2 is on: one team is not enough.
        pressAndWait(Emulator.DOWN);
        pressAndWait(Emulator.RIGHT);
        pressAndWait(Emulator.FIRE);
        // Only the first 20 characters of the warning are compared.
        assertEquals(GameCanvas.strings[28].substring(0, 20), Emulator.labels()[0].substring(0, 20));
        // The warning closes without a key press. LEFT then undoes the RIGHT, so the setup is
        // valid again when b confirms it.
        Emulator.waitFor("the warning to close", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Panel.focusedPanel.kind == 12;
            }
        });
        pressAndWait(Emulator.LEFT);
    }

    @Test
    public void b_gameStartsWithTheSetup() throws Exception {
        pressAndWait(Emulator.FIRE);
        GameScreen game = Panel.game;
        Emulator.waitFor("the skirmish board", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Panel.game.screenMode == 1;
            }
        });
        assertEquals(1, game.mode);
        // The new game takes mode 1 and team control {1, 1, 0, 0} from the setup. Team 0's funds
        // equal dataValues[0], and the private unitLimit equals dataBlob[0].
        assertArrayEquals(new byte[] {1, 1, 0, 0}, game.teamControl);
        assertEquals(GameCanvas.dataValues[0], game.teamFunds[0]);
        assertEquals((int) GameCanvas.dataBlob[0], Emulator.field(GameScreen.class, game, "unitLimit"));
    }
}
