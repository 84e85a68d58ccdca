import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScreen {

	public final GameCanvas engine;
	private int secondSlot;
	public byte mode;
	public Drawable cursorSprite;
	public Drawable[] buttons;
	public String[] captions;
	private static byte[][] pathTables;
	private long lastAutoSave;
	private long frameTime;
	private static byte[][][] neighbourPatterns;
	public Drawable[] itemDefs;
	public int cameraX;
	public int cameraY;
	private Drawable[] tileDrawables;
	private Sprite audio;
	public Sprite iconSprite;
	public int cursorCol2;
	public int cursorRow;
	public byte[][] cellTypes;
	private byte state;
	public long clock;
	private Unit activePiece;
	private int animFrame;
	private int dragY;
	public byte[][] boardState;
	private boolean dragging;
	private boolean animating;
	private boolean autoScroll;
	public Vector activeSprites;
	private Vector movePath;
	private int attackPhase;
	private long lastMoveTime;
	private byte teamCount;
	private byte[] colorMap;
	public byte[] colorTypes;
	public byte[] directions;
	public byte currentPlayer;
	private short checksum;
	public Unit[] allPieces;
	public Unit[][] bricks;
	public int[] slotCounts;
	public int[] bestScores;
	private byte[][] lastMoves;
	public byte[] flags2;
	private Unit hoverPiece;
	private int deathCountdown;
	private Unit activePiece2;
	private boolean boardChanged;
	public int heldItem;
	private byte[][] cellCoords;
	private byte[][] slotCell;
	private Dialog alertDialog;
	public boolean changed;
	private int bonusScore;
	private byte idleTimer;
	private int bestRow;
	private int bestCol;
	private Unit attackTarget;
	private Unit bestMoveTarget;
	private Unit blockingUnit;
	private int fallCount;
	private long animStartTime;
	private Unit[] adjacentUnits;
	private Unit[] animSprites;
	private byte[] animFrames2;
	private int[] cellFlagCounts;
	private int colCount;
	private int rowOffset;
	private Vector deadUnits;
	private boolean canContinue;
	private byte[] fogMask;
	private int moveLogSize;

	public static int gateKey0 = 0xbfb4;
	public static int gateKey1 = 0xf005;
	public static int gateKey2 = 0x4734;
	public static int gateKey3 = 0x8000;
	public static int expectedTag5 = 0x75f1;
	public static int gateKey6 = 0x7588;
	public static int expectedKey = 0xc78c;



	private byte getCellType(int x, int y) {
		if (expectedTag5 != ConfigTable.values[5]) return 0;
		byte t = cellTypes[x][y];
		if (t < 0) return 41;
		// Side-owned cells draw by sub-type only: 50 has sub-type (50 - 44) % 3 = 0 and draws as
		// 36, whatever the side.
		if (t >= 44) {
			switch ((t - 44) % 3) {
				case 0: return 36;
				case 1: return 28;
				case 2: return 33;
			}
		}
		return t;
	}

    private void resetSelection() {
		if (gateKey0 != ConfigTable.values[0]) return;
        engine.resetScene();
        attackPhase = 0;
        state = 6;
        lastMoveTime = clock;
    }

    private void advanceTurn() {
		if (expectedKey != ConfigTable.values[7]) return;
		lastMoves[currentPlayer][0] = (byte) cursorCol2;
        lastMoves[currentPlayer][1] = (byte) cursorRow;
        checksum++;
		// switch turn
		currentPlayer = (byte) ((currentPlayer + 1) % teamCount);
		// Players with flags2 == 2 are skipped by recursing. lastMoves and checksum are still
		// updated for the player who just finished before each skip.
		if (flags2[currentPlayer] == 2) {
			advanceTurn();
			return;
		}
		
		// Walks from the end, so the index stays valid if an entry leaves the vector during the
		// loop.
		for (int i = activeSprites.size() - 1; i >= 0; i--) {
			Unit p = (Unit) activeSprites.elementAt(i);
			if (p.state == Unit.STATE_CAPTURED) {
				// Captured pieces count down spare once per turn change and leave the world at
				// zero. Type 9 is never removed this way.
				if (p.type != 9 && --p.spare <= 0) {
					p.removeFromWorld();
				}
			} else {
				p.state = Unit.STATE_IDLE;
				if ((p.flags & 1) != 0 && p.spawnIndex == currentPlayer) {
					p.removeFlag((byte) 1);
				}
				if (p.team == currentPlayer) {
					p.removeFlag((byte) 2);
				}
				p.pendingIndex = 0;
			}
		}
		
		bonusScore = 0;
		for (int j = 0; j < cellTypes.length; j++) {
			for (int k = 0; k < cellTypes[j].length; k++) {
				// Income per owned cell: style 9 gives 20, style 10 gives 10. Two style-9 cells
				// and one style-10 cell give 50.
				if (isSideAt(j, k, currentPlayer)) {
					if (cellStyle(j, k) == 9) {
						bonusScore += 20;
					} else if (cellStyle(j, k) == 10) {
						bonusScore += 10;
					}
				}
			}
		}
		
		bestScores[currentPlayer] += bonusScore;
		// In mode 0 a flags2 == 0 player gets three times more on top, so the 50 above becomes
		// 200.
		if (mode == 0 && flags2[currentPlayer] == 0) {
			bestScores[currentPlayer] += bonusScore * 3;
		}
		
		for (int i = 0; i < cellCoords.length; i++) {
			cellFlagCounts[i] = 0;
		}
		
		// flags2 == 1 players get their cursor back where their last turn ended.
		if (flags2[currentPlayer] == 1) {
			setCursor((int) lastMoves[currentPlayer][0], (int) lastMoves[currentPlayer][1]);
		}
		
		boardChanged = true;
		changed = true;
		
		if (flags2[currentPlayer] == 0) {
			prepareMoveOrder();
		} else {
			Unit.phase = 6;
		}
		
		// A player with no idle piece and no owned listed cell cannot act, so the turn passes on
		// at once.
		if (countPieces(-1, Unit.STATE_IDLE, currentPlayer) <= 0 && countSpecialCells(currentPlayer) == 0) {
			advanceTurn();
			return;
		}
    }
    
	// true if unit can place on neutral cell
	private boolean canPlacePiece(int x, int y, Unit p) {
		if (gateKey6 != ConfigTable.values[6]) return false;
		// Needs ability 8, a style-9 cell, and a cell not yet owned by any side (below 44).
		return p.hasAbility((short) 8) &&
			cellStyle(p.tileX, p.tileY) == 9 &&
			cellTypes[p.tileX][p.tileY] < 44;
	}
	
	// true if unit can attack enemy cell
	private boolean canAttack(Unit p) {
		if (gateKey0 != ConfigTable.values[0]) return false;
		// Ability 8 takes owned style-9 cells. Ability 16 takes any style of 10 or more. In both
		// cases the cell must not already belong to the piece's direction.
		if (p.hasAbility((short) 8)) {
			if (cellStyle(p.tileX, p.tileY) == 9 &&
				cellTypes[p.tileX][p.tileY] >= 44 && // owned by a side
				!belongsTo(p.tileX, p.tileY, directions[p.team])) { // not captured by my team yet
				return true;
			}
		}
		if (p.hasAbility((short) 16)) {
			if (cellStyle(p.tileX, p.tileY) >= 10 &&
				!belongsTo(p.tileX, p.tileY, directions[p.team])) { // not captured by my team yet
				return true;
			}
		}
		return false;
	}

	// sets the value of cell cellX,cellY
	private void setCell(byte ocolor, int cellX, int cellY) {
		if (gateKey0 != ConfigTable.values[0]) return;
		cellTypes[cellX][cellY] = ocolor;
	}	
	
	// marks cellX,cellY with 30 (king: true) or 29 (king: false) and logs it
	private void markCell(byte cellX, byte cellY, boolean king) {
		if (gateKey3 != ConfigTable.values[3]) return;
		byte newColor = (byte) (king? 30: 29);
		setCell(newColor, cellX, cellY);
		logMove(cellX, cellY, newColor);
		// Cells are 24 pixels wide, so this scrolls to the cell's pixel position.
		scrollView(cellX * 24, cellY * 24);
		
		engine.playSound(3, 1);
	}

	private void logMove(byte cellX, byte cellY, byte ocolor) {
		if (gateKey2 != ConfigTable.values[2]) return;
		// Each entry takes three bytes (x, y, value) at index moveLogSize * 3. Entry 4 fills bytes
		// 12 to 14, so fogMask must hold three bytes per logged move.
		int componentC = moveLogSize * 3;
		fogMask[componentC++] = cellX;
		fogMask[componentC++] = cellY;
		fogMask[componentC++] = ocolor;
		moveLogSize++;
	}
	
	// change color of cellX,cellY to b
	private void setPieceSide(int cellX, int cellY, int b) {
		if (gateKey2 != ConfigTable.values[2]) return;
		if (cellTypes[cellX][cellY] >= 44) {
			// Sides are stored as 44 + side * 3 + sub-type, so recolouring keeps the sub-type:
			// cell 49 (side 1, sub 2) recoloured to side 0 becomes 46.
			int subColor = (cellTypes[cellX][cellY] - 44) % 3; // sub-type 0..2
			setCell((byte) (44 + b * 3 + subColor), cellX, cellY);
		}
	}	
 
	public byte getBoardSide(int cellX, int cellY) {
		if (gateKey3 != ConfigTable.values[3]) return (byte) 0;
		return (getSideOf(cellX, cellY, cellTypes));
	}

	public byte getSideOf(int cellX, int cellY, byte[][] boardState) {
		if (gateKey1 != ConfigTable.values[1]) return 0;
		// Only values 44 and up carry a side; 50 gives (50 - 44) / 3 = side 2. Anything lower has
		// no side and returns -1.
		if (boardState[cellX][cellY] >= 44) {
			return (byte) ((boardState[cellX][cellY] - 44) / 3);	
		}
		return (-1);
	}
	
	private int colorOf(int b) {
		if (expectedTag5 != ConfigTable.values[5]) return 0;
		// Side 0 maps to -1 just like "no side", so cells owned by side 0 never count as belonging
		// to any direction in belongsTo.
		if (b == -1 || b == 0) return -1;
		return colorMap[b];
	}
	
	// return true if cell is captured by b
	public boolean belongsTo(int cellX, int cellY, int b) {
		if (expectedTag5 != ConfigTable.values[5]) return false;
		int c = colorOf(getBoardSide(cellX, cellY));
		if (c > -1) return (b == directions[c]);
		return false;
	}
	
	public boolean isSideAt(int cellX, int cellY, int player) {
		if (expectedTag5 != ConfigTable.values[5]) return false;
		return (getBoardSide(cellX, cellY) == colorTypes[player]);
	}

	// number of listed cells owned by player
	private int countSpecialCells(int player) {
		if (gateKey6 != ConfigTable.values[6]) return 0;
		int numCells = 0;
		// Only the first pairCount entries of pathList are listed cells.
		for (int i = 0; i < colCount; i++) {
			if (isSideAt((int) slotCell[i][0], (int) slotCell[i][1], player)) {
				numCells++;
			}
		}
		return numCells;
	}

	// - type: -1 is don't care, other value must match
	// - state: -1 counts all pieces not captured, other value must match
	// - player: same as type
	private int countPieces(int type, int state, byte player) {
		if (gateKey6 != ConfigTable.values[6]) return 0;
		int counter = 0;
		int s_size = activeSprites.size();
		for (int i = 0; i < s_size; i++) {
			Unit p = (Unit) activeSprites.elementAt(i);
			if ((type == -1 || p.type == type)) {
				// check if in state or counting all pieces not captured
				if ((state == -1 && p.state != Unit.STATE_CAPTURED) || (state == p.state)) {
					// check if same player
					if (player == -1 || p.team == player) {
						counter++;
					}
				}
			}
		}
		return counter;
	}
	
	private int countPiecesOfKind(byte b) {
		if (gateKey1 != ConfigTable.values[1]) return 0;
		int counter = 0;
		int s_size = activeSprites.size();
		for (int i = 0; i < s_size; i++) {
			Unit p = (Unit) activeSprites.elementAt(i);
			// Counts team 1 only, matching on lastFacing and skipping captured pieces.
			if (p.team == 1) {
				if (p.lastFacing == b && p.state != Unit.STATE_CAPTURED) counter++;
			}
		}
		return counter;
	}

	// find array of pieces of (type, state, color)
	private Unit[] findPieces(int type, int state, int color) {
		if (gateKey3 != ConfigTable.values[3]) return null;
		Vector v = new Vector();
		int s_size = activeSprites.size();
		for (int i = 0; i < s_size; i++) {
			Unit p = (Unit) activeSprites.elementAt(i);
			if ((type == -1 || p.type == type)) {
				// check if in state or counting all pieces not captured
				if ((state == -1 && p.state != Unit.STATE_CAPTURED) || (state == p.state)) {
					// check if same color
					if (color == -1 || p.team == color) {
						v.addElement(p);
					}
				}
			}
		}
		Unit[] a = new Unit[v.size()];
		v.copyInto(a);
		return (a);
	}

 
	// draws 8 vertical translucent bars whose width follows offset
	private static void drawTransition(Graphics g, int offset, int rim) {
		if (gateKey2 != ConfigTable.values[2]) return;
		int size = 31;
		int alpha = 9; // fade steps
		for (int i = 0; i < 8; i++) {
			int d = offset - i; if (d < 0) d = 0;
			int val;
			if (d >= alpha) {
				val = size;
			} else {
				// Each bar lags the previous one by one step and reaches full width after 9 steps.
				// With offset 5 and bar 2: d = 3, width 3 * 31 / 9 = 10, alpha 255 * 10 / 31 = 82.
				val = d * size / alpha;
			}
			int s = i * size; // position
			if (rim == 1) {// bars fill from the right
				// With rim 1 the bar starts val pixels in and takes the rest of its 31-pixel slot.
				s += val; val = size - val;
			}
			GameCanvas.setColor(g, ((255 * val / size) << 24) | 0);
			g.fillRect(0 + s, 0, val, 320);
		}
	}
	
	private boolean trySpawnPiece(byte unitType, int cellX, int cellY) {
		if (expectedTag5 != ConfigTable.values[5]) return false;
		// Type-10 pieces do not count against spawnBudget. A type must not exceed heldItem, and
		// its cost must be positive and affordable.
		if (secondSlot > countPieces(-1, -1, currentPlayer) - countPieces(10, -1, currentPlayer)
				&& unitType <= heldItem &&
				GameCanvas.unitCosts[15 + unitType] <= bestScores[currentPlayer]
				&& GameCanvas.unitCosts[15 + unitType] > 0) {
			// boardState is cleared first so floodFill starts from an empty board.
			fillGrid(boardState, 0);
			if (Unit.floodFill(boardState, cellX, cellY, GameCanvas.unitData[98 + unitType], -1, unitType, currentPlayer, true)) {
				return true;
			}
		}
		return false;
	}
	
	// orders the idle pieces of the current player for the computer's moves
	private void prepareMoveOrder() {
		if (expectedTag5 != ConfigTable.values[5]) return;
		Unit[] curr = findPieces(-1, Unit.STATE_IDLE, currentPlayer); // any type, idle only
		// rank by unit data value, lowest first, then by lower energy
		deadUnits = new Vector(curr.length);
		for (int i = 0; i < curr.length; i++) {
			int insertInto;
			// Insertion sort. A strict comparison keeps earlier pieces ahead of later ones with
			// equal rank and energy.
			for (insertInto = 0; insertInto < i; insertInto++) {
				Unit compare = (Unit) deadUnits.elementAt(insertInto);
				byte rankOld = GameCanvas.unitData[86 + compare.type];
				byte rankNew = GameCanvas.unitData[86 + curr[i].type];
				if (rankNew < rankOld || (rankNew == rankOld && curr[i].energy < compare.energy)) {
					deadUnits.insertElementAt(curr[i], insertInto);
					break;
				}
			}
			if (insertInto == i) {
				deadUnits.addElement(curr[i]);
			}
		}
		// Per-site arrays are rebuilt for each turn, one slot per entry in cellCoords.
		animSprites = new Unit[cellCoords.length];
		animFrames2 = new byte[cellCoords.length];
		Unit.phase = 12;
		fallCount = 0;
		idleTimer = 0;
	}


	private void updateState2() throws Exception {
		if (gateKey3 != ConfigTable.values[3]) return;
		if (engine.hasFlag(1024)) {
			alertDialog = createDialog(null, GameCanvas.iconIds[62], 288, -1);
			alertDialog.setOption((byte) 0, true);
			alertDialog.setOption((byte) 1, true);
			engine.showWidget(alertDialog);
		} else if (idleTimer == 4) { // after turning
			if (attackTarget != null || bestMoveTarget != null) {
				idleTimer = 5; // do move/attack
				activePiece.markRangeAt(boardState, activePiece.tileX, activePiece.tileY);
				animating = true; dragging = true;
				animStartTime = clock;
				if (attackTarget != null) {
					audio.play(pathTables[1]);
					setCursor(attackTarget.tileX, attackTarget.tileY);
				} else if (bestMoveTarget != null) {
					setCursor(bestMoveTarget.tileX, bestMoveTarget.tileY);
				}
			} else {
				if (canAttack(activePiece)) { // attack
					// swap sprite slots
					int iIndex = findSiteIndex(activePiece.tileX, activePiece.tileY);
					// colOffset -1 means no slot to swap. Otherwise the acting piece moves into
					// the slot of the site it stands on.
					if (rowOffset != -1 && rowOffset != iIndex) {
						animSprites[rowOffset] = animSprites[iIndex];
						animSprites[iIndex] = activePiece;
					}
					setPieceSide(activePiece.tileX, activePiece.tileY, colorTypes[activePiece.team]);
					engine.showWidget(createDialog(null, GameCanvas.iconIds[49], 288, 1000));
					engine.playSound(3, 1);
					state = 7; // attack continues
					lastMoveTime = clock;
				} else if (canPlacePiece(activePiece.tileX, activePiece.tileY, activePiece)) { // place stone
					int iIndex = findSiteIndex(activePiece.tileX, activePiece.tileY);
					if (rowOffset != -1 && rowOffset != iIndex) {
						animSprites[rowOffset] = animSprites[iIndex];
						animSprites[iIndex] = activePiece;
					}
					// 44 is side 0, sub-type 0, whatever the team of the piece.
					setCell((byte) 44, activePiece.tileX, activePiece.tileY);
					engine.showWidget(createDialog(null, GameCanvas.iconIds[50], 288, 1000));
					engine.playSound(3, 1);
					state = 0;
					lastMoveTime = clock;
				} else {
					state = 0; // no more action
				}
				// The piece is used up whether it attacked, placed or did nothing.
				activePiece.die();
				activePiece = null;
				idleTimer = 0;
			}
			autoScroll = true;
		} else if (idleTimer == 5) { // for simulating player drag and drop
			if (clock - animStartTime >= 500) {
				// do the move/attack
				if (attackTarget != null) {
					onActorTouch(activePiece, attackTarget);
				} else if (bestMoveTarget != null) {
					startSpawn(bestMoveTarget, currentPlayer);
					bestMoveTarget = null;
					idleTimer = 7; // wait for the birth anim
					activePiece.die();
				}
				dragging = false; animating = false;
			}
		} else if (idleTimer == 7) {
			if (hoverPiece == null) {
				idleTimer = 0;
				state = 0;
			}
		} else if (idleTimer == 6) {
			if (clock - animStartTime >= 1000) {
				attackTarget = null;
				idleTimer = 0;
				state = 0;
			}
		} else if (idleTimer == 2) {
		} else if (idleTimer == 3) {
			// simulate touching the screen to drag the current piece
			// first wait for view located near the piece
			if (fallCount == 0) {
				// Each stage below waits on clock: first the view must reach the piece centre (+12
				// is half a cell), then 100 ms, 200 ms and 200 ms.
				if (isViewAligned(activePiece.pixelX + 12, activePiece.pixelY + 12)) {
					fallCount = 1;
					animStartTime = clock;
				}
			} else if (fallCount == 1) {
				if (clock - animStartTime >= 100) {
					dragging = true; animating = false;
					fallCount = 2; state = 1;
					animStartTime = clock;
				}
			} else if (fallCount == 2) {
				// move to target slowly
				if (clock - animStartTime >= 200) {
					// bestRow is used as the column and bestCol as the row, matching the moveTo
					// call below.
					cursorCol2 = bestRow;
					cursorRow = bestCol;
					audio.setPosition(cursorCol2 * 24, cursorRow * 24);
					movePath = activePiece.findPath(activePiece.tileX, activePiece.tileY, cursorCol2, cursorRow);
					fallCount = 3;
					animStartTime = clock;
				}
			} else if (fallCount == 3) {
				if (clock - animStartTime >= 200) {
					movePath = null;
					activePiece.moveTo(bestRow, bestCol, true);
					idleTimer = 2;
					fallCount = 0;
					state = 2;
				}
			}
		} else { // moving AI
			if (deadUnits.size() == 0) {
				if (!isTurnPlayable()) { // must end turn
					adjacentUnits = null;
					deadUnits = null;
					resetSelection();
					return;
				}
				// if there is an owned capture cell, make a birth at that cell
				int numCells = 0;
				byte cellX = 0, cellY = 0;
				Unit newPiece = null;
				// Sentinel larger than any distance on the board. It is shared across all cells,
				// so the chosen cell is the one nearest any target over the whole scan.
				int minPoints = 6666;
				for (int i = 0; i < cellCoords.length; i++) {
					byte cellX2 = cellCoords[i][0], cellY2 = cellCoords[i][1];
					if (cellStyle(cellX2, cellY2) >= 10 &&
						isSideAt(cellX2, cellY2, currentPlayer)) {
						numCells++;
						if (numCells == 1) {
							// The first owned cell is the fallback when no distance is found.
							cellX = cellX2; cellY = cellY2;
						}
						int naCtasLon = 0;
						// find captured cell that is closest to an enemy piece
						for (int j = activeSprites.size() - 1; j >= 0; j--) {
							Unit p = (Unit) activeSprites.elementAt(j);
							if (directions[p.team] != directions[currentPlayer] && p.hasAbility((short) 16)) {
								int len = Math.abs(p.tileX - cellX2) + Math.abs(p.tileY - cellY2);
								if (len < minPoints) {
									minPoints = len;
									cellX = cellX2; cellY = cellY2;
								}
								naCtasLon++;
							}
						}
						// if there is no enemy piece, find its closest opponent's cell
						if (naCtasLon == 0) {
							for (int j = 0; j < cellCoords.length; j++) {
								byte cellX3 = cellCoords[j][0], cellY3 = cellCoords[j][1];
								if (cellStyle(cellX3, cellY3) < 10) continue;
								if (!isSideAt(cellX3, cellY3, currentPlayer)) {
									int len = Math.abs(cellX3 - cellX2) + Math.abs(cellY3 - cellY2);
									if (len < minPoints) {
										minPoints = len;
										cellX = cellX2; cellY = cellY2;
									}
								}
							}
						}
					}
				}
				if (numCells > 0) {
					// Spawn priority: type 0 until two exist, then type 1 until two exist, then a
					// random pick among the types that pass.
					if (countPieces(0, -1, currentPlayer) < 2 && trySpawnPiece((byte) 0, (int) cellX, (int) cellY)) {
						newPiece = createSprite((byte) 0, (int) cellX, (int) cellY);
					} else if (countPieces(1, -1, currentPlayer) < 2 && trySpawnPiece((byte) 1, (int) cellX, (int) cellY)) {
						newPiece = createSprite((byte) 1, (int) cellX, (int) cellY);
					} else {
						// pieces of the own team against those of the other teams
						int allyCount = 0;
						int enemyCount = 0;
						for (byte side = 0; side < teamCount; side++) {
							if (directions[side] == directions[currentPlayer]) {
								allyCount += countPieces(-1, -1, side);
							} else {
								enemyCount += countPieces(-1, -1, side);
							}
						}
						// spawn if rich, short of pieces, or outnumbered by the other teams
						if (bestScores[currentPlayer] >= 1000 ||
							countPieces(-1, -1, currentPlayer) < 8 ||
							allyCount < enemyCount) {
							int counter = 0;
							byte[] toMake = new byte[12];
							// Types 1 to 11 only, so toMake never holds more than 11 entries.
							for (byte b = 1; b < 12; b++) {
								// a type already owned only if it costs at least unitCosts[20]
								if ((countPieces((int) b, -1, currentPlayer) < 1 ||
									GameCanvas.unitCosts[15 + b] >= GameCanvas.unitCosts[20]) &&
									trySpawnPiece(b, (int) cellX, (int) cellY)) {
									toMake[counter] = b; 
									counter++;
								}
							}
							if (counter > 0) {
								int selected = Math.abs(GameCanvas.nextRandom()) % counter;
								newPiece = createSprite(toMake[selected], (int) cellX, (int) cellY);
							}
						}
					}
				}
				if (newPiece != null) {
					planMove(newPiece);
					return;
				}
				// done (no more units)
				adjacentUnits = null;
				deadUnits = null;
				resetSelection();
				return;
			}

			// move the ordered pieces one by one
			Unit p = blockingUnit;
			if (p == null) {
				p = (Unit) deadUnits.elementAt(0);
			}
			planMove(p);
			if (blockingUnit == null) {
				deadUnits.removeElement(p);
			}
		}
	}

	private boolean isTurnPlayable() {
		if (gateKey2 != ConfigTable.values[2]) return false;
		// Only mode 0 can stop the turn, through canContinue.
		return (mode == 0) ? canContinue : true;
	}


}
