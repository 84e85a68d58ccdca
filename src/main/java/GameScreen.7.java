import java.util.Vector;

/**
 * Holds the board, the move planning for the current player's pieces, and the per-level scripted
 * sequences that actionCount steps through.
 */
public class GameScreen
{
    public final GameCanvas engine;

    private int pendingFrames;
    public byte mode;
    public String[] labels;
    public Drawable[] playerUnits;
    public Drawable[] buttons;
    public String[] captions;
    private long lastAutoSave;

    private static byte[][][] neighbourPatterns;

    public int cameraX;
    public int cameraY;
    public int boardCols;
    private Drawable[] tileDrawables;
    public Sprite effectLayer;
    public Sprite board;
    public byte[][] cellTypes; //Board tile matrix
    private byte state;
    public int levelIndex; //Current level
    private Unit[] pieces;
    private Unit activePiece;
    private int animFrame;
    public byte[][] boardState;
    private boolean dragging;
    private boolean autoScroll;
    public Vector activeSprites;
    private byte teamCount;
    public byte[] colorTypes;
    public byte[] directions;
    public byte currentPlayer; //Current player index
    private short checksum;
    public Unit[] allPieces;
    public Unit[][] bricks; //Piece arrays per player
    public int[] slotCounts; //Piece counts per player
    public byte[] flags2;
    private Unit hoverPiece;
    public byte inputState;
    private int anim9;
    private boolean transitioning;
    private int offsetX;
    private int attackStep;
    private Unit activePiece2;
    private int animSlot;
    private Panel gameOverLabel;
    private Panel continueButton;
    /**
     * One [x, y] pair per site; animSprites, animFrames2 and cellFlagCounts are indexed in step
     * with it.
     */
    private byte[][] cellCoords;
    private boolean autoPlay;
    private int bulletCount;
    private boolean fadeOut;
    private boolean bossAlive;
    private String levelName;
    private Unit activeUnit;
    private int scrollSpeed;
    private int bonusScore;
    private byte idleTimer;
    private int bestRow;
    private int bestCol;
    private Unit attackTarget;
    private Unit bestMoveTarget;
    private Unit blockingUnit;
    private Unit[] adjacentUnits;
    private Unit[] animSprites;
    private byte[] animFrames2;
    private int[][] grid; //Scoring table
    private int[] cellFlagCounts;
    private int comboCount;
    private byte[][] hiScores;
    private int colCount;
    private int targetRow;
    private int colOffset;
    private int rowOffset;
    private int delayTicks;
    private Panel activeLayer;
    public Unit activeCell;
    public Unit cannon;
    public Unit ghostPiece;
    public Unit endSprite;
    public int actionCount;
    private boolean finished;
    private int lastX;
    private int lastY;
    private int animStep;
    private String[] fixedTexts;
    private int itemCount;
    private boolean recordingAborted;
    private Vector actionLog;
    private byte[] fogMask;
    private int moveLogSize;
    /**
     * Each guarded method returns at once, doing nothing, when its key differs from the matching
     * ConfigTable.checkKeys entry.
     */
    public static int checkKey0 = 49076;
    public static int checkKey1 = 61445;
    public static int checkKey2 = 18228;
    public static int checkKey3 = 32768;
    public static int checkKey4 = 36520;
    public static int checkKey6 = 30088;

