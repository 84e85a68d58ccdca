import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen {
    public final GameCanvas engine;
    public Sprite teamSprite;
    private int pendingFrames;
    private boolean[] flags;
    private int bonus;
    private int secondSlot;
    public byte mode;
    public String[] labels;
    public Drawable[] playerUnits;
    public Drawable cursorSprite;
    public Sprite frameArrowSprite;
    public Drawable highlightSprite;
    public Drawable[] buttons;
    public String[] captions;
    private static byte[][] pathTables;
    private long lastAutoSave;
    private long frameTime;
    public Sprite[] gemSprites;
    public Sprite[] markers;
    private static byte[][][] neighbourPatterns;
    public Drawable[] itemDefs;
    private int viewWidth;
    private int viewHeight;
    public int cameraX;
    public int cameraY;
    public int boardRows;
    public int boardCols;
    private Drawable markerDrawable;
    private Drawable[] tileDrawables;
    private Sprite audio;
    private Sprite arrowFrame;
    public Sprite iconSprite;
    public Sprite heart;
    public Sprite effectLayer;
    private Sprite background3;
    public Sprite board;
    private Sprite statusSprite;
    private static byte[] zeroBytes;
    public Sprite enemy;
    public int cursorCol2;
    public int cursorRow;
    public byte[][] cellTypes;
    private byte state;
    private byte lastState;
    public long clock;
    public int levelIndex;
    private int currentLevel;
    private int targetIndex;
    private Unit[] pieces;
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
    public Panel mainMenu;
    private Vector effectList;
    private Vector messages;
    public Unit deathUnit;
    public Unit dyingUnit;
    private long deathStartTime;
    private Unit hoverPiece;
    private byte difficulty;
    private long startTime;
    private int deathCountdown;
    private boolean animating2;
    private boolean animationDone;
    public byte inputState;
    private int anim9;
    private boolean transitioning;
    private int offsetX;
    private int attackStep;
    private long spawnStartTime;
    private Unit activePiece2;
    private Unit defender;
    private boolean boardChanged;
    private long lastAttackTime;
    private int animFrame3;
    private int animSlot;
    private Drawable[] animFrames;
    private static byte[] cheatCodes;
    private boolean restoring;
    private Panel hudPanel;
    private Panel soundMenu;
    private Panel formMenu;
    private Panel dialog;
    private Panel gameOverLabel;
    private Panel continueButton;
    private Panel itemList;
    private Panel configForm;
    public String[] hints;
    public String[] optionLabels;
    public int heldItem;
    private Panel failPanel;
    private Panel infoForm;
    public Panel dialogForm;
    private Panel hintLabel;
    private Panel statusPanel;
    private Panel[] layers;
    private Panel[] buttonRows;
    private Panel creditsPanel;
    private boolean menuOpen;
    private int frameCounter;
    private byte[][] cellCoords;
    private byte[][] slotCell;
    private byte[][] altPath;
    private int captureCount;
    public Drawable bonusIcon;
    public Sprite explosion;
    private Unit cursorActor;
    public Sprite statIconSprite;
    public Sprite hudIconSprite;
    private boolean autoPlay;
    private Sprite fadeOverlay;
    private Panel popup;
    private Sprite reachSprite;
    private int bulletCount;
    private boolean transitionIn;
    private boolean fadeOut;
    private boolean bossAlive;
    private Vector queue;
    private Sprite dust;
    public int messageStep;
    private Panel boardWidget;
    private Panel bottomBar2;
    private Panel boardForm;
    private Panel cursorWidget;
    private String levelName;
    public String[] commandNames;
    private byte[] slotFlags;
    private int[] slotStages;
    public Panel buttonA;
    public Panel forwardForm;
    public Panel buttonB;
    private Panel logPanel;
    private Panel alertDialog;
    private Panel dialog2;
    private Panel loadForm;
    private byte levelCount;
    private byte[] levelOrder;
    public boolean changed;
    private boolean hoverChanged;
    private int loadProgress;
    private Unit activeUnit;
    private int scrollSpeed;
    private boolean cameraSettled;
    private int reachInset;
    private int textScrollY;
    private int visibleLines;
    private int firstLine;
    private String[] textLines;
    private boolean textFinished;
    private byte previousScreenMode;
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
    private int[][] grid;
    private int[] cellFlagCounts;
    private int comboCount;
    private byte[][] hiScores;
    private int colCount;
    private int targetRow;
    private int pageIndex;
    private int colOffset;
    private int rowOffset;
    private Vector deadUnits;
    private int delayTicks;
    private Panel activeLayer;
    public Unit activeCell;
    public Unit cannon;
    public Unit ghostPiece;
    private Unit anchor;
    private byte facing;
    private boolean canContinue;
    public Unit endSprite;
    public int actionCount;
    private int pageStart;
    private int pageEnd;
    private boolean finished;
    private int lastX;
    private int lastY;
    private int animStep;
    private String[] fixedTexts;
    private int itemCount;
    private byte[] mapBytes;
    private byte[] savedCode;
    private int checksumValue;
    private boolean inRecording;
    private boolean recordingAborted;
    private Vector actionLog;
    private int currentBlock;
    private boolean animating3;
    private byte[] fogMask;
    private int moveLogSize;
    public int loadingDrawCount = -1;
    public Image splashImage;
    private boolean showSkipIcon;
    public Drawable barSideDrawable;
    public Drawable barCenterDrawable;
    public Drawable forecastLabel;
    public Drawable textCornerDrawable;
    public Sprite dialogBg;
    public Drawable quitLabel;
    public Drawable startLabel;
    public Drawable resumeLabel;
    public Drawable menuSprite;
    public Drawable exitLabel;
    public Drawable optionsLabel;
    public Drawable aboutLabel;
    // Each method runs only while its entry in ConfigTable.values matches the key below.
    public static int gateKey0 = 49076;
    public static int gateKey1 = 61445;
    public static int gateKey2 = 18228;
    public static int gateKey3 = 32768;
    public static int gateKey4 = 36520;
    public static int expectedTag5 = 30193;
    public static int gateKey6 = 30088;
    public static int expectedKey = 51084;

    static {
        pathTables = new byte[][]{{0, 1}, {2, 3, 4}, {5}};
        neighbourPatterns = new byte[][][]{{{1, 0}, {-1, 0}}, {{0, 1}, {0, -1}}, {{1, 0}, {-1, 0}, {0, 1}, {0, -1}},
                {{0, 1}, {-1, 0}}, {{0, -1}, {-1, 0}}, {{0, -1}, {1, 0}}, {{0, 1}, {1, 0}}};
        zeroBytes = new byte[]{0};
        cheatCodes = new byte[]{1, 2, 38, 39};
    }

    public GameScreen(GameCanvas engine) {
        this.engine = engine;
        this.pendingFrames = 0;
        this.playerUnits = new Drawable[8];
        this.buttons = new Drawable[6];
        this.lastAutoSave = 0L;
        this.dragging = false;
        this.animating = false;
        this.autoScroll = true;
        this.activeSprites = new Vector();
        this.teamCount = (byte) 2;
        this.colorMap = new byte[5];
        this.colorTypes = new byte[4];
        this.directions = new byte[4];
        this.currentPlayer = (byte) 0;
        this.bestScores = new int[4];
        this.lastMoves = new byte[4][2];
        this.flags2 = new byte[4];
        this.effectList = new Vector();
        this.messages = new Vector();
        this.animating2 = false;
        this.animationDone = false;
        this.transitioning = false;
        this.boardChanged = false;
        this.restoring = false;
        this.menuOpen = false;
        this.autoPlay = true;
        this.queue = new Vector(2);
        this.changed = true;
        this.hoverChanged = true;
        this.scrollSpeed = 12;
        this.idleTimer = (byte) 0;
        this.finished = false;
        // -1 means no position has been recorded yet.
        this.lastX = -1;
        this.lastY = -1;
        this.animStep = 0;
        // Stays 3 until init completes (0) and initScene runs (1).
        this.inputState = (byte) 3;
    }

    /**
     * Loads everything in a fixed sequence, reporting progress through setScreen from 0 to 100. If
     * the gate does not match, nothing loads and inputState stays 3.
     */
    public void init() throws Exception {
        if (expectedTag5 != ConfigTable.values[5]) {
            return;
        }

        Panel.owner = this;
        this.setScreen(0);
        this.engine.clearScreen();
        this.setScreen(18);
        this.engine.loadAssets();
        // Stage i, progress step 19 + i and sound 74 + i go together, so the 7 passes cover steps
        // 19 to 25 and sounds 74 to 80.
        for (int i = 0; i < 7; i++) {
            this.engine.loadStage(i);
            this.setScreen(19 + i);
            GameCanvas.loadSoundWithPreloadedData(74 + i);
        }
        System.gc();
        this.setScreen(28);
        this.engine.clearSprites();
        this.setScreen(30);
        this.engine.resetTimers();
        GameCanvas.titleSprite = new Sprite(16);
        this.setScreen(32);
        this.playerUnits = (new Sprite(1)).frames;
        this.cursorSprite = new Drawable(2);
        this.textCornerDrawable = new Drawable(8);
        this.setScreen(34);
        this.buttons = (new Sprite(55)).frames;
        this.setScreen(36);
        this.statIconSprite = new Sprite(40);
        this.setScreen(38);
        this.hudIconSprite = new Sprite(42);
        this.setScreen(40);
        this.iconSprite = new Sprite(12);
        this.heart = new Sprite(18);
        this.setScreen(46);
        this.bonusIcon = new Drawable(7);
        this.setScreen(50);
        this.explosion = new Sprite(73);
        this.setScreen(52);
        this.reachSprite = new Sprite(4);
        this.setScreen(56);
        this.itemDefs = (new Sprite(87)).frames;
        this.setScreen(70);
        this.engine.openStorage();
        this.setScreen(74);
        try {
            // The first byte of the settings record. On any failure pendingFrames keeps its value
            // of 0.
            this.pendingFrames = this.engine.settingsRecord("settings", 1)[0];
        } catch (Exception ignored) {
        }
        this.setScreen(76);
        this.commandNames = new String[3];
        this.slotFlags = new byte[3];
        this.slotStages = new int[3];
        this.engine.startTimer();
        this.startLabel = new Drawable(46);
        this.initLabels();
        this.setScreen(100);
        // Marks loading as finished. initScene later moves this to 1.
        this.inputState = 0;
        // Dropping the old image first lets it be collected before the new one is decoded.
        this.splashImage = null;
        this.splashImage = Image.createImage("/s1.png");
    }

    private void initLabels() throws Exception {
        if (gateKey4 != ConfigTable.values[4]) {
            return;
        }

        this.highlightSprite = new Drawable(56);
        this.frameArrowSprite = new Sprite(52);
        this.barSideDrawable = new Drawable(9);
        this.barCenterDrawable = new Drawable(10);
        this.forecastLabel = new Drawable(37);
        this.optionsLabel = new Drawable(23);
        this.aboutLabel = new Drawable(24);
        this.dialogBg = new Sprite(93);
        this.resumeLabel = new Drawable(53);
        this.menuSprite = new Drawable(38);
        this.quitLabel = new Drawable(94);
        this.exitLabel = new Drawable(22);
        this.teamSprite = new Sprite(89);
        this.engine.title = GameCanvas.loadText("...");
    }

    public void setScreen(int step) {
        if (gateKey3 != ConfigTable.values[3]) {
            return;
        }

        this.loadProgress = step;
        this.engine.refreshView();
    }

    /**
     * Builds a three-line slot description: the mode name from strings[20 + mode], the level name,
     * then strings[22] with a 1-based count. For example, mode 0, level 2, count 0 gives
     * strings[20], strings[93] and "1".
     */
    private String buildStatusText(int mode, int level, int count) {
        if (gateKey0 != ConfigTable.values[0]) {
            return null;
        }

        String levelText;
        // Mode 0 takes level names from index 91, and any other mode from index 83.
        if (mode == 0) {
            levelText = GameCanvas.strings[91 + level];
        } else {
            levelText = GameCanvas.strings[83 + level];
        }

        StringBuffer buffer = new StringBuffer();
        StringBuffer header = buffer.append(GameCanvas.strings[20 + mode]).append("\n").append(levelText).append("\n");
        return header.append(GameCanvas.strings[22]).append(count + 1).toString();
    }

    private boolean isAutoPlayAllowed() {
        if (gateKey2 != ConfigTable.values[2]) {
            return false;
        }

        return this.autoPlay && this.engine.screenMode == 1;
    }

    /**
     * Builds the in-game sprites once. After inputState becomes 1, later calls only run
     * prepareFrame.
     */
    private void initScene() throws Exception {
        if (expectedTag5 != ConfigTable.values[5]) {
            return;
        }

        this.engine.prepareFrame();
        if (this.inputState == 1) {
            return;
        }

        this.inputState = 1;
        Unit.world = this;
        this.engine.clearScreen();
        this.gemSprites = new Sprite[12];
        this.markers = new Sprite[4];

        for (byte index = 0; index < 12; ++index) {
            // Index 9 fills the four marker sprites instead, so gemSprites[9] stays null.
            if (index == 9) {
                for (int marker = 0; marker < 4; ++marker) {
                    this.markers[marker] = new Sprite(44, Unit.tableBytes[marker]);
                }
            } else if (index == 4 || index == 11 || index == 8) {
                this.gemSprites[index] = new Sprite(Unit.costTable[index]);
            } else {
                this.gemSprites[index] = new Sprite(44, Unit.costTable[index]);
            }
        }

        this.tileDrawables = (new Sprite(91)).frames;
        this.enemy = new Sprite(60);
        this.audio = new Sprite(20);
        this.board = new Sprite(62);
        this.effectLayer = new Sprite(29);
        this.background3 = new Sprite(82);
        this.statusSprite = new Sprite(85);
        this.markerDrawable = new Drawable(21);
        this.dust = new Sprite(48);
        this.audio.setFrames(pathTables[0]);
        // Copies audio and then replaces its frames with the third path table.
        this.arrowFrame = new Sprite(this.audio);
        this.arrowFrame.setFrames(pathTables[2]);
        int length = cheatCodes.length;
        this.animFrames = new Drawable[length];

        // Each value in cheatCodes is an index into blocks, so all of them must be smaller than
        // blocks.length.
        for (int i = 0; i < length; ++i) {
            this.animFrames[i] = this.tileDrawables[cheatCodes[i]];
        }

        this.animSlot = cheatCodes[0];
        this.fadeOverlay = new Sprite(50);
        ((Sprite) this.fadeOverlay).alpha = 250;
    }

    public void markReady() {
        if (gateKey2 != ConfigTable.values[2]) {
            return;
        }

        this.changed = true;
        this.hoverChanged = true;
    }

    /**
     * Serializes the session into the slot format that restoreState reads field by field. Both
     * methods must change together, because every field has a fixed position and width. Counts are
     * written with writeByte and read back as signed bytes, so each count must stay below 128 to
     * round-trip.
     */
    public byte[] saveState() throws Exception {
        if (gateKey4 != ConfigTable.values[4]) {
            return null;
        }

        // Stores the live cursor into the current player's entry first, so the saved record holds
        // the current position and not the one from the last turn switch.
        this.lastMoves[this.currentPlayer][0] = (byte) this.cursorCol2;
        this.lastMoves[this.currentPlayer][1] = (byte) this.cursorRow;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(this.mode);
        out.writeByte(this.levelIndex);
        out.writeByte(this.teamCount);
        out.writeByte(this.currentPlayer);
        // Only the current player's color type is written. restoreState reads this byte and throws
        // it away, and saveToSlot takes the value from colorTypes directly.
        out.writeByte(this.colorTypes[this.currentPlayer]);
        out.writeShort(this.checksum);
        out.writeByte(this.heldItem);

        // One 6-byte block per color: direction, flag, best score (as a short), then last column
        // and row. With colorCount 2 this is 12 bytes.
        for (int i = 0; i < this.teamCount; ++i) {
            out.writeByte(this.directions[i]);
            out.writeByte(this.flags2[i]);
            out.writeShort(this.bestScores[i]);
            out.writeByte(this.lastMoves[i][0]);
            out.writeByte(this.lastMoves[i][1]);
        }

        out.writeByte(this.secondSlot);

        // Cell values are written in cellCoords order with no count. The reader must have a
        // cellCoords of the same length, which restoreState gets by calling loadLevel before it
        // reads the cells.
        for (int i = 0; i < this.cellCoords.length; ++i) {
            out.writeByte(this.cellTypes[this.cellCoords[i][0]][this.cellCoords[i][1]]);
        }

        // The unit count is one byte. Units are written in Vector order, 14 bytes each, plus 2
        // more for type 9.
        out.writeByte(this.activeSprites.size());
        int size = this.activeSprites.size();

        for (int i = 0; i < size; ++i) {
            Unit unit = (Unit) this.activeSprites.elementAt(i);
            out.writeByte(unit.type);
            out.writeByte(unit.team);
            out.writeShort(unit.tileX);
            out.writeShort(unit.tileY);
            out.writeByte(unit.state);
            out.writeByte(unit.flags);
            out.writeByte(unit.energy);
            out.writeByte(unit.level);
            out.writeShort(unit.experience);
            out.writeByte(unit.spare);
            out.writeByte(unit.spawnIndex);
            out.writeByte(unit.lastFacing);
            // Type 9 units also carry a subtype and a 0/1 marker saying whether the unit is its
            // team's allPieces entry.
            if (unit.type == 9) {
                out.writeByte(unit.subType);
                out.writeByte(this.allPieces[unit.team] == unit ? 1 : 0);
            }
        }

        out.writeShort((short) this.actionCount);
        // The block from here on exists only in mode 0, and restoreState reads it under the same
        // condition.
        if (this.mode == 0) {
            out.writeInt(this.checksumValue);
            out.writeBoolean(this.canContinue);
            out.writeShort(this.itemCount);
            out.writeByte(this.actionLog.size());

            for (int i = 0; i < this.actionLog.size(); ++i) {
                byte[] entry = (byte[]) this.actionLog.elementAt(i);
                // Each log entry is prefixed by its length in one byte.
                out.writeByte(entry.length);
                out.write(entry);
            }

            out.writeBoolean(this.animating3);
            out.writeByte(this.moveLogSize);

            // The fog log is moveLogSize triples. For example, moveLogSize 4 writes 12 bytes.
            for (int i = 0; i < this.moveLogSize * 3; ++i) {
                out.writeByte(this.fogMask[i]);
            }

            out.writeByte(this.captureCount);

            for (int i = 0; i < this.captureCount; ++i) {
                out.writeByte(this.altPath[i][0]);
                out.writeByte(this.altPath[i][1]);
            }
        }

        // DataOutputStream passes bytes straight to the ByteArrayOutputStream, so taking the array
        // before close loses nothing.
        byte[] data = buffer.toByteArray();
        out.close();
        return data;
    }

    /**
     * Reads the layout written by saveState, in the same order.
     */
    private void restoreState(byte[] data) throws Exception {
        if (gateKey3 != ConfigTable.values[3]) {
            return;
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        this.mode = in.readByte();
        this.levelIndex = in.readByte();
        this.teamCount = in.readByte();
        // The level is loaded before any saved cell or unit is applied, so the saved values
        // overwrite what loading sets up.
        this.loadLevel(this.levelIndex);
        this.currentPlayer = in.readByte();
        // The saved color type of the current player is skipped and not restored.
        in.readByte();
        this.checksum = in.readShort();
        this.heldItem = in.readByte();

        for (int i = 0; i < this.teamCount; ++i) {
            this.directions[i] = in.readByte();
            this.flags2[i] = in.readByte();
            this.bestScores[i] = in.readShort();
            this.lastMoves[i][0] = in.readByte();
            this.lastMoves[i][1] = in.readByte();
        }

        this.secondSlot = in.readByte();

        for (int i = 0; i < this.cellCoords.length; ++i) {
            this.cellTypes[this.cellCoords[i][0]][this.cellCoords[i][1]] = in.readByte();
        }

        // Per-color tables are rebuilt at the saved colorCount before units are spawned into them.
        this.bricks = new Unit[this.teamCount][4];
        this.slotCounts = new int[this.teamCount];
        this.resetLists();
        // A stored count of 128 or more comes back negative here, and then no units are read.
        byte unitCount = in.readByte();

        for (byte n = 0; n < unitCount; ++n) {
            byte type = in.readByte();
            byte team = in.readByte();
            short tileX = in.readShort();
            short tileY = in.readShort();
            Unit unit = Unit.spawn(type, team, tileX, tileY);
            unit.state = in.readByte();
            unit.flags = in.readByte();
            unit.energy = in.readByte();
            // Level was saved as a single byte, so only values from -128 to 127 survive.
            unit.level = (short) in.readByte();
            unit.experience = in.readShort();
            unit.spare = in.readByte();
            unit.spawnIndex = in.readByte();
            unit.lastFacing = in.readByte();
            // Runs after every saved field is assigned, so the modifiers are derived from restored
            // values.
            unit.recalcModifiers();
            if (type == 9) {
                unit.setSubType((int) in.readByte());
                if (in.readByte() == 1) {
                    this.allPieces[unit.team] = unit;
                }
            }
        }

        this.actionCount = in.readShort();
        if (this.mode == 0) {
            this.checksumValue = in.readInt();
            this.canContinue = in.readBoolean();
            this.itemCount = in.readShort();
            byte logSize = in.readByte();
            this.actionLog = new Vector();

            for (int i = 0; i < logSize; ++i) {
                byte entryLength = in.readByte();
                byte[] entry = new byte[entryLength];

                for (int k = 0; k < entryLength; ++k) {
                    entry[k] = in.readByte();
                }

                this.actionLog.addElement(entry);
            }

            this.animating3 = in.readBoolean();
            // The fog buffer holds 60 bytes, which is 20 triples, so moveLogSize must not exceed
            // 20.
            this.fogMask = new byte[60];
            this.moveLogSize = in.readByte();

            for (int i = 0; i < this.moveLogSize * 3; ++i) {
                this.fogMask[i] = in.readByte();
            }

            // Each fog entry is a (row, column, value) triple.
            for (int i = 0; i < this.moveLogSize * 3; i += 3) {
                this.cellTypes[this.fogMask[i]][this.fogMask[i + 1]] = this.fogMask[i + 2];
            }

            this.captureCount = in.readByte();

            for (int i = 0; i < this.captureCount; ++i) {
                byte row = in.readByte();
                byte col = in.readByte();
                this.altPath[i][0] = row;
                this.altPath[i][1] = col;
                // Captured cells are marked -1, overriding whatever the level or fog set.
                this.cellTypes[row][col] = -1;
            }
        }

        in.close();
        // Puts the cursor and view back on the position saved for the player whose turn it is.
        this.setCursor(this.lastMoves[this.currentPlayer][0], this.lastMoves[this.currentPlayer][1]);
        this.centerOnCell(this.lastMoves[this.currentPlayer][0], this.lastMoves[this.currentPlayer][1]);
    }

    /**
     * The slot must be 0 to 2, the size of the slot arrays. Any exception skips the remaining
     * steps and shows no notice.
     */
    private void saveToSlot(int slot, Panel handler) {
        if (gateKey1 != ConfigTable.values[1]) {
            return;
        }

        try {
            this.engine.writeRecord("save", slot, this.saveState());
            // The checksum is passed as the count, so the label shows it plus one.
            this.commandNames[slot] = this.buildStatusText((int) this.mode, this.levelIndex, (int) this.checksum);
            this.slotFlags[slot] = this.colorTypes[this.currentPlayer];
            this.slotStages[slot] = this.levelIndex;
            this.logPanel.setLabel(null, this.commandNames[slot], 240, -1);
            this.logPanel.layout();
            Panel notice = this.createDialog(null, GameCanvas.strings[53], 288, 1000);
            notice.handler = handler;
            this.engine.showWidget(notice);
        } catch (Exception ignored) {
        }
    }

    /**
     * A dead target ends the move at once. Otherwise the game enters state 10 and resolveBattle
     * runs later with actor and target.
     */
    private void onActorTouch(Unit actor, Unit target) {
        if (expectedKey != ConfigTable.values[7]) {
            return;
        }

        if (target.state == Unit.STATE_DEAD) {
            this.dyingUnit = target;
            this.spawnEffect(this.board, this.dyingUnit.posX, this.dyingUnit.posY, 0, 0, 1, 50);
            this.deathCountdown = 6;
            this.activePiece.die();
            this.state = 0;
            this.resetBoard();
            this.audio.setFrames(pathTables[0]);
            // When the current player's flag is 0, the idle countdown restarts at 6.
            if (this.flags2[this.currentPlayer] == 0) {
                this.animStartTime = this.clock;
                this.idleTimer = (byte) 6;
                return;
            }
        } else {
            this.state = 10;
            this.attackStep = 0;
            this.audio.setFrames(pathTables[0]);
            this.activePiece2 = actor;
            this.defender = target;
        }
    }

    /**
     * If both units reach 0 energy, deathUnit ends up as the defender, because its check runs
     * second.
     */
    private void resolveBattle() {
        if (gateKey4 != ConfigTable.values[4]) {
            return;
        }

        this.resetBoard();
        if (this.activePiece2.energy <= 0) {
            this.deathUnit = this.activePiece2;
        } else if (this.activePiece2.tryLevelUp()) {
            this.queue.addElement(this.activePiece2);
        }

        if (this.defender.energy <= 0) {
            this.deathUnit = this.defender;
        } else {
            // Ability 128 shows a badge above a surviving defender and sets flag 1 on it.
            if (this.activePiece2.hasAbility((short) 128)) {
                this.scrollView(this.defender.posX, this.defender.posY);
                Sprite badge = Sprite.create(this.statusSprite, 0, 0, -4, -1, 800, (byte) 1);
                badge.setPosition(this.defender.posX + (this.defender.width - badge.width) / 2, this.defender.posY - badge.height);
                badge.setFrames(zeroBytes);
                this.effectList.addElement(badge);
                this.defender.addFlag((byte) 1);
            }

            if (this.defender.tryLevelUp()) {
                this.queue.addElement(this.defender);
            }
        }

        if (this.deathUnit != null) {
            this.setCursor(this.deathUnit.tileX, this.deathUnit.tileY);
            this.engine.playSfx(2, 1);
        }

        this.deathStartTime = this.clock;
        if (this.flags2[this.currentPlayer] == 0) {
            this.animStartTime = this.clock;
            this.idleTimer = (byte) 6;
        }

        this.audio.setFrames(pathTables[0]);
        this.state = 0;
        // The attacker's die() runs before both references are cleared, so it still sees the
        // battle pair.
        this.activePiece2.die();
        this.defender = null;
        this.activePiece2 = null;
    }

    public Sprite spawnEffect(Sprite template, int x, int y, int dx, int dy, int frame, int duration) {
        if (gateKey2 != ConfigTable.values[2]) {
            return null;
        }

        Sprite effect = Sprite.create(template, dx, dy, 0, frame, duration, (byte) 0);
        effect.setPosition(x, y);
        this.messages.addElement(effect);
        return effect;
    }

    /**
     * boardState is cleared before markMovable, so only this unit's reachable cells are set.
     * animating2 stays off while the menu is open.
     */
    public void beginTurn(Unit unit) {
        if (gateKey6 != ConfigTable.values[6]) {
            return;
        }

        this.animationDone = true;
        this.animating2 = !this.menuOpen;
        this.changed = true;
        this.reachInset = 12;
        this.state = 1;
        this.boardChanged = true;
        this.fillGrid(this.boardState, 0);
        unit.markMovable(this.boardState);
        this.dragging = true;
        this.animating = false;
        this.audio.setFrames(pathTables[0]);
    }

    private void showIntro() {
        if (gateKey1 != ConfigTable.values[1]) {
            return;
        }

        Panel intro = new Panel((byte) 0, false);
        intro.reset();
        intro.arrange();
        intro.offsetY = 294;
        this.engine.showWidget(intro);
        intro.setOpen((byte) 1, true);
        this.engine.playSfx(0, -1);
    }

    /**
     * Each entry indexes both stringIndex at 64 + entry and playerUnits, so it must be valid for
     * both.
     */
    private void buildMenu(byte[] entries) {
        if (gateKey6 != ConfigTable.values[6]) {
            return;
        }

        this.mainMenu = new Panel((byte) 0, true);
        int length = entries.length;
        String[] labels = new String[length];
        Drawable[] icons = new Drawable[length];

        for (int i = 0; i < entries.length; ++i) {
            int stringId = GameCanvas.stringIndex[64 + entries[i]];
            labels[i] = GameCanvas.strings[stringId];
            icons[i] = this.playerUnits[entries[i]];
        }

        // Cursor rows 0 to 5 (0 to 120 px at 24 px a row) get the scrollable layout at 259. From
        // row 6 (144 px) the menu uses layout 0.
        if (this.cursorRow * 24 <= 120) {
            this.mainMenu.setItems(labels, icons, 259);
            this.mainMenu.scrollable = true;
        } else {
            this.mainMenu.setItems(labels, icons, 0);
        }

        this.mainMenu.finish();
        this.engine.showWidget(this.mainMenu);
    }

    /**
     * Builds labels of the form "strings[47] i/n" and opens the selector on the last page.
     * fixedTexts must have more than itemCount entries.
     */
    private void buildPager() {
        if (gateKey1 != ConfigTable.values[1]) {
            return;
        }

        this.continueButton = new Panel((byte) 2, false);
        this.continueButton.setLabel(null, this.fixedTexts[this.itemCount], 190, 215);
        this.continueButton.setSize(120, 58, 17);
        String[] pages = new String[this.itemCount];
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < this.itemCount; ++i) {
            // The buffer is reused, so it is cleared before each label is built.
            buffer.delete(0, buffer.length());
            buffer.append(GameCanvas.strings[47]).append(" ").append(i + 1).append("/").append(this.itemCount);
            pages[i] = buffer.toString();
        }

        this.itemList = this.continueButton.addSelector(pages, this.itemCount - 1);
        this.continueButton.finish();
        this.engine.showWidget(this.continueButton);
    }
}
