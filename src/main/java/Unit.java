import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite
{

    public static byte moveStep = 6;
    public static GameScreen world;
    public short level;
    public int experience;
    private Vector path;
    private short pathIndex;
    private long lastUpdateTime;
    public byte type;
    public static final byte[] costTable;
    public byte team;
    public short tileX;
    public short tileY;
    public int targetX;
    public int targetY;
    public int attackPower;
    public int defense;
    public int health;
    public int energy;
    public static byte MODE_ANY = 0x0;
    public static byte MODE_BUILDING = 0x1;
    public static byte MODE_ALLY = 0x2;
    public static byte STATE_IDLE = 0x0;
    public static byte STATE_MOVING = 0x1;
    public static byte STATE_DYING = 0x2;
    public static byte STATE_CAPTURED = 0x3;
    public static byte STATE_DEAD = 0x4;
    public byte state;
    public byte flags;
    private short attackBonus;
    private short defenseBonus;
    private boolean shaking;
    private boolean shakeFlip;
    private int shakeDuration;
    private long shakeStart;
    public byte spare;
    public byte spawnIndex;
    public Unit target;
    public static final byte[] tableBytes;
    public byte subType;
    public int slotIndex;
    public int pendingIndex;
    private byte facing;
    public byte lastFacing;
    public static int stampA = 0x40e7;
    public static int stampB = 0xa74;

    private Unit(byte unitType, int x, int y, boolean addToSprites)
    {
        super(world.gemSprites[unitType]);
        lastFacing = -1;
        shakeFlip = true;
        type = unitType;
        state = STATE_IDLE;
        tileX = (short)x;
        tileY = (short)y;
        // Tiles are 24 pixels square; pixel position is tile times 24.
        super.setPosition(x * 24, y * 24);
        setLevel((byte)0);
        if(addToSprites)
            world.activeSprites.addElement(this);
    }

    public void setLevel(byte newLevel)
    {
        // Every method first compares stampA or stampB with a ConfigTable.stamps entry and, on
        // mismatch, returns with no effect (null, 0 or false).
        if(stampA != ConfigTable.stamps[18])
            return;
        level = newLevel;
        // Each level adds 2 to each stat on top of per-type bases. The stat-table blocks step by
        // 12, matching types 0 to 11.
        attackPower = newLevel * 2 + GameCanvas.dataBlob[110 + type];
        defense = newLevel * 2 + GameCanvas.dataBlob[122 + type];
        health = newLevel * 2 + GameCanvas.dataBlob[134 + type];
    }

    public void startShake(int shakeTime)
    {
        if(stampB != ConfigTable.stamps[19])
            return;
        shaking = true;
        shakeStart = world.clock;
        shakeDuration = shakeTime;
    }

    public static Unit spawn(byte unitType, byte unitTeam, int x, int y)
    {
        if(stampA != ConfigTable.stamps[18])
            return null;
        return spawn(unitType, unitTeam, x, y, true);
    }

    public static Unit spawn(byte unitType, byte unitTeam, int x, int y, boolean addToSprites)
    {
        if(stampA != ConfigTable.stamps[18])
            return null;
        Unit unit = new Unit(unitType, x, y, addToSprites);
        unit.type = unitType;
        unit.team = unitTeam;
        unit.energy = 100;
        // Type 3 in mode 0 on level index 1 is forced to team 0 for the first 12 actions and
        // starts at energy 25 for the first 30.
        if(unitType == 3 && world.mode == 0 && world.levelIndex == 1)
        {
            if(world.actionCount < 12)
                unit.team = 0;
            if(world.actionCount < 30)
                unit.energy = 25;
        }
        if(unitType == 9)
        {
            // Team is already set above; setSubType relies on it for the allPieces check.
            unit.setSubType(1);
            // Slot is taken before the count is incremented, so slots run 0, 1, 2 per team. The
            // count must stay within the bricks row length.
            unit.slotIndex = world.slotCounts[unitTeam];
            world.bricks[unitTeam][unit.slotIndex] = unit;
            world.slotCounts[unitTeam]++;
        }
        if(unitType == 11)
            world.activeCell = unit;
        return unit;
    }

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
            // Only the first team-0 unit given a subtype in mode 0 is stored.
            if(team == 0 && world.allPieces[0] == null)
                world.allPieces[0] = this;
        }
    }

    public String getName()
    {
        if(stampB != ConfigTable.stamps[19])
            return null;
        if(type == 9)
            return GameCanvas.strings[69 + subType];
        else
            return GameCanvas.strings[99 + type];
    }

    public int getAttackBonus(Unit defender)
    {
        if(stampB != ConfigTable.stamps[19])
            return 0;
        return calcAttackBonus(defender, tileX, tileY);
    }

    /**
     * The tile is a parameter so bonuses can be estimated at a cell the unit has not moved to yet.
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

    public int getDefenseValue()
    {
        if(stampA != ConfigTable.stamps[18])
            return 0;
        byte style = world.cellStyle(tileX, tileY);
        int value = defenseBonus + GameCanvas.dataBlob[62 + style];
        if(hasAbility((short)2) && style == 5)
            value += 15;
        return value;
    }

    public int attack(Unit defender)
    {
        if(stampA != ConfigTable.stamps[18])
            return 0;
        // Damage is scaled by the attacker's energy (100 is full) and clamped to 0..target energy.
        // Example: a raw difference of 40 at energy 50 deals 20.
        int damage = ((GameCanvas.randomRange(attackPower, defense) + getAttackBonus(defender)) - (defender.health + defender.getDefenseValue())) * energy / 100;
        if(damage < 0)
            damage = 0;
        else
        if(damage > defender.energy)
            damage = defender.energy;
        defender.energy -= damage;
        // Experience earned is the target's stat total times the damage dealt.
        experience += defender.getTotalStats() * damage;
        return damage;
    }

    private int getTotalStats()
    {
        if(stampB != ConfigTable.stamps[19])
            return 0;
        return attackPower + defense + health;
    }

    public int getUpgradeCost()
    {
        if(stampB != ConfigTable.stamps[19])
            return 0;
        // Multiplies before dividing so the two thirds are not truncated early. A stat total of 30
        // costs 2000.
        return getTotalStats() * 100 * 2 / 3;
    }

    public boolean tryLevelUp()
    {
        if(stampA != ConfigTable.stamps[18])
            return false;
        // Levels 0 to 8 can still rise, so 9 is the highest reachable level.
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

    public boolean canMoveTo(int x, int y)
    {
        if(stampB != ConfigTable.stamps[19])
            return false;
        // Only units whose minimum range is 1 may step, and only one orthogonal cell.
        return state != STATE_DEAD && energy > 0 && Math.abs(tileX - x) + Math.abs(tileY - y) == 1 && GameCanvas.dataBlob[146 + type] == 1;
    }

    public void addFlag(byte flag)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        flags |= flag;
        recalcModifiers();
        if(flag == 1)
            spawnIndex = world.currentPlayer;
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
        // Modifiers are rebuilt from the flag bits each time, so adding a flag twice does not
        // stack.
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

    public void setTilePosition(int x, int y)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        tileX = (short)x;
        tileY = (short)y;
        offsetX = (short)(x * 24);
        offsetY = (short)(y * 24);
    }

    public int estimateDamage(int x, int y, Unit defender)
    {
        if(stampB != ConfigTable.stamps[19])
            return 0;
        return (attackPower + defense + health + calcAttackBonus(defender, x, y) + getDefenseValue()) * energy / 100;
    }

    public void markRangeAt(byte abyte0[][], int i, int j)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        byte byte0 = GameCanvas.dataBlob[146 + type];
        byte byte1 = GameCanvas.dataBlob[158 + type];
        int k = i - byte1;
        if(k < 0)
            k = 0;
        int l = j - byte1;
        if(l < 0)
            l = 0;
        int i1 = i + byte1;
        if(i1 >= world.boardRows)
            i1 = world.boardRows - 1;
        int j1 = j + byte1;
        if(j1 >= world.boardCols)
            j1 = world.boardCols - 1;
        for(int k1 = k; k1 <= i1; k1++)
        {
            for(int l1 = l; l1 <= j1; l1++)
            {
                int i2 = Math.abs(k1 - i) + Math.abs(l1 - j);
                // Marks the Manhattan ring between minimum and maximum range with 127, only on
                // cells not already reachable by movement (value <= 0). The scan is clipped to the
                // board; the first index runs over rows, the second over cols.
                if(i2 >= byte0 && i2 <= byte1 && abyte0[k1][l1] <= 0)
                    abyte0[k1][l1] = 127;
            }

        }

    }

    public void markRange(byte abyte0[][])
    {
        if(stampB != ConfigTable.stamps[19])
            return;
        // Units with ability 512 get range only from their current tile, with no movement fill.
        if(hasAbility((short)512))
        {
            markRangeAt(abyte0, tileX, tileY);
            return;
        }
        markMovable(abyte0);
        for(int i = 0; i < world.boardRows; i++)
        {
            for(int j = 0; j < world.boardCols; j++)
                if(abyte0[i][j] > 0 && abyte0[i][j] != 127)
                    markRangeAt(abyte0, i, j);

        }

    }

    public Unit[] findTargets(int i, int j, byte byte0)
    {
        if(stampB != ConfigTable.stamps[19])
            return null;
        return findUnitsInRange(i, j, GameCanvas.dataBlob[146 + type], GameCanvas.dataBlob[158 + type], byte0);
    }

    public Unit[] findUnitsInRange(int i, int j, int k, int l, byte byte0)
    {
        if(stampB != ConfigTable.stamps[19])
            return null;
        Vector vector = new Vector();
        int i1 = i - l;
        if(i1 < 0)
            i1 = 0;
        int j1 = j - l;
        if(j1 < 0)
            j1 = 0;
        int k1 = i + l;
        if(k1 >= world.boardRows)
            k1 = world.boardRows - 1;
        int l1 = j + l;
        if(l1 >= world.boardCols)
            l1 = world.boardCols - 1;
        for(int i2 = i1; i2 <= k1; i2++)
        {
            for(int j2 = j1; j2 <= l1; j2++)
            {
                int k2 = Math.abs(i2 - i) + Math.abs(j2 - j);
                if(k2 >= k && k2 <= l)
                {
                    if(byte0 == MODE_ANY)
                    {
                        Unit unit = world.findPieceAt(i2, j2, MODE_ANY);
                        if(unit != null)
                        {
                            // Sides are compared through world.directions, so teams with the same
                            // direction count as allies.
                            if(world.directions[unit.team] != world.directions[team])
                                vector.addElement(unit);
                        } else
                        if(type == 8 && world.cellStyle(i2, j2) == 9 && world.cellTypes[i2][j2] >= 44 && !world.belongsTo(i2, j2, world.directions[team]))
                        {
                            Unit unit1 = spawn((byte)0, (byte)0, i2, j2, false);
                            unit1.type = -1;
                            unit1.state = STATE_DEAD;
                            vector.addElement(unit1);
                        }
                    } else
                    if(byte0 == MODE_BUILDING)
                    {
                        Unit unit2 = world.findPieceAt(i2, j2, MODE_BUILDING);
                        if(unit2 != null)
                            vector.addElement(unit2);
                    } else
                    if(byte0 == MODE_ALLY)
                    {
                        Unit unit3 = world.findPieceAt(i2, j2, MODE_ANY);
                        // The caller itself is included if its own tile lies within the range; die
                        // passes a minimum of 1, which excludes it.
                        if(unit3 != null && world.directions[unit3.team] == world.directions[team])
                            vector.addElement(unit3);
                    }
                }
            }

        }

        Unit aunit[] = new Unit[vector.size()];
        vector.copyInto(aunit);
        return aunit;
    }

    public void moveTo(int i, int j, boolean flag)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        moveTo(i, j, flag, false);
    }

    public void moveTo(int i, int j, boolean flag, boolean flag1)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        if(flag)
        {
            path = findPath(tileX, tileY, i, j);
        } else
        {
            // occupied destination: take the first free neighbouring cell instead
            if(flag1 && world.findPieceAt(i, j, MODE_ANY) != null)
            {
                boolean flag2 = false;
                for(int l = i - 1; l <= i + 1; l++)
                {
                    for(int j1 = j - 1; j1 <= j + 1; j1++)
                    {
                        if(((l != i || j1 != j) && l == i || j1 == j) && world.findPieceAt(l, j1, MODE_ANY) == null)
                        {
                            i = l;
                            j = j1;
                            flag2 = true;
                            break;
                        }
                    }

                    if(flag2)
                        break;
                }

            }
            // Straight L-shaped path: along x first, then y. From (2,3) to (4,1) this gives (2,3),
            // (3,3), (4,3), (4,2), (4,1).
            path = new Vector();
            short aword0[] = {
                tileX, tileY
            };
            path.addElement(aword0);
            short word0 = tileX;
            int k1 = Math.abs(i - tileX);
            if(k1 > 0)
            {
                int k = (i - tileX) / k1;
                for(int i2 = 0; i2 < k1; i2++)
                {
                    word0 += k;
                    short aword1[] = {
                        word0, tileY
                    };
                    path.addElement(aword1);
                }

            }
            short word1 = tileY;
            int l1 = Math.abs(j - tileY);
            if(l1 > 0)
            {
                int l = (j - tileY) / l1;
                for(int j2 = 0; j2 < l1; j2++)
                {
                    word1 += l;
                    short aword2[] = {
                        word0, word1
                    };
                    path.addElement(aword2);
                }

            }
        }
        targetX = i;
        targetY = j;
        // Index 1 skips element 0, which in both branches is the tile the unit already stands on.
        pathIndex = 1;
        state = STATE_MOVING;
    }

    /**
     * Needs boardState already filled from the start cell (as markMovable does). The result runs
     * start to destination, with the start tile as element 0.
     */
    public Vector findPath(int i, int j, int k, int l)
    {
        if(stampB != ConfigTable.stamps[19])
            return null;
        Vector vector = null;
        short aword0[] = {
            (short)k, (short)l
        };
        if(i == k && j == l)
        {
            Vector vector1 = new Vector();
            vector1.addElement(aword0);
            return vector1;
        }
        // walk back towards the start along the highest neighbouring board value
        byte byte0 = 0;
        byte byte1 = 0;
        byte byte2 = 0;
        byte byte3 = 0;
        if(l > 0)
            byte0 = world.boardState[k][l - 1];
        if(l < world.boardCols - 1)
            byte1 = world.boardState[k][l + 1];
        if(k > 0)
            byte2 = world.boardState[k - 1][l];
        if(k < world.boardRows - 1)
            byte3 = world.boardState[k + 1][l];
        int i1 = Math.max(Math.max(byte0, byte1), Math.max(byte2, byte3));
        if(i1 == byte0)
            vector = findPath(i, j, k, l - 1);
        else
        if(i1 == byte1)
            vector = findPath(i, j, k, l + 1);
        else
        if(i1 == byte2)
            vector = findPath(i, j, k - 1, l);
        else
        if(i1 == byte3)
            vector = findPath(i, j, k + 1, l);
        vector.addElement(aword0);
        return vector;
    }

    public void markMovable(byte abyte0[][])
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        floodFill(abyte0, tileX, tileY, GameCanvas.dataBlob[98 + type], -1, type, team, false);
    }

    /**
     * Depth-first fill of remaining movement points: a cell is rewritten only when reached with
     * more points than it holds, so the best route wins. l is the bit of the side just left
     * (1/2/4/8), so the fill never steps straight back; -1 excludes nothing. Values are stored as
     * bytes, so points must stay within 127.
     */
    public static boolean floodFill(byte abyte0[][], int i, int j, int k, int l, byte byte0, byte byte1, boolean flag)
    {
        if(stampB != ConfigTable.stamps[19])
            return false;
        if(world.cellTypes[i][j] < 0)
            return false;
        if(k > abyte0[i][j])
        {
            abyte0[i][j] = (byte)k;
            // When flag is set, the fill stops at the first empty cell it reaches and returns true
            // up the whole chain.
            if(flag && world.findPieceAt(i, j, MODE_ANY) == null)
                return true;
            if(l != 1)
            {
                int i1 = k - moveCost(i, j - 1, byte0, byte1);
                if(i1 >= 0 && floodFill(abyte0, i, j - 1, i1, 2, byte0, byte1, flag) && flag)
                    return true;
            }
            if(l != 2)
            {
                int j1 = k - moveCost(i, j + 1, byte0, byte1);
                if(j1 >= 0 && floodFill(abyte0, i, j + 1, j1, 1, byte0, byte1, flag) && flag)
                    return true;
            }
            if(l != 4)
            {
                int k1 = k - moveCost(i - 1, j, byte0, byte1);
                if(k1 >= 0 && floodFill(abyte0, i - 1, j, k1, 8, byte0, byte1, flag) && flag)
                    return true;
            }
            if(l != 8)
            {
                int l1 = k - moveCost(i + 1, j, byte0, byte1);
                if(l1 >= 0 && floodFill(abyte0, i + 1, j, l1, 4, byte0, byte1, flag) && flag)
                    return true;
            }
        }
        return false;
    }

    private static int moveCost(int i, int j, byte byte0, byte byte1)
    {
        if(stampB != ConfigTable.stamps[19])
            return 0;
        // Off-board and enemy-held cells cost far more than any movement budget, so the remaining
        // points go negative and the fill never enters them.
        if(i < 0 || j < 0 || i >= world.boardRows || j >= world.boardCols)
            return 10000;
        Unit unit = world.findPieceAt(i, j, MODE_ANY);
        if(unit != null && world.directions[unit.team] != world.directions[byte1])
            return 1000;
        byte byte2 = world.cellStyle(i, j);
        if(byte0 == 11)
        {
            if(byte2 == 4)
                return 1000;
        } else
        {
            // Ability 1 makes every enterable cell cost 1, ahead of the terrain checks below.
            if(hasAbility(byte0, (short)1))
                return 1;
            if(byte2 == 5)
            {
                if(hasAbility(byte0, (short)2))
                    return 1;
                // Style 5 costs 100 for a team whose flags2 entry is 0, and 1 for types with
                // ability 2.
                if(world.flags2[byte1] == 0)
                    return 100;
            }
        }
        return GameCanvas.dataBlob[74 + byte2];
    }

    public void update()
    {
        if(stampB != ConfigTable.stamps[19])
            return;
        if(shaking)
        {
            if(world.clock - shakeStart >= (long)shakeDuration)
                shaking = false;
            else
                shakeFlip = !shakeFlip;
        }
        if(state == STATE_MOVING)
        {
            if(pathIndex >= path.size())
            {
                state = STATE_IDLE;
                // Tile is recomputed from pixels so the final position matches where the sprite
                // stopped.
                tileX = (short)(offsetX / 24);
                tileY = (short)(offsetY / 24);
                path = null;
                pathIndex = 0;
            } else
            {
                // Whenever this unit sits exactly on a tile, a carried target is sent to that
                // tile, so it follows one step behind.
                if(target != null && offsetX % 24 == 0 && offsetY % 24 == 0)
                    target.moveTo(tileX, tileY, false);
                short aword0[] = (short[])(short[])path.elementAt(pathIndex);
                int i = aword0[0] * 24;
                int j = aword0[1] * 24;
                // Only one axis moves per update, x before y. moveStep must divide 24 so the exact
                // tile pixel is hit; with 6, one tile takes 4 updates.
                if(i < offsetX)
                    offsetX -= moveStep;
                else
                if(i > offsetX)
                    offsetX += moveStep;
                else
                if(j < offsetY)
                    offsetY -= moveStep;
                else
                if(j > offsetY)
                    offsetY += moveStep;
                if(offsetX == i && offsetY == j)
                {
                    tileX = aword0[0];
                    tileY = aword0[1];
                    pathIndex++;
                }
                updateFacing(aword0[0], aword0[1]);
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

    public void updateFacing(int i, int j)
    {
        if(stampB != ConfigTable.stamps[19])
            return;
        if(type == 4 || type == 11)
            return;
        byte byte0 = facing;
        // Later checks override earlier ones, so on a diagonal step the vertical facing wins.
        if(tileX < i)
            byte0 = 3;
        if(i < tileX)
            byte0 = 1;
        if(tileY < j)
            byte0 = 0;
        if(j < tileY)
            byte0 = 2;
        if(byte0 != facing)
        {
            // Each facing owns two frames: facing f uses frames 2f and 2f+1.
            frameIndex = byte0 << 1;
            facing = byte0;
        }
    }

    private static boolean hasAbility(byte byte0, short word0)
    {
        if(stampB != ConfigTable.stamps[19])
            return false;
        if(word0 == 1024)
            return byte0 == 2 || byte0 == 6;
        else
            return (GameCanvas.offsets[27 + byte0] & word0) != 0;
    }

    public boolean hasAbility(short word0)
    {
        if(stampA != ConfigTable.stamps[18])
            return false;
        return hasAbility(type, word0);
    }

    public boolean isStructure()
    {
        if(stampB != ConfigTable.stamps[19])
            return false;
        return type == 0 || type == 1 || type == 8 || type == 6;
    }

    public void die()
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        state = STATE_DYING;
        // A building on the dying unit's tile leaves activeSprites.
        Unit unit = world.findPieceAt(tileX, tileY, MODE_BUILDING);
        if(unit != null)
            unit.removeFromWorld();
        if(hasAbility((short)256))
        {
            // Ability 256 gives allies 1 to 2 cells away flag 2 (+10 attack) and scrolls the view
            // to each of them.
            Unit aunit[] = findUnitsInRange(tileX, tileY, 1, 2, MODE_ALLY);
            for(int i = 0; i < aunit.length; i++)
            {
                aunit[i].addFlag((byte)2);
                world.scrollView(aunit[i].offsetX, aunit[i].offsetY);
            }

        }
        world.endSprite = this;
    }

    public static Unit[] createAllOfType(byte byte0)
    {
        if(stampA != ConfigTable.stamps[18])
            return null;
        // One unit per type 0..heldItem for the given team, none added to activeSprites. Type 9
        // and 11 entries still register in bricks and activeCell. Because the loop counter is a
        // byte, heldItem must stay below 127.
        Unit aunit[] = new Unit[world.heldItem + 1];
        for(byte byte1 = 0; byte1 < aunit.length; byte1++)
            aunit[byte1] = spawn(byte1, byte0, 0, 0, false);

        return aunit;
    }

    public void render(Graphics g, int x, int y)
    {
        if(stampA != ConfigTable.stamps[18])
            return;
        if(state != STATE_DEAD)
        {
            if(type != 4 && type != 11 && type != 8)
            {
                // All types but 4, 8 and 11 draw 4 pixels in, matching the health bar offset
                // below.
                x += 4;
                y += 4;
            }
            if(shaking)
                super.draw(g, x + (shakeFlip ? -2 : 2), y + GameCanvas.randomInt() % 2);
            else
                super.draw(g, x, y);
        }
    }

    public void renderHealthBar(Graphics graphics, int x, int y)
    {
        if(stampB != ConfigTable.stamps[19])
            return;
        if(state == STATE_DEAD)
            return;
        int i;
        int j;
        if(type == 4 || type == 11 || type == 8)
        {
            i = (offsetX + x) + 4;
            j = offsetY + y;
            if(type == 11)
                j += 4;
        } else
        {
            i = (offsetX + x) + 4;
            j = (offsetY + y) + 4;
        }
        // The 16-pixel bar shows energy; it is grey while dying and otherwise uses the team colour
        // from offsets.
        GameCanvas.drawProgressBar(graphics, i, j, 16, energy, state == STATE_DYING ? 0x999999 : GameCanvas.offsets[8 + team]);
    }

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
        // Shift binds looser than +, so this is (facing+1)*2. For facing 2, frames cycle 4, 5, 4.
        if(frameIndex >= facing + 1 << 1)
            frameIndex = facing << 1;
    }

    static 
    {
        costTable = (new byte[] {
            30, 45, 36, 27, 32, 25, 33, 26, 14, -1, 
            63, 6
        });
        tableBytes = (new byte[] {
            58, 83, 43, 57
        });
    }
}
