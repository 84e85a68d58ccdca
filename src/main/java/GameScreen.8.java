import java.util.Vector;

public class GameScreen {

	public final GameCanvas engine;
	private int pendingFrames;
	public String[] labels;
	public Drawable cursorSprite;
	public Drawable[] buttons;
	private long lastAutoSave;
	private long frameTime;
	public Sprite[] markers;
	private static byte[][][] neighbourPatterns;
	public int cameraX;
	public int cameraY;
	public int boardRows;
	public int boardCols;
	public Sprite iconSprite;
	public Sprite heart;
	private Sprite background3;
	public Sprite board;
	public int cursorCol2;
	public int cursorRow;

	// tile data
	public byte[][] cellTypes;
	private byte state;
	public long clock;
	public int levelIndex;
	private int currentLevel;
	private boolean autoScroll;
	public Vector activeSprites;
	private long lastMoveTime;
	public byte currentPlayer;
	public Unit[] allPieces;
	public int[] bestScores;
	public Panel mainMenu;
	public Unit deathUnit;
	private Unit hoverPiece;
	private int deathCountdown;
	private Unit activePiece2;
	private int animFrame3;
	private int animSlot;
	private Panel gameOverLabel;
	private Panel continueButton;
	public int heldItem;
	private Panel[] layers;
	private int frameCounter;
	private byte[][] altPath;
	private int captureCount;
	private boolean autoPlay;
	private int bulletCount;
	private boolean transitionIn;
	private boolean fadeOut;
	private boolean bossAlive;
	private Vector queue;
	private String levelName;
	public boolean changed;
	private int loadProgress;
	private int scrollSpeed;
	private int reachInset;
	private int textScrollY;
	private int visibleLines;
	private int firstLine;
	private int bonusScore;
	private int bestRow;
	private int[][] grid;
	private Panel activeLayer;
	public Unit activeCell;
	public Unit ghostPiece;
	private Unit anchor;
	private byte facing;
	private boolean canContinue;
	public int actionCount;
	private int pageStart;
	private int pageEnd;
	private boolean finished;

	// local navigation state
	private int lastX;
	private int lastY;
	private int animStep;
	private int itemCount;
	private byte[] mapBytes;
	private byte[] savedCode;
	private int checksumValue;
	private boolean inRecording;
	private boolean recordingAborted;
	private Vector actionLog;
	private int currentBlock;
	private boolean animating3;
	public static int gateKey1 = 61445;
	public static int gateKey2 = 18228;
	public static int gateKey3 = 32768;
	public static int gateKey4 = 36520;
	public static int expectedTag5 = 30193;
	public static int gateKey6 = 30088;
	public static int expectedKey = 51084;

	private void clickPiece(byte index){
		if(gateKey3 != ConfigTable.keys[3]){ return; }		
		setFocus(allPieces[index].tileX, allPieces[index].tileY);
	}

	private int readUByte(){
		if(gateKey4 != ConfigTable.keys[4]){ return 0; }
		return mapBytes[++checksumValue] & 0xff;
	}	

	private byte readByte(){
		if(gateKey3 != ConfigTable.keys[3]){ return 0; }
		return mapBytes[++checksumValue];
	}	