    /**
     * Picks a goal for the piece, then the reachable cell and action that score best toward it.
     * Rows of grid follow a fixed order: adjacentUnits first, then allPieces, then cellCoords. The
     * index arithmetic when the winner is charged relies on that order.
     */
    private void planMove(Unit piece)
    {
        if (checkKey6 != ConfigTable.checkKeys[6])
            return;

        if (mode == 0 && levelIndex == 2)
        {
            // Scripted rule for level 2 in mode 0: while actionCount is 57 to 81, a piece with
            // lastFacing 31 dies instead of moving.
            if (57 <= actionCount && actionCount < 82 && piece.lastFacing == 31)
            {
                piece.die();
                return;
            }
        }

        activePiece = piece;
        autoScroll = true;
        // boardState is cleared so that only cells marked by markMovable for this piece are
        // positive; the final cell search considers only those.
        fillGrid(boardState, 0);
        activePiece.markMovable(boardState);
        dragging = false;
        adjacentUnits = findPieces(0, -1, currentPlayer);
        int slot = 0;

        // Sized for every candidate of all three groups, so slot can never pass the last row.
        grid = new int[allPieces.length + adjacentUnits.length + cellCoords.length][5]; //Per candidate: x, y, score, distance, penalty
        comboCount = 0;
        int best = 10000;
        colCount = -1;
        targetRow = -1;
        colOffset = -1;
        rowOffset = -1;

        //Score pieces as goals
        for (int k = 0; k < adjacentUnits.length + allPieces.length; k++)
        {
            Unit unit = null;

            if (k >= adjacentUnits.length)
            {
                unit = allPieces[k - adjacentUnits.length];

                if (unit != null)
                {
                    // Captured pieces and pieces that fail the conditions below become null and
                    // get the -6666 marker, which keeps them out of the final choice.
                    if (unit.state == Unit.STATE_CAPTURED)
                        unit = null;

                    else if (directions[unit.team] != directions[currentPlayer] &&
                            allPieces[currentPlayer] == null)
                        grid[slot][2] += unit.estimateDamage(unit.tileX, unit.tileY, null) * 2;

                    else if (checksum >= 15 && directions[unit.team] != directions[currentPlayer])
                    {
                        // With sumEnergy at 15 or more, an enemy piece is a goal only while its
                        // team has fewer than 4 pieces and the current player has at least 8.
                        if (countPieces(-1, -1, unit.team) >= 4 || countPieces(-1, -1, currentPlayer) < 8)
                            unit = null;

                        else
                            grid[slot][2] += unit.estimateDamage(unit.tileX, unit.tileY, null) * 2;
                    }

                    else if (unit.team != currentPlayer)
                        unit = null;
                }
            }

            else if (allPieces[currentPlayer] != null)
                unit = adjacentUnits[k];

            if (unit != null)
            {
                grid[slot][0] = unit.tileX;
                grid[slot][1] = unit.tileY;

                if (unit.team == currentPlayer)
                {
                    Unit[] found = unit.findUnitsInRange(unit.tileX, unit.tileY, 1, 5, Unit.MODE_ANY);

                    for (int j = 0; j < found.length; j++)
                    {
                        if (found[j].state != Unit.STATE_DEAD)
                            grid[slot][2] += found[j].estimateDamage(found[j].tileX, found[j].tileY, unit);
                    }
                }

                // Only goals with a positive raw score get a distance. Column 4 collects the
                // penalty: the goal's own strength plus pendingIndex, which grows each time
                // another piece is sent there. Later pieces are therefore steered to other goals.
                if (grid[slot][2] > 0)
                {
                    grid[slot][4] += unit.estimateDamage(unit.tileX, unit.tileY, null);
                    grid[slot][4] += unit.pendingIndex;

                    if (grid[slot][2] > comboCount)
                        comboCount = grid[slot][2];

                    grid[slot][3] = Math.abs(unit.tileX - piece.tileX) + Math.abs(unit.tileY - piece.tileY);

                    // Distance is clamped to 1 so the scaling step further down never divides by
                    // zero.
                    if (grid[slot][3] < 1)
                        grid[slot][3] = 1;

                    // best ends as the smallest distance among valid goals and is the numerator of
                    // the distance scaling.
                    if (grid[slot][3] < best)
                        best = grid[slot][3];
                }

                else
                    grid[slot][2] = -6666;
            }

            else
                grid[slot][2] = -6666;

            slot++;
        }

        //Score sites as goals
        int bestSpawn = 666;
        int bestDist = 666;
        byte style, cx, cy;
        int spawnIndex = -1;
        int moveIndex = -1;
        boolean sideOk;

        for (int c = 0; c < cellCoords.length; c++)
        {
            cx = cellCoords[c][0];
            cy = cellCoords[c][1];
            style = cellStyle(cx, cy);
            sideOk = isSideAt(cx, cy, piece.team);
            grid[slot][2] = -6666;

            // A site is scored if its side matches the piece's team, or if another piece has
            // already claimed it.
            if (sideOk || animSprites[c] != null)
            {
                Unit[] found = piece.findUnitsInRange(cx, cy, 1, 5, Unit.MODE_ANY);

                grid[slot][0] = cx;
                grid[slot][1] = cy;
                grid[slot][2] = 0;

                for (int f = 0; f < found.length; f++)
                {
                    if (found[f].state == Unit.STATE_DEAD)
                        continue;

                    if (animSprites[c] != null && !sideOk)
                        grid[slot][2] += found[f].estimateDamage(found[f].tileX, found[f].tileY, null);

                    else if ((style == 9 && found[f].hasAbility((short) 8)) ||
                            (style >= 10 && found[f].hasAbility((short) 16)))
                        grid[slot][2] += found[f].estimateDamage(found[f].tileX, found[f].tileY, null);
                }

                // A claimed foreign site with nothing of value nearby still counts: raw 100 with a
                // 2000 penalty. It can win only when nothing better is valid, because the
                // selection starts from -6666.
                if (grid[slot][2] == 0)
                {
                    if (animSprites[c] != null && !sideOk)
                    {
                        grid[slot][2] = 100;
                        grid[slot][4] += 2000;
                    }

                    else
                        grid[slot][2] = -6666;
                }

                if (grid[slot][2] != -6666)
                {
                    grid[slot][4] += cellFlagCounts[c];

                    if (grid[slot][2] > comboCount)
                        comboCount = grid[slot][2];

                    grid[slot][3] = Math.abs(cx - piece.tileX) + Math.abs(cy - piece.tileY);

                    if (grid[slot][3] < 1)
                        grid[slot][3] = 1;

                    if (grid[slot][3] < best)
                        best = grid[slot][3];
                }
            }

            // Independently of the scoring, this tracks the nearest own-side site the piece can
            // attack (moveIndex). It also tracks the nearest free site of style 9 or 10+ matching
            // the piece's abilities (spawnIndex), which is taken as moveIndex only when the cell
            // is reachable now.
            if (belongsTo(cx, cy, directions[piece.team]))
            {
                Unit occupant = findPieceAt(cx, cy, Unit.MODE_ANY);
                int dist;

                if ((occupant == null || occupant.team == piece.team))
                {
                    if ((dist = Math.abs(cx - piece.tileX) + Math.abs(cy - piece.tileY)) < bestDist)
                    {
                        if (isAttackable(piece, cx, cy))
                        {
                            moveIndex = c;
                            bestDist = dist;
                        }
                    }
                }
            }

            else if (animSprites[c] == null || animSprites[c] == piece)
            {
                if ((style == 9 && piece.hasAbility((short) 8)) ||
                        (style >= 10 && piece.hasAbility((short) 16)))
                {
                    int dist = Math.abs(cx - piece.tileX) + Math.abs(cy - piece.tileY);

                    if (dist < bestSpawn)
                    {
                        spawnIndex = c;
                        bestSpawn = dist;
                    }

                    Unit occupant = findPieceAt(cx, cy, Unit.MODE_ANY);

                    if (dist < bestDist && boardState[cx][cy] > 0 &&
                            (occupant == null || occupant.team == piece.team))
                    {
                        moveIndex = c;
                        bestDist = dist;
                    }
                }
            }

            slot++;
        }

        //Choose the goal
        if (piece.energy < 50 && moveIndex != -1 && isTurnPlayable())
        {
            if (moveIndex == spawnIndex)
                rowOffset = spawnIndex;

            animSprites[moveIndex] = piece;
            colCount = cellCoords[moveIndex][0];
            targetRow = cellCoords[moveIndex][1];
            fillGrid(hiScores, 0);
            // hiScores is zeroed first so that values from the previous piece's target cannot mix
            // into this fill.
            Unit.floodFill(hiScores, colCount, targetRow, 10, -1, piece.type, currentPlayer, false);
        }

        else if (allPieces[currentPlayer] != null && spawnIndex != -1 &&
                (piece.hasAbility((short) 8) || piece.hasAbility((short) 16)))
        {
            rowOffset = spawnIndex;
            animSprites[spawnIndex] = piece;
            colCount = cellCoords[spawnIndex][0];
            targetRow = cellCoords[spawnIndex][1];
            fillGrid(hiScores, 0);
            Unit.floodFill(hiScores, colCount, targetRow, 10, -1, piece.type, currentPlayer, false);
        }

        else
        {
            int bestIndex = -1;
            int bestScore = -6666;

            for (int s = 0; s < slot; s++)
            {
                if (grid[s][2] > -6666)
                {
                    if (grid[s][2] > 0)
                        grid[s][2] = (grid[s][2] * best) / (grid[s][3]);

                    grid[s][2] -= grid[s][4];

                    if (grid[s][2] > bestScore)
                    {
                        bestScore = grid[s][2];
                        bestIndex = s;
                    }
                }
            }

            if (bestIndex != -1)
            {
                int cost = piece.estimateDamage(piece.tileX, piece.tileY, null);

                // Maps the winning row back to its source using the same order in which rows were
                // filled.
                if (bestIndex < adjacentUnits.length)
                    adjacentUnits[bestIndex].pendingIndex += cost;
                else if (bestIndex < allPieces.length + adjacentUnits.length)
                    allPieces[bestIndex - adjacentUnits.length].pendingIndex += cost;

                else
                {
                    colOffset = bestIndex - allPieces.length - adjacentUnits.length;
                    cellFlagCounts[colOffset] += cost;
                }

                colCount = grid[bestIndex][0];
                targetRow = grid[bestIndex][1];
                fillGrid(hiScores, 0);
                Unit.floodFill(hiScores, colCount, targetRow, 10, -1, piece.type, currentPlayer, false);
            }
        }

        //Pick the best reachable cell and action
        int bestValue = -10000;
        Unit[] found;
        Unit occupant;
        int score;
        int rows = boardState.length;

        for (int r = 0; r < rows; r++)
        {
            int rowLen = boardState[r].length;

            for (int col = 0; col < rowLen; col++)
            {
                if (boardState[r][col] > 0)
                {
                    // A cell is usable if it is empty, is the piece's own tile, or holds an idle
                    // ally. The ally case is allowed only while no blockingUnit is recorded from
                    // the previous attempt.
                    if ((occupant = findPieceAt(r, col, Unit.MODE_ANY)) == null
                            || occupant == piece || (blockingUnit == null &&
                            occupant.team == piece.team && occupant.state == Unit.STATE_IDLE))
                    {
                        // A piece with ability 512 may pick attack targets only from the tile it
                        // already stands on.
                        if (!piece.hasAbility((short) 512) || occupant == piece)
                        {
                            found = piece.findTargets(r, col, Unit.MODE_ANY);

                            for (int t = 0; t < found.length; t++)
                            {
                                score = scoreAction(piece, r, col, found[t], null);

                                if (score > bestValue)
                                {
                                    bestMoveTarget = null;
                                    attackTarget = found[t];
                                    bestValue = score;
                                    bestRow = r;
                                    bestCol = col;
                                }
                            }
                        }

                        if (piece.hasAbility((short) 32))
                        {
                            pieces = piece.findTargets(r, col, Unit.MODE_BUILDING);

                            for (int t = 0; t < pieces.length; t++)
                            {
                                score = scoreAction(piece, r, col, null, pieces[t]);

                                if (score > bestValue)
                                {
                                    attackTarget = null;
                                    bestMoveTarget = pieces[t];
                                    bestValue = score;
                                    bestRow = r;
                                    bestCol = col;
                                }
                            }
                        }

                        score = scoreAction(piece, r, col, null, null);

                        if (score > bestValue)
                        {
                            attackTarget = null;
                            bestMoveTarget = null;
                            bestValue = score;
                            bestRow = r;
                            bestCol = col;
                        }
                    }
                }
            }
        }

        // Records how far the chosen cell is from the claimed site. Example: hiScores 7 there
        // gives 3. scoreAction later compares this against configValues[98 + type].
        if (rowOffset != -1)
            animFrames2[rowOffset] = (byte) (10 - hiScores[bestRow][bestCol]);

        blockingUnit = null;

        Unit blocker = findPieceAt(bestRow, bestCol, Unit.MODE_ANY);

        // If the best cell is held by another piece, that piece is remembered and planning stops
        // with idleTimer 0. On the next attempt, ally-occupied cells are no longer accepted.
        if (blocker != null && blocker != piece)
        {
            blockingUnit = blocker;
            idleTimer = 0;
            return;
        }

        setCursor(piece.tileX, piece.tileY);
        activeUnit = piece;
        idleTimer = 3;
    }

