import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen {

    public final GameCanvas engine;
    private int pendingFrames;
    private int bonus;
    private int secondSlot;
    public byte mode;
    public String[] labels;
    public Sprite[] playerUnits;
    private static byte[][] pathTables;
    private static byte[][][] neighbourPatterns;
    public Sprite[] itemDefs;
    private int viewWidth;
    private int viewHeight;
    public int cameraX;
    public int boardRows;
    public int boardCols;
    private Drawable audio;
    public Drawable iconSprite;
    public Drawable moveEnd;
    public byte[][] cellTypes;
    private byte state;
    public long clock;
    public int levelIndex;
    private int currentLevel;
    private int targetIndex;
    private Unit[] pieces;
    private Unit activePiece;
    private int animFrame;
    public byte[][] boardState;
    private boolean dragging;
    private boolean animating;
    private boolean autoScroll;
    public Vector activeSprites;
    private Vector movePath;
    private int attackPhase;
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
    private Vector effectList;
    public Unit deathUnit;
    public Unit dyingUnit;
    private Unit hoverPiece;
    private int anim9;
    private boolean transitioning;
    private Unit activePiece2;
    private boolean boardChanged;
    private boolean restoring;
    private Panel hudPanel;
    private Panel soundMenu;
    private Panel gameOverLabel;
    private Panel infoWidget;
    private byte[][] cellCoords;
    private byte[][] slotCell;
    private byte[][] altPath;
    private int captureCount;
    private boolean autoPlay;
    private boolean transitionIn;
    private Vector queue;
    private Panel boardWidget;
    private Panel bottomBar2;
    private Panel boardForm;
    private Panel cursorWidget;
    private String levelName;
    public Panel buttonA;
    public Panel buttonB;
    private Panel logPanel;
    public boolean changed;
    private Unit activeUnit;
    private byte idleTimer;
    private Unit[] animSprites;
    private byte[] animFrames2;
    private int[] cellFlagCounts;
    private byte[][] hiScores;
    private int colCount;
    public Unit activeCell;
    public Unit cannon;
    public Unit ghostPiece;
    public Unit endSprite;
    public int actionCount;
    private boolean finished;
    private String[] fixedTexts;
    private byte[] mapBytes;
    private int checksumValue;
    private boolean animating3;
    public Image splashImage;
    private boolean showSkipIcon;

    // Guard values compared against ConfigTable.keys at the start of each method.
    public static int guard0 = 49076;
    public static int guard1 = 61445;
    public static int guard2 = 18228;
    public static int guard3 = 32768;
    public static int guard4 = 36520;
    public static int guard5 = 30193;
    public static int guard6 = 30088;
    public static int guard7 = 51084;

    private static final int ACTION_CAPTURE = 1,
            ACTION_BUILD = 2,
            ACTION_ATTACK = 3,
            ACTION_REPAIR = 4,
            ACTION_WAIT = 5,
            ACTION_CONFIRM_CAPTURE = 6,
            ACTION_SELL = 7;

    /**
     * Read failures are swallowed. If no data comes back, nothing changes and the current game
     * stays as it was.
     */
    private void restoreGame(int slot) throws Exception {
        if (guard4 != ConfigTable.keys[4]) {
            return;
        }
        byte[] data = null;
        try {
            data = engine.readSlot("save", slot);
        } catch (Exception e) {
        }
        if (data != null) {
            buttonA = null;
            buttonB = null;
            logPanel = null;
            engine.showScreen(1);
            // restoring stays true across initScene and restoreState. The caches are cleared
            // before the scene is rebuilt.
            restoring = true;
            engine.resetCaches();
            initScene();
            restoreState(data);
            if (mode == 0) {
                autoPlay = true;
            }
            restoring = false;
            state = 0;
        }
    }

    private void newGame() throws Exception {
        if (guard7 != ConfigTable.keys[7]) {
            return;
        }
        mode = 0;
        flags2[1] = 0;
        restoring = true;
        // Caches are released and collected before loadLevel allocates the new grids.
        engine.resetCaches();
        System.gc();
        initScene();
        loadLevel(levelIndex);
        restoring = false;
        resetState();
        state = 0;
    }

    private void buildBoardUi() {
        if (guard3 != ConfigTable.keys[3]) {
            return;
        }
        boardWidget = new Panel((byte) 12, true);
        boardWidget.width = 288;
        bottomBar2 = new Panel((byte) 8, true);
        boardForm = new Panel((byte) 5, true);
        bottomBar2.linked = boardForm.frames[0];
        boardWidget.addChild(bottomBar2, 0, 0, 0);
        cursorWidget = new Panel((byte) 6, true);
        cursorWidget.visible = true;
        // The label's size is derived from the pager height. With a height of 40 it is 234 - 40 -
        // 32 = 162.
        cursorWidget.setLabel(GameCanvas.texts[111 + boardForm.frames[0].frameIndex],
                234 - boardForm.height - 32);
        boardWidget.addChild(cursorWidget, 0, 86, 0);
        boardWidget.addChild(boardForm, 0, 288, 32);
        boardWidget.centered = true;
        boardWidget.layout();
        boardWidget.setAnchor((byte) 0, true);
        engine.addWidget(boardWidget);
    }

    /**
     * The price at prices[15 + type] is charged to the current team every time, with no balance
     * check, so wealth can go below zero.
     */
    public Unit moveSprite(Unit s, int tx, int ty) {
        if (guard5 != ConfigTable.keys[5]) {
            return null;
        }
        bestScores[currentPlayer] -= GameCanvas.prices[15 + s.type];
        s.energy = 100;
        s.setTilePosition(tx, ty);
        if (!activeSprites.contains(s)) {
            activeSprites.addElement(s);
        }
        changed = true;
        return s;
    }

    /**
     * The charge is the same as moveSprite's, and it is taken before the unit is spawned.
     */
    public Unit createSprite(byte type, int tx, int ty) {
        if (guard1 != ConfigTable.keys[1]) {
            return null;
        }
        bestScores[currentPlayer] -= GameCanvas.prices[15 + type];
        return Unit.spawn(type, currentPlayer, tx, ty);
    }

    /**
     * Unlike resetBoard, which leaves moveTargets as an empty array, this sets it to null.
     */
    private void resetLists() {
        if (guard3 != ConfigTable.keys[3]) {
            return;
        }
        activeSprites = new Vector();
        activePiece = null;
        pieces = null;
        activeUnit = null;
    }

    public void loadLevel(int level) throws Exception {
        if (guard2 != ConfigTable.keys[2]) {
            return;
        }
        engine.clearScreen();
        effectList = new Vector();
        transitionIn = false;
        autoScroll = true;
        transitioning = false;
        movePath = null;
        deathUnit = null;
        dyingUnit = null;
        hoverPiece = null;
        queue.removeAllElements();
        checksum = 0;
        currentPlayer = 0;
        actionCount = 0;
        resetLists();
        allPieces = null;
        cellTypes = null;
        boardState = null;
        teamCount = 0;
        // -1 marks a side that has no team number yet. The scan below relies on this to number
        // each side only once.
        for (int i = 0; i < 5; i++) {
            colorMap[i] = -1;
        }
        boardChanged = true;
        engine.beginLoad();
        if (mode == 0) {
            loadMapResource(level);
            levelName = GameCanvas.texts[91 + level];
        } else {
            levelName = GameCanvas.texts[83 + level];
            // Mode 1 boards come from resource 64 + level, and their names from texts[83 + level].
            // Mode 0 names use texts[91 + level].
            DataInputStream in = new DataInputStream(GameCanvas.openResource(64 + level));
            boardRows = in.readShort();
            boardCols = in.readShort();
            cellTypes = new byte[boardRows][boardCols];
            for (int r = 0; r < boardRows; r++) {
                in.read(cellTypes[r]);
            }
            in.close();
        }
        boardState = new byte[boardRows][boardCols];
        hiScores = new byte[boardRows][boardCols];
        colCount = 0;
        int n = 0;
        // At most 30 cells may carry a grid code of 44 or above, or 27, and at most 30 of those
        // may be slot cells; one more throws ArrayIndexOutOfBoundsException.
        byte[][] temp = new byte[30][3];
        byte[][] myTemp = new byte[30][2];
        altPath = null;
        captureCount = 0;
        for (byte r = 0; r < boardRows; r++) {
            for (byte c = 0; c < boardCols; c++) {
                boardState[r][c] = 0;
                // Only the first style-8 cell allocates tabCells. Later ones keep the same array.
                if (cellStyle(r, c) == 8 && altPath == null) {
                    altPath = new byte[3][2];
                }
                // Each hit is stored as row, column and side. The trimmed copy below reuses these
                // same row arrays rather than copying them.
                if (cellTypes[r][c] >= 44 || cellTypes[r][c] == 27) {
                    byte tm = getBoardSide(r, c);
                    temp[n][0] = r;
                    temp[n][1] = c;
                    temp[n][2] = (byte) tm;
                    n++;
                    if (cellStyle(r, c) >= 10) {
                        if (mode == 1) {
                            // In mode 1, team numbers are handed out in scan order. If side 3 is
                            // met before side 1, then colorMap[3]=0, colorMap[1]=1 and colorTypes
                            // starts {3, 1}.
                            if (tm != 0 && colorMap[tm] == -1) {
                                colorTypes[teamCount] = (byte) tm;
                                colorMap[tm] = teamCount;
                                teamCount++;
                            }
                        }
                        myTemp[colCount][0] = r;
                        myTemp[colCount][1] = c;
                        colCount++;
                    }
                }
            }
        }
        cellFlagCounts = new int[n];
        cellCoords = new byte[n][];
        for (short i = 0; i < n; i++) {
            cellCoords[i] = temp[i];
        }
        slotCell = new byte[colCount][2];
        System.arraycopy(myTemp, 0, slotCell, 0, colCount);
        // Pixel extent is 24 per cell, so a 10-row board gives tileWidth 240.
        viewWidth = boardRows * 24;
        viewHeight = boardCols * 24;
        if (mode == 1) {
            for (short i = 0; i < teamCount; i++) {
                bestScores[i] = bonus;
            }
        } else {
            // Mode 0 always has two teams, with side 1 as team 0 and side 2 as team 1, and ignores
            // the sides found in the grid.
            teamCount = 2;
            bestScores[0] = 0;
            bestScores[1] = 0;
            colorMap[1] = 0;
            colorMap[2] = 1;
            colorTypes[0] = 1;
            colorTypes[1] = 2;
            directions[0] = 0;
            directions[1] = 1;
            flags2[0] = 1;
            flags2[1] = 0;
            secondSlot = 100;
        }
        // Cells whose side belongs to a team with owner 2 have their side reset to 0.
        for (short i = 0; i < cellCoords.length; i++) {
            byte tm = cellCoords[i][2];
            if (tm > 0) {
                if (flags2[colorOf(tm)] == 2) {
                    setPieceSide(cellCoords[i][0], cellCoords[i][1], 0);
                }
            }
        }
        allPieces = new Unit[teamCount];
        bricks = new Unit[teamCount][4];
        slotCounts = new int[teamCount];
        if (mode == 0) {
            gameOverLabel = createDialog(GameCanvas.texts[91 + levelIndex], fixedTexts[0], 288, -1);
            activeCell = null;
            cannon = null;
            ghostPiece = null;
        } else {
            for (int i = 0; i < colCount; i++) {
                byte tm = getBoardSide(slotCell[i][0], slotCell[i][1]);
                if (tm != 0) {
                    // One type-9 unit is spawned per owned slot cell. If a side holds two slot
                    // cells, the later one in scan order replaces the earlier in potInfo.
                    Unit tempia = Unit.spawn((byte) 9, (byte) (tm - 1), slotCell[i][0], slotCell[i][1]);
                    tempia.setSubType(tm - 1);
                    allPieces[colorMap[tm]] = tempia;
                }
            }
            gameOverLabel = createDialog(GameCanvas.texts[46], GameCanvas.texts[98], 288, -1);
        }
        finished = false;
        endSprite = null;
        for (short i = 0; i < allPieces.length; i++) {
            if (allPieces[i] == null) {
                lastMoves[i][0] = 0;
                lastMoves[i][1] = 0;
            } else {
                lastMoves[i][0] = (byte) allPieces[i].tileX;
                lastMoves[i][1] = (byte) allPieces[i].tileY;
            }
        }
        if (mode == 1) {
            actionCount = 100;
            autoPlay = true;
            // Team 0 is the default. Mode 1 starts with the first team whose owner is not 2, and
            // checksum counts the teams skipped to reach it.
            for (short i = 0; i < teamCount; i++) {
                if (flags2[i] != 2) {
                    currentPlayer = (byte) i;
                    break;
                }
                checksum++;
            }
        }
        // Mode 0 never fills potInfo, so its camera and cursor start at cell 0,0.
        if (allPieces[currentPlayer] != null) {
            centerOnCell(allPieces[currentPlayer].tileX, allPieces[currentPlayer].tileY);
            setCursor(allPieces[currentPlayer].tileX, allPieces[currentPlayer].tileY);
        } else {
            centerOnCell(0, 0);
            setCursor(0, 0);
        }
        animSprites = new Unit[cellCoords.length];
        animFrames2 = new byte[cellCoords.length];
        // The owner-0 path needs tempSprite and tempAction, so they are allocated just above.
        if (flags2[currentPlayer] == 0) {
            prepareMoveOrder();
        }
    }

    private void loadMapResource(int level) throws Exception {
        if (guard6 != ConfigTable.keys[6]) {
            return;
        }
        // Level 0 reads "/m1.bin", and its texts come from "/m1" plus the lower-cased
        // currentValue.
        String nam = "/m" + (level + 1);
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(nam + ".bin"));
        // The fields are read in file order: byte, length, byte, mapCode, int, byte, then the
        // board size and grid. Skipping any read misaligns everything after it.
        in.readByte();
        int len = in.readInt();
        in.readByte();
        mapBytes = new byte[len];
        in.read(mapBytes);
        // rc4i restarts at 0 for each newly loaded mapCode.
        checksumValue = 0;
        in.readInt();
        in.readByte();
        boardRows = in.readShort();
        boardCols = in.readShort();
        cellTypes = new byte[boardRows][boardCols];
        for (int r = 0; r < boardRows; r++) {
            in.read(cellTypes[r]);
        }
        in.close();
        fixedTexts = engine.readLines(nam + engine.currentValue.toLowerCase());
    }

    private void resetBoard() {
        if (guard5 != ConfigTable.keys[5]) {
            return;
        }
        targetIndex = 0;
        activePiece = null;
        pieces = new Unit[0];
        fillGrid(boardState, 0);
        dragging = false;
        animating = false;
    }

    private void fillGrid(byte[][] grid, int val) {
        if (guard5 != ConfigTable.keys[5]) {
            return;
        }
        for (int r = 0; r < boardRows; r++) {
            for (int c = 0; c < boardCols; c++) {
                grid[r][c] = (byte) val;
            }
        }
    }

    private void handleSpriteTap(Unit s) {
        if (guard0 != ConfigTable.keys[0]) {
            return;
        }
        activeUnit = null;
        fillGrid(boardState, 0);
        dragging = false;

        if (flags2[currentPlayer] == 1) {
            autoScroll = true;
            audio.play(pathTables[0]);
            state = 3;
            buildMenu(collectActions(s, (byte) 0));
            engine.sendCommand(6, 1);
        } else if (flags2[currentPlayer] == 0) {
            idleTimer = 4;
            state = 0;
        }
    }

    /**
     * The list is never empty: it always ends with ACTION_WAIT when capturing is 1, or
     * ACTION_CONFIRM_CAPTURE otherwise. It holds at most six entries, which fits in 8.
     */
    private byte[] collectActions(Unit actor, byte capturing) {
        if (guard1 != ConfigTable.keys[1]) {
            return null;
        }
        int n = 0;
        byte[] temp = new byte[8];
        if (capturing == 1) {
            // A leading 0 entry appears only while capturing, and only when the active piece
            // stands on a slot cell of the actor's side.
            if (cellStyle(activePiece.tileX, activePiece.tileY) >= 10) {
                if (isSideAt(activePiece.tileX, activePiece.tileY, actor.team)) {
                    n++;
                    temp[0] = 0;
                }
            }
        }
        // Build takes precedence, so capture is offered only when building is not possible.
        if (canPlacePiece(actor.tileX, actor.tileY, actor)) {
            temp[n++] = ACTION_BUILD;
        } else if (canAttack(actor)) {
            temp[n++] = ACTION_CAPTURE;
        }
        // Type 8 lists attack only while capturing. Type 11 never lists it.
        if (capturing == 1 || actor.type != 8) {
            if (actor.type != 11) {
                if (actor.findTargets(actor.tileX, actor.tileY, Unit.MODE_ANY).length > 0) {
                    temp[n++] = ACTION_ATTACK;
                }
            }
        }
        if (actor.hasAbility((short) 32)) {
            if (actor.findTargets(actor.tileX, actor.tileY, Unit.MODE_BUILDING).length > 0) {
                temp[n++] = ACTION_REPAIR;
            }
        }
        if (actor.type == 3) {
            if (hasHint(actor.tileX, actor.tileY)) {
                temp[n++] = ACTION_SELL;
            }
        }
        if (capturing == 1) {
            temp[n++] = ACTION_WAIT;
        } else {
            temp[n++] = ACTION_CONFIRM_CAPTURE;
        }

        byte[] actions = new byte[n];
        System.arraycopy(temp, 0, actions, 0, n);
        return actions;
    }

    /**
     * This is false whenever animating3 is off, whatever the pattern says.
     */
    private boolean hasHint(short c, short r) {
        if (guard3 != ConfigTable.keys[3]) {
            return false;
        }
        return animating3 && findPattern(c, r) != null;
    }

    /**
     * Here c is the first grid index and r the second, matching levelGrid[c][r]. The pattern table
     * is picked by grid code minus 20 for style 0, or minus 29 for style 6.
     */
    private byte[] findPattern(short c, short r) {
        if (guard1 != ConfigTable.keys[1]) {
            return null;
        }
        byte style = cellStyle(c, r);
        int index;
        if (style == 0) {
            index = cellTypes[c][r] - 20;
        } else if (style == 6) {
            index = cellTypes[c][r] - 29;
        } else {
            return null;
        }
        byte[][] data = neighbourPatterns[index];
        // Offsets that leave the board are skipped. The first offset, in table order, whose
        // neighbour has style 5 is returned.
        for (int i = 0; i < data.length; i++) {
            int x = c + data[i][0];
            int y = r + data[i][1];
            if (x < 0 || x >= cellTypes.length || y < 0 || y >= cellTypes[0].length) {
                continue;
            }
            if (cellStyle(x, y) == 5) {
                return data[i];
            }
        }
        return null;
    }

    private void updateState() throws Exception {
        if (guard1 != ConfigTable.keys[1]) {
            return;
        }
        switch (anim9) {
            case 0:
                // Flips aiTerminating once every 100 values of gameTime.
                if (clock % 100L == 0L) {
                    showSkipIcon = !showSkipIcon;
                }
                if (engine.isPressed(1024)) {
                    splashImage = null;
                    buildLevelSelect();
                }
                break;
            // State 3 runs once, then hands over to 4, which repeats showIntro on every update.
            case 3:
                startTextScroll(0);
                anim9 = 4;
                engine.sendCommand(0, -1);
                break;
            case 4:
                showIntro();
                engine.flush();
                break;
            default:
                break;
        }
    }

    private void buildMainMenu() {
        if (guard3 != ConfigTable.keys[3]) {
            return;
        }
        soundMenu = new Panel((byte) 3, false);
        soundMenu.init();
        soundMenu.setText(GameCanvas.texts[15]);
        String[] items = new String[2];
        items[0] = GameCanvas.texts[17];
        items[1] = GameCanvas.texts[18];
        soundMenu.setItems(items, 120, 50, 206, 231, 17, 4);
        // Item 0 is shown as selected when options[0] is true, and item 1 otherwise.
        soundMenu.selectedIndex = engine.options[0] ? 0 : 1;
        engine.addWidget(soundMenu);
        anim9 = 2;
    }

    private void buildLevelSelect() throws Exception {
        if (guard1 != ConfigTable.keys[1]) {
            return;
        }
        // menuItems holds label/value pairs. Six entries give three labels, with the values at odd
        // indices.
        String vals[] = new String[engine.menuItems.length / 2];
        // With a single pair, its value is taken directly and the selection list is skipped.
        if (vals.length == 1) {
            engine.currentValue = engine.menuItems[1];
            engine.refreshMenu();
            buildMainMenu();
        } else {
            hudPanel = new Panel((byte) 3, false);
            hudPanel.init();
            hudPanel.setText("");
            // If no value matches currentValue, the first entry stays selected.
            int selected = 0;
            for (int i = 0; i < vals.length; i++) {
                vals[i] = engine.menuItems[i * 2];
                if (engine.menuItems[i * 2 + 1].equals(engine.currentValue)) {
                    selected = i;
                }
            }
            hudPanel.setItems(vals, 120, 50, 206, 231, 17, 4);
            hudPanel.setSelected(selected);
            engine.addWidget(hudPanel);
            anim9 = 1;
        }
    }
}