	/**
	 * Replays every stored block on its own byte array, each starting at position 0 with count
	 * mapBytes[0], which appendBlock leaves at 0. If a block's condition calls abortRecording, the
	 * main script jumps to the count and position stored at the block's tail. pageStart/pageEnd
	 * keep where it was, so opcode 25 can return there. With no abort the saved count and position
	 * are put back.
	 */
	private void runBlocks(){
		if(expectedKey != ConfigTable.keys[7]){ return; }
		
		// An empty log only clears inRecording.
		if(actionLog.size() == 0){
			inRecording = false;
			return;
		} 
		
		savedCode = mapBytes;	
		final int savedChecksum = checksumValue;
		final int savedActionCount = actionCount;
		
		for (int b = 0; b < actionLog.size(); b++){
			mapBytes = (byte[]) actionLog.elementAt(b);
			checksumValue = 0;
			actionCount = mapBytes[checksumValue];
			
			currentBlock = b;
			inRecording = true;
			recordingAborted = false;
			executeOp();
			
			// That block was already removed from actionLog, and the method returns, so no later
			// block runs in this pass.
			if(recordingAborted){
				pageStart = savedActionCount;
				pageEnd = savedChecksum;
				// mapBytes still holds the block here, so its tail must be read before savedCode
				// is put back.
				actionCount = mapBytes[mapBytes.length - 3];			
				checksumValue = (mapBytes[mapBytes.length - 2] << 8) + (mapBytes[mapBytes.length - 1] & 0xFF);
				
				mapBytes = savedCode;
				inRecording = false;
				return;
			}
		}
		
		actionCount = savedActionCount;
		checksumValue = savedChecksum;
		mapBytes = savedCode;		
		
		inRecording = false;		
	}
	
	
	/**
	 * Removes the block being replayed at index currentBlock.
	 */
	private void abortRecording(){
		if(gateKey6 != ConfigTable.keys[6]){ return; }		
		recordingAborted = true;
		removeBlock(currentBlock);
	}	