    /**
     * Scores moving the unit to (x, y) and optionally attacking target or acting on helper.
     * Several terms divide by configValues[98 + unit.type] - 1, so that value must never be 1.
     */
    private int scoreAction(Unit unit, int x, int y, Unit target, Unit helper)
    {
        if (checkKey1 != ConfigTable.checkKeys[1])
            return 0;

        int score = 0;

        if (rowOffset != -1 && allPieces[unit.team] != null)
        {
            if (colCount != -1)
            {
                if (hiScores[x][y] > 0)
                {
                    // Cells inside the flood fill toward the goal earn 100 to 200; the bonus grows
                    // with the fill value.
                    score += 100 + (100 * (hiScores[x][y]) / (10));
                }

                else
                {
                    // Outside the fill, the score rewards how much closer the cell is to the goal
                    // than the unit is now. Example: 6 tiles away now, 2 from the cell, config
                    // value 5: 100 * 4 / 4 = 100.
                    score += 100 * ((Math.abs(colCount - unit.tileX) + Math.abs(targetRow - unit.tileY)) - (Math.abs(colCount - x) + Math.abs(targetRow - y))) / (GameCanvas.configValues[98 + unit.type] - 1);

                    if (GameCanvas.configValues[74 + cellStyle(x, y)] <= 1)
                        score += 20;
                }
            }

            if (target == null && !belongsTo(x, y, directions[unit.team]))
            {
                if (unit.hasAbility((short) 16) && cellStyle(x, y) >= 10)
                    score += 300;

                else if (unit.hasAbility((short) 8) && (cellStyle(x, y) == 9 || cellTypes[x][y] == 27))
                    score += 200;
            }
        }

        switch (unit.type)
        {
            case 2:
                if (cellStyle(x, y) == 5)
                    score += 25;
                break;

            case 3:
                if (helper != null)
                    score += 100;

                break;

            case 4:
                Unit[] found = unit.findUnitsInRange(x, y, 1, 2, Unit.MODE_ALLY);

                if (helper != null)
                    score += 25 * found.length;

                break;
        }

        if (target != null)
        {
            if (target.state == Unit.STATE_DEAD)
            {
                byte side = getBoardSide(target.tileX, target.tileY);
                int siteIndex = findSiteIndex(target.tileX, target.tileY);

                // A dead target still earns half damage when it lies on a sided, unclaimed site.
                if (side != 0 && siteIndex != -1 && animSprites[siteIndex] == null)
                    score += unit.estimateDamage(x, y, target) / 2;
            }

            else
            {
                // A target that cannot reach the cell cannot strike back, so damage is doubled.
                // Otherwise, 1.5 times own damage minus the expected return damage is used.
                if (!target.canMoveTo(x, y))
                    score += unit.estimateDamage(x, y, target) * 2;

                else
                    score += (unit.estimateDamage(x, y, target) * 3) / 2 - target.estimateDamage(x, y, unit);

                if (target.type == 9)
                    score += 25;

                else if (target.type == 11)
                    score += 100;
            }
        }

        score += GameCanvas.configValues[62 + cellStyle(x, y)];

        if (unit.energy < 100 && belongsTo(x, y, directions[unit.team]))
            score += 100 - unit.energy;

        int siteIndex = findSiteIndex(x, y);

        if (hiScores[x][y] > 0)
        {
            int val = hiScores[x][y];
            // cap must not be 0, so configValues[98 + type] must not be 20 or 21. Example: value 4
            // gives cap 8; a fill value of 10 is clamped to 8 and adds 150.
            int cap = 10 - GameCanvas.configValues[98 + unit.type] / 2;

            if (val > cap)
                val = cap;

            score += 50 + (100 * (val) / (cap));
        }

        else if (colCount != -1)
            score += (50 * ((Math.abs(colCount - unit.tileX) + Math.abs(targetRow - unit.tileY)) - (Math.abs(colCount - x) + Math.abs(targetRow - y)))) / (GameCanvas.configValues[98 + unit.type] - 1);

        //Penalty for a site already claimed by another idle piece
        Unit occupant;

        // Another idle piece has claimed this site and is still closer than its own limit, so the
        // cell is heavily discouraged.
        if (siteIndex != -1 && (occupant = animSprites[siteIndex]) != null && occupant != unit &&
                occupant.state == Unit.STATE_IDLE && animFrames2[siteIndex] < GameCanvas.configValues[98 + occupant.type])
            score -= 200;

        //Distance term
        score += (20 * (Math.abs(x - unit.tileX) + Math.abs(y - unit.tileY))) / (GameCanvas.configValues[98 + unit.type] - 1);

        return score;
    }

