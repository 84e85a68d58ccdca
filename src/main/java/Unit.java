/*
 * Represents one board piece: a Sprite placed at tile × 24 pixels whose stats, ranges, movement
 * points and abilities come from GameCanvas tables indexed by its type. Units are created through
 * spawn, which registers special types with the shared static world. Turn logic then calls
 * markMovable or markRange to fill a grid, findPath or moveTo to build a cell path, update to
 * slide along it, and attack and finishAction to resolve the move. findPath reads world.reachMap,
 * so that grid must already hold a fill from the start cell. Every method first compares stampA or
 * stampB with an entry of ConfigTable.stamps and returns null, 0, false or nothing when they
 * differ.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite
{

    /**
     * Pixels moved per update along a path. update advances to the next cell only when the offset
     * equals that cell's pixel position exactly, so this value must divide 24 evenly; 6 takes four
     * updates per cell.
     */
    public static byte moveStep = 6;
    /**
     * Shared screen read by every unit. It must be assigned before the first spawn, because the
     * constructor reads world.unitSprites.
     */
    public static GameScreen world;
    public short level;
    /**
     * Earned in attack and spent by tryLevelUp.
     */
    public int experience;
    /**
     * Cells of the current move as short[2] {x, y} entries, with the start tile as element 0; null
     * after arrival.
     */
    private Vector path;
    /**
     * Index of the next cell to reach; moveTo sets it to 1 so the start tile is skipped.
     */
    private short pathIndex;
    /**
     * world.clock value at the last idle animation step.
     */
    private long lastUpdateTime;
    public byte type;
    public static final byte[] typeSpriteIds;
    public byte team;
    /**
     * Board cell of the unit. It matches offsetX and offsetY (pixels = tile × 24), except
     * mid-move, when update changes it only as each cell is reached.
     */
    public short tileX;
    public short tileY;
    /**
     * Final cell given to moveTo, after any shift to a free neighbour.
     */
    public int targetX;
    public int targetY;
    public int attackMin;
    public int attackMax;
    public int defense;
    /**
     * Starts at 100 in spawn and never drops below 0 in attack; it scales damage and strength as a
     * percent and is what the health bar shows.
     */
    public int energy;
    /**
     * Modes for findUnitsInRange and world.findPieceAt.
     */
    public static byte MODE_ANY = 0x0;
    public static byte MODE_GRAVE = 0x1;
    public static byte MODE_ALLY = 0x2;
    /**
     * STATE_MOVING makes update follow path; STATE_DISABLED hides the unit in render and
     * renderHealthBar and makes canAttackAt false.
     */
    public static byte STATE_IDLE = 0x0;
    public static byte STATE_MOVING = 0x1;
    public static byte STATE_DONE = 0x2;
    public static byte STATE_GRAVE = 0x3;
    public static byte STATE_DISABLED = 0x4;
    public byte state;
    /**
     * Bit set read by recalcModifiers: bit 1 gives −10 attack and −10 defence, and bit 2 gives +10
     * attack.
     */
    public byte flags;
    /**
     * Rebuilt from flags by recalcModifiers and changed nowhere else.
     */
    private short attackBonus;
    private short defenseBonus;
    /**
     * startShake sets this. update then flips shakeFlip on each call until shakeDuration clock
     * units have passed since shakeStart, and render jitters the drawing meanwhile.
     */
    private boolean shaking;
    private boolean shakeFlip;
    private int shakeDuration;
    private long shakeStart;
    public byte removalCountdown;
    /**
     * world.currentPlayer at the time flag 1 was last added.
     */
    public byte flaggedBy;
    /**
     * A unit that follows this one: while moving, update sends it to this unit's tile whenever
     * this unit sits exactly on a cell.
     */
    public Unit target;
    public static final byte[] markerSpriteIds;
    public byte subType;
    /**
     * Position in world.kingSlots[team] for type 9 units, handed out in spawn order per team.
     */
    public int slotIndex;
    public int assignedStrength;
    /**
     * Direction 0–3 set by updateFacing; the frames for a direction are facing × 2 and facing × 2
     * + 1.
     */
    private byte facing;
    public byte scriptGroup;
    /**
     * stampA is compared with ConfigTable.stamps[18] and stampB with stamps[19] at the start of
     * each method.
     */
    public static int stampA = 0x40e7;
    public static int stampB = 0xa74;

    /**
     * Builds the sprite from world.unitSprites for the type and places it at pixel (x × 24, y ×
     * 24). setLevel(0) loads the base stats. Only spawn calls this constructor.
     */
    private Unit(byte unitType, int x, int y, boolean addToSprites)
    {
        super(world.unitSprites[unitType]);
        scriptGroup = -1;
        shakeFlip = true;
        type = unitType;
        state = STATE_IDLE;
        tileX = (short)x;
        tileY = (short)y;
        super.setPosition(x * 24, y * 24);
        setLevel((byte)0);
        if(addToSprites)
            world.activeSprites.addElement(this);
    }

    /**
     * Each stat is the type's base value from dataBlob plus 2 per level. For example, a type with
     * base attackMin 5 gets 5 + 6 = 11 at level 3. Experience is left untouched.
     */
    public void setLevel(byte newLevel)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        level = newLevel;
        attackMin = newLevel * 2 + GameCanvas.dataBlob[110 + type];
        attackMax = newLevel * 2 + GameCanvas.dataBlob[122 + type];
        defense = newLevel * 2 + GameCanvas.dataBlob[134 + type];
    }

    /**
     * The duration is measured against world.clock, and a new call restarts the timer.
     */
    public void startShake(int shakeTime)
    {
        if(stampB != ConfigTable.stamps[19])
            return;
        shaking = true;
        shakeStart = world.clock;
        shakeDuration = shakeTime;
    }

    /**
     * Convenience form that adds the new unit to activeSprites.
     */
    public static Unit spawn(byte unitType, byte unitTeam, int x, int y)
    {
        if(stampA != ConfigTable.stamps[18])
            return null;
        return spawn(unitType, unitTeam, x, y, true);
    }

    /**
     * Creates a unit with energy 100 and gives some types world-wide roles. Type 9 gets subtype 1
     * and a kingSlots entry. Type 11 becomes world.crystal, so a later type 11 spawn replaces the
     * earlier one.
     */
    public static Unit spawn(byte unitType, byte unitTeam, int x, int y, boolean addToSprites)
    {
        if(stampA != ConfigTable.stamps[18])
            return null;
        Unit unit = new Unit(unitType, x, y, addToSprites);
        unit.type = unitType;
        unit.team = unitTeam;
        unit.energy = 100;
        // Scripted case for mode 0, level index 1: a type 3 unit spawned before script step 12
        // joins team 0, and one spawned before step 30 starts at energy 25 instead of 100.
        if(unitType == 3 && world.mode == 0 && world.levelIndex == 1)
        {
            if(world.scriptStep < 12)
                unit.team = 0;
            if(world.scriptStep < 30)
                unit.energy = 25;
        }
        if(unitType == 9)
        {
            // Team is already set above; setSubType relies on it for the kings check.
            unit.setSubType(1);
            // Slot is taken before the count is incremented, so slots run 0, 1, 2 per team. The
            // count must stay within the kingSlots row length.
            unit.slotIndex = world.slotCounts[unitTeam];
            world.kingSlots[unitTeam][unit.slotIndex] = unit;
            world.slotCounts[unitTeam]++;
        }
        if(unitType == 11)
            world.crystal = unit;
        return unit;
    }

    /**
     * Takes the unit out of activeSprites only; its fields and world references such as kingSlots
     * or crystal are left as they were.
     */
    public void removeFromWorld()
    {
        if(stampB != ConfigTable.stamps[19])
            return;
        world.activeSprites.removeElement(this);
    }

    public void setSubType(int newSubType)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        subType = (byte)newSubType;
        // The frames come from world.markers for the subtype (the side); copyFrom also copies
        // the offset, so the tile position is set again below.
        copyFrom(world.markers[newSubType]);
        super.setPosition(tileX * 24, tileY * 24);
        // In mode 0, subtypes 2 and 3 become world.cannon and world.ghostPiece, and a team-0 unit
        // given any subtype fills kings[0] while it is empty.
        if(world.mode == 0)
        {
            switch(newSubType)
            {
            case 2:
                world.cannon = this;
                break;

            case 3:
                world.ghostPiece = this;
                break;
            }
            if(team == 0 && world.kings[0] == null)
                world.kings[0] = this;
        }
    }

    /**
     * Type 9 units are named by subtype from strings 69 onward; all other units are named by type
     * from strings 99 onward.
     */
    public String getName()
    {
        if(stampB != ConfigTable.stamps[19])
            return null;
        if(type == 9)
            return GameCanvas.strings[69 + subType];
        else
            return GameCanvas.strings[99 + type];
    }

    /**
     * Uses the current tile for the terrain part of the bonus.
     */
    public int getAttackBonus(Unit defender)
    {
        if(stampB != ConfigTable.stamps[19])
            return 0;
        return calcAttackBonus(defender, tileX, tileY);
    }

    /**
     * Sums four parts: the flag bonus; +15 when this unit has ability 64 and the defender has
     * ability 1; +15 for type 4 against type 10; and +10 when this unit has ability 2 and cell (x,
     * y) has style 5. For example, flag 2 (+10) on a style 5 cell with ability 2 (+10) gives 20. A
     * null defender skips the two defender terms.
     */
    private int calcAttackBonus(Unit defender, int x, int y)
    {
        if(stampA != ConfigTable.stamps[18])
            return 0;
        int bonus = attackBonus;
        if(defender != null)
        {
            if(hasAbility((short)64) && defender.hasAbility((short)1))
                bonus += 15;
            if(type == 4 && defender.type == 10)
                bonus += 15;
        }
        if(hasAbility((short)2) && world.cellStyle(x, y) == 5)
            bonus += 10;
        return bonus;
    }

    /**
     * Adds the flag bonus and the terrain defence from dataBlob for the current cell's style, plus
     * 15 more on style 5 for units with ability 2.
     */
    public int getDefenseBonus()
    {
        if(stampA != ConfigTable.stamps[18])
            return 0;
        byte style = world.cellStyle(tileX, tileY);
        int value = defenseBonus + GameCanvas.dataBlob[62 + style];
        if(hasAbility((short)2) && style == 5)
            value += 15;
        return value;
    }

    /**
     * Rolls between attackMin and attackMax, adds the attack bonus, subtracts the defender's
     * defence plus bonus, scales by this unit's energy percent and clamps to 0..defender.energy.
     * For example, roll 20 + bonus 10 − (12 + 3) = 15, and at energy 80 that gives 15 × 80 / 100 =
     * 12. The attacker gains the defender's stat total times the damage as experience.
     */
    public int attack(Unit defender)
    {
        if(stampA != ConfigTable.stamps[18])
            return 0;
        // defender must not be null here, since its fields are read directly.
        int damage = ((GameCanvas.randomRange(attackMin, attackMax) + getAttackBonus(defender)) - (defender.defense + defender.getDefenseBonus())) * energy / 100;
        if(damage < 0)
            damage = 0;
        else
        if(damage > defender.energy)
            damage = defender.energy;
        defender.energy -= damage;
        experience += defender.getTotalStats() * damage;
        return damage;
    }

    private int getTotalStats()
    {
        if(stampB != ConfigTable.stamps[19])
            return 0;
        return attackMin + attackMax + defense;
    }

    /**
     * Two thirds of 100 × the stat total, using integer division. For example, a total of 31 gives
     * 3100 × 2 / 3 = 6200 / 3 = 2066.
     */
    public int getUpgradeCost()
    {
        if(stampB != ConfigTable.stamps[19])
            return 0;
        return getTotalStats() * 100 * 2 / 3;
    }

    /**
     * Spends the cost from experience and raises the level by one; any leftover experience carries
     * over. Levels up to 8 may rise, so 9 is the highest level reached.
     */
    public boolean tryLevelUp()
    {
        if(stampA != ConfigTable.stamps[18])
            return false;
        if(level <= 8)
        {
            int cost = getUpgradeCost();
            if(experience >= cost)
            {
                experience -= cost;
                setLevel((byte)(level + 1));
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a unit that is not disabled, has energy above 0 and stands at Manhattan
     * distance exactly 1 from (x, y), and only when the type's minimum range entry (the one
     * markRangeAt reads) is 1.
     */
    public boolean canAttackAt(int x, int y)
    {
        if(stampB != ConfigTable.stamps[19])
            return false;
        return state != STATE_DISABLED && energy > 0 && Math.abs(tileX - x) + Math.abs(tileY - y) == 1 && GameCanvas.dataBlob[146 + type] == 1;
    }

    /**
     * ORs the bit in and rebuilds the bonuses. Adding flag 1 also records world.currentPlayer, and
     * removeFlag leaves flaggedBy as it is.
     */
    public void addFlag(byte flag)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        flags |= flag;
        recalcModifiers();
        if(flag == 1)
            flaggedBy = world.currentPlayer;
    }

    public void removeFlag(byte flag)
    {
        if(stampB != ConfigTable.stamps[19])
            return;
        flags &= ~flag;
        recalcModifiers();
    }

    public void recalcModifiers()
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        attackBonus = 0;
        defenseBonus = 0;
        if((flags & 1) != 0)
        {
            attackBonus -= 10;
            defenseBonus -= 10;
        }
        if((flags & 2) != 0)
            attackBonus += 10;
    }

    /**
     * Jumps to a cell at once with no animation, writing offsetX and offsetY directly instead of
     * calling setPosition as the constructor and setSubType do.
     */
    public void setTilePosition(int x, int y)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        tileX = (short)x;
        tileY = (short)y;
        offsetX = (short)(x * 24);
        offsetY = (short)(y * 24);
    }

    /**
     * Strength score for a position: the stat total plus the attack bonus at (x, y) and the
     * current-tile defence bonus, scaled by energy percent. For example, stats 30 with bonuses 10
     * and 5 at energy 50 give 45 × 50 / 100 = 22.
     */
    public int estimateStrength(int x, int y, Unit defender)
    {
        if(stampB != ConfigTable.stamps[19])
            return 0;
        return (attackMin + attackMax + defense + calcAttackBonus(defender, x, y) + getDefenseBonus()) * energy / 100;
    }

    /**
     * Writes 127 into each board cell whose Manhattan distance from (x, y) lies between the type's
     * minimum and maximum range. Cells already holding a positive movement value are skipped, so
     * reachable cells and range-only cells stay distinct. For example, with range 1..2 from (3,3),
     * (4,4) at distance 2 is marked, while (3,3) at distance 0 and (5,4) at distance 3 are not.
     */
    public void markRangeAt(byte cells[][], int x, int y)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        byte minRange = GameCanvas.dataBlob[146 + type];
        byte maxRange = GameCanvas.dataBlob[158 + type];
        // Clipping the square to the board keeps the indexes into cells in range; the distance
        // test below trims its corners to a diamond.
        int minX = x - maxRange;
        if(minX < 0)
            minX = 0;
        int minY = y - maxRange;
        if(minY < 0)
            minY = 0;
        int maxX = x + maxRange;
        if(maxX >= world.boardWidth)
            maxX = world.boardWidth - 1;
        int maxY = y + maxRange;
        if(maxY >= world.boardHeight)
            maxY = world.boardHeight - 1;
        for(int cellX = minX; cellX <= maxX; cellX++)
        {
            for(int cellY = minY; cellY <= maxY; cellY++)
            {
                int distance = Math.abs(cellX - x) + Math.abs(cellY - y);
                if(distance >= minRange && distance <= maxRange && cells[cellX][cellY] <= 0)
                    cells[cellX][cellY] = 127;
            }

        }

    }

    /**
     * Units with ability 512 mark range from their current tile only. Other units first get the
     * movement fill, then range is marked from every reachable cell, so the result covers every
     * cell attackable after a move. Cells already at 127 are not used as origins.
     */
    public void markRange(byte cells[][])
    {
        if(stampB != ConfigTable.stamps[19])
            return;
        if(hasAbility((short)512))
        {
            markRangeAt(cells, tileX, tileY);
            return;
        }
        markMovable(cells);
        for(int x = 0; x < world.boardWidth; x++)
        {
            for(int y = 0; y < world.boardHeight; y++)
                if(cells[x][y] > 0 && cells[x][y] != 127)
                    markRangeAt(cells, x, y);

        }

    }

    /**
     * Uses the same minimum and maximum range entries as markRangeAt.
     */
    public Unit[] findTargets(int x, int y, byte mode)
    {
        if(stampB != ConfigTable.stamps[19])
            return null;
        return findUnitsInRange(x, y, GameCanvas.dataBlob[146 + type], GameCanvas.dataBlob[158 + type], mode);
    }

    /**
     * Collects units whose Manhattan distance from (x, y) falls within [minRange, maxRange],
     * scanning column by column. MODE_ANY takes units of another alliance, MODE_GRAVE takes grave
     * pieces, and MODE_ALLY takes units of the same alliance. When nothing matches, an empty array
     * is returned.
     */
    public Unit[] findUnitsInRange(int x, int y, int minRange, int maxRange, byte mode)
    {
        if(stampB != ConfigTable.stamps[19])
            return null;
        Vector found = new Vector();
        int minX = x - maxRange;
        if(minX < 0)
            minX = 0;
        int minY = y - maxRange;
        if(minY < 0)
            minY = 0;
        int maxX = x + maxRange;
        if(maxX >= world.boardWidth)
            maxX = world.boardWidth - 1;
        int maxY = y + maxRange;
        if(maxY >= world.boardHeight)
            maxY = world.boardHeight - 1;
        for(int cellX = minX; cellX <= maxX; cellX++)
        {
            for(int cellY = minY; cellY <= maxY; cellY++)
            {
                int distance = Math.abs(cellX - x) + Math.abs(cellY - y);
                if(distance >= minRange && distance <= maxRange)
                {
                    if(mode == MODE_ANY)
                    {
                        Unit unit = world.findPieceAt(cellX, cellY, MODE_ANY);
                        if(unit != null)
                        {
                            // Sides are compared through world.alliances, so teams with the same
                            // direction count as allies.
                            if(world.alliances[unit.team] != world.alliances[team])
                                found.addElement(unit);
                        } else
                        if(type == 8 && world.cellStyle(cellX, cellY) == 9 && world.cellTypes[cellX][cellY] >= 44 && !world.belongsTo(cellX, cellY, world.alliances[team]))
                        {
                            // For type 8, an empty style-9 cell with a cell type of 44 or more
                            // that does not belong to this unit's alliance also counts as a
                            // target. It becomes a placeholder unit, not added to activeSprites,
                            // with type −1 and STATE_DISABLED so render and renderHealthBar skip
                            // it.
                            Unit cellTarget = spawn((byte)0, (byte)0, cellX, cellY, false);
                            cellTarget.type = -1;
                            cellTarget.state = STATE_DISABLED;
                            found.addElement(cellTarget);
                        }
                    } else
                    if(mode == MODE_GRAVE)
                    {
                        Unit grave = world.findPieceAt(cellX, cellY, MODE_GRAVE);
                        if(grave != null)
                            found.addElement(grave);
                    } else
                    if(mode == MODE_ALLY)
                    {
                        Unit unit = world.findPieceAt(cellX, cellY, MODE_ANY);
                        // The caller itself is included if its own tile lies within the range; finishAction
                        // passes a minimum of 1, which excludes it.
                        if(unit != null && world.alliances[unit.team] == world.alliances[team])
                            found.addElement(unit);
                    }
                }
            }

        }

        // Sized to the number of matches found.
        Unit result[] = new Unit[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * Convenience form that heads for the exact destination even when it is occupied.
     */
    public void moveTo(int x, int y, boolean useBoardPath)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        moveTo(x, y, useBoardPath, false);
    }

    /**
     * With useBoardPath the route comes from findPath over world.reachMap; otherwise it is a
     * straight L, all x steps first and then all y steps. For example, from (2,2) to (4,1) the
     * path is (2,2), (3,2), (4,2), (4,1). pathIndex 1 skips the start cell.
     */
    public void moveTo(int x, int y, boolean useBoardPath, boolean avoidOccupied)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        if(useBoardPath)
        {
            path = findPath(tileX, tileY, x, y);
        } else
        {
            // occupied destination: take the first free neighbouring cell instead
            if(avoidOccupied && world.findPieceAt(x, y, MODE_ANY) != null)
            {
                boolean found = false;
                // Despite the 3×3 loops, the test passes only for cells in the destination's row
                // or column, checked in the order left, above, below, right; the first empty one
                // wins. If none is empty, the occupied destination is kept.
                for(int cellX = x - 1; cellX <= x + 1; cellX++)
                {
                    for(int cellY = y - 1; cellY <= y + 1; cellY++)
                    {
                        if(((cellX != x || cellY != y) && cellX == x || cellY == y) && world.findPieceAt(cellX, cellY, MODE_ANY) == null)
                        {
                            x = cellX;
                            y = cellY;
                            found = true;
                            break;
                        }
                    }

                    if(found)
                        break;
                }

            }
            path = new Vector();
            short start[] = {
                tileX, tileY
            };
            path.addElement(start);
            short pathX = tileX;
            int distX = Math.abs(x - tileX);
            if(distX > 0)
            {
                // dirX is +1 or −1, and dirY below likewise.
                int dirX = (x - tileX) / distX;
                for(int step = 0; step < distX; step++)
                {
                    pathX += dirX;
                    short cell[] = {
                        pathX, tileY
                    };
                    path.addElement(cell);
                }

            }
            short pathY = tileY;
            int distY = Math.abs(y - tileY);
            if(distY > 0)
            {
                int dirY = (y - tileY) / distY;
                for(int step = 0; step < distY; step++)
                {
                    pathY += dirY;
                    short cell[] = {
                        pathX, pathY
                    };
                    path.addElement(cell);
                }

            }
        }
        targetX = x;
        targetY = y;
        pathIndex = 1;
        state = STATE_MOVING;
    }

    /**
     * Needs reachMap already filled from the start cell (as markMovable does). The result runs
     * start to destination, with the start tile as element 0.
     */
    public Vector findPath(int startX, int startY, int endX, int endY)
    {
        if(stampB != ConfigTable.stamps[19])
            return null;
        Vector route = null;
        short end[] = {
            (short)endX, (short)endY
        };
        // Base case: the recursion ends on reaching the start, which becomes element 0 of the
        // route.
        if(startX == endX && startY == endY)
        {
            Vector oneCell = new Vector();
            oneCell.addElement(end);
            return oneCell;
        }
        // walk back towards the start along the highest neighbouring board value
        byte up = 0;
        byte down = 0;
        byte left = 0;
        byte right = 0;
        if(endY > 0)
            up = world.reachMap[endX][endY - 1];
        if(endY < world.boardHeight - 1)
            down = world.reachMap[endX][endY + 1];
        if(endX > 0)
            left = world.reachMap[endX - 1][endY];
        if(endX < world.boardWidth - 1)
            right = world.reachMap[endX + 1][endY];
        // Ties go to up, then down, then left, then right. For example, neighbours up 3 and left 5
        // step left. Each call adds one cell, so the recursion depth equals the route length.
        int best = Math.max(Math.max(up, down), Math.max(left, right));
        if(best == up)
            route = findPath(startX, startY, endX, endY - 1);
        else
        if(best == down)
            route = findPath(startX, startY, endX, endY + 1);
        else
        if(best == left)
            route = findPath(startX, startY, endX - 1, endY);
        else
        if(best == right)
            route = findPath(startX, startY, endX + 1, endY);
        // Appending after the recursive call puts the cells in start-to-end order.
        route.addElement(end);
        return route;
    }

    /**
     * Fills cells from the current tile with the type's movement points from dataBlob, excluding
     * no direction.
     */
    public void markMovable(byte cells[][])
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        floodFill(cells, tileX, tileY, GameCanvas.dataBlob[98 + type], -1, type, team, false);
    }

    /**
     * Depth-first fill of remaining movement points: a cell is rewritten only when reached with
     * more points than it holds, so the best route wins. cameFrom is the bit of the side just left
     * (1/2/4/8), so the fill never steps straight back; -1 excludes nothing. Values are stored as
     * bytes, so points must stay within 127.
     */
    public static boolean floodFill(byte cells[][], int x, int y, int points, int cameFrom, byte unitType, byte unitTeam, boolean stopAtEmpty)
    {
        if(stampB != ConfigTable.stamps[19])
            return false;
        // Cells with a negative cell type are never entered or written.
        if(world.cellTypes[x][y] < 0)
            return false;
        // Only a higher value overwrites, so on a zero-filled grid a cell reached with exactly 0
        // points stays 0; markRange treats only positive values as reachable.
        if(points > cells[x][y])
        {
            cells[x][y] = (byte)points;
            // When stopAtEmpty is set, the fill stops at the first empty cell it reaches and returns true
            // up the whole chain.
            if(stopAtEmpty && world.findPieceAt(x, y, MODE_ANY) == null)
                return true;
            if(cameFrom != 1)
            {
                // For example, 4 points entering a neighbour of cost 1 leave 3 there. Off-board or
                // enemy-held neighbours cost 10000 or 1000, which makes the remainder negative and
                // skips the branch.
                int remaining = points - moveCost(x, y - 1, unitType, unitTeam);
                if(remaining >= 0 && floodFill(cells, x, y - 1, remaining, 2, unitType, unitTeam, stopAtEmpty) && stopAtEmpty)
                    return true;
            }
            if(cameFrom != 2)
            {
                int remaining = points - moveCost(x, y + 1, unitType, unitTeam);
                if(remaining >= 0 && floodFill(cells, x, y + 1, remaining, 1, unitType, unitTeam, stopAtEmpty) && stopAtEmpty)
                    return true;
            }
            if(cameFrom != 4)
            {
                int remaining = points - moveCost(x - 1, y, unitType, unitTeam);
                if(remaining >= 0 && floodFill(cells, x - 1, y, remaining, 8, unitType, unitTeam, stopAtEmpty) && stopAtEmpty)
                    return true;
            }
            if(cameFrom != 8)
            {
                int remaining = points - moveCost(x + 1, y, unitType, unitTeam);
                if(remaining >= 0 && floodFill(cells, x + 1, y, remaining, 4, unitType, unitTeam, stopAtEmpty) && stopAtEmpty)
                    return true;
            }
        }
        return false;
    }

    /**
     * Cost of entering (x, y): 10000 off the board and 1000 when an enemy alliance holds the cell,
     * both above any byte budget; otherwise the terrain style's cost from dataBlob, with the type
     * exceptions below. Allied occupants do not block.
     */
    private static int moveCost(int x, int y, byte unitType, byte unitTeam)
    {
        if(stampB != ConfigTable.stamps[19])
            return 0;
        if(x < 0 || y < 0 || x >= world.boardWidth || y >= world.boardHeight)
            return 10000;
        Unit occupant = world.findPieceAt(x, y, MODE_ANY);
        if(occupant != null && world.alliances[occupant.team] != world.alliances[unitTeam])
            return 1000;
        byte style = world.cellStyle(x, y);
        // Type 11 is blocked by style 4, otherwise pays the table cost, and its abilities are not
        // consulted.
        if(unitType == 11)
        {
            if(style == 4)
                return 1000;
        } else
        {
            // Ability 1 makes every on-board cell without an enemy cost 1.
            if(hasAbility(unitType, (short)1))
                return 1;
            if(style == 5)
            {
                if(hasAbility(unitType, (short)2))
                    return 1;
                // Style 5 costs 100 for a team whose teamControl entry is 0, and 1 for types with
                // ability 2.
                if(world.teamControl[unitTeam] == 0)
                    return 100;
            }
        }
        return GameCanvas.dataBlob[74 + style];
    }

    /**
     * Called repeatedly. It advances the shake, slides a moving unit moveStep pixels toward the
     * next path cell (x before y), and otherwise steps the idle animation every 200 clock units.
     */
    public void update()
    {
        if(stampB != ConfigTable.stamps[19])
            return;
        if(shaking)
        {
            if(world.clock - shakeStart >= shakeDuration)
                shaking = false;
            else
                shakeFlip = !shakeFlip;
        }
        if(state == STATE_MOVING)
        {
            // Past the last cell, the tile is recomputed from the pixel offset and the path is
            // dropped.
            if(pathIndex >= path.size())
            {
                state = STATE_IDLE;
                tileX = (short)(offsetX / 24);
                tileY = (short)(offsetY / 24);
                path = null;
                pathIndex = 0;
            } else
            {
                // The follower is re-sent only while this unit is aligned on a cell, so it heads
                // for the cell this unit is about to leave.
                if(target != null && offsetX % 24 == 0 && offsetY % 24 == 0)
                    target.moveTo(tileX, tileY, false);
                short cell[] = (short[])path.elementAt(pathIndex);
                int pixelX = cell[0] * 24;
                int pixelY = cell[1] * 24;
                if(pixelX < offsetX)
                    offsetX -= moveStep;
                else
                if(pixelX > offsetX)
                    offsetX += moveStep;
                else
                if(pixelY < offsetY)
                    offsetY -= moveStep;
                else
                if(pixelY > offsetY)
                    offsetY += moveStep;
                // A cell counts as reached only on exact equality, which is why moveStep must
                // divide 24.
                if(offsetX == pixelX && offsetY == pixelY)
                {
                    tileX = cell[0];
                    tileY = cell[1];
                    pathIndex++;
                }
                // Called on every step with the cell being approached; facing changes only when
                // that cell differs from the tile.
                updateFacing(cell[0], cell[1]);
            }
            super.setPosition(offsetX, offsetY);
            advanceAnimation();
        } else
        if(state == STATE_IDLE && world.clock - lastUpdateTime >= 200L)
        {
            advanceAnimation();
            lastUpdateTime = world.clock;
        }
    }

    /**
     * Down is 0, left 1, up 2 and right 3. The vertical tests come last, so a diagonal target
     * faces up or down. Types 4 and 11 keep their frames. A change sets frameIndex to facing × 2;
     * for example, facing right gives frame 6.
     */
    public void updateFacing(int x, int y)
    {
        if(stampB != ConfigTable.stamps[19])
            return;
        if(type == 4 || type == 11)
            return;
        byte newFacing = facing;
        if(tileX < x)
            newFacing = 3;
        if(x < tileX)
            newFacing = 1;
        if(tileY < y)
            newFacing = 0;
        if(y < tileY)
            newFacing = 2;
        if(newFacing != facing)
        {
            frameIndex = newFacing << 1;
            facing = newFacing;
        }
    }

    /**
     * Ability 1024 is fixed to types 2 and 6; every other ability is a bit of the type's mask in
     * dataValues.
     */
    private static boolean hasAbility(byte unitType, short ability)
    {
        if(stampB != ConfigTable.stamps[19])
            return false;
        if(ability == 1024)
            return unitType == 2 || unitType == 6;
        else
            return (GameCanvas.dataValues[27 + unitType] & ability) != 0;
    }

    public boolean hasAbility(short ability)
    {
        if(stampA != ConfigTable.stamps[18])
            return false;
        return hasAbility(type, ability);
    }

    /**
     * True for types 0, 1, 6 and 8.
     */
    public boolean leavesGrave()
    {
        if(stampB != ConfigTable.stamps[19])
            return false;
        return type == 0 || type == 1 || type == 8 || type == 6;
    }

    /**
     * Marks the unit done. For ability 256, it adds flag 2 (+10 attack through recalcModifiers)
     * and a sparkle to each allied unit at distance 1 or 2. Last, it records this unit as
     * world.lastActedUnit.
     */
    public void finishAction()
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        state = STATE_DONE;
        // A grave on the acting unit's tile leaves activeSprites.
        Unit grave = world.findPieceAt(tileX, tileY, MODE_GRAVE);
        if(grave != null)
            grave.removeFromWorld();
        if(hasAbility((short)256))
        {
            Unit allies[] = findUnitsInRange(tileX, tileY, 1, 2, MODE_ALLY);
            for(int i = 0; i < allies.length; i++)
            {
                allies[i].addFlag((byte)2);
                world.spawnSparkle(allies[i].offsetX, allies[i].offsetY);
            }

        }
        world.lastActedUnit = this;
    }

    public static Unit[] forTeam(byte unitTeam)
    {
        if(stampA != ConfigTable.stamps[18])
            return null;
        // One unit per type 0..maxUnitType for the given team, none added to activeSprites. Type 9
        // and 11 entries still register in kingSlots and crystal. Because the loop counter is a
        // byte, maxUnitType must stay below 127.
        Unit units[] = new Unit[world.maxUnitType + 1];
        for(byte unitType = 0; unitType < units.length; unitType++)
            units[unitType] = spawn(unitType, unitTeam, 0, 0, false);

        return units;
    }

    /**
     * Types other than 4, 8 and 11 draw 4 pixels right and down of the given point. While shaking,
     * x alternates between −2 and +2 with each update, and randomInt() % 2 is added to y.
     */
    public void render(Graphics g, int x, int y)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        if(state != STATE_DISABLED)
        {
            if(type != 4 && type != 11 && type != 8)
            {
                x += 4;
                y += 4;
            }
            if(shaking)
                super.draw(g, x + (shakeFlip ? -2 : 2), y + GameCanvas.randomInt() % 2);
            else
                super.draw(g, x, y);
        }
    }

    /**
     * x and y are added to the unit's pixel offset. The bar sits 4 pixels right, and also 4 pixels
     * down except for types 4 and 8.
     */
    public void renderHealthBar(Graphics graphics, int x, int y)
    {
        if(stampB != ConfigTable.stamps[19])
            return;
        if(state == STATE_DISABLED)
            return;
        int barX;
        int barY;
        if(type == 4 || type == 11 || type == 8)
        {
            barX = (offsetX + x) + 4;
            barY = offsetY + y;
            if(type == 11)
                barY += 4;
        } else
        {
            barX = (offsetX + x) + 4;
            barY = (offsetY + y) + 4;
        }
        // The 16-pixel bar shows energy; it is grey once the unit has acted and otherwise uses the
        // team colour from dataValues.
        GameCanvas.drawProgressBar(graphics, barX, barY, 16, energy, state == STATE_DONE ? 0x999999 : GameCanvas.dataValues[8 + team]);
    }

    /**
     * Types 4 and 11 run the sprite's own frame sequence. Others alternate between facing × 2 and
     * facing × 2 + 1; for example, facing 2 cycles 4, 5, 4. The shift binds after the addition, so
     * the limit is (facing + 1) × 2.
     */
    public void advanceAnimation()
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        if(type == 4 || type == 11)
        {
            super.nextFrame();
            return;
        }
        frameIndex++;
        if(frameIndex >= facing + 1 << 1)
            frameIndex = facing << 1;
    }

    static 
    {
        typeSpriteIds = (new byte[] {
            30, 45, 36, 27, 32, 25, 33, 26, 14, -1, 
            63, 6
        });
        markerSpriteIds = (new byte[] {
            58, 83, 43, 57
        });
    }
}