	private void executeOp(){

		if(gateKey1 != ConfigTable.keys[1]) { return; }

		// The first byte of every op must equal actionCount, so the ops in mapBytes are numbered
		// in order and each op that advances the counter makes way for the next one. A stray or
		// skipped increment shows up here as an IllegalStateException.
		if(actionCount != mapBytes[checksumValue]){
			throw new IllegalStateException("Error in script!");
		} 
		


		// checksumValue points at the count byte; the opcode always follows it.
		final int opcode = mapBytes[checksumValue + 1] & 255;

		// opcodes 100-109 wait for a condition: their arguments are read in place
		// and the script only moves on once the condition holds
		if(100 <= opcode && opcode < 110){			

			switch(opcode)
			{

				case 101:{
					selectPieceNear(mapBytes[checksumValue + 2], mapBytes[checksumValue + 3],
							mapBytes[checksumValue + 4], mapBytes[checksumValue + 5]);
					break;
				}

				case 102:{
					tryPlace(mapBytes[checksumValue + 2]);
					break;
				}

				case 103:{
					removeCursor(mapBytes[checksumValue + 2],
							mapBytes[checksumValue + 3]);
					break;
				}

				case 104:{
					final Unit unit = findPieceAt(16, 1, Unit.MODE_ANY);
					if(unit != null && unit.type == 3 && unit.state == Unit.STATE_DYING){					
						animating3 = true;																																														
						scrollView(384, 24);
						resetInput();
						setDelay(20);
						actionCount++;
						checksumValue += 2;
					}
					break;
				}						

				case 105:{
					captureCell();
					break;
				}

				case 106:{
					if(getBoardSide(mapBytes[checksumValue + 2], mapBytes[checksumValue + 3]) == 1){
						if(inRecording){ abortRecording(); }
						
						resetInput();
						setDelay(10);
						actionCount++;
						checksumValue += 4;
					}
					break;					
				}

				default:
					break;
			}
					
		} else {
		

			// Step onto the opcode. readByte pre-increments, so each read returns the next
			// argument and leaves checksumValue on it; the second increment below moves to the
			// next op's count byte.
			checksumValue++;

			switch(opcode)
			{  

				case 1:{
					// Java evaluates arguments left to right, and every decoder here relies on
					// that order to read bytes in script order. Both scores are scaled, so a byte
					// of 12 gives 120.
					enterLevel(readByte(), readByte() * 10, readByte() * 10,
							readByte(), readByte());
					break;
				}

				case 2:{
					initLevel();
					break;
				}

				case 3:{
					startWave();
					break;
				}

				case 4:{
					beginDrag();
					break;
				}

				case 5:{
					beginSelect();
					break;
				}

				case 6:{
					startLevel();
					break;
				}

				case 7:{
					endTurn();
					break;
				}

				case 8:{
					showMessage(readByte(), readUByte());
					break;
				}

				case 9:{
					setFocus(readByte(), readByte());
					break;
				}

				case 10:{
					clickPiece(readByte());
					break;
				}

				case 11:{
					placeCell(readByte(), readByte(), readByte(), readByte(), readByte(), readByte());
					break;
				}

				case 12:{
					applyCell(readByte(), readByte(), readByte(), readByte());
					break;
				}

				case 13:{
					// The length byte is read first, then that many items, then ten more
					// arguments.
					final byte items[] = new byte[readByte()];
					for(int i = 0; i < items.length; i++){
						items[i] = readByte();
					}
					buildChain(items, readByte(), readByte(), readByte(), readByte() != 0,
							readByte(), readByte(), readByte(), readByte(), readByte(), readByte());
					break;
				}

				case 14:{
					movePieceTo(readByte(), readByte(), readByte(), readByte());
					break;
				}

				case 15:{
					removePieceAt(readByte(), readByte());					
					break;
				}

				case 16:{
					attachSprite(readByte(), readByte(), readByte());
					break;
				}

				case 17:{
					bindPiece(readByte(), readByte(), readByte());
					break;
				}

				case 18:{
					addPiece(readByte(), readByte(), readByte(), readByte(), readByte(), true);						
					break;
				}

				case 19:{
					addPiece(readByte(), readByte(), readByte(), readByte(), readByte(), false);						
					break;
				}

				case 20:{
					releaseSelection();
					break;
				}

				case 21:{
					createCursor(readByte(), readByte());
					break;
				}

				case 22:{
					confirmPlacement();
					break;
				}

				case 23:{
					setDelay(readByte());
					actionCount++;					
					break;
				}

				// stores a conditional block that runBlocks replays later
				case 24:{
					final byte variant = readByte();
					final byte count = readByte();
					final byte items[] = new byte[count];
					for(int i = 0; i < count; i++){
						items[i] = readByte();
					}
					// High byte first, e.g. 0x01 then 0x2C gives 300.
					appendBlock(variant, items, readUByte(), (readUByte() << 8) + readUByte());
					break;
				}

				case 26:{
					placeUnit(readByte(), readByte(), readByte());
					break;
				}

				case 27:{
					Unit.spawn(readByte(), (byte) 1, readByte(), readByte()).lastFacing = readByte();
					actionCount++;
					break;
				}

				case 28:{
					canContinue = true;
					// Cursor (3, 2) scrolls to (72, 48).
					scrollView(cursorCol2 * 24, cursorRow * 24);
					setDelay(10);
					actionCount++;
					break;
				}

				case 29:{
					actionLog.removeAllElements();
					actionCount++;
					break;
				}

				case 30:{
					markCell(readByte(), readByte(), readByte() == 1);
					setDelay(5);
					actionCount++;
					break;
				}

				case 31:{
					addPiece(readByte(), readByte(), readByte(), readByte(), readByte(), true).lastFacing = readByte();
					break;
				}

				case 32:{
					heldItem = readByte();
					actionCount++;						
					break;
				}	

				// 160 to 163 take no arguments. 161 and 162 need ghostPiece set, and 163 clears
				// it, so 163 must come after them.
				case 160:{
					placePiece(allPieces[0], 17, 18, -1, 0, true);
					break;
				}

				case 161:{
					placePiece(ghostPiece, 18, 18, -1, 0, true);
					break;
				}

				case 162:{
					ghostPiece.walkTo(18, 17, false);
					setDelay(15);
					actionCount++;
					break;
				}

				case 163:{
					ghostPiece.removeFromWorld();
					ghostPiece = null;					
					setCursor(allPieces[0].tileX, allPieces[0].tileY);					
					endTurn();
					break;
				}

				default:
					break;
			}

			checksumValue++;
		}


		// 25 has no case above, so checksumValue still moves by two before restoreScript
		// overwrites it and actionCount.
		if(opcode == 25){
			restoreScript();
		}
	}	