    /**
     * Returns -1 when (x, y) is not a site; callers treat -1 as no site.
     */
    private int findSiteIndex(int x, int y)
    {
        if (checkKey4 != ConfigTable.checkKeys[4])
            return 0;

        for (int i = 0; i < cellCoords.length; i++)
        {
            if (cellCoords[i][0] == x && cellCoords[i][1] == y)
                return i;
        }

        return -1;
    }

    private void setDelay(int ticks)
    {
        if (checkKey0 != ConfigTable.checkKeys[0])
            return;

        delayTicks = ticks;
    }

    private void showMessage(byte kind, int index)
    {
        if (checkKey1 != ConfigTable.checkKeys[1])
            return;

        Panel msg = new Panel((byte) 9, true);
        msg.setText((fixedTexts[2 + index]), kind);
        engine.addWidget(msg);
        itemCount = 2 + index;
        setDelay(5);
        // actionCount advances once per message so the scripts move to their next step.
        actionCount++;
    }

    private Panel createDialog(String title, String body, int width, int height)
    {
        if (checkKey0 != ConfigTable.checkKeys[0])
            return null;

        return buildDialog(title, body, width, -1, height);
    }

    private Panel buildDialog(String title, String body, int width, int height, int callbackId)
    {
        if (checkKey2 != ConfigTable.checkKeys[2])
            return null;

        Panel dialog = new Panel((byte) 2, true);
        dialog.layoutText(title, body, 228, height);
        dialog.setPosition(120, width / 2, 3);
        dialog.kind = 1;
        dialog.callbackId = callbackId;
        dialog.modal = true;
        return dialog;
    }

