/*
 * Tests the Unit rules directly on a started skirmish: the attack formula and its clamps, bonuses
 * from type, terrain and flags, levelling from experience, movement fills by type and side,
 * blocking by enemies, strike-back reach and the catapult's ring range. Most units are built off
 * the board so they block nothing. The two that are placed are removed in a finally block. Grids
 * are sized from the board and indexed [x][y].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The unit rules moving and attacking rest on, checked on units made with Unit.spawn on the first
 * skirmish map (blob.txt has the values). Cells named x,y: 0,2 0,3 2,2 grass, 2,3 3,3 forest,
 * 2,4 2,5 water, 1,0 hills, 0,0 mountain.
 */
public class UnitRulesTest {
    private static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.toSkirmish();
    }

    /** A unit off the board: it is not in activeSprites, so it blocks nothing. */
    private static Unit unit(int type, int team, int x, int y) {
        return Unit.spawn((byte) type, (byte) team, x, y, false);
    }

    /**
     * Experience gained per point of damage: the attack test expects experience equal to this sum
     * times the damage dealt.
     */
    private static int stats(Unit unit) {
        return unit.attackMin + unit.attackMax + unit.defense;
    }

    /** Points left at each cell after a fill of the given points from x,y. */
    private static byte[][] reach(int type, int team, int x, int y, int points) {
        // Cells the fill never reaches stay 0, which the tests read as unreachable.
        byte[][] grid = new byte[game.boardWidth][game.boardHeight];
        Unit.floodFill(grid, x, y, points, -1, (byte) type, (byte) team, false);
        return grid;
    }

    @Test
    public void attackIsTheRollPlusBonusLessDefenceScaledByEnergyAndClamped() throws Exception {
        Unit archer = unit(1, 0, 0, 3);
        archer.attackMin = 60;
        archer.attackMax = 61; // the roll is always 60
        Unit wyvern = unit(6, 1, 0, 2);
        wyvern.defense = 10;
        // 60 + 15 (archer against a flyer) - (10 + 5 on grass)
        assertEquals(60, archer.attack(wyvern));
        // The wyvern starts at 100 energy; after taking 60 it has 100 - 60 = 40 left.
        assertEquals(40, wyvern.energy);
        // 60 damage times the wyvern's attackMin + attackMax + defense.
        assertEquals(stats(wyvern) * 60, archer.experience);
        // At half energy the same 60 is halved to 30, leaving the wyvern with 10.
        archer.energy = 50;
        assertEquals(30, archer.attack(wyvern));
        assertEquals(10, wyvern.energy);
        // At full energy the hit would be 60, but it is capped at the 10 energy the wyvern has
        // left.
        archer.energy = 100;
        assertEquals("no more than the energy left", 10, archer.attack(wyvern));
        assertEquals(0, wyvern.energy);
        wyvern.energy = 100;
        // 60 + 15 - (80 + 5) = -10, which is clamped to 0, so there is no damage and no
        // experience.
        wyvern.defense = 80;
        int experience = archer.experience;
        assertEquals("never below 0", 0, archer.attack(wyvern));
        assertEquals(100, wyvern.energy);
        assertEquals(experience, archer.experience);
    }

    @Test
    public void bonusesComeFromTypesTerrainAndFlags() throws Exception {
        Unit soldier = unit(0, 0, 0, 2);
        // Type 1 against type 6 and type 4 against type 10 each get 15; against a soldier both get
        // 0.
        assertEquals(15, unit(1, 0, 0, 3).getAttackBonus(unit(6, 1, 0, 2)));
        assertEquals(0, unit(1, 0, 0, 3).getAttackBonus(soldier));
        assertEquals(15, unit(4, 0, 0, 3).getAttackBonus(unit(10, 1, 0, 2)));
        assertEquals(0, unit(4, 0, 0, 3).getAttackBonus(soldier));
        assertEquals("grass", 5, soldier.getDefenseBonus());
        Unit swimmer = unit(2, 0, 2, 4);
        assertEquals("lizardman in water", "10 15", swimmer.getAttackBonus(null) + " " + swimmer.getDefenseBonus());
        Unit wader = unit(0, 0, 2, 4);
        assertEquals("soldier in water", "0 0", wader.getAttackBonus(null) + " " + wader.getDefenseBonus());
        // Poison (flag 1) takes 10 from both, the aura (flag 2) adds 10 to attack; neither stacks.
        soldier.addFlag((byte) 1);
        // Adding the flag twice counts once: attack is -10, not -20, and defence is 5 - 10 = -5.
        soldier.addFlag((byte) 1);
        assertEquals("-10 -5", soldier.getAttackBonus(null) + " " + soldier.getDefenseBonus());
        // The aura's +10 lifts the attack back to 0.
        soldier.addFlag((byte) 2);
        assertEquals("0 -5", soldier.getAttackBonus(null) + " " + soldier.getDefenseBonus());
        // Without poison only the aura remains: attack 10, and the grass defence is back to 5.
        soldier.removeFlag((byte) 1);
        assertEquals("10 5", soldier.getAttackBonus(null) + " " + soldier.getDefenseBonus());
    }

    @Test
    public void experienceBuysLevelsUpToNine() throws Exception {
        Unit soldier = unit(0, 0, 0, 2);
        // Integer division: 22000 / 3 = 7333.
        assertEquals(110 * 200 / 3, soldier.getUpgradeCost());
        soldier.experience = soldier.getUpgradeCost() - 1;
        assertFalse(soldier.tryLevelUp());
        assertEquals(0, soldier.level);
        // 7332 + 6 = 7338; the level costs 7333, leaving the 5 checked below.
        soldier.experience += 6;
        assertTrue(soldier.tryLevelUp());
        assertEquals("1 52 57 7 5", soldier.level + " " + soldier.attackMin + " " + soldier.attackMax + " "
                + soldier.defense + " " + soldier.experience);
        // 116 is 52 + 57 + 7, the stat sum after the level.
        assertEquals(116 * 200 / 3, soldier.getUpgradeCost());
        // From level 8, enough experience buys one level to 9, and then no further level is
        // possible.
        soldier.setLevel((byte) 8);
        soldier.experience = 1000000;
        assertTrue(soldier.tryLevelUp());
        assertEquals(9, soldier.level);
        assertFalse(soldier.tryLevelUp());
        assertEquals(9, soldier.level);
    }

    @Test
    public void movementPaysTerrainCostsByTypeAndSide() throws Exception {
        // A soldier of a human side (team 0) has 4 points: grass 1, forest 2, water 3.
        byte[][] grid = new byte[game.boardWidth][game.boardHeight];
        // Start cell keeps 4; grass 2,2 leaves 3, forest 3,3 leaves 2, water 2,4 leaves 1, and 2,5
        // cannot be paid, so it stays 0.
        unit(0, 0, 2, 3).markMovable(grid);
        assertEquals("4 3 2 1 0", grid[2][3] + " " + grid[2][2] + " " + grid[3][3] + " " + grid[2][4] + " " + grid[2][5]);
        assertEquals("computer side: no water", 0, reach(0, 2, 2, 3, 4)[2][4]);
        grid = reach(2, 2, 2, 3, 4);
        // Each water cell costs 1: 4 - 1 = 3, then 3 - 1 = 2.
        assertEquals("lizardman: water costs 1", "3 2", grid[2][4] + " " + grid[2][5]);
        grid = reach(6, 0, 2, 3, 4);
        assertEquals("wyvern: all cost 1", "3 3 2", grid[3][3] + " " + grid[2][4] + " " + grid[2][5]);
        // From hills 1,0 with 10 points, the mountain costs 3: 10 - 3 = 7.
        assertEquals("soldier: mountain costs 3", 7, reach(0, 0, 1, 0, 10)[0][0]);
        assertEquals("crystal: no mountains", 0, reach(11, 0, 1, 0, 10)[0][0]);
    }

    @Test
    public void enemiesBlockTheWayAndAlliesDoNot() throws Exception {
        // These two are placed on the board so they take part in the fill; the finally block
        // removes them so later tests see an empty board.
        Unit enemy = Unit.spawn((byte) 0, (byte) 1, 2, 2);
        Unit ally = Unit.spawn((byte) 0, (byte) 0, 1, 3);
        try {
            // A wyvern, so every cell costs 1; 2,1 is two cells away, four around the enemy.
            byte[][] grid = reach(6, 0, 2, 3, 6);
            // The enemy's cell stays 0; the ally's cell 1,3 is entered (5) and passed through to
            // 0,3 (4); 2,1 needs four steps around the enemy, leaving 6 - 4 = 2.
            assertEquals("0 5 4 2", grid[2][2] + " " + grid[1][3] + " " + grid[0][3] + " " + grid[2][1]);
        } finally {
            enemy.removeFromWorld();
            ally.removeFromWorld();
        }
    }

    @Test
    public void onlyLivingRangeOneUnitsStrikeBackOneCellAway() throws Exception {
        Unit soldier = unit(0, 0, 2, 3);
        assertTrue(soldier.canAttackAt(2, 2));
        assertFalse("diagonal", soldier.canAttackAt(3, 4));
        assertFalse("two cells", soldier.canAttackAt(2, 5));
        assertFalse("catapult", unit(8, 0, 2, 3).canAttackAt(2, 2));
        soldier.energy = 0;
        assertFalse("no energy", soldier.canAttackAt(2, 2));
        soldier.energy = 100;
        soldier.state = Unit.STATE_DISABLED;
        assertFalse("dead", soldier.canAttackAt(2, 2));
    }

    @Test
    public void catapultReachesTwoToFourCellsFromWhereItStands() throws Exception {
        byte[][] grid = new byte[game.boardWidth][game.boardHeight];
        // From 5,6, cells at distances 0, 1 and 5 stay unmarked, and cells at distances 2 to 4 get
        // 127.
        unit(8, 0, 5, 6).markRange(grid);
        assertEquals("0 0 127 127 127 0", grid[5][6] + " " + grid[5][7] + " " + grid[5][8] + " " + grid[9][6] + " "
                + grid[5][10] + " " + grid[5][11]);
        // Rings at distance 2, 3 and 4 hold 8, 12 and 16 cells.
        assertEquals(8 + 12 + 16, count(grid));
        grid = new byte[game.boardWidth][game.boardHeight];
        unit(8, 0, 11, 0).markRange(grid);
        // In the corner each ring of distance d keeps d + 1 cells on the board: 3 + 4 + 5.
        assertEquals("clipped at the corner", 3 + 4 + 5, count(grid));
    }

    private static int count(byte[][] grid) {
        int marked = 0;
        for (byte[] row : grid) {
            for (byte cell : row) {
                // Any value other than 127 or 0 adds 1000, so a stray mark breaks the exact count.
                marked += cell == 127 ? 1 : cell == 0 ? 0 : 1000;
            }
        }
        return marked;
    }
}