	/**
	 * Assumes a piece stands at (col, row).
	 */
	private void movePieceTo(int col, int row, int dCol, int dRow) {

		if(gateKey1 != ConfigTable.keys[1]){ return; }				

		findPieceAt(col, row, Unit.MODE_ANY).moveTo(col + dCol, row + dRow, false, true);							
		actionCount++;

	}		


	/**
	 * Any other piece already on the target tile is first pushed aside by (dCol, dRow).
	 */
	private void placePiece(Unit target,
			final int col, final int row, final int dCol, final int dRow, final boolean advance) {				
		if(gateKey1 != ConfigTable.keys[1]){ return; }
	
		final Unit existing = findPieceAt(col, row, Unit.MODE_ANY);
		if(existing != null && existing != target){
			existing.moveTo(col + dCol, row + dRow, false, true);
		}
		
		target.setTilePosition(col, row);
		target.state = Unit.STATE_IDLE;
		if(advance){ actionCount++; }
	}

	private void removePieceAt(final int col, final int row){
		if(gateKey6 != ConfigTable.keys[6]){ return; }		
	
		findPieceAt(col, row, Unit.MODE_ANY).removeFromWorld();			

		setDelay(10);						
		actionCount++;
	}

	private void beginSelect(){
		if(expectedKey != ConfigTable.keys[7]){ return; }
		
		transitionIn = false;					
		fadeOut = true;
		bulletCount = 0;
		setDelay(20);	
		
		actionCount++;
	}


	private void beginDrag(){
		if(gateKey6 != ConfigTable.keys[6]){ return; }		
	
		autoScroll = false;
		transitionIn = true;
		bossAlive = true;
		bulletCount = 0;
		setDelay(20);
		actionCount++;
	}			

	/**
	 * Scores come in already multiplied by ten, so the range is -1280..1270.
	 */
	private void enterLevel(byte variant, int firstScore, int secondScore, byte col, byte row){				
		if(gateKey6 != ConfigTable.keys[6]){ return; }	
	
		this.heldItem = variant;
		
		bestScores[0] = firstScore;
		bestScores[1] = secondScore;
		centerOnCell(col, row);
		setCursor(col, row);
		facing = -1;
		canContinue = false;
		if(levelIndex == 2){ canContinue = true; }
		animating3 = levelIndex > 5;
		itemCount = 1;
		
		
		engine.showWidget(activeLayer);
		bossAlive = true;
		
        setDelay(10);
		resetInput();		
				
		actionCount++;
	}	
	
	private void resetInput(){		
		if(expectedKey != ConfigTable.keys[7]){ return; }

		autoPlay = false;
		autoScroll = false;		
	}

	private void endTurn(){
		if(gateKey6 != ConfigTable.keys[6]){ return; }
		pruneCells();
		autoPlay = true;
		autoScroll = true; 
		actionCount++;		
	}


	private void createCursor(int col, int row){
		if(gateKey1 != ConfigTable.keys[1]){ return; }
		final boolean occupied = findPieceAt(col, row, Unit.MODE_ANY) != null;
		activeCell = Unit.spawn((byte) 11, (byte) 0, col, row);
		if(occupied){ activeCell.moveTo(col, row, false, true); }	
		
		setDelay(10);
		actionCount++;
	}	

	/**
	 * Advances only once the active cell sits on a tile of style 8 and is dying. That tile is then
	 * marked -1 and recorded in altPath, so altPath needs a row for every capture.
	 */
	private void captureCell(){
		if(gateKey1 != ConfigTable.keys[1]){ return; }
		
		if(cellStyle(activeCell.tileX, activeCell.tileY) == 8){					
			if(activeCell.state == Unit.STATE_DYING){
				cellTypes[activeCell.tileX][activeCell.tileY] = (byte)-1;
				altPath[captureCount][0] = (byte) activeCell.tileX;
				altPath[captureCount][1] = (byte) activeCell.tileY;			
				captureCount++;																	
	
				resetInput();
				setDelay(10);
				actionCount++;
				// Skips count and opcode of condition op 105.
				checksumValue += 2;
			}				
		}
	}