    private void resetState()
    {
        if (checkKey1 != ConfigTable.checkKeys[1])
            return;

        if (mode == 0)
        {
            autoPlay = false;
            activeLayer = createDialog(null, (levelName), 320, 2000);
            activeLayer.setPosition(120, 160, 3);
            bossAlive = true;
            fadeOut = true;
            bulletCount = 0;
            autoScroll = false;
            actionCount = 0;
            actionLog = new Vector();
            fogMask = new byte[60];
            moveLogSize = 0;
        }

        if (levelIndex == 5)
            scrollSpeed = 6;

        startTextScroll(-1);
    }

    private void updateTurn() throws Exception
    {
        if (checkKey3 != ConfigTable.checkKeys[3])
            return;

        // The counter is decremented before the test, so setDelay(n) skips n - 1 calls and runs on
        // the n-th. Example: 5 skips four ticks.
        if (delayTicks > 0 && --delayTicks > 0)
            return;

        if (finished)
        {
            // Setting actionCount to 1 makes the transition start only once.
            if (actionCount == 0)
            {
                transitioning = true;
                offsetX = 0;
                state = 9;
                actionCount = 1;
            }

            return;
        }

        // In mode 1, actionCount is a step counter: 100 shows the game-over label, 101 checks for
        // a winner, 102 starts the transition.
        if (mode == 1)
        {
            if (actionCount == 100)
            {
                gameOverLabel.setState((byte) 0, true);
                gameOverLabel.refresh();
                this.engine.addWidget(gameOverLabel);
                actionCount++;
            }

            else if (actionCount == 101)
            {
                //Check whether all remaining players are on one side
                byte lastSide = -1;
                int lastIndex = -1;
                int sameSide = 1;

                for (int i = 0; i < teamCount; i++)
                {
                    // A player still counts if its flag is not 2 and it has a leader piece that is
                    // not captured, or special cells. Play ends when all counted players share one
                    // direction.
                    if (flags2[i] != 2 && ((allPieces[i] != null &&
                            allPieces[i].state != Unit.STATE_CAPTURED) || countSpecialCells(i) != 0))
                    {
                        lastIndex = i;

                        if (lastSide != -1 && lastSide != directions[i])
                        {
                            sameSide = 0;
                            break;
                        }

                        lastSide = directions[i];
                    }
                }

                if (sameSide != 0)
                {
                    autoPlay = false;
                    autoScroll = false;

                    String text = GameCanvas.stringTable[27] + (directions[lastIndex] + 1) +
                            GameCanvas.stringTable[55] + "\n(";

                    for (int i = 0; i < teamCount; i++)
                    {
                        if (flags2[i] != 2 && directions[i] == directions[lastIndex])
                            text += " " + GameCanvas.stringTable[65 + colorTypes[i] - 1] + " ";
                    }

                    Panel lb = buildDialog(null, text + ")", 288, 144, -1);
                    lb.show();
                    this.engine.addWidget(lb);
                    setDelay(15);
                    actionCount++;
                }
            }

            else if (actionCount == 102)
            {
                transitioning = true;
                offsetX = 0;
                state = 9;
                actionCount++;
            }

            return;
        }

        if (inputState == 1 && mode == 0 && actionCount != -1)
        {
            if (lastX != -1)
            {
                // A pending scroll target blocks the script until that cell is visible.
                if (!isCellInView(lastX, lastY))
                    return;

                lastX = -1;
                lastY = -1;
            }

            // && binds tighter than ||, so after step 10 this runs whatever state and mode are.
            if (state != 9 && mode != 0 || actionCount > 10)
            {
                //Check if all pieces are captured
                int allIdle = 1;

                for (int i = 0; i < slotCounts[0]; i++)
                {
                    if (bricks[0][i].state != Unit.STATE_CAPTURED)
                    {
                        allIdle = 0;
                        break;
                    }
                }

                // Player 0 has lost every piece and every special cell, so the next wave starts
                // instead of running the scripts.
                if (allIdle == 0 || countSpecialCells(0) != 0)
                {
                }

                else
                {
                    startWave();
                    return;
                }

                if (mode == 0)
                {
                    // The first trigger that fires ends the tick; the rest are checked on later
                    // ticks. Nulls are passed once a piece has been removed.
                    if (onTrigger(allPieces[0]))
                        return;

                    if (onTrigger(ghostPiece))
                        return;

                    if (onTrigger(cannon))
                        return;

                    if (onTrigger(activeCell))
                        return;
                }
            }

            runBlocks();

            // The flag is consumed here, so only the current tick's scripted step is skipped.
            if (recordingAborted)
            {
                recordingAborted = false;
                return;
            }

            if (levelIndex == 0)
            {
                switch (actionCount)
                {
                    case 23:
                        cannon.moveTo(11, 3, false);
                        setDelay(10);
                        actionCount++;
                        break;

                    case 24:
                        scrollView(cannon.pixelX, cannon.pixelY);
                        setPieceSide(11, 3, colorTypes[0]);
                        cannon.removeFromWorld();
                        // The cannon is cleared after removal; later code sees null.
                        cannon = null;
                        actionCount++;
                        break;

                    case 40:
                        placePiece(allPieces[0], 11, 4, 0, 1, false);
                        activeCell.state = Unit.STATE_IDLE;
                        actionCount++;
                        break;

                    case 46:
                        buildBoardUi();
                        autoScroll = true;
                        autoPlay = true;
                        actionCount++;
                        break;

                    case 47:
                        // Waits until the active piece is gone or dying before continuing.
                        if (activePiece != null && activePiece.state != Unit.STATE_DYING)
                            break;

                        setDelay(10);
                        actionCount++;
                        autoScroll = false;
                        autoPlay = false;
                        break;

                    case 51:
                        allPieces[0].moveTo(11, 3, false, true);
                        setDelay(10);
                        actionCount++;
                        break;

                    case 52:
                        allPieces[0].removeFromWorld();
                        allPieces[0] = null;
                        actionCount++;
                        break;

                    default:
                        executeOp();
                        break;
                }
            }

            else if (levelIndex == 1)
            {
                switch (actionCount)
                {
                    case 16:
                        placePiece(allPieces[0], 10, 4, 1, 1, false);
                        allPieces[0].state = Unit.STATE_IDLE;
                        actionCount++;
                        break;

                    case 24:
                        allPieces[0].moveTo(9, 5, false);
                        actionCount++;
                        break;

                    case 25:
                        // actionCount is not advanced here; the step repeats until the piece stops
                        // moving.
                        if (allPieces[0].state != Unit.STATE_MOVING)
                        {
                            allPieces[0].removeFromWorld();
                            allPieces[0] = null;
                            setFocus(1, 1);
                        }

                        break;

                    default:
                        executeOp();
                        break;
                }
            }

            else if (levelIndex == 2)
            {
                switch (actionCount)
                {
                    case 88:
                        // Holds at this step until the side of cell (14, 21) becomes 1.
                        if (getBoardSide(14, 21) == 1)
                        {
                            resetInput();
                            setDelay(10);
                            actionCount++;
                        }

                        break;

                    default:
                        executeOp();
                        break;
                }
            }

            else if (levelIndex == 3)
            {
                switch (actionCount)
                {
                    default:
                        executeOp();
                        break;
                }
            }

            else if (levelIndex == 4)
            {
                switch (actionCount)
                {
                    default:
                        executeOp();
                        break;
                }
            }

            else if (levelIndex == 5)
            {
                switch (actionCount)
                {
                    default:
                        executeOp();
                        break;
                }
            }

            else if (levelIndex == 6)
            {
                switch (actionCount)
                {
                    case 82:
                        startTextScroll(1);
                        state = 12;
                        actionCount++;
                        break;

                    case 83:
                        this.engine.setViewport(0, 0);
                        startTextScroll(2);
                        actionCount++;
                        break;

                    case 84:
                        animStep = 0;
                        state = 11;
                        actionCount++;
                        break;

                    default:
                        executeOp();
                        break;
                }
            }

            // Cleared on every tick that reaches the scripts.
            endSprite = null;
            return;
        }
    }
}