	private void removeCursor(final int col, final int row){
		if(expectedKey != ConfigTable.keys[7]){ return; }		
		
		if(activeCell.tileX == col && activeCell.tileY == row){
			if(activeCell.state == Unit.STATE_DYING){
	
				if(getBoardSide(col, row) != -1){
					setPieceSide(col, row, 1);
				}
		
				resetInput();
				setDelay(10);
				actionCount++;
				// Skips count, opcode and two arguments of op 103.
				checksumValue += 4;
			}				
		}
	}

	public void scrollView(int x, int y){
		if(gateKey3 != ConfigTable.keys[3]){ return; }

		spawnEffect(background3, x, y, 0, 0, 1, 50);
	}
	
	/**
	 * The removed cell's coordinates are read for the scroll before the reference is dropped.
	 */
	private void confirmPlacement(){
		if(expectedKey != ConfigTable.keys[7]){ return; }		

		activeCell.removeFromWorld();
		scrollView(activeCell.x, activeCell.y);			
		
		activeCell = null;
	
		switch(levelIndex){
		
			case 0:{
				heldItem = 1;
				break;
			}
		
			case 2:{
				heldItem = 4;
				break;
			}

			case 5:{
				heldItem = 8;
				break;
			}
		}
		
		
		engine.playSound(4, 1);
		
		
		
		setDelay(20);
		actionCount++;					
	}

	/**
	 * Clears every piece's target and drops pieces outside 0..cellCount-1 by 0..cols-1 from
	 * activeSprites.
	 */
	private void pruneCells(){
		if(gateKey4 != ConfigTable.keys[4]){ return; }

		final Unit[] array = findPieces(-1, -1, -1);			
		for(int i = 0; i < array.length; i++){
			final Unit piece = array[i];
			piece.target = null;
			if(piece.tileX < 0 ||
					piece.tileX >= boardRows||
					piece.tileY < 0 || piece.tileY >= boardCols){
				activeSprites.removeElement(piece);
			}
		}
	}
	

	/**
	 * Returns the first dying piece within a square of half-width row around (playerRef, field).
	 * With centre (5, 5) and row 2, that covers tiles 3..7 on both axes.
	 */
	private Unit findPieceNear(
			final int playerRef, final int field, final int row){
		if(expectedTag5 != ConfigTable.keys[5]){ return null; }
		final Unit[] array = findPieces(-1, Unit.STATE_DYING, 0);
		for(int i = 0; i < array.length; i++){
			if(playerRef - row <= array[i].tileX && array[i].tileX <= playerRef + row){
				if(field - row <= array[i].tileY && array[i].tileY <= field + row){
					return array[i];
				}
			}
		}			
		return null;
	}	
	
	private void applyCell(byte pieceRef, byte subType, int col, int row){
		if(gateKey2 != ConfigTable.keys[2]){ return; }		

		Unit.spawn(pieceRef, subType, col, row);
		actionCount++;

	}

	/**
	 * Spawns one unit per entry along a line from (col, row), stepping (dCol, dRow), and links
	 * each unit's target to the next. With an empty array first stays null, so st must be -1.
	 */
	private void buildChain(byte[] array,
			final byte style, final byte st, 
			final int delay, final boolean adv, 
			final int col, final int row, final int dCol, final int dRow,
			final int offsetCol, final int offsetRow ){
		if(gateKey2 != ConfigTable.keys[2]){ return; }		
		Unit first = null;
		Unit last = null;
		Unit prev = null;		
		
		int c = col;
		int r = row;
	    
	    for(int i= 0; i < array.length; i++){
			last = Unit.spawn(array[i], style, c, r);
			
			
			if(i == 0){ 
				last.moveTo(c + offsetCol, r + offsetRow, false, true);
				first = last;
			} else {
				prev.target = last;				
			}
			
			prev = last;
		    c += dCol; 
			r += dRow;

	    }
	    
	    if(st != -1){
	    	first.setSubType(st);
			// Sub-types 0 and 2 make the chain head allPieces[0].
			if(st == 2 || st == 0){
				allPieces[0] = first;
			}
	    }
	    
	    setDelay(delay);
	    
	    if(adv){
		    actionCount++;			    	
	    }
	}
	

	private Unit addPiece(byte pieceRef, int col,
			int row, int dCol, int dRow, boolean adv) {
		if(gateKey1 != ConfigTable.keys[1]){ return null; }		
		
		// The new piece is moved when an offset is given. When the tile is already occupied, it is
		// moved onto that same tile.
		final boolean flag = dCol != 0 || dRow != 0
				|| findPieceAt(col, row, Unit.MODE_ANY) != null;
		
		final Unit unit = Unit.spawn(pieceRef, (byte) 1, col, row);
		unit.lastFacing = facing;
		
		if(pieceRef == 9){
			unit.setSubType(1);
			allPieces[1] = unit;						
		}
		
		if(flag){unit.moveTo(col + dCol, row + dRow, false, true);}
		
		// adv only adds the delay; the counter always advances.
		if(adv){ setDelay(10); }
		actionCount++;
		return unit;
	}				
	
	/**
	 * Runs only while queue is empty. The anchor kept here is what op 20 (releaseSelection) later
	 * reads, so op 20 needs a selection made first.
	 */
	private void selectPieceNear(
			byte col, byte row, byte dist, byte op){		
		if(gateKey4 != ConfigTable.keys[4]){ return; }
		
		if(queue.size() != 0){ return; }
		
		final Unit unit = findPieceNear(col, row, dist);
		if(unit == null){ return; }			
		
		if(unit.state == Unit.STATE_DYING){
			anchor = unit;
			facing = op;
			if(inRecording){ abortRecording(); }			
					
			resetInput();
			// setFocus also advances actionCount, so this branch counts as the op's step.
			setFocus(col, row);

			checksumValue += 6;
		}	
	}	


	private void releaseSelection(){
		if(gateKey3 != ConfigTable.keys[3]){ return; }		
		setFocus(anchor.tileX, anchor.tileY);
		anchor = null;
		facing = (byte)-1;
	}	

	/**
	 * A negative slot counts through countPieces; otherwise countPiecesOfKind counts that slot.
	 * Advances only on player 0's turn once that count is zero.
	 */
	private void tryPlace(final byte slot){
		if(gateKey6 != ConfigTable.keys[6]){ return; }		
				
		if(queue.size() != 0){ return; }
		
		int amount;
		if(slot < 0){
			amount = countPieces(-1, -1, (byte) 1);			
		} else {
			amount = countPiecesOfKind(slot);		
		}
		
		
		
		if(currentPlayer == 0 && amount == 0){
			resetInput();
			setDelay(10);
			actionCount++;
			checksumValue += 3;
		}
	}				

	private void placeCell(byte pieceRef, byte subType, int col, int row, int dCol,
			int dRow) {
		if(gateKey4 != ConfigTable.keys[4]){ return; }		
		
		final boolean flag = dCol != 0 || dRow != 0
				|| findPieceAt(col, row, Unit.MODE_ANY) != null;
		
		final Unit cell = Unit.spawn(pieceRef, (byte) 0, col, row);
		
		if(subType != -1){
			cell.setSubType(subType);			
		}				
		
		if(flag){cell.moveTo(col + dCol, row + dRow, false, true);}
		setDelay(10);
		actionCount++;
	}		

	private void attachSprite(int col, int row, int adv){
		if(gateKey6 != ConfigTable.keys[6]){ return; }	
		final Unit piece = findPieceAt(col, row, Unit.MODE_ANY);	
		
		piece.startShake(400);
		
		spawnEffect(board, piece.x, piece.y, 0, 0, 2, 50);
		engine.playSound(1, 1);
		
		if(adv > 0){
			setDelay(adv);			
		}
		actionCount++;		
	}

	private void bindPiece(final int col, int row, int advance){		
		if(gateKey2 != ConfigTable.keys[2]){ return; }
		
		final Unit piece = findPieceAt(col, row, Unit.MODE_ANY);
		
		playDeathEffect(piece);
		
		piece.removeFromWorld(); 
		
		engine.playSound(2, 1);			
		
		
		if(advance > 0){
			setDelay(advance);
		}				
		actionCount++;
	}
	
	private void startLevel(){
		if(expectedTag5 != ConfigTable.keys[5]){ return; }		
		
		pruneCells();
		activeLayer = null;
		
		scrollSpeed = 12;
		Unit.moveSpeed = 5 + 1;
		gameOverLabel.setItemEnabled((byte) 0, true);
		gameOverLabel.setItemEnabled((byte) 1, false);
						
		
		engine.showWidget(gameOverLabel);
		autoScroll = true;
		autoPlay = true;
	

		actionCount++;					
	}	
	
	/**
	 * Also advances actionCount, which clickPiece, releaseSelection and selectPieceNear rely on.
	 */
	private void setFocus(int col, int row){				
		
		if(gateKey6 != ConfigTable.keys[6]){ return; }
		
		lastX = col;
		lastY = row;
		setCursor(lastX, lastY);

		actionCount++;	

	}

	/**
	 * Leaves actionCount at -1 rather than advancing it like other ops.
	 */
	public void initLevel(){
		if(gateKey1 != ConfigTable.keys[1]){ return; }
		
		this.engine.resetScreen();			
		
		this.engine.showWidget(createDialog(null, GameCanvas.texts[48],
                288, 3000));
						
		
		lastMoveTime = this.clock;
		actionCount = -1;
		animStep = 0; 
		
		state = 8;
	}

	private boolean onTrigger(final Unit sprite){
		if(gateKey1 != ConfigTable.keys[1]){ return false; }				
		
		if(sprite != null){
			if(sprite.state == Unit.STATE_CAPTURED){
				startWave();
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Resets the counter to 0 instead of advancing it.
	 */
	private void startWave(){
		if(expectedTag5 != ConfigTable.keys[5]){ return; }		
		
		finished = true;
		actionCount = 0;
		setDelay(20);
		engine.resetScreen();
		
		
	}	

	// block layout: [0] action count (left 0), [1] opcode, the arguments,
	// then the action count and the two-byte script position to resume at
	private void appendBlock(
			byte variant, byte a[], int col, int row) {
		if(gateKey3 != ConfigTable.keys[3]){ return; }

	    final int size = a.length + 2 + 1 + 2;

	    final byte[] block = new byte[size]; 
	    block[1] = variant;

	    for(int i = 0; i < a.length; i++){
	    	block[i + 2] = a[i];
	    }

	    block[size - 1 - 2] = (byte) col;
	    block[size - 1 - 1] = (byte) (row >> 8);
	    block[size - 1] = (byte) (row & 0xFF);

	    actionLog.addElement(block);
	    actionCount++;
}

	private void removeBlock(final int index){
		if(expectedTag5 != ConfigTable.keys[5]){ return; }		
		actionLog.removeElementAt(index);		
	}	
		
	private void restoreScript(){
		if(expectedKey != ConfigTable.keys[7]){ return; }		
		this.actionCount = pageStart;
		this.checksumValue = pageEnd;		
	}
	

	/**
	 * Maps s..s+length-1 through textIndex into texts, so that whole range must be valid in
	 * textIndex.
	 */
	public String[] lookupStrings(final int s, final int length){
		if(gateKey4 != ConfigTable.keys[4]){ return null; }
		final String[] text = new String[length];
		for(int i= 0; i < length; i++){
			text[i] = GameCanvas.texts[GameCanvas.textIndex[s + i]];
		}
		return text;
	}

}
