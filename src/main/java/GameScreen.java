import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the board, the move planning for the current player's pieces, and the per-level scripted
 * sequences that scriptStep steps through.
 */
public class GameScreen {
    /**
     * The canvas that owns key state, sounds, stored records, string tables and the panel stack;
     * handleAction, update and paint all reach the device through it.
     */
    public final GameCanvas engine;
    public Sprite teamSprite;
    /**
     * Highest level index unlocked so far. init reads it from the first byte of record "settings"
     * 1, update raises it when a finished level index passes it and writes it back, and the
     * chapter and map lists take their length and locks from it.
     */
    private int maxLevel;
    /**
     * Rebuilt each time the map list opens; a true entry makes mapList ignore confirmation of that
     * row.
     */
    private boolean[] lockedMaps;
    /**
     * Chosen in the skirmish form from GameCanvas.dataValues[0..2]; loadLevel copies it into every
     * team's funds in mode 1.
     */
    private int startFunds;
    /**
     * Upper bound on a team's pieces, not counting type 10, checked by canSpawnPiece and shown in
     * the HUD in mode 1. Mode 0 sets it to 100. It is saved as one signed byte.
     */
    private int unitLimit;
    /**
     * Set to 0 by newGame, which runs the level script, and to 1 by the skirmish setup, where
     * scriptStep 100 to 103 is used as a win check instead of a script position.
     */
    public byte mode;
    public String[] labels;
    public Drawable[] actionIcons;
    public Drawable cursorSprite;
    public Sprite cornerCaps;
    public Drawable highlightSprite;
    public Drawable[] buttons;
    public String[] captions;
    /**
     * Frame sequences for the board cursor: entry 0 in normal play, entry 1 while a target is
     * being picked, entry 2 for the sprite drawn at the end of a planned path.
     */
    private static byte[][] cursorFrameSets;
    private long lastCursorFrameTime;
    private long lastCursorMoveTime;
    public Sprite[] unitSprites;
    public Sprite[] markers;
    /**
     * Seven lists of (column, row) offsets. findBridgeDirection picks one by cell code minus 20 or
     * minus 29 and returns the first offset that leads onto a style-5 cell.
     */
    private static byte[][][] neighbourPatterns;
    public Drawable[] mapCellImages;
    private int mapPixelWidth;
    private int mapPixelHeight;
    /**
     * Pixel offset of the board on screen, added to every tile and unit position. clampViewX and
     * clampViewY make it 0 or negative when the board is larger than the 240 by 288 view and a
     * positive centring margin when it is smaller.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Grid size in cells. cellTypes, reachMap and goalFill are all allocated
     * [boardWidth][boardHeight], so the first index runs to boardWidth - 1 and the second to
     * boardHeight - 1.
     */
    public int boardWidth;
    public int boardHeight;
    private Drawable graveImage;
    private Drawable[] tileDrawables;
    private Sprite boardCursor;
    private Sprite pathEndSprite;
    public Sprite arrowSprite;
    public Sprite checkBoxSprite;
    public Sprite deathEffect;
    private Sprite sparkleEffect;
    public Sprite hitEffect;
    private Sprite statusSprite;
    private static byte[] zeroBytes;
    public Sprite enemy;
    /**
     * Cursor cell: cursorCol indexes the first dimension of cellTypes and reachMap, cursorRow the
     * second.
     */
    public int cursorCol;
    public int cursorRow;
    /**
     * Board cell codes indexed [column][row]. A negative code marks a cell where the crystal was
     * placed, which cellStyle reads as style 8. Codes of 44 and above encode an owner: (code - 44)
     * / 3 is the side and (code - 44) % 3 the sub-type, so code 50 is side 2, sub-type 0.
     */
    public byte[][] cellTypes;
    /**
     * Board state read by update and paint: 0 browsing, 1 picking a move cell, 2 piece moving, 3
     * after-move menu, 4 and 5 picking an attack or grave target, 6 turn change, 7 right after a
     * capture, 8 level won, 9 leaving the level, 10 battle, 11 and 12 the closing text sequence.
     */
    private byte state;
    /**
     * The state saved when target picking begins; the cancel key puts it back.
     */
    private byte lastState;
    /**
     * Advanced by 50 on every update; every wait compares a difference of it, so a wait of 300
     * lasts six updates.
     */
    public long clock;
    public int levelIndex;
    /**
     * Map index chosen in the map list and passed to loadLevel once the skirmish form is
     * confirmed.
     */
    private int selectedMap;
    /**
     * targets holds the pieces found by findTargets for the current selection and targetIndex the
     * one under the cursor; the direction keys wrap targetIndex around the array.
     */
    private int targetIndex;
    private Unit[] targets;
    /**
     * The piece being moved or acted on. paint skips it in the unit pass and draws it last so it
     * sits on top, and most action commands in handleAction operate on it.
     */
    private Unit activePiece;
    /**
     * Tile the active piece left when its move was confirmed; dismissing mainMenu in state 3 puts
     * the piece back there.
     */
    private int moveFromCol;
    private int moveFromRow;
    /**
     * Per-cell marks shared by the move range, the attack range, the spawn check and the
     * computer's cell search; a positive value means marked. Most users clear it with fillGrid
     * before marking.
     */
    public byte[][] reachMap;
    /**
     * showReach turns the overlay on in drawMap; attackRangeShown picks frame 1 of reachSprite
     * instead of frame 0 and decides what key 32 toggles.
     */
    private boolean showReach;
    private boolean attackRangeShown;
    /**
     * While true the board cursor animates and is drawn; it is cleared while a piece moves and
     * while scripts hold input.
     */
    private boolean autoScroll;
    /**
     * Every unit on the board, captured ones included. paint draws it from last to first,
     * saveState writes it in order, and findPieceAt returns the first match in list order.
     */
    public Vector activeSprites;
    /**
     * Vector of short[] {column, row} from findPath, drawn as a yellow line by paint; it is
     * recomputed only while the cursor is on a reachable cell.
     */
    private Vector movePath;
    /**
     * Two-step turn change inside state 6: 0 runs advanceTurn and shows the income dialog, 1
     * applies healing and terrain damage and returns to state 0.
     */
    private int attackPhase;
    private long lastMoveTime;
    /**
     * Number of teams on the current map: loadLevel sets 2 in mode 0 and counts the distinct
     * owning sides of castle cells in mode 1.
     */
    private byte teamCount;
    /**
     * Maps a side number 1..4 taken from a cell code to a team index, or -1 when no team has it;
     * playerOfSide returns -1 for sides 0 and -1 before reading it.
     */
    private byte[] sidePlayer;
    /**
     * Maps a team index to its side number, which picks the team's colours and is compared with
     * cell owners by isSideAt.
     */
    public byte[] teamColors;
    /**
     * Maps a team index to an alliance number; teams with equal numbers count as allies for
     * ownership, healing, targeting and the win check.
     */
    public byte[] alliances;
    public byte currentPlayer;
    /**
     * Counts turn changes, skipped teams included. planMove treats enemy kings differently from
     * turn 15 on, and the save slot text shows the value plus one.
     */
    private short turnNumber;
    /**
     * One type-9 unit per team or null. In mode 1 loadLevel spawns them on owned castle cells; in
     * mode 0 script ops fill entries 0 and 1.
     */
    public Unit[] kings;
    /**
     * Per-team slot units and their counts. Key 512 cycles through them, and updateScript loses
     * the level when every slot unit of team 0 is captured and team 0 holds no castle cell.
     */
    public Unit[][] kingSlots;
    public int[] slotCounts;
    /**
     * Money per team. advanceTurn adds income, purchases subtract the price at
     * GameCanvas.dataValues[15 + type], and saves store it as a signed short.
     */
    public int[] teamFunds;
    /**
     * Cursor [column, row] per team, written when its turn ends and restored when a team with
     * teamControl 1 starts again.
     */
    private byte[][] savedCursors;
    /**
     * Who plays each team: 1 takes key input, 0 is played by updateComputerTurn, 2 is out of the
     * game and skipped by advanceTurn.
     */
    public byte[] teamControl;
    /**
     * The menu panel open for the board, either the action list from buildMenu or the system menu;
     * update re-shows it when target picking is cancelled.
     */
    public Panel mainMenu;
    /**
     * effectList holds the sprites updated and drawn each frame. New effects go into messages
     * first and are moved over at the end of update, so an effect created during an update first
     * runs on the next one.
     */
    private Vector effectList;
    private Vector messages;
    /**
     * Unit that reached zero energy; 300 after deathStartTime update marks it captured and then
     * either removes it or leaves its grave for three turns.
     */
    public Unit deathUnit;
    /**
     * Disabled target that was attacked; when deathCountdown reaches zero update turns its cell
     * into code 27.
     */
    public Unit wreckedVillage;
    private long deathStartTime;
    /**
     * Captured unit being raised; 400 after convertStartTime update replaces it with a type-10
     * unit of convertingTeam.
     */
    private Unit convertingUnit;
    private byte convertingTeam;
    private long convertStartTime;
    private int deathCountdown;
    /**
     * Whether the cancel and confirm softkey icons are drawn and their keys accepted; beginMove
     * and target picking turn them on, confirming or cancelling turns them off.
     */
    private boolean rightSoftkeyShown;
    private boolean leftSoftkeyShown;
    /**
     * Top-level mode: 3 loading bar, 0 title and menus, 1 board, 2 scrolling text. paint and
     * update test it before anything else.
     */
    public byte screenMode;
    /**
     * Title flow step: 0 splash, 1 language menu, 2 music prompt, 3 starts the story scroll, 4
     * keeps showing the title menu.
     */
    private int titleStep;
    /**
     * Set while a full-screen bar transition runs; update counts fadeStep to 16 and then acts on
     * state 8 or 9.
     */
    private boolean transitioning;
    private int fadeStep;
    /**
     * Battle phase in state 10: 0 first strike, 1 waiting to strike back, 2 waiting to finish.
     */
    private int attackStep;
    private long attackStepTime;
    private Unit attackingUnit;
    private Unit defender;
    /**
     * Set when the cursor or board changes so the next update refreshes the move path or the
     * hovered unit.
     */
    private boolean boardChanged;
    private long lastTileFrameTime;
    /**
     * Tile animation: animSlot is the tileDrawables entry being replaced and tileFrame the index
     * into animFrames currently shown in it.
     */
    private int tileFrame;
    private int animSlot;
    private Drawable[] animFrames;
    private static byte[] animatedTiles;
    /**
     * While true, and screenMode is neither 3 nor 2, paint draws only the wait message while the
     * level is being rebuilt.
     */
    private boolean restoring;
    private Panel languageMenu;
    private Panel musicPrompt;
    private Panel helpTextPanel;
    private Panel helpPageList;
    private Panel objectiveDialog;
    private Panel levelTextPanel;
    private Panel levelTextList;
    private Panel configForm;
    /**
     * Item texts for the config and options lists; optionLabels rows line up with
     * engine.soundEnabled through setChecked.
     */
    public String[] hints;
    public String[] optionLabels;
    /**
     * Highest unit type that may be bought; canSpawnPiece rejects larger types, and scripts and
     * removeCrystal raise it as a level goes on.
     */
    public int maxUnitType;
    private Panel mapList;
    private Panel mapPreview;
    public Panel skirmishSetup;
    private Panel fundsChoice;
    private Panel unitLimitChoice;
    /**
     * One control selector and one team selector per side row of the skirmish form, in mapSides
     * order.
     */
    private Panel[] controlChoices;
    private Panel[] teamChoices;
    private Panel chapterList;
    /**
     * When true, beginMove hides the cancel softkey, so a freshly bought piece cannot back out of
     * its move.
     */
    private boolean menuOpen;
    /**
     * Set to 1 once showTitleMenu has run during the current state 9 wait, so the title menu is
     * not opened twice.
     */
    private int introShown;
    /**
     * One [x, y] pair per site; siteClaimers, siteClaimDistances and sitePenalties are indexed in step
     * with it.
     */
    private byte[][] siteCells;
    /**
     * The siteCells entries whose style is 10 or more, collected by loadLevel; its length is the
     * number of such cells.
     */
    private byte[][] castleCells;
    /**
     * Cells where the crystal was placed, one [column, row] row each. loadLevel allocates three
     * rows when the board has a style-8 cell, and crystalAltarCount says how many rows are filled.
     */
    private byte[][] crystalAltars;
    private int crystalAltarCount;
    public Drawable titleBarEndCap;
    public Sprite tabSprite;
    /**
     * Unit under the cursor, refreshed by setCursor and cursor movement; key 512 uses it to step
     * to the next slot unit.
     */
    private Unit hoveredUnit;
    public Sprite statIconSprite;
    public Sprite hudIconSprite;
    /**
     * isPlayerTurn is false while this is cleared; resetInput clears it, and resumePlay and
     * startLevel set it again.
     */
    private boolean inputEnabled;
    private Sprite fadeOverlay;
    private Panel optionsMenu;
    private Sprite reachSprite;
    /**
     * Bar position passed to drawTransition while transitionIn or fadeOut is set; update moves it
     * from 0 to 16.
     */
    private int transitionStep;
    private boolean transitionIn;
    private boolean fadeOut;
    /**
     * Gates the transitionStep counting in update; scripts and startLevelIntro set it.
     */
    private boolean bossAlive;
    /**
     * Units whose tryLevelUp succeeded. update plays the effect for the first one and drops it
     * after 20 steps, and several script waits do nothing while the queue is not empty.
     */
    private Vector levelUpQueue;
    private Sprite dust;
    public int levelUpStep;
    private Panel buyDialog;
    private Panel buyUnitStats;
    private Panel buyList;
    private Panel buyUnitText;
    private String levelName;
    public String[] slotTexts;
    /**
     * Per save slot: slotSides holds the saved side or -1 for empty, which decides whether saving
     * asks before overwriting and whether loading proceeds.
     */
    private byte[] slotSides;
    private int[] slotLevels;
    public Panel loadSlotPanel;
    public Panel saveSlotPanel;
    public Panel slotList;
    private Panel slotTextPanel;
    private Panel exitDialog;
    private Panel quitToTitleDialog;
    private Panel overwriteDialog;
    /**
     * Number and list of distinct owning sides found on the chosen skirmish map, in scan order;
     * they size every row array of the setup form.
     */
    private byte sideCount;
    private byte[] mapSides;
    /**
     * Redraw flag; drawHud clears it and most actions set it.
     */
    public boolean changed;
    private boolean hoverChanged;
    private int loadProgress;
    /**
     * Unit the camera follows; null makes updateCamera follow the board cursor.
     */
    private Unit followedUnit;
    /**
     * Largest camera step per update in pixels: 12 normally, 6 on level 5.
     */
    private int scrollSpeed;
    /**
     * True after an update in which the camera did not move; state 2 waits for it before ending a
     * move.
     */
    private boolean cameraSettled;
    /**
     * Inset in pixels of the reach overlay clip. beginMove sets 12 and update lowers it by 4 each
     * tick, giving 12, 8, 4, 0 as the highlight grows to the full cell.
     */
    private int reachInset;
    /**
     * Scrolling text state: textScrollY is the pixel row of the first drawn line, firstLine its
     * index in textLines, and visibleLines how many lines fit in 320 pixels.
     */
    private int textScrollY;
    private int visibleLines;
    private int firstLine;
    private String[] textLines;
    private boolean textFinished;
    /**
     * screenMode to return to when the text scroll ends.
     */
    private byte previousScreenMode;
    /**
     * Income computed by advanceTurn for the team that just started, shown in the turn dialog.
     */
    private int turnIncome;
    /**
     * Computer turn step read by updateComputerTurn: 0 pick the next piece, 3 simulate the drag, 2
     * wait for the move, 4 act after arriving, 5 wait before striking, 6 wait after a battle, 7
     * wait for a conversion.
     */
    private byte aiStep;
    /**
     * Cell chosen by planMove: bestX is the column and bestY the row.
     */
    private int bestX;
    private int bestY;
    /**
     * Action chosen by planMove together with bestX and bestY; each time planMove records a better
     * cell it sets one of these and clears the other.
     */
    private Unit attackTarget;
    private Unit raiseTarget;
    /**
     * Piece standing on the cell planMove chose; it is planned next, ahead of the rest of
     * moveOrder.
     */
    private Unit blockingUnit;
    /**
     * Sub-step of the simulated drag in aiStep 3: wait for the view, show the range, move the
     * cursor, start the move.
     */
    private int dragStep;
    private long animStartTime;
    /**
     * The current team's type-0 pieces, gathered by planMove as goal candidates.
     */
    private Unit[] ownSoldiers;
    /**
     * Per site, the computer piece heading for it; siteClaimDistances holds how far that piece
     * ended from it. Both are rebuilt by prepareMoveOrder each computer turn.
     */
    private Unit[] siteClaimers;
    private byte[] siteClaimDistances;
    /**
     * One row per goal candidate: column, row, score, distance and penalty.
     */
    private int[][] goalCandidates;
    /**
     * Per site, the strength of computer pieces already sent there this turn; advanceTurn zeroes
     * it and planMove subtracts it from that site's score.
     */
    private int[] sitePenalties;
    private int maxGoalScore;
    /**
     * Flood fill values around the current goal cell, up to 10 at the goal and lower further out;
     * 0 means not reached.
     */
    private byte[][] goalFill;
    /**
     * loadLevel uses it to count castle cells; planMove reuses it as the goal column, with -1
     * meaning no goal.
     */
    private int colCount;
    /**
     * Goal row for planMove and scoreAction, paired with colCount.
     */
    private int targetRow;
    private int pageIndex;
    private int goalSite;
    /**
     * Site the current piece was sent to capture, or -1. updateComputerTurn swaps siteClaimers
     * entries when the piece ends up capturing a different site.
     */
    private int claimedSite;
    /**
     * Idle computer pieces still to plan, sorted by prepareMoveOrder; a piece killed by terrain is
     * removed from it.
     */
    private Vector moveOrder;
    /**
     * Updates left before updateScript runs again; see setDelay.
     */
    private int delayTicks;
    private Panel levelTitleDialog;
    public Unit crystal;
    public Unit cannon;
    public Unit ghostPiece;
    /**
     * Piece found by waitPieceNear; op 20 focuses on it and clears it.
     */
    private Unit anchor;
    /**
     * Group stamped on enemies spawned by addEnemy, or -1.
     */
    private byte spawnGroup;
    /**
     * In mode 0 the computer may buy only while this is true.
     */
    private boolean canContinue;
    public Unit lastActedUnit;
    /**
     * In mode 0, the count that must equal the first byte of the op at scriptPos; in mode 1, the
     * win-check step starting at 100; -1 after winLevel stops the script.
     */
    public int scriptStep;
    /**
     * Where the main script stood when a stored block fired; opcode 25 jumps back there.
     */
    private int resumeScriptStep;
    private int resumeScriptPos;
    private boolean finished;
    private int focusCol;
    private int focusRow;
    private int levelEndStep;
    private String[] levelTexts;
    private int levelTextIndex;
    /**
     * Level script bytes and the index of the current op's count byte.
     */
    private byte[] script;
    /**
     * Main script kept aside while runBlocks points script at stored blocks.
     */
    private byte[] savedScript;
    private int scriptPos;
    /**
     * True while runBlocks executes a stored block; the wait ops then call fireBlock when their
     * condition holds.
     */
    private boolean replayingBlock;
    /**
     * Set by fireBlock; updateScript ends its pass when it sees it.
     */
    private boolean blockFired;
    /**
     * Stored conditional blocks in the layout written by appendBlock.
     */
    private Vector scriptBlocks;
    private int currentBlock;
    /**
     * canBuildBridge returns false while this is off; enterLevel turns it on for levels above 5,
     * and op 104 turns it on during play.
     */
    private boolean bridgesEnabled;
    /**
     * Triples (column, row, code) of cell changes made by scripts, replayed by restoreState;
     * startLevelIntro and restoreState allocate 60 bytes, room for 20 triples.
     */
    private byte[] cellChangeLog;
    private int cellChangeCount;
    /**
     * paint draws the splash behind the loading bar only while this is 0 and then increments it.
     */
    public int loadingDrawCount = -1;
    /**
     * Loaded at the end of init and released when the splash is skipped; drawSplash fills black
     * while it is null.
     */
    public Image splashImage;
    private boolean showSkipIcon;
    public Drawable barSideDrawable;
    public Drawable barCenterDrawable;
    public Drawable forecastLabel;
    public Drawable rightEdgeOrnament;
    public Sprite dialogBg;
    public Drawable portraitBackdrop;
    public Drawable levelLabel;
    public Drawable tipLabel;
    public Drawable slotSprite;
    public Drawable exitLabel;
    public Drawable messageLeftEdge;
    public Drawable frameCorner;
    // Each method runs only while its entry in ConfigTable.values matches the key below.
    public static int gateKey0 = 49076;
    public static int gateKey1 = 61445;
    public static int gateKey2 = 18228;
    public static int gateKey3 = 32768;
    public static int gateKey4 = 36520;
    /**
     * expectedTag5 holds the same value as gateKey5 and guard5, and several methods compare it in
     * their place.
     */
    public static int expectedTag5 = 30193;
    public static int gateKey6 = 30088;
    /**
     * expectedKey, integrityKey, integrityCheck, gateKey7 and guard7 all hold one value.
     */
    public static int expectedKey = 51084;
    public static int integrityKey = 51084;
    public static int integrityCheck = 51084;
    public static int gateKey5 = 30193;
    public static int gateKey7 = 51084;
    /**
     * The checkKey fields repeat the gateKey values index by index and are compared against
     * ConfigTable.checkKeys.
     */
    public static int checkKey0 = 49076;
    public static int checkKey1 = 61445;
    public static int checkKey2 = 18228;
    public static int checkKey3 = 32768;
    public static int checkKey4 = 36520;
    public static int checkKey6 = 30088;
    // Guard values compared against ConfigTable.keys at the start of each method.
    public static int guard0 = 49076;
    public static int guard1 = 61445;
    public static int guard2 = 18228;
    public static int guard3 = 32768;
    public static int guard4 = 36520;
    public static int guard5 = 30193;
    public static int guard6 = 30088;
    public static int guard7 = 51084;
    /**
     * Action codes given to buildMenu. Each indexes actionIcons and, at 64 + code, the
     * GameCanvas.dataValues entry that names its label string; code 0, used for the buy entry, has
     * no constant.
     */
    private static final int ACTION_CAPTURE = 1;
    private static final int ACTION_BUILD = 2;
    private static final int ACTION_ATTACK = 3;
    private static final int ACTION_REPAIR = 4;
    private static final int ACTION_WAIT = 5;
    private static final int ACTION_CONFIRM_CAPTURE = 6;
    private static final int ACTION_SELL = 7;

    static {
        // Sequence 0 has two frames, sequence 1 three, sequence 2 one.
        cursorFrameSets = new byte[][]{{0, 1}, {2, 3, 4}, {5}};
        neighbourPatterns = new byte[][][]{{{1, 0}, {-1, 0}}, {{0, 1}, {0, -1}}, {{1, 0}, {-1, 0}, {0, 1}, {0, -1}},
                {{0, 1}, {-1, 0}}, {{0, -1}, {-1, 0}}, {{0, -1}, {1, 0}}, {{0, 1}, {1, 0}}};
        zeroBytes = new byte[]{0};
        // The first entry is the tile slot that animates; update shows the images of tiles 1, 2,
        // 38 and 39 in that slot in turn.
        animatedTiles = new byte[]{1, 2, 38, 39};
    }

    /**
     * Sets defaults only; nothing is loaded here. Arrays are sized for at most four teams,
     * sidePlayer has five entries so sides 1..4 index it directly, and screenMode 3 makes paint
     * show the loading bar until init finishes.
     */
    public GameScreen(GameCanvas engine) {
        this.engine = engine;
        this.maxLevel = 0;
        this.actionIcons = new Drawable[8];
        this.buttons = new Drawable[6];
        this.lastCursorFrameTime = 0L;
        this.showReach = false;
        this.attackRangeShown = false;
        this.autoScroll = true;
        this.activeSprites = new Vector();
        this.teamCount = 2;
        this.sidePlayer = new byte[5];
        this.teamColors = new byte[4];
        this.alliances = new byte[4];
        this.currentPlayer = 0;
        this.teamFunds = new int[4];
        this.savedCursors = new byte[4][2];
        this.teamControl = new byte[4];
        this.effectList = new Vector();
        this.messages = new Vector();
        this.rightSoftkeyShown = false;
        this.leftSoftkeyShown = false;
        this.transitioning = false;
        this.boardChanged = false;
        this.restoring = false;
        this.menuOpen = false;
        this.inputEnabled = true;
        this.levelUpQueue = new Vector(2);
        this.changed = true;
        this.hoverChanged = true;
        this.scrollSpeed = 12;
        this.aiStep = 0;
        this.finished = false;
        this.focusCol = -1;
        this.focusRow = -1;
        this.levelEndStep = 0;
        this.screenMode = 3;
    }

    /**
     * Loads everything in a fixed sequence, reporting progress through setLoadProgress from 0 to 100. If
     * the gate does not match, nothing loads and screenMode stays 3.
     */
    public void init() throws Exception {
        if (expectedTag5 != ConfigTable.values[5]) {
            return;
        }

        // Panel.game is set before any panel is created here.
        Panel.game = this;
        this.setLoadProgress(0);
        this.engine.loadResources();
        this.setLoadProgress(18);
        this.engine.allocPlayers();
        // Seven sounds, each followed by one progress step from 19 to 25 and the release of
        // resource 74 + i.
        for (int i = 0; i < 7; i++) {
            this.engine.loadSound(i);
            this.setLoadProgress(19 + i);
            GameCanvas.freeResource(74 + i);
        }
        System.gc();
        this.setLoadProgress(28);
        this.engine.loadFont();
        this.setLoadProgress(30);
        this.engine.buildSinTable();
        GameCanvas.numberFont = new Sprite(16);
        this.setLoadProgress(32);
        // The constructor's eight-element array is replaced by the frames of sprite 1.
        this.actionIcons = (new Sprite(1)).frames;
        this.cursorSprite = new Drawable(2);
        this.rightEdgeOrnament = new Drawable(8);
        this.setLoadProgress(34);
        this.buttons = (new Sprite(55)).frames;
        this.setLoadProgress(36);
        this.statIconSprite = new Sprite(40);
        this.setLoadProgress(38);
        this.hudIconSprite = new Sprite(42);
        this.setLoadProgress(40);
        this.arrowSprite = new Sprite(12);
        this.checkBoxSprite = new Sprite(18);
        this.setLoadProgress(46);
        this.titleBarEndCap = new Drawable(7);
        this.setLoadProgress(50);
        this.tabSprite = new Sprite(73);
        this.setLoadProgress(52);
        this.reachSprite = new Sprite(4);
        this.setLoadProgress(56);
        this.mapCellImages = (new Sprite(87)).frames;
        this.setLoadProgress(70);
        this.engine.loadLanguage();
        this.setLoadProgress(74);
        try {
            // The first byte of the settings record. On any failure maxLevel keeps its value
            // of 0.
            this.maxLevel = this.engine.loadRecord("settings", 1)[0];
        } catch (Exception ignored) {
        }
        this.setLoadProgress(76);
        // Three save slots; loadSaveSlots refills these arrays every time a slot list opens.
        this.slotTexts = new String[3];
        this.slotSides = new byte[3];
        this.slotLevels = new int[3];
        this.engine.loadSoundSettings();
        this.levelLabel = new Drawable(46);
        this.initLabels();
        this.setLoadProgress(100);
        // screenMode 0 hands update and paint to the title flow at titleStep 0.
        this.screenMode = 0;
        this.splashImage = null;
        this.splashImage = Image.createImage("/s1.png");
    }

    private void initLabels() throws Exception {
        if (gateKey4 != ConfigTable.values[4]) {
            return;
        }

        this.highlightSprite = new Drawable(56);
        this.cornerCaps = new Sprite(52);
        this.barSideDrawable = new Drawable(9);
        this.barCenterDrawable = new Drawable(10);
        this.forecastLabel = new Drawable(37);
        this.messageLeftEdge = new Drawable(23);
        this.frameCorner = new Drawable(24);
        this.dialogBg = new Sprite(93);
        this.tipLabel = new Drawable(53);
        this.slotSprite = new Drawable(38);
        this.portraitBackdrop = new Drawable(94);
        this.exitLabel = new Drawable(22);
        this.teamSprite = new Sprite(89);
        // Measured here, after init has run loadFont.
        this.engine.ellipsisWidth = GameCanvas.measureText("...");
    }

    public void setLoadProgress(int step) {
        if (gateKey3 != ConfigTable.values[3]) {
            return;
        }

        // flushFrame is called at once so the bar is redrawn between blocking loads; paint draws
        // loadProgress * 138 / 100 pixels of it, so 50 gives 69.
        this.loadProgress = step;
        this.engine.flushFrame();
    }

    /**
     * Builds a three-line slot description: the mode name from strings[20 + mode], the level name,
     * then strings[22] with a 1-based count. For example, mode 0, level 2, turnsPlayed 0 gives
     * strings[20], strings[93] and "1".
     */
    private String buildSlotText(int mode, int level, int turnsPlayed) {
        if (gateKey0 != ConfigTable.values[0]) {
            return null;
        }

        String levelText;
        // Mode 0 names come from strings[91 + level] and other modes from strings[83 + level], the
        // same tables loadLevel uses for levelName.
        if (mode == 0) {
            levelText = GameCanvas.strings[91 + level];
        } else {
            levelText = GameCanvas.strings[83 + level];
        }

        StringBuffer buffer = new StringBuffer();
        return buffer.append(GameCanvas.strings[20 + mode]).append("\n").append(levelText).append("\n").append(GameCanvas.strings[22]).append(turnsPlayed + 1).toString();
    }

    private boolean isPlayerTurn() {
        if (gateKey2 != ConfigTable.values[2]) {
            return false;
        }

        // resetInput clears inputEnabled while scripts run, and handleAction sets engine.state to
        // 1 each time it hands control back to the board, so keys reach the board only when both
        // hold.
        return this.inputEnabled && this.engine.state == 1;
    }

    /**
     * Builds the in-game sprites once. After screenMode becomes 1, later calls only run
     * stopSound.
     */
    private void initScene() throws Exception {
        if (expectedTag5 != ConfigTable.values[5]) {
            return;
        }

        // stopSound runs on every call, even when the scene already exists.
        this.engine.stopSound();
        if (this.screenMode == 1) {
            return;
        }

        this.screenMode = 1;
        // Unit.world is pointed at this screen before any unit sprite is built.
        Unit.world = this;
        this.engine.loadResources();
        this.unitSprites = new Sprite[12];
        this.markers = new Sprite[4];

        for (byte type = 0; type < 12; ++type) {
            // Index 9 fills the four marker sprites instead, so unitSprites[9] stays null.
            if (type == 9) {
                for (int marker = 0; marker < 4; ++marker) {
                    this.markers[marker] = new Sprite(44, Unit.markerSpriteIds[marker]);
                }
            } else if (type == 4 || type == 11 || type == 8) {
                // Types 4, 8 and 11 use the single-argument Sprite constructor; the others share
                // image 44 with a per-type id.
                this.unitSprites[type] = new Sprite(Unit.typeSpriteIds[type]);
            } else {
                this.unitSprites[type] = new Sprite(44, Unit.typeSpriteIds[type]);
            }
        }

        this.tileDrawables = (new Sprite(91)).frames;
        this.enemy = new Sprite(60);
        this.boardCursor = new Sprite(20);
        this.hitEffect = new Sprite(62);
        this.deathEffect = new Sprite(29);
        this.sparkleEffect = new Sprite(82);
        this.statusSprite = new Sprite(85);
        this.graveImage = new Drawable(21);
        this.dust = new Sprite(48);
        this.boardCursor.setSequence(cursorFrameSets[0]);
        // Copies boardCursor and then replaces its frames with the third path table.
        this.pathEndSprite = new Sprite(this.boardCursor);
        this.pathEndSprite.setSequence(cursorFrameSets[2]);
        int frameCount = animatedTiles.length;
        this.animFrames = new Drawable[frameCount];

        // Each value in animatedTiles is an index into tileDrawables, so all of them must be smaller than
        // tileDrawables.length.
        for (int i = 0; i < frameCount; ++i) {
            this.animFrames[i] = this.tileDrawables[animatedTiles[i]];
        }

        // Only the first animated tile slot is rewritten by update, so tile 1 cycles through the
        // images of tiles 1, 2, 38 and 39.
        this.animSlot = animatedTiles[0];
        this.fadeOverlay = new Sprite(50);
        // The fade overlay, drawn over owned buildings, changes frame every 250.
        this.fadeOverlay.frameDelay = 250;
    }

    public void markRedraw() {
        if (gateKey2 != ConfigTable.values[2]) {
            return;
        }

        this.changed = true;
        this.hoverChanged = true;
    }

    public byte[] saveState() throws Exception {
        if (gateKey4 != ConfigTable.values[4]) {
            return null;
        }

        // The current cursor goes into savedCursors first, so the saved per-team cursors include
        // the team whose turn is in progress.
        this.savedCursors[this.currentPlayer][0] = (byte) this.cursorCol;
        this.savedCursors[this.currentPlayer][1] = (byte) this.cursorRow;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // The first seven bytes are mode, level, teamCount, currentPlayer, the side byte and the
        // turn short; loadSaveSlots reads these in place, and the two bytes it skips are teamCount
        // and currentPlayer.
        out.writeByte(this.mode);
        out.writeByte(this.levelIndex);
        out.writeByte(this.teamCount);
        out.writeByte(this.currentPlayer);
        // Only the current player's color type is written. restoreState reads this byte and throws
        // it away, and saveToSlot takes the value from teamColors directly.
        out.writeByte(this.teamColors[this.currentPlayer]);
        out.writeShort(this.turnNumber);
        out.writeByte(this.maxUnitType);

        // One 6-byte block per color: direction, flag, best score (as a short), then last column
        // and row. With teamCount 2 this is 12 bytes.
        for (int i = 0; i < this.teamCount; ++i) {
            out.writeByte(this.alliances[i]);
            out.writeByte(this.teamControl[i]);
            out.writeShort(this.teamFunds[i]);
            out.writeByte(this.savedCursors[i][0]);
            out.writeByte(this.savedCursors[i][1]);
        }

        // writeByte keeps the low 8 bits and readByte sign-extends, so unitLimit must stay within
        // -128..127 to read back unchanged; mode 0's 100 does.
        out.writeByte(this.unitLimit);

        // Cell values are written in siteCells order with no count. The reader must have a
        // siteCells of the same length, which restoreState gets by calling loadLevel before it
        // reads the cells.
        for (int i = 0; i < this.siteCells.length; ++i) {
            // Each site's current code is written so captures and wrecked villages come back;
            // every other cell is taken from the map file again on restore.
            out.writeByte(this.cellTypes[this.siteCells[i][0]][this.siteCells[i][1]]);
        }

        // The unit count is one signed byte; a count above 127 reads back negative and
        // restoreState then spawns no units.
        out.writeByte(this.activeSprites.size());
        int unitCount = this.activeSprites.size();

        for (int i = 0; i < unitCount; ++i) {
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
            out.writeByte(unit.removalCountdown);
            out.writeByte(unit.flaggedBy);
            out.writeByte(unit.scriptGroup);
            // Type 9 units also carry a subtype and a 0/1 marker saying whether the unit is its
            // team's kings entry.
            if (unit.type == 9) {
                out.writeByte(unit.subType);
                out.writeByte(this.kings[unit.team] == unit ? 1 : 0);
            }
        }

        // scriptStep is written in both modes; in mode 1 it holds the 100..103 win-check step.
        out.writeShort((short) this.scriptStep);
        if (this.mode == 0) {
            out.writeInt(this.scriptPos);
            out.writeBoolean(this.canContinue);
            out.writeShort(this.levelTextIndex);
            // The block count and each block length are single signed bytes, so blocks and their
            // lengths must stay at 127 or below to read back.
            out.writeByte(this.scriptBlocks.size());

            for (int i = 0; i < this.scriptBlocks.size(); ++i) {
                byte[] entry = (byte[]) this.scriptBlocks.elementAt(i);
                out.writeByte(entry.length);
                out.write(entry);
            }

            out.writeBoolean(this.bridgesEnabled);
            out.writeByte(this.cellChangeCount);

            // The fog log is cellChangeCount triples. For example, cellChangeCount 4 writes 12 bytes.
            for (int i = 0; i < this.cellChangeCount * 3; ++i) {
                out.writeByte(this.cellChangeLog[i]);
            }

            out.writeByte(this.crystalAltarCount);

            for (int i = 0; i < this.crystalAltarCount; ++i) {
                out.writeByte(this.crystalAltars[i][0]);
                out.writeByte(this.crystalAltars[i][1]);
            }
        }

        // toByteArray is taken before close; closing the stream does not change bytes already in
        // the buffer.
        byte[] data = buffer.toByteArray();
        out.close();
        return data;
    }

    private void restoreState(byte[] data) throws Exception {
        if (gateKey3 != ConfigTable.values[3]) {
            return;
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // mode and levelIndex are read before loadLevel because loadLevel loads a different file
        // format and name table for each mode.
        this.mode = in.readByte();
        this.levelIndex = in.readByte();
        this.teamCount = in.readByte();
        // loadLevel rebuilds cellTypes, siteCells and the team tables and resets currentPlayer,
        // turnNumber and scriptStep, so every field read after this line overrides what it set. It
        // also recomputes teamCount from the board, and that recomputed count sizes the team loop
        // below.
        this.loadLevel(this.levelIndex);
        this.currentPlayer = in.readByte();
        // The side byte is skipped; loadLevel has already rebuilt teamColors.
        in.readByte();
        this.turnNumber = in.readShort();
        this.maxUnitType = in.readByte();

        for (int i = 0; i < this.teamCount; ++i) {
            this.alliances[i] = in.readByte();
            this.teamControl[i] = in.readByte();
            // Funds come back through a signed short, so amounts above 32767 written by writeShort
            // read back negative.
            this.teamFunds[i] = in.readShort();
            this.savedCursors[i][0] = in.readByte();
            this.savedCursors[i][1] = in.readByte();
        }

        this.unitLimit = in.readByte();

        for (int i = 0; i < this.siteCells.length; ++i) {
            this.cellTypes[this.siteCells[i][0]][this.siteCells[i][1]] = in.readByte();
        }

        // Per-color tables are rebuilt at the saved teamCount before units are spawned into them.
        this.kingSlots = new Unit[this.teamCount][4];
        this.slotCounts = new int[this.teamCount];
        // resetLists starts a fresh activeSprites and clears activePiece, targets and
        // followedUnit, so only the units listed in the save remain on the board.
        this.resetLists();
        byte unitCount = in.readByte();

        for (byte n = 0; n < unitCount; ++n) {
            byte type = in.readByte();
            byte team = in.readByte();
            short tileX = in.readShort();
            short tileY = in.readShort();
            // Unit.spawn places each unit, then the saved state, flags and counters overwrite what
            // spawn gave it; recalcModifiers runs after level and flags are known.
            Unit unit = Unit.spawn(type, team, tileX, tileY);
            unit.state = in.readByte();
            unit.flags = in.readByte();
            unit.energy = in.readByte();
            unit.level = in.readByte();
            unit.experience = in.readShort();
            unit.removalCountdown = in.readByte();
            unit.flaggedBy = in.readByte();
            unit.scriptGroup = in.readByte();
            unit.recalcModifiers();
            if (type == 9) {
                unit.setSubType(in.readByte());
                // Only a unit saved with marker 1 becomes its team's kings entry.
                if (in.readByte() == 1) {
                    this.kings[unit.team] = unit;
                }
            }
        }

        this.scriptStep = in.readShort();
        if (this.mode == 0) {
            this.scriptPos = in.readInt();
            this.canContinue = in.readBoolean();
            this.levelTextIndex = in.readShort();
            byte logSize = in.readByte();
            this.scriptBlocks = new Vector();

            for (int i = 0; i < logSize; ++i) {
                byte entryLength = in.readByte();
                // A negative length byte here would make the array allocation throw, which is why
                // lengths must stay at 127 or below.
                byte[] entry = new byte[entryLength];

                for (int k = 0; k < entryLength; ++k) {
                    entry[k] = in.readByte();
                }

                this.scriptBlocks.addElement(entry);
            }

            this.bridgesEnabled = in.readBoolean();
            // The fog buffer holds 60 bytes, which is 20 triples, so cellChangeCount must not exceed
            // 20.
            this.cellChangeLog = new byte[60];
            // This count is read before the triples, and each triple is applied to cellTypes only
            // after all of them are loaded.
            this.cellChangeCount = in.readByte();

            for (int i = 0; i < this.cellChangeCount * 3; ++i) {
                this.cellChangeLog[i] = in.readByte();
            }

            // Each fog entry is a (row, column, value) triple.
            for (int i = 0; i < this.cellChangeCount * 3; i += 3) {
                this.cellTypes[this.cellChangeLog[i]][this.cellChangeLog[i + 1]] = this.cellChangeLog[i + 2];
            }

            this.crystalAltarCount = in.readByte();

            for (int i = 0; i < this.crystalAltarCount; ++i) {
                byte row = in.readByte();
                byte col = in.readByte();
                this.crystalAltars[i][0] = row;
                this.crystalAltars[i][1] = col;
                // Each altar cell is set back to -1, the value waitCrystalOnAltar writes when the
                // crystal is placed there.
                this.cellTypes[row][col] = -1;
            }
        }

        in.close();
        // The board cursor and camera go to the cursor saved for the team whose turn it was.
        this.setCursor(this.savedCursors[this.currentPlayer][0], this.savedCursors[this.currentPlayer][1]);
        this.centerOnCell(this.savedCursors[this.currentPlayer][0], this.savedCursors[this.currentPlayer][1]);
    }

    private void saveToSlot(int slot, Panel handler) {
        if (gateKey1 != ConfigTable.values[1]) {
            return;
        }

        try {
            // If saveState or saveRecord throws, the catch skips everything below, so the slot
            // texts stay as they were and no notice appears.
            this.engine.saveRecord("save", slot, this.saveState());
            // The turn count is passed as the count, so the label shows it plus one.
            this.slotTexts[slot] = this.buildSlotText(this.mode, this.levelIndex, this.turnNumber);
            this.slotSides[slot] = this.teamColors[this.currentPlayer];
            this.slotLevels[slot] = this.levelIndex;
            // The preview is refreshed at once so the slot list shows the new save.
            this.slotTextPanel.setWrappedText(null, this.slotTexts[slot], 190, 215);
            this.slotTextPanel.activate();
            // The notice closes after 1000 and returns to handler.
            Panel notice = this.createDialog(null, GameCanvas.strings[53], 288, 1000);
            notice.setBackTarget(handler);
            this.engine.showPanel(notice);
        } catch (Exception ignored) {
        }
    }

    private void startBattle(Unit actor, Unit target) {
        if (expectedKey != ConfigTable.values[7]) {
            return;
        }

        // A disabled target is not fought: it is marked for wrecking, which update finishes six
        // updates later by turning its cell into code 27, and the acting piece's action ends at
        // once.
        if (target.state == Unit.STATE_DISABLED) {
            this.wreckedVillage = target;
            this.spawnEffect(this.hitEffect, this.wreckedVillage.offsetX, this.wreckedVillage.offsetY, 0, 0, 1, 50);
            this.deathCountdown = 6;
            this.activePiece.finishAction();
            this.state = 0;
            this.resetBoard();
            this.boardCursor.setSequence(cursorFrameSets[0]);
            // A computer-played team then waits in aiStep 6 for 1000 before planning its next
            // piece.
            if (this.teamControl[this.currentPlayer] == 0) {
                this.animStartTime = this.clock;
                this.aiStep = 6;
                return;
            }
        } else {
            // Otherwise state 10 starts the battle, which update steps through using attackStep.
            this.state = 10;
            this.attackStep = 0;
            this.boardCursor.setSequence(cursorFrameSets[0]);
            this.attackingUnit = actor;
            this.defender = target;
        }
    }

    private void resolveBattle() {
        if (gateKey4 != ConfigTable.values[4]) {
            return;
        }

        // resetBoard clears activePiece, targets and the reach overlay; attackingUnit and defender
        // still hold the pair.
        this.resetBoard();
        // The attacker is checked first; when both units reach zero energy the defender's
        // assignment below replaces it, so deathUnit holds the defender.
        if (this.attackingUnit.energy <= 0) {
            this.deathUnit = this.attackingUnit;
        } else if (this.attackingUnit.tryLevelUp()) {
            this.levelUpQueue.addElement(this.attackingUnit);
        }

        if (this.defender.energy <= 0) {
            this.deathUnit = this.defender;
        } else {
            // Ability 128 on the attacker marks a surviving defender with flag 1 and a badge above
            // it; advanceTurn removes flag 1 when the turn of the unit's flaggedBy team starts.
            if (this.attackingUnit.hasAbility((short) 128)) {
                this.spawnSparkle(this.defender.offsetX, this.defender.offsetY);
                Sprite badge = Sprite.create(this.statusSprite, 0, 0, -4, -1, 800, (byte) 1);
                badge.setPosition(this.defender.offsetX + (this.defender.cellWidth - badge.cellWidth) / 2, this.defender.offsetY - badge.cellHeight);
                badge.setSequence(zeroBytes);
                this.effectList.addElement(badge);
                this.defender.addFlag((byte) 1);
            }

            if (this.defender.tryLevelUp()) {
                this.levelUpQueue.addElement(this.defender);
            }
        }

        // The cursor jumps to the dying unit; update removes it 300 after deathStartTime.
        if (this.deathUnit != null) {
            this.setCursor(this.deathUnit.tileX, this.deathUnit.tileY);
            this.engine.playSound(2, 1);
        }

        this.deathStartTime = this.clock;
        // A computer-played team waits in aiStep 6 before planning its next piece.
        if (this.teamControl[this.currentPlayer] == 0) {
            this.animStartTime = this.clock;
            this.aiStep = 6;
        }

        this.boardCursor.setSequence(cursorFrameSets[0]);
        this.state = 0;
        // The attacker's finishAction() runs before both references are cleared, so it still sees the
        // battle pair.
        this.attackingUnit.finishAction();
        this.defender = null;
        this.attackingUnit = null;
    }

    public Sprite spawnEffect(Sprite template, int x, int y, int dx, int dy, int repeatCount, int duration) {
        if (gateKey2 != ConfigTable.values[2]) {
            return null;
        }

        // The effect goes into messages, not effectList; update moves it over at the end of the
        // tick.
        Sprite effect = Sprite.create(template, dx, dy, 0, repeatCount, duration, (byte) 0);
        effect.setPosition(x, y);
        this.messages.addElement(effect);
        return effect;
    }

    /**
     * reachMap is cleared before markMovable, so only this unit's reachable cells are set.
     * rightSoftkeyShown stays off while the menu is open.
     */
    public void beginMove(Unit unit) {
        if (gateKey6 != ConfigTable.values[6]) {
            return;
        }

        this.leftSoftkeyShown = true;
        this.rightSoftkeyShown = !this.menuOpen;
        this.changed = true;
        // reachInset 12 starts the overlay at its smallest and update widens it over the next
        // three updates.
        this.reachInset = 12;
        this.state = 1;
        this.boardChanged = true;
        this.fillGrid(this.reachMap, 0);
        unit.markMovable(this.reachMap);
        this.showReach = true;
        this.attackRangeShown = false;
        this.boardCursor.setSequence(cursorFrameSets[0]);
    }

    private void showTitleMenu() {
        if (gateKey1 != ConfigTable.values[1]) {
            return;
        }

        // The title panel is a fresh kind-0 panel, so handleAction answers event 1 on it with the
        // exit confirmation.
        Panel intro = new Panel((byte) 0, false);
        intro.resetMode();
        intro.initCarousel();
        intro.slideOffset = 294;
        this.engine.showPanel(intro);
        intro.setEnabled((byte) 1, true);
        // Sound 0 is started with count -1, as updateTitle does after the story scroll.
        this.engine.playSound(0, -1);
    }

    /**
     * Each action indexes both offsets at 64 + action and actionIcons, so it must be valid for
     * both.
     */
    private void buildMenu(byte[] actions) {
        if (gateKey6 != ConfigTable.values[6]) {
            return;
        }

        this.mainMenu = new Panel((byte) 0, true);
        int length = actions.length;
        String[] labels = new String[length];
        Drawable[] icons = new Drawable[length];

        for (int i = 0; i < actions.length; ++i) {
            // Each label is looked up twice: the action code picks a string index from
            // GameCanvas.dataValues[64 + code], which then indexes GameCanvas.strings;
            // handleAction later dispatches on that label text.
            int stringId = GameCanvas.dataValues[64 + actions[i]];
            labels[i] = GameCanvas.strings[stringId];
            icons[i] = this.actionIcons[actions[i]];
        }

        // Cursors in rows 0 to 5 give at most 120 and pick layout 259 with hasIcon set; row 6
        // gives 144 and layout 0.
        if (this.cursorRow * 24 <= 120) {
            this.mainMenu.setIconList(labels, icons, 259);
            this.mainMenu.hasIcon = true;
        } else {
            this.mainMenu.setIconList(labels, icons, 0);
        }

        // bindCancel lets the menu be dismissed, which reaches handleAction as event 1.
        this.mainMenu.bindCancel();
        this.engine.showPanel(this.mainMenu);
    }

    /**
     * Builds labels of the form "strings[47] i/n" and opens the selector on the last page.
     * levelTexts must have more than levelTextIndex entries.
     */
    private void showLevelTexts() {
        if (gateKey1 != ConfigTable.values[1]) {
            return;
        }

        this.levelTextPanel = new Panel((byte) 2, false);
        this.levelTextPanel.setWrappedText(null, this.levelTexts[this.levelTextIndex], 190, 215);
        this.levelTextPanel.setPosition(120, 58, 17);
        // With levelTextIndex 3 the pages read "1/3", "2/3" and "3/3"; choosing page i shows
        // levelTexts[i + 1], so the last page repeats the text shown first.
        String[] pages = new String[this.levelTextIndex];
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < this.levelTextIndex; ++i) {
            buffer.delete(0, buffer.length());
            buffer.append(GameCanvas.strings[47]).append(" ").append(i + 1).append("/").append(this.levelTextIndex);
            pages[i] = buffer.toString();
        }

        // The page list starts on its last entry, the text already shown.
        this.levelTextList = this.levelTextPanel.setScrollableTitle(pages, this.levelTextIndex - 1);
        this.levelTextPanel.bindCancel();
        this.engine.showPanel(this.levelTextPanel);
    }

    // Reads the header of each of the three save slots and builds the slot selection panel.
    private Panel loadSaveSlots() {
        // Integrity check against the shared lookup table; fails silently with no panel.
        if (integrityKey == IntegrityTable.values[7]) {
            try {
                for (int i = 0; i < 3; i++) {
                    // Each slot starts as empty (-1) and only a readable record replaces that.
                    this.slotSides[i] = -1;
                    this.slotLevels[i] = -1;
                    byte[] data = null;
                    try {
                        data = this.engine.loadRecord("save", i);
                    } catch (Exception e) {
                    }
                    if (data == null || data.length == 0) {
                        this.slotTexts[i] = GameCanvas.strings[54];
                    } else {
                        // Record layout: mode byte, level byte, two unused bytes, color type
                        // byte, then a big-endian turn count short. That is at least 7 bytes.
                        // A record too short or out of range is shown as empty, and the
                        // other slots are still read.
                        try {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                        byte savedMode = dis.readByte();
                        byte savedLevel = dis.readByte();
                        dis.readByte();
                        dis.readByte();
                        byte colorType = dis.readByte();
                        short turnsPlayed = dis.readShort();
                        dis.close();
                        this.slotSides[i] = colorType;
                        this.slotTexts[i] = buildSlotText(savedMode, savedLevel, turnsPlayed);
                        this.slotLevels[i] = savedLevel;
                        } catch (Exception e) {
                            this.slotSides[i] = -1;
                            this.slotTexts[i] = GameCanvas.strings[54];
                        }
                    }
                }
            } catch (Exception e) {
            }
            String[] labels = new String[3];
            for (int i = 0; i < 3; i++) {
                // Gives labels such as strings[19] + "2/3".
                labels[i] = GameCanvas.strings[19] + (i + 1) + "/" + 3;
            }
            // The text panel starts on slot 0, matching the list's initial selection; slotList
            // events swap in the chosen slot's text.
            slotTextPanel = new Panel((byte) 2, false);
            slotTextPanel.setWrappedText(null, slotTexts[0], 190, 215);
            Panel panel = new Panel((byte) 12, false);
            panel.addChild(slotTextPanel, 120, 58, 17);
            slotList = panel.setScrollableTitle(labels, 0);
            // The slot panel is locked and has action 0 enabled; handleAction tells save from load
            // by which field holds it.
            panel.locked = true;
            panel.setEnabled((byte) 0, true);
            return panel;
        }
        return null;
    }

	public void handleAction(Panel source, int index, String label, byte event) throws Exception {
		// tamper check
		if (integrityCheck != Integrity.values[7]) {
			return;
		}
		// Any panel event marks the screen for redraw.
		changed = true;

		// This check comes before every widget-specific branch, so event 1 from any kind-0 widget
		// opens the confirmation dialog and never reaches that widget's own branch.
		if (event == 1 && source.kind == 0) {
			exitDialog = createDialog(null, GameCanvas.strings[62], 288, -1);
			exitDialog.hudLayout = false;
			exitDialog.setEnabled((byte) 0, true);
			exitDialog.setBackTarget(source);
			engine.showPanel(exitDialog);
			return;
		}
		// Event 1 from a kind-0 source never gets here, so this branch serves only a mainMenu of
		// another kind.
		if (source == mainMenu && event == 1) {
			if (state == 3) {
				// In state 3, event 1 from mainMenu returns activePiece to the tile stored in
				// moveFromCol and moveFromRow before its turn restarts.
				activePiece.setTilePosition(moveFromCol, moveFromRow);
				// The move range is remarked at the origin tile before beginMove, which clears and
				// remarks it again.
				activePiece.markMovable(reachMap);
				beginMove(activePiece);
				boardChanged = true;
			}
			return;
		}
		if (source == exitDialog) {
			// Event 0 on the exit dialog stops the engine; any other event only forgets the
			// dialog.
			if (event == 0) {
				engine.stop();
				return;
			}
			exitDialog = null;
			return;
		}
		if (source == quitToTitleDialog) {
			if (event == 0) {
				showTitleMenu();
			}
			quitToTitleDialog = null;
			return;
		}
		// Confirming the overwrite saves to the slot still highlighted in slotList and returns to
		// saveSlotPanel.
		if (source == overwriteDialog) {
			if (event == 0)
				saveToSlot(slotList.selectedIndex, saveSlotPanel);
			overwriteDialog = null;
			return;
		}
		if (source == buyList) {
			// Moving through the buy list updates the description and stats panels for the
			// highlighted unit.
			if (event == 2 || event == 3) {
				buyUnitText.setScrollText(GameCanvas.strings[111 + buyList.entries[index].type], 158);
				buyUnitText.activate();
				buyUnitStats.detailItem = buyList.entries[index];
				buyUnitStats.activate();
			}
			return;
		}
		if (source == buyDialog) {
			if (event == 0) {
				// The confirmed unit must pass canSpawnPiece at the cursor cell; otherwise nothing
				// happens and the buy panels stay referenced.
				Unit actor = buyList.entries[buyList.selectedIndex];
				if (!canSpawnPiece(actor.type, cursorCol, cursorRow))
					return;
				// buyUnit charges the price and places the unit; menuOpen set before beginMove
				// keeps the cancel softkey hidden for this move.
				activePiece = buyUnit(actor, cursorCol, cursorRow);
				menuOpen = true;
				beginMove(activePiece);
				engine.setState(1);
			}
			// The buy panels are dropped after a purchase and on any other event.
			buyDialog = null;
			buyList = null;
			buyUnitText = null;
			buyUnitStats = null;
			return;
		}
		if (source == helpPageList) {
			if (event == 2 || event == 3) {
				// index 0 shows strings[10], and index n of 1 or more shows strings[122 + n]. For
				// example, index 3 shows strings[125].
				int stringIndex = index == 0 ? 10 : 123 + index - 1;
				helpTextPanel.setWrappedText(null, GameCanvas.strings[stringIndex], 190, 215);
				helpTextPanel.activate();
			}
			return;
		}
		if (source == levelTextList) {
			if (event == 2 || event == 3) {
				// Page i of the level text list shows levelTexts[i + 1].
				levelTextPanel.setWrappedText(null, levelTexts[index + 1], 190, 215);
				levelTextPanel.activate();
			}
			return;
		}
		// Closing a text panel releases its page list as well.
		if (source == helpTextPanel) {
			helpTextPanel = null;
			helpPageList = null;
			return;
		}
		if (source == levelTextPanel) {
			levelTextPanel = null;
			levelTextList = null;
			return;
		}
		if (source == objectiveDialog) {
			if (event == 0) {
				// Confirming the objective hands control back to the board.
				engine.setState(1);
			}
			return;
		}
		if (source == mapPreview) {
			if (event == 0) {
				// Confirming the preview builds the setup form: one label, one control selector
				// and one team selector per side found on the map, then a funds row and a unit
				// limit row.
				skirmishSetup = new Panel((byte) 12, false);
				skirmishSetup.setTitle(GameCanvas.strings[23]);
				String[] teamNames = new String[sideCount];
				for (int i = 0; i < teamNames.length; i++)
					teamNames[i] = (GameCanvas.strings[27] + (i + 1));
				int topY = 50, leftX = 0;
				Panel[] sideLabels = new Panel[sideCount];
				controlChoices = new Panel[sideCount];
				teamChoices = new Panel[sideCount];
				int maxWidth = 0;
				for (int player = 0; player < sideCount; player++) {
					// Rows stack down from y 50, each taking 4 above, the two selector heights,
					// then 6 below.
					topY += 4;
					controlChoices[player] = new Panel((byte) 4, false);
					// Every control selector offers captions; the team selector starts on its own
					// row index, so each side begins on a separate team.
					controlChoices[player].setOptions(captions, 102, -1);
					teamChoices[player] = new Panel((byte) 4, false);
					teamChoices[player].setOptions(teamNames, 102, -1);
					teamChoices[player].selectedIndex = player;
					// maxWidth is only this row's wider control, not a running maximum. The value
					// left after the loop, from the last row, sizes fundsChoice and unitLimitChoice. For
					// example, a width of 80 gives leftX = 206 - 80 - 2 = 124.
					maxWidth = Math.max(
							controlChoices[player].width,
							teamChoices[player].width);
					leftX = 206 - maxWidth - 2;
					controlChoices[player].width = maxWidth;
					teamChoices[player].width = maxWidth;
					sideLabels[player] = new Panel((byte) 2, false);
					sideLabels[player].compact = true;
					sideLabels[player].setWrappedText(null,
							GameCanvas.strings[65 + (mapSides[player] - 1)],
							leftX,
							controlChoices[player].height + teamChoices[player].height);
					// Each side label is tinted with GameCanvas.dataValues[3 + side].
					sideLabels[player].highlightColor = GameCanvas.dataValues[3 + mapSides[player]];
					skirmishSetup.addChild(sideLabels[player], 18, topY, 20);
					skirmishSetup.addChild(controlChoices[player], 18 + leftX, topY, 20);
					topY += controlChoices[player].height;
					skirmishSetup.addChild(teamChoices[player], 18 + leftX, topY, 20);
					topY += teamChoices[player].height;

					topY += 6;
				}

				fundsChoice = new Panel((byte) 4, false);
				String[] choices = new String[3];
				for (int i = 0; i < choices.length; i++)
					choices[i] = "" + GameCanvas.dataValues[0 + i];
				fundsChoice.setOptions(choices, maxWidth, -1);
				skirmishSetup.focusIndex = 1;
				Panel rowLabel = new Panel((byte) 2, false);
				rowLabel.compact = true;
				rowLabel
						.setWrappedText(null,
								GameCanvas.strings[29],
								leftX, fundsChoice.height);
				skirmishSetup.addChild(rowLabel, 18, topY, 20);
				skirmishSetup.addChild(fundsChoice, 18 + leftX, topY, 20);
				topY += (rowLabel.height + 2);

				unitLimitChoice = new Panel((byte) 4, false);
				choices = new String[3];
				// Unit limit options are GameCanvas.dataBlob[0..2].
				for (int i = 0; i < choices.length; i++)
					choices[i] = "" + GameCanvas.dataBlob[0 + i];
				unitLimitChoice.setOptions(choices, maxWidth, -1);
				rowLabel = new Panel((byte) 2, false);
				rowLabel.compact = true;
				rowLabel.setWrappedText(null,
						GameCanvas.strings[30],
						leftX, unitLimitChoice.height);
				skirmishSetup.addChild(rowLabel, 18, topY, 20);
				skirmishSetup.addChild(unitLimitChoice, 18 + leftX, topY, 20);
				// Going back from the form returns to the map preview.
				skirmishSetup.setBackTarget(source);
				skirmishSetup.setEnabled((byte) 0, true);
				engine.showPanel(skirmishSetup);
				return;
			}
			mapPreview = null;
			return;
		}
		if (source == skirmishSetup) {
			if (event == 0) {
				// count active players and distinct teams
				int activeCount = 0;
				int distinctTeams = 0;
				boolean[] teamSeen = new boolean[sideCount];
				for (int player = 0; player < sideCount; player++) {
					// Row value 2 marks the row as out (teamControl = 2) and it is not counted. Value 0
					// maps to teamControl = 1 and value 1 maps to teamControl = 0.
					if (controlChoices[player].selectedIndex == 2)
						teamControl[player] = 2;
					else {
						activeCount++;
						if (controlChoices[player].selectedIndex == 0)
							teamControl[player] = 1;
						else if (controlChoices[player].selectedIndex == 1)
							teamControl[player] = 0;
						alliances[player] = (byte) teamChoices[player].selectedIndex;
						// teamSeen is sized sideCount, and each teamChoices value is an index into
						// teamNames of that same length, so the team index stays in range.
						if (teamSeen[alliances[player]] == false) {
							distinctTeams++;
							teamSeen[alliances[player]] = true;
						}
					}
				}
				// At least two active rows and two distinct teams are needed. Otherwise a 2000
				// warning is shown and skirmishSetup stays open as its listener.
				if (activeCount < 2 || distinctTeams < 2) {
					Panel warning = createDialog(null, GameCanvas.strings[28], 288, 2000);
					warning.hudLayout = false;
					warning.setBackTarget(skirmishSetup);
					engine.showPanel(warning);
					return;
				}

				// The order matters here: startFunds and unitLimit are read from fundsChoice and
				// unitLimitChoice before those references are set to null.
				skirmishSetup = null;
				mapPreview = null;
				// The board takes control before the level loads.
				engine.setState(1);
				startFunds = GameCanvas.dataValues[0 + fundsChoice.selectedIndex];
				unitLimit = GameCanvas.dataBlob[0 + unitLimitChoice.selectedIndex];
				controlChoices = null;
				fundsChoice = null;
				unitLimitChoice = null;
				// Mode 1 with maxUnitType 8 lets any type up to 8 be bought.
				mode = 1;
				maxUnitType = 8;
				// restoring is true only while startLevel, initScene and loadLevel run, and is
				// cleared right after.
				restoring = true;
				engine.flushFrame();
				initScene();
				// In mode 1 loadLevel takes the map from its argument, so levelIndex can be set
				// after it.
				loadLevel(selectedMap);
				levelIndex = selectedMap;
				restoring = false;

				state = 0;
			}
			return;
		}
		if (source == mapList) {
			int mapIndex = mapList.selectedIndex;
			// Locked entries, where lockedMaps is true, ignore confirmation.
			if ((event == 0) && !lockedMaps[mapIndex]) {
				// The map header is two shorts, width then height, followed by width columns of
				// height bytes; loadLevel reads the same layout in mode 1.
				selectedMap = mapIndex;
				DataInputStream in = new DataInputStream(GameCanvas
						.openResource(64 + selectedMap));
				short width = in.readShort(), height = in.readShort();
				byte[][] cells = new byte[width][height];
				for (int i = 0; i < width; i++) {
					in.readFully(cells[i]);
				}

				// mapSides records each side in the order it is first found. slotOfSide,
				// indexed by side number 1..4, maps a side to its slot, with -1 meaning not seen
				// yet. At most four distinct sides fit.
				mapSides = new byte[4];
				byte[] slotOfSide = new byte[5];
				for (int i = 0; i < 5; i++)
					slotOfSide[i] = -1;
				byte sidesFound = 0;
				for (int x = 0; x < width; x++) {
					for (int y = 0; y < height; y++) {
						// Only cells whose dataBlob entry is 10 or more count toward the sides that
						// take part.
						if (GameCanvas.dataBlob[3 + cells[x][y]] >= 10) {
							byte side = getSideOf(x, y, cells);
							if (side != 0) {
								if (slotOfSide[side] == -1) {
									mapSides[sidesFound] = side;
									slotOfSide[side] = sidesFound;
									sidesFound++;
								}
							}
						}
					}
				}
				// sideCount is the number of distinct sides found, and it sizes every per-row
				// array in the setup form.
				sideCount = sidesFound;
				in.close();
				// The chosen row's label becomes the level name for this session.
				levelName = mapList.labels[mapIndex];
				mapPreview = new Panel((byte) 10, false);
				mapPreview.setTitle(GameCanvas.strings[45]);
				// The preview draws the raw cells with no units.
				mapPreview.setGrid(206, 231, cells, null);
				mapPreview.setPosition(120, 165, 3);
				mapPreview.setBackTarget(source);
				mapPreview.setEnabled((byte) 0, true);
				engine.showPanel(mapPreview);
			}
		} else if (source == optionsMenu) {
			if (event == 0) {
				if (index == 0) {
					// The music switch takes effect and is stored at once, since playSound
					// plays only what soundEnabled allows.
					engine.soundEnabled[0] = source.checked[0];
					// The new music setting is stored at once.
					engine.saveSoundSettings();
					if (source.checked[0])
						engine.playSound(0, 0);
					else
						engine.stopSound();
				}
			} else if (event == 1) {
				boolean altered = false;
				// Only the first two toggles are copied back. saveSoundSettings runs only if at least one of
				// them differs.
				for (int i = 0; i < 2; i++) {
					boolean selected = source.checked[i];
					if (selected != engine.soundEnabled[i]) {
						engine.soundEnabled[i] = selected;
						altered = true;
					}
				}
				if (altered)
					engine.saveSoundSettings();
				optionsMenu = null;
			}
			return;
		}
		if (source == saveSlotPanel) {
			if (event == 0) {
				int slotId = slotList.selectedIndex;
				// A slot flag of -1 means the slot is empty and is written at once. An occupied
				// slot asks first through overwriteDialog, whose confirmation saves to slot slotList.selectedIndex.
				if (slotSides[slotId] == -1)
					saveToSlot(slotId, source);
				else {
					overwriteDialog = createDialog(null,
							GameCanvas.strings[64],
							288, -1);
					overwriteDialog.hudLayout = false;
					overwriteDialog.setEnabled((byte) 0, true);
					overwriteDialog.setBackTarget(source);
					engine.showPanel(overwriteDialog);
				}
			} else {
				saveSlotPanel = null;
				slotList = null;
				slotTextPanel = null;
			}
		} else if (source == loadSlotPanel) {
			if (event == 0)
				restoreGame(slotList.selectedIndex);
			else {
				loadSlotPanel = null;
				slotList = null;
				slotTextPanel = null;
			}
		} else if (source == slotList) {
			// Moving through the slot list swaps the preview text to the highlighted slot.
			if (event == 2 || event == 3) {
				slotTextPanel.setWrappedText(null, slotTexts[index], 190, 215);
				slotTextPanel.activate();
			}
			return;
		}
		if (source == languageMenu) {
			if (event == 0) {
				// langStrings holds pairs, and row index uses the second entry of its pair. For
				// example, index 2 reads entry 5. loadStrings runs only when the language changes, but
				// saveLanguage always runs.
				if (engine.language == null || !engine.language.equals( engine.langStrings[index * 2 + 1] )) {
					engine.language = (engine.langStrings[index * 2 + 1]);
					engine.loadStrings();
				}
				engine.saveLanguage();
				buildMusicPrompt();
				languageMenu = null;
			}
			return;
		}
		if (source == musicPrompt) {
			if (event == 0) {
				// titleStep 3 makes updateTitle start the story scroll on the next update.
				titleStep = 3;
				engine.setState(1);
				// Row 0 turns soundEnabled[0] on and every other row turns it off. saveSoundSettings runs only
				// when the value actually changes.
				boolean musicOn = index == 0;
				if (engine.soundEnabled[0] != musicOn) {
					engine.soundEnabled[0] = musicOn;
					engine.saveSoundSettings();
				}
				musicPrompt = null;
			}
			return;
		}
		// Kind 9 panels are the script messages from showMessage; any event on one returns the
		// board to engine state 1.
		if (source.kind == 9) {
			engine.setState(1);
			return;
		}
		if (label != null && event == 0) {
			if (label.equals( GameCanvas.strings[34] )) {
				// strings[34] asks before going back to the title; confirming runs showTitleMenu.
				quitToTitleDialog = createDialog(null, GameCanvas.strings[63], 288, -1);
				quitToTitleDialog.setEnabled((byte) 0, true);
				quitToTitleDialog.setBackTarget(source);
				engine.showPanel(quitToTitleDialog);
				return;
			}
			// Any label other than the new-game command, from any source but chapterList, is
			// handled as a menu command below.
			if (!label.equals( GameCanvas.strings[GameCanvas.dataValues[72]] ) && source != chapterList) {
				if (label.equals( GameCanvas.strings[3] )) {
					// The chapter list lists every unlocked level from strings[91 + i]; confirming
					// row i starts a new game at level i.
					chapterList = new Panel((byte) 3, false);
					// The list is capped at 7 entries: min(maxLevel, 6) + 1. For example,
					// maxLevel 2 gives 3 entries.
					int limit = maxLevel;
					if (limit > 6)
						limit = 6;
					limit++;
					String[] items = new String[limit];
					for (int i = 0; i < items.length; i++)
						items[i] = (i + 1) + ". "
								+ GameCanvas.strings[91 + i];
					chapterList.setTitle(label);
					chapterList.setItems(items, 120, 50, 206, 231, 17, 4);
					chapterList.setBackTarget(source);
					engine.showPanel(chapterList);
					return;
				}
				if (label.equals( GameCanvas.strings[4] )) {
					// Save and load share loadSaveSlots; which field holds the returned panel
					// decides what its confirmation does.
					saveSlotPanel = loadSaveSlots();
					saveSlotPanel.setBackTarget(source);
					engine.showPanel(saveSlotPanel);
					return;
				}
				if (label.equals( GameCanvas.strings[5] )) {
					loadSlotPanel = loadSaveSlots();
					loadSlotPanel.setBackTarget(source);
					engine.showPanel(loadSlotPanel);
					return;
				}
				if (label.equals( GameCanvas.strings[6] )) {
					// levels past the unlocked ones are locked
					lockedMaps = new boolean[8];
					// Entries maxLevel+1 through 7 are locked and show strings[31]. For
					// example, maxLevel 2 leaves entries 0..2 open. If maxLevel is above
					// 6, nothing is locked.
					for (int i = maxLevel; i <= 6; i++) {
						lockedMaps[i + 1] = true;
					}
					// Locked rows read strings[31]; open rows read strings[83 + i], the skirmish
					// map names.
					String[] items = new String[8];
					for (int i = 0; i < items.length; i++)
						items[i] = lockedMaps[i] ? GameCanvas.strings[31]
								: GameCanvas.strings[83 + i];
					mapList = new Panel((byte) 3, false);
					mapList.setTitle(label);
					mapList.setItems(items, 120, 50, 206, 231, 17, 4);
					mapList.setEnabled((byte) 0, true);
					mapList.setBackTarget(source);
					engine.showPanel(mapList);
					return;
				}
				if (label.equals( GameCanvas.strings[7] )) {
					optionsMenu = new Panel((byte) 3, false);
					optionsMenu.setItems(optionLabels, 120, 50, 206, 231, 17, 4);
					// The options list shows the current soundEnabled values as check marks.
					optionsMenu.setChecked(engine.soundEnabled);
					optionsMenu.setTitle(label);
					optionsMenu.setBackTarget(source);
					engine.showPanel(optionsMenu);
					return;
				}
				if (label.equals( GameCanvas.strings[14] )) {
					// The config list shows the hints texts.
					configForm = new Panel((byte) 3, false);
					configForm.setTitle(label);
					configForm.setItems(hints, 120, 50, 206, 231, 17, 4);
					configForm.setBackTarget(source);
					engine.showPanel(configForm);
					return;
				}
				if (label.equals( GameCanvas.strings[8] )) {
					// Item 0 uses strings[61], and item k uses strings[dataValues[38 + k]]. Each item
					// ends with " k+1/20".
					String[] items = new String[20];
					for (int i = 0; i < items.length; i++)
						items[i] = GameCanvas.strings[i == 0 ? 61 : GameCanvas.dataValues[39 + i - 1]]
								+ " " + (i + 1) + "/" + 20;

					helpTextPanel = new Panel((byte) 2, false);
					helpTextPanel.setWrappedText(null, GameCanvas.strings[10], 190, 215);
					helpTextPanel.setPosition(120, 58, 17);
					helpTextPanel.setBackTarget(source);
					helpPageList = helpTextPanel.setScrollableTitle(items, 0);
					engine.showPanel(helpTextPanel);
					return;
				}
				if (label.equals( GameCanvas.strings[9] )) {
					// The about text joins strings 0 and 1, the MIDlet-Version application
					// property, strings[11] and the language code.
					String tag = "n73";
					String template = GameCanvas.strings[0] + " " + GameCanvas.strings[1] + " "
							+ Midlet.instance.getAppProperty("MIDlet-Version")
							+ "\n\n" + GameCanvas.strings[11] + "\n\n"
							+ tag + " " + engine.language;
					StringBuffer buffer = new StringBuffer(template);
					Panel aboutForm = new Panel((byte) 2, false);
					aboutForm.setTitle(label);
					aboutForm.setWrappedText(null, buffer.toString(), 190, 215);
					aboutForm.setPosition(120, 58, 17);
					aboutForm.setBackTarget(source);
					engine.showPanel(aboutForm);
					return;
				}
				// strings[35] reopens move selection for the piece with menuOpen cleared, so the
				// cancel softkey is shown again.
				if (label.equals( GameCanvas.strings[35] )) {
					menuOpen = false;
					beginMove(activePiece);
					engine.setState(1);
					return;
				}
				if (label.equals( GameCanvas.strings[36] )) {
					// The board is cleared before the attack range is marked, and the last state
					// is kept so cancel can return to the menu.
					fillGrid(reachMap, 0);
					lastState = state;
					state = 4;
					boardChanged = true;
					// findTargets must return at least one piece here, since the cursor is placed
					// on targets[0] straight away.
					targets = activePiece.findTargets(activePiece.tileX,
							activePiece.tileY, Unit.MODE_ANY);
					targetIndex = 0;
					showReach = true;
					attackRangeShown = true;
					activePiece.markRangeAt(reachMap, activePiece.tileX,
							activePiece.tileY);
					boardCursor.setSequence(cursorFrameSets[1]);
					setCursor(targets[targetIndex].tileX,
							targets[targetIndex].tileY);
					rightSoftkeyShown = true;
					leftSoftkeyShown = true;
					changed = true;
					engine.setState(1);
					return;
				}
				if (label.equals(GameCanvas.strings[37])) {
					buildBuyDialog();
					return;
				}
				if (label.equals(GameCanvas.strings[38])) {
					// strings[38] ends the piece's action where it stands and refreshes the
					// hovered unit.
					activePiece.finishAction();
					resetBoard();
					hoveredUnit = findPieceAt(cursorCol, cursorRow, Unit.MODE_ANY);
					state = 0;
					engine.setState(1);
					return;
				}
				if (label.equals( GameCanvas.strings[39])) {
					// strings[39] ends the turn; update performs the change in state 6.
					finishTurn();
					engine.setState(1);
					return;
				}
				if (label.equals( GameCanvas.strings[41])) {
					// strings[41] sets the piece's cell to code 44, side 0 and sub-type 0, which
					// canBuild rejects from then on.
					setCell((byte) 44, activePiece.tileX,
							activePiece.tileY);
					engine.showPanel(createDialog(null,
							GameCanvas.strings[50],
							288, 1000));
					engine.playSound(3, 1);
					activePiece.finishAction();
					state = 0;
					return;
				}
				if (label.equals( GameCanvas.strings[40])) {
					if (canCapture(activePiece)) {
						// The capture recolours the cell to the team's side and holds state 7 for
						// one update.
						setCellSide(activePiece.tileX, activePiece.tileY, teamColors[activePiece.team]);
						engine.showPanel(createDialog(null,
								GameCanvas.strings[49],
								288, 1000));
						state = 7;
						engine.playSound(3, 1);
						lastMoveTime = clock;
					}
					// The piece's finishAction() runs whether or not canCapture allowed the capture.
					activePiece.finishAction();
					return;
				}
				if (label.equals(GameCanvas.strings[42])) {
					// strings[42] picks among graves in range; confirming starts a conversion.
					lastState = state;
					state = 5;
					targets = activePiece.findTargets(activePiece.tileX,
							activePiece.tileY, Unit.MODE_GRAVE);
					showReach = true;
					attackRangeShown = true;
					activePiece.markRangeAt(reachMap, activePiece.tileX,
							activePiece.tileY);
					rightSoftkeyShown = true;
					changed = true;
					engine.setState(1);
					return;
				}
				if (label.equals( GameCanvas.strings[43] )) {
					// The bridge goes on the neighbouring cell found by findBridgeDirection: a
					// column offset of 0, a vertical step, gives code 30 and a horizontal step
					// code 29.
					byte[] offset = findBridgeDirection(activePiece.tileX, activePiece.tileY);
					buildBridge((byte) (activePiece.tileX + offset[0]),
							(byte) (activePiece.tileY + offset[1]),
							offset[0] == 0);
					lastMoveTime = clock;
					engine.setState(1);
					activePiece.finishAction();
					state = 0;
					return;
				}
				if (label.equals( GameCanvas.strings[45] )) {
					// The board overview shows the live cells and units.
					Panel info = new Panel((byte) 10, false);
					info.setTitle(GameCanvas.strings[45]);
					info.setGrid(206, 231, cellTypes,
							activeSprites);
					info.setPosition(120, 165, 3);
					info.setBackTarget(source);
					engine.showPanel(info);
					return;
				}
				if (label.equals( GameCanvas.strings[46] )) {
					objectiveDialog.setEnabled((byte) 0, false);
					objectiveDialog.setBackTarget(source);
					engine.showPanel(objectiveDialog);
				}
				if (label.equals( GameCanvas.strings[47] )) {
					if (mode == 0) {
						showLevelTexts();
					} else {
						objectiveDialog.setEnabled((byte) 0, false);
						objectiveDialog.setBackTarget(source);
						engine.showPanel(objectiveDialog);
					}
				}
				return;
			}
			// This point is reached only for the strings[dataValues[72]] command or for an event from
			// chapterList. A chapterList row starts at level index, and anything else starts at 0.
			engine.setState(1);
			if (source == chapterList) {
				levelIndex = index;
				chapterList = null;
			} else {
				levelIndex = 0;
			}
			newGame();
			return;
		}
	}

   /** 更新游戏逻辑 */
   public void update() throws Exception {
      if (gateKey2 != ConfigTable.gateValues[2]) {
         return;
      }
      // One update adds 50, so every interval below divided by 50 gives the number of updates.
      clock += 50;

      if (this.screenMode == 2) {
         updateTextScroll();
         return;
      }
      if (this.screenMode == 0) {
         updateTitle();
         return;
      }

      // updateScript runs before the engine.state test, so scripts keep advancing while a panel
      // holds the engine in another state.
      updateScript();

      // Everything below needs engine.state 1.
      if (this.engine.state != 1) return;

      if (this.state == 0) {
         // The overlay on owned buildings animates only in state 0.
         this.fadeOverlay.update();
      }

      // 过场计时
      if (this.transitioning) {
         this.fadeStep++;
         // The transition lasts 17 updates, with fadeStep running from 0 through 16.
         if (this.fadeStep > 16) {
            // Once the bars close, state 8 moves to levelEndStep 1, and state 9 in mode 0 starts
            // the opening bars and both states wait for the title menu step.
            if (this.state == 8) {
               this.levelEndStep = 1;
            } else if (this.state == 9) {
               if (this.mode == 0) {
                  this.bossAlive = true;
                  this.fadeOut = true;
                  this.transitionStep = 0;
               }
               this.introShown = 0;
               this.lastMoveTime = this.clock;
            }
            this.transitioning = false;
         }
         return;
      }

      // 处理普通效果
      if (this.bossAlive) {
         // While transitionIn is set, transitionStep ramps up to 16. After fadeOut it counts past 16
         // once and then clears fadeOut.
         if (this.transitionIn) {
            if (this.transitionStep < 16) {
               this.transitionStep++;
            }
         } else if (this.fadeOut) {
            this.transitionStep++;
            if (this.transitionStep > 16) {
               this.fadeOut = false;
            }
         }
      }

      // The reach overlay grows from inset 12 to 0 in steps of 4.
      if (this.showReach && this.reachInset > 0) {
         this.reachInset -= 4;
         if (this.reachInset < 0) {
            this.reachInset = 0;
         }
      }

      if (this.autoScroll) {
         // The cursor frame advances every 200, four updates.
         if (this.clock - this.lastCursorFrameTime >= 200) {
            this.boardCursor.nextFrame();
            this.lastCursorFrameTime = this.clock;
         }
      }

      // 光标移动
      int targetPx = this.cursorCol * 24;
      int targetPy = this.cursorRow * 24;
      int curX = this.boardCursor.offsetX;
      int curY = this.boardCursor.offsetY;
      // The cursor sprite moves 24 / 4 = 6 pixels per axis each update, so it reaches a cell 24
      // pixels away in four updates and lands exactly on the grid; the key handling below waits
      // for that alignment.
      int speed = 4;
      if (targetPx > curX) {
         curX += 24 / speed;
      } else if (targetPx < curX) {
         curX -= 24 / speed;
      }
      if (targetPy > curY) {
         curY += 24 / speed;
      } else if (targetPy < curY) {
         curY -= 24 / speed;
      }
      this.boardCursor.setPosition(curX, curY);

      // 游戏逻辑循环
      if (this.state == 6) {
         // 回合开始处理
         if (this.attackPhase == 0) {
            // 进入行动
            this.attackPhase = 1;
            // advanceTurn switches currentPlayer before the dialog, so the income shown belongs to
            // the team starting its turn.
            this.advanceTurn();
            String income;
            // The income amount is shown only when teamControl for the current player is 1; otherwise
            // "?" hides it.
            if (this.teamControl[this.currentPlayer] == 1) {
               income = "" + this.turnIncome;
            } else {
               income = "?";
            }
            String title = this.engine.strings[51];
            String msg = new StringBuffer().append(this.engine.strings[52]).append(income).toString();
            this.engine.showPanel(this.createDialog(title, msg, 288, 1500));
            // The return leaves healing and damage for a later update with attackPhase 1.
            return;
         } else {
            // 开始回复
            for (int i = this.activeSprites.size() - 1; i >= 0; i--) {
               Unit u = (Unit) this.activeSprites.elementAt(i);
               if (this.canHealAt(u, u.tileX, u.tileY)) {
                  // Healing is capped at 20 and at a full 100. Energy 90 gains 10 and energy 50
                  // gains 20. canHealAt already requires energy below 100, so the gain is at
                  // least 1.
                  int heal = 100 - u.energy;
                  if (heal > 20) {
                     heal = 20;
                  }
                  u.energy += heal;
                  this.showFloatingText(u, new StringBuffer().append("+").append(heal).toString(), false);
               }
            }

            // 地形伤害
            for (int i = this.activeSprites.size() - 1; i >= 0; i--) {
               Unit u = (Unit) this.activeSprites.elementAt(i);
               // Only the team starting its turn takes damage, and only on style-5 cells without
               // ability 1024; the damage is drawn from 35 to 65 and capped at the unit's energy.
               if (u.state != Unit.STATE_GRAVE
                     && this.currentPlayer == u.team && this.cellStyle(u.tileX, u.tileY) == 5 && !u.hasAbility((short) 1024)) {
                  int dmg = GameCanvas.randomRange(35, 65);
                  if (dmg > u.energy) {
                     dmg = u.energy;
                  }
                  u.energy -= dmg;
                  this.showFloatingText(u, new StringBuffer().append("-").append(dmg).toString(), false);
                  if (u.energy <= 0) {
                     this.playDeathEffect(u);
                     u.state = Unit.STATE_GRAVE;
                     // A unit killed here is also taken out of the computer's moveOrder so it is
                     // not planned.
                     if (this.moveOrder != null) {
                        this.moveOrder.removeElement(u);
                     }
                     // Structures are kept with removalCountdown = 3 instead of being removed.
                     if (!u.leavesGrave()) {
                        u.removeFromWorld();
                     } else {
                        u.removalCountdown = 3;
                     }
                  }
               }
            }
            this.attackPhase = 0;
            this.state = 0;
         }
      } else if (this.state == 7) {
         // State 7 lasts one update after a capture, then play goes on in state 0.
         this.state = 0;
      } else if (this.state == 9) {
         if (!this.transitioning && this.introShown == 0) {
            // The intro waits for mode 1, 60 updates or any key. Setting introShown to 1 keeps
            // it from being shown twice.
            if (this.mode == 1 || this.clock - this.lastMoveTime >= 3000
                  || this.engine.hasKeyHeld()) {
               this.showTitleMenu();
               this.introShown = 1;
               this.fadeOut = false;
            }
         }
      } else if (this.state == 8 || this.state == 11) {
         // 关卡结束处理
         if (this.levelEndStep == 1 || (this.state == 11 && this.levelEndStep != 2)) {
            // levelIndex moves on once per finished level. When it passes maxLevel the next level
            // is announced with strings[83 + maxLevel + 1] and stored; maxLevel 2 with level 2
            // finished gives levelIndex 3, strings[86] and a stored 3.
            this.levelIndex++;
            if (this.levelIndex > this.maxLevel) {
               String name = this.engine.strings[83 + this.maxLevel + 1];
               String msg = new StringBuffer().append(this.engine.strings[56]).append(name).append(this.engine.strings[57]).toString();
               this.engine.showPanel(this.createDialog(null, msg, 320, 3000));
               this.maxLevel = this.levelIndex;
               try {
                  byte[] data = new byte[]{(byte) this.maxLevel};
                  this.engine.saveRecord("settings", 1, data);
               } catch (Exception e) {
                  // 忽略存储错误
               }
            }
            // levelEndStep 2 loads the next level on the following update.
            this.levelEndStep = 2;
         } else if (this.levelEndStep == 0) {
            // A fresh state 8 first runs the bar transition; when it ends update sets levelEndStep
            // 1.
            this.transitioning = true;
            this.fadeStep = 0;
         } else if (this.levelEndStep == 2) {
            if (this.state == 11) {
               this.showTitleMenu();
               return;
            }
            // Only indexes up to 6 are loaded; past that the state stays at 8 with levelEndStep 2.
            if (this.levelIndex <= 6) {
               this.loadLevel(this.levelIndex);
               this.startLevelIntro();
               this.state = 0;
            }
         }
      } else if (this.state == 10) {
         // 基本战
         if (this.attackStep == 0) {
            // First strike: the attacker hits the defender and attackStep becomes 1.
            this.resolveAttack(this.defender, this.attackingUnit);
         } else if (this.attackStep == 1) {
            if (this.clock - this.attackStepTime >= 800) {
               this.setCursor(this.attackingUnit.tileX, this.attackingUnit.tileY);
               // After 800 the defender strikes back if it can reach the attacker's tile, which
               // moves attackStep to 2; otherwise the battle ends at once.
               if (this.defender.canAttackAt(this.attackingUnit.tileX, this.attackingUnit.tileY)) {
                  this.resolveAttack(this.attackingUnit, this.defender);
               } else {
                  this.resolveBattle();
               }
            }
         } else if (this.clock - this.attackStepTime >= 800) {
            this.resolveBattle();
         }
      } else if (this.wreckedVillage != null) {
         // deathCountdown counts updates, so the wreck appears six updates after the hit.
         this.deathCountdown--;
         if (this.deathCountdown <= 0) {
            this.playDeathEffect(this.wreckedVillage);
            this.setCell((byte) 27, this.wreckedVillage.tileX, this.wreckedVillage.tileY);
            this.wreckedVillage = null;
         }
      } else if (this.deathUnit != null) {
         // The unit is removed 300 after the battle ended, six updates, leaving a grave for three
         // turns when leavesGrave says so.
         if (this.clock - this.deathStartTime >= 300) {
            this.spawnEffect(this.deathEffect, this.deathUnit.offsetX, this.deathUnit.offsetY, 0, 0, 1, 100);
            this.deathUnit.state = Unit.STATE_GRAVE;
            if (!this.deathUnit.leavesGrave()) {
               this.deathUnit.removeFromWorld();
            } else {
               this.deathUnit.removalCountdown = 3;
            }
            this.deathUnit = null;
         }
      } else if (this.levelUpQueue.size() > 0) {
         Unit u = (Unit) this.levelUpQueue.elementAt(0);
         if (this.levelUpStep == 0) {
            // Step 0 moves the cursor to the unit; the effect waits until the camera has settled
            // on that cell.
            this.setCursor(u.tileX, u.tileY);
            this.levelUpStep = 1;
         } else if (this.isCellInView(u.tileX, u.tileY)) {
            if (this.levelUpStep == 1) {
               this.engine.playSound(4, 1);
            }
            if (this.levelUpStep <= 5) {
               int duration = 200;
               if (this.levelUpStep == 5) {
                  duration = 1000;
               }
               int dustWidth = this.dust.cellWidth;
               int dustX = u.offsetX + (u.cellWidth - dustWidth) / 2;
               // The dust rises 4 pixels per step, so step 3 sits 12 above the unit, and it is
               // kept inside the board horizontally and below the top edge.
               int dustY = u.offsetY - this.levelUpStep * 4;
               if (dustX < 0) {
                  dustX = 0;
               } else if (dustX + dustWidth > this.mapPixelWidth) {
                  dustX = this.mapPixelWidth - dustWidth;
               }
               if (dustY < 0) {
                  dustY = 0;
               }
               this.spawnEffect(this.dust, dustX, dustY, 0, 0, 1, duration);
            }
            // Steps 6 to 19 only wait, so one unit holds the queue for 20 updates once its cell is
            // in view.
            this.levelUpStep++;
            if (this.levelUpStep >= 20) {
               this.levelUpQueue.removeElement(u);
               this.levelUpStep = 0;
            }
         }
      } else if (this.convertingUnit != null) {
         // The captured unit is replaced 8 updates after startConversion by a type 10 unit for the team
         // stored in convertingTeam.
         if (this.clock - this.convertStartTime >= 400) {
            this.convertingUnit.removeFromWorld();
            Unit replacement = Unit.spawn((byte) 10, this.convertingTeam, this.convertingUnit.tileX, this.convertingUnit.tileY);
            replacement.finishAction();
            this.convertingUnit = null;
         }
      } else if (!this.finished) {
         if (this.state == 2) {
            // The move ends only when the piece has stopped and the camera has caught up with it.
            if (this.activePiece.state != Unit.STATE_MOVING && this.cameraSettled) {
               this.onMoveFinished(this.activePiece);
            }
         } else if (this.teamControl[this.currentPlayer] == 0) {
            this.updateComputerTurn();
         } else if (this.isPlayerTurn()) {
            // In this mode, key 0x400 is turned into the confirm key 0x10 once leftSoftkeyShown is
            // set.
            if (this.leftSoftkeyShown && this.engine.isKeyDown(0x400)) {
               this.engine.onKeyDown(0x10);
               this.engine.onKeyUp(0x400);
            }
            if (this.state != 4 && this.state != 5) {
               // 基本输入
               if (this.clock - this.lastCursorMoveTime >= 150 && this.boardCursor.offsetX % 24 == 0 && this.boardCursor.offsetY % 24 == 0) {
                  if (this.engine.consumeKeyPress(4) || this.engine.isLongPress(4)) {
                     if (this.cursorCol > 0) {
                        this.cursorCol--;
                     }
                     this.boardChanged = true;
                     this.lastCursorMoveTime = this.clock;
                  } else if (this.engine.consumeKeyPress(8) || this.engine.isLongPress(8)) {
                     // cursorCol is bounded by rows and cursorRow by cols, matching
                     // reachMap[cursorCol][cursorRow].
                     if (this.cursorCol < this.boardWidth - 1) {
                        this.cursorCol++;
                     }
                     this.boardChanged = true;
                     this.lastCursorMoveTime = this.clock;
                  }

                  if (this.engine.consumeKeyPress(1) || this.engine.isLongPress(1)) {
                     if (this.cursorRow > 0) {
                        this.cursorRow--;
                     }
                     this.boardChanged = true;
                     this.lastCursorMoveTime = this.clock;
                  } else if (this.engine.consumeKeyPress(2) || this.engine.isLongPress(2)) {
                     if (this.cursorRow < this.boardHeight - 1) {
                        this.cursorRow++;
                     }
                     this.boardChanged = true;
                     this.lastCursorMoveTime = this.clock;
                  }

                  if (this.boardChanged) {
                     if (this.state == 1) {
                        // The path is recomputed only for cells marked reachable in reachMap.
                        // Otherwise the previous movePath stays.
                        if (this.reachMap[this.cursorCol][this.cursorRow] > 0) {
                           this.movePath = this.activePiece.findPath(this.activePiece.tileX, this.activePiece.tileY, this.cursorCol, this.cursorRow);
                        }
                     } else {
                        // Outside move selection, the unit under the cursor is refreshed for the
                        // HUD.
                        this.hoveredUnit = this.findPieceAt(this.cursorCol, this.cursorRow, Unit.MODE_ANY);
                     }
                     this.hoverChanged = true;
                  }
                  this.boardChanged = false;
               }

               // 信息键
               if ((this.state == 1 || this.state == 0) && this.engine.consumeKeyPress(256)) {
                  // Key 256 opens a description of the unit under the cursor, headed by its flag
                  // notes: strings[82] for flag 2 and strings[81] for flag 1.
                  Unit u = this.findPieceAt(this.cursorCol, this.cursorRow, Unit.MODE_ANY);
                  if (u != null) {
                     Panel dlg = new Panel((byte) 12, true);
                     dlg.width = 288;
                     Panel inner = new Panel((byte) 7, true);
                     dlg.addChild(inner, 0, 0, 0);
                     Panel content = new Panel((byte) 6, true);
                     content.hasIcon = true;
                     String name = this.engine.strings[111 + u.type];
                     if (u.flags != 0) {
                        StringBuffer sb = new StringBuffer(this.engine.strings[80]);
                        if ((u.flags & 2) != 0) {
                           sb.append('\n').append(this.engine.strings[82]);
                        }
                        if ((u.flags & 1) != 0) {
                           sb.append('\n').append(this.engine.strings[81]);
                        }
                        sb.append("\n-----------\n");
                        name = new StringBuffer().append(sb.toString()).append(name).toString();
                     }
                     content.setScrollText(name, 180);
                     dlg.addChild(content, 0, 108, 0);
                     dlg.locked = true;
                     dlg.bindCancel();
                     this.engine.showPanel(dlg);
                  }
                  this.engine.onKeyUp(256);
               }

               // 确认键
               if (this.state == 1) {
                  if (this.engine.consumeKeyPress(16) && this.activePiece != null) {
                     Unit u = this.findPieceAt(this.cursorCol, this.cursorRow, Unit.MODE_ANY);
                     // A move is allowed only to a marked cell that is empty or holds the moving
                     // piece itself. moveFromCol and moveFromRow keep the origin tile.
                     if (this.reachMap[this.cursorCol][this.cursorRow] > 0
                           && (u == null || u == this.activePiece)) {
                        this.moveFromCol = this.activePiece.tileX;
                        this.moveFromRow = this.activePiece.tileY;
                        // The move starts with the camera following the piece, and the path, menu
                        // and softkeys cleared until it arrives.
                        this.activePiece.moveTo(this.cursorCol, this.cursorRow, true);
                        this.followedUnit = this.activePiece;
                        this.autoScroll = false;
                        this.showReach = false;
                        this.movePath = null;
                        this.mainMenu = null;
                        this.rightSoftkeyShown = false;
                        this.leftSoftkeyShown = false;
                        this.changed = true;
                        this.state = 2;
                        this.engine.playSound(5, 1);
                     }
                     this.engine.onKeyUp(16);
                  }
               } else if (this.state == 0) {
                  // 地图选择
                  if (this.engine.consumeKeyPress(512)) {
                     // 跳到下一个单位
                     Unit u = this.kings[this.currentPlayer];
                     // Key 512 jumps to the team's kings entry, or from a hovered type-9 unit to
                     // the next entry of kingSlots; slotIndex 2 of 3 wraps to 0.
                     if (this.hoveredUnit != null && this.hoveredUnit.type == 9) {
                        int idx = (this.hoveredUnit.slotIndex + 1) % this.slotCounts[this.currentPlayer];
                        u = this.kingSlots[this.currentPlayer][idx];
                     }
                     if (u != null && u.state != Unit.STATE_GRAVE) {
                        this.setCursor(u.tileX, u.tileY);
                        this.centerView(u.offsetX + 12, u.offsetY + 12);
                     }
                  } else if (this.engine.consumeKeyPress(32)) {
                     // 显示或隐藏移动范围
                     if (this.attackRangeShown) {
                        // Key 32 toggles the range overlay of whatever piece is under the cursor,
                        // of any team.
                        this.fillGrid(this.reachMap, 0);
                        this.showReach = false;
                        this.attackRangeShown = false;
                     } else {
                        this.activePiece = this.findPieceAt(this.cursorCol, this.cursorRow, Unit.MODE_ANY);
                        if (this.activePiece != null) {
                           this.fillGrid(this.reachMap, 0);
                           this.activePiece.markRange(this.reachMap);
                           this.attackRangeShown = true;
                           this.showReach = true;
                           this.reachInset = 12;
                        }
                     }
                     this.engine.onKeyUp(32);
                  } else if (this.engine.consumeKeyPress(16) || this.engine.consumeKeyPress(1024)) {
                     this.activePiece = this.findPieceAt(this.cursorCol, this.cursorRow, Unit.MODE_ANY);
                     if (this.activePiece != null && this.activePiece.state == Unit.STATE_IDLE
                           && this.activePiece.team == this.currentPlayer) {
                        byte[] actions = this.collectActions(this.activePiece, (byte) 1);
                        // collectActions always ends with one closing entry, so a length of 1
                        // means no other action applies and move selection starts directly.
                        if (actions.length > 1) {
                           this.buildMenu(actions);
                           this.engine.playSound(6, 1);
                        } else {
                           this.menuOpen = false;
                           this.beginMove(this.activePiece);
                        }
                     } else if (this.cellStyle(this.cursorCol, this.cursorRow) >= 10
                           && this.isSideAt(this.cursorCol, this.cursorRow, this.currentPlayer)) {
                        // An own building of style 10 or more opens a one-entry menu with action
                        // 0, the buy entry.
                        this.buildMenu(new byte[]{0});
                        this.engine.playSound(6, 1);
                     } else {
                        // 系统菜单
                        this.activePiece = null;
                        // An empty or foreign cell opens the system menu with labels.
                        this.mainMenu = new Panel((byte) 3, true);
                        this.mainMenu.setItems(this.labels, 221, 28, -1, 288, 24, 1);
                        this.mainMenu.selectedIndex = 0;
                        this.mainMenu.bindCancel();
                        this.engine.showPanel(this.mainMenu);
                        this.engine.playSound(6, 1);
                     }
                     this.engine.clearKeys();
                  }
               }
            } else {
               // 选择目标
               if (this.engine.consumeKeyPress(4) || this.engine.consumeKeyPress(1)) {
                  // Targets wrap: with three targets, stepping back from index 0 gives 2.
                  this.targetIndex--;
                  if (this.targetIndex < 0) {
                     this.targetIndex = this.targets.length - 1;
                  }
                  this.engine.onKeyUp(4);
                  this.engine.onKeyUp(1);
                  this.boardChanged = true;
               } else if (this.engine.consumeKeyPress(8) || this.engine.consumeKeyPress(2)) {
                  this.targetIndex++;
                  if (this.targetIndex >= this.targets.length) {
                     this.targetIndex = 0;
                  }
                  this.engine.onKeyUp(8);
                  this.engine.onKeyUp(2);
                  this.boardChanged = true;
               }
               // While picking, the cursor is pinned to the selected target on every update.
               this.setCursor(this.targets[this.targetIndex].tileX, this.targets[this.targetIndex].tileY);
               if (this.boardChanged) {
                  this.hoveredUnit = this.findPieceAt(this.cursorCol, this.cursorRow, Unit.MODE_ANY);
                  this.hoverChanged = true;
               }
               if (this.engine.consumeKeyPress(16)) {
                  // Confirming starts a battle in state 4 or a conversion in state 5; the
                  // conversion ends the piece's action straight away.
                  if (this.state == 4) {
                     this.startBattle(this.activePiece, this.targets[this.targetIndex]);
                  } else if (this.state == 5) {
                     this.startConversion(this.targets[this.targetIndex], this.currentPlayer);
                     this.activePiece.finishAction();
                     this.state = 0;
                  }
                  this.mainMenu = null;
                  this.showReach = false;
                  this.attackRangeShown = false;
                  this.rightSoftkeyShown = false;
                  this.leftSoftkeyShown = false;
                  this.changed = true;
                  this.engine.clearKeys();
               }
               this.boardChanged = false;
            }
         }
      }

      // 动画
      int count = this.activeSprites.size();
      // Units update after input so a move started this tick animates at once.
      for (int i = 0; i < count; i++) {
         ((Unit) this.activeSprites.elementAt(i)).update();
      }

      // Tile animation advances every 6 updates, cycling animFrames into tileDrawables[animSlot].
      if (this.clock - this.lastTileFrameTime >= 300) {
         this.tileFrame = (this.tileFrame + 1) % this.animFrames.length;
         this.tileDrawables[this.animSlot] = this.animFrames[this.tileFrame];
         this.lastTileFrameTime = this.clock;
      }

      this.updateCamera();

      // 取消键
      if (this.rightSoftkeyShown && this.engine.consumeKeyPress(2048)) {
         // Cancel in state 1 returns the piece to browsing; the piece has not moved yet.
         if (this.state == 1) {
            this.state = 0;
            this.fillGrid(this.reachMap, 0);
            this.movePath = null;
            this.boardCursor.setSequence(cursorFrameSets[0]);
            this.setCursor(this.activePiece.tileX, this.activePiece.tileY);
            this.activePiece = null;
         } else if (this.state == 4 || this.state == 5) {
            // Cancel during target picking returns to the saved state and re-shows the action menu
            // the command came from.
            this.state = this.lastState;
            this.fillGrid(this.reachMap, 0);
            this.boardCursor.setSequence(cursorFrameSets[0]);
            this.setCursor(this.activePiece.tileX, this.activePiece.tileY);
            this.engine.showPanel(this.mainMenu);
         }
         this.showReach = false;
         this.attackRangeShown = false;
         this.engine.onKeyUp(2048);
         this.rightSoftkeyShown = false;
         this.leftSoftkeyShown = false;
         this.changed = true;
      }

      // 效果精灵
      for (int i = this.effectList.size() - 1; i >= 0; i--) {
         Sprite spr = (Sprite) this.effectList.elementAt(i);
         spr.update();
         if (!spr.running) {
            this.effectList.removeElement(spr);
         }
      }

      int messageCount = this.messages.size();
      // New effects join effectList only now, after this tick's updates.
      for (int i = 0; i < messageCount; i++) {
         this.effectList.addElement(this.messages.elementAt(i));
      }
      this.messages.removeAllElements();
   }

   /**
    * Used for healing. The unit must not be captured, must be below 100 energy, must belong to the
    * current player and must stand on a cell of style 10 or 11 that belongs to alliances[team].
    * Each style accepts only the unit types listed, and every other style gives false.
    */
   private boolean canHealAt(Unit u, int col, int row) {
      if (expectedTag5 != ConfigTable.gateValues[5]) {
         return false;
      }
      if (u.state != Unit.STATE_GRAVE && u.energy < 100) {
         if (this.currentPlayer == u.team) {
            byte type = u.type;
            byte style = this.cellStyle(col, row);
            if (style == 11) {
               if (!this.belongsTo(col, row, this.alliances[u.team])) {
                  return false;
               } else {
                  return type == 9 || type == 3 || type == 2 || type == 5 || type == 7;
               }
            } else if (style == 10) {
               if (!this.belongsTo(col, row, this.alliances[u.team])) {
                  return false;
               } else {
                  return type == 0 || type == 1 || type == 8 || type == 6 || type == 10;
               }
            }
         }
      }
      return false;
   }

   private void resolveAttack(Unit victim, Unit striker) {
      if (gateKey4 != ConfigTable.gateValues[4]) {
         return;
      }
      // The damage that striker.attack returns is shown above victim, clamped to the view.
      int dmg = striker.attack(victim);
      striker.updateFacing(victim.tileX, victim.tileY);
      victim.startShake(400);
      this.engine.playSound(1, 1);
      this.spawnEffect(this.hitEffect, victim.offsetX, victim.offsetY, 0, 0, 2, 50);
      this.showFloatingText(victim, new StringBuffer().append("-").append(dmg).toString(), true);
      this.attackStepTime = this.clock;
      // Each strike advances attackStep, which moves the state 10 battle on.
      attackStep++;
   }

   private void showFloatingText(Unit actor, String text, boolean clamp) {
      if (gateKey0 != ConfigTable.gateValues[0]) {
         return;
      }
      Sprite textSprite = Sprite.createText(text, 0, -5);
      // The text is centred on the actor and, when clamp is set, kept within 0..mapPixelWidth. With
      // mapPixelWidth 240, a text width of 40 and cx 230, cx becomes 220.
      int cx = actor.offsetX + actor.cellWidth / 2;
      if (clamp) {
         if (cx + textSprite.cellWidth / 2 > this.mapPixelWidth) {
            cx = this.mapPixelWidth - textSprite.cellWidth / 2;
         } else if (cx - textSprite.cellWidth / 2 < 0) {
            cx = textSprite.cellWidth / 2;
         }
      }
      textSprite.setPosition(cx, actor.offsetY + actor.cellHeight);
      this.effectList.addElement(textSprite);
   }

   private void playDeathEffect(Unit u) {
      if (gateKey2 != ConfigTable.gateValues[2]) {
         return;
      }
      // The effect's bottom edge lines up with the bottom of the unit's 24-pixel cell.
      this.spawnEffect(this.deathEffect, u.offsetX, u.offsetY + 24 - this.deathEffect.cellHeight, 0, 0, 1, 100);
   }

   private void setCellLogged(byte col, byte row, byte type) {
      if (gateKey1 != ConfigTable.gateValues[1]) {
         return;
      }
      // Script op 26: the change is logged so restoreState can apply it again, and the step
      // advances after a five-update delay.
      this.spawnEffect(this.deathEffect, col * 24, row * 24, 0, 0, 1, 100);
      this.setCell(type, col, row);
      this.logCellChange(col, row, type);
      this.engine.playSound(1, 1);
      this.setDelay(5);
      this.scriptStep++;
   }

   private void startConversion(Unit u, byte team) {
      if (gateKey2 != ConfigTable.gateValues[2]) {
         return;
      }
      this.convertingUnit = u;
      this.convertingTeam = team;
      // Four sparkles start 6 pixels off each diagonal and drift toward the centre; update
      // finishes the conversion 400 later.
      this.spawnEffect(this.sparkleEffect, u.offsetX - 6, u.offsetY - 6, 1, 1, 3, 50);
      this.spawnEffect(this.sparkleEffect, u.offsetX + 6, u.offsetY - 6, -1, 1, 3, 50);
      this.spawnEffect(this.sparkleEffect, u.offsetX - 6, u.offsetY + 6, 1, -1, 3, 50);
      this.spawnEffect(this.sparkleEffect, u.offsetX + 6, u.offsetY + 6, -1, -1, 3, 50);
      this.convertStartTime = this.clock;
   }

   private void updateCamera() {
      if (expectedKey != ConfigTable.gateValues[7]) {
         return;
      }
      if (this.followedUnit == null) {
         // Adding 12 aims at the centre of the 24-pixel cell.
         this.moveTowardTarget(this.boardCursor.offsetX + 12, this.boardCursor.offsetY + 12);
      } else {
         this.moveTowardTarget(this.followedUnit.offsetX + 12, this.followedUnit.offsetY + 12);
      }
   }

   private boolean isViewAligned(int x, int y) {
      if (gateKey4 != ConfigTable.gateValues[4]) {
         return false;
      }
      // cameraX and cameraY hold the view offsets last set by centerView.
      return this.cameraX == this.clampViewX(x) && this.cameraY == this.clampViewY(y);
   }

   private boolean isCellInView(int col, int row) {
      if (gateKey3 != ConfigTable.gateValues[3]) {
         return false;
      }
      return this.isViewAligned(col * 24 + 12, row * 24 + 12);
   }

   private int clampViewX(int px) {
      if (gateKey4 != ConfigTable.gateValues[4]) {
         return 0;
      }
      int result;
      // On a board wider than the 240 px screen, 120 - px centres the point, clamped to [240 -
      // mapPixelWidth, 0]. With mapPixelWidth 480, px 420 gives -300, clamped to -240. A narrower board is
      // centred: mapPixelWidth 192 gives 24.
      if (this.mapPixelWidth > 240) {
         result = 120 - px;
         if (result > 0) {
            result = 0;
         } else if (result < 240 - this.mapPixelWidth) {
            result = 240 - this.mapPixelWidth;
         }
      } else {
         result = (240 - this.mapPixelWidth) / 2;
      }
      return result;
   }

   private int clampViewY(int py) {
      if (gateKey3 != ConfigTable.gateValues[3]) {
         return 0;
      }
      int result;
      // Same rule for the 288-pixel view height: mapPixelHeight 480 with py 400 gives -256,
      // clamped to -192; a 240-pixel board is centred with 24.
      if (this.mapPixelHeight > 288) {
         result = 144 - py;
         if (result > 0) {
            result = 0;
         } else if (result < 288 - this.mapPixelHeight) {
            result = 288 - this.mapPixelHeight;
         }
      } else {
         result = (288 - this.mapPixelHeight) / 2;
      }
      return result;
   }

   private void centerView(int px, int py) {
      if (gateKey2 != ConfigTable.gateValues[2]) {
         return;
      }
      // Snaps the camera without easing; moveTowardTarget is the eased form.
      this.cameraX = this.clampViewX(px);
      this.cameraY = this.clampViewY(py);
   }

   private void centerOnCell(int col, int row) {
      if (gateKey6 != ConfigTable.gateValues[6]) {
         return;
      }
      this.centerView(col * 24 + 12, row * 24 + 12);
   }

    // Moves the camera halfway toward the clamped target, limited by scrollSpeed per step.
    private void moveTowardTarget(int targetX, int targetY) {
        if (GameScreen.gateKey4 != ConfigTable.gateKeys[4]) {
            return;
        }
        // cameraSettled stays true only if neither axis moves this update.
        cameraSettled = true;
        int newX = clampViewX(targetX);
        int diffX = newX - cameraX;
        int newY = clampViewY(targetY);
        int diffY = newY - cameraY;
        if (diffX != 0) {
            // Half the gap, at least 1 and at most scrollSpeed: a gap of 30 moves 12, a gap of 3
            // moves 1, a gap of -3 moves -1.
            int delta = (diffX / 2);
            if (diffX < 0) {
                if (delta > -1) {
                    delta = -1;
                } else if (delta < -scrollSpeed) {
                    delta = -scrollSpeed;
                }
            } else {
                if (delta < 1) {
                    delta = 1;
                } else if (delta > scrollSpeed) {
                    delta = scrollSpeed;
                }
            }
            cameraX += delta;
            cameraSettled = false;
        }
        if (diffY != 0) {
            int delta = (diffY / 2);
            if (diffY < 0) {
                if (delta > -1) {
                    delta = -1;
                } else if (delta < -scrollSpeed) {
                    delta = -scrollSpeed;
                }
            } else {
                if (delta < 1) {
                    delta = 1;
                } else if (delta > scrollSpeed) {
                    delta = scrollSpeed;
                }
            }
            cameraY += delta;
            cameraSettled = false;
        }
    }

    public void setCursor(int blockX, int blockY) {
        if (GameScreen.gateKey6 != ConfigTable.gateKeys[6]) {
            return;
        }
        cursorCol = blockX;
        cursorRow = blockY;
        // The cursor sprite is snapped rather than slid, and the hovered unit is refreshed.
        boardCursor.setPosition(24*blockX, 24*blockY);
        hoveredUnit = findPieceAt(cursorCol, cursorRow, Unit.MODE_ANY);
        hoverChanged = true;
    }

    // Draws the visible tiles, owner tints on buildings and the reach overlay.
    public void drawMap(Graphics graphics) {
        if (GameScreen.gateKey2 != ConfigTable.gateKeys[2]) {
            return;
        }
        // With cameraX -50 the first column is 2 drawn at x -2, and the last is (240 + 50 - 1) /
        // 24 = 12.
        int firstCol = -cameraX / 24;
        int firstRow = -cameraY / 24;
        // Rows are clamped to the board on both ends.
        if (firstRow < 0) {
            firstRow = 0;
        }
        int lastCol = (240 - cameraX - 1) / 24;
        int lastRow = (288 - cameraY - 1) / 24;
        if (lastRow >= boardHeight) {
            lastRow = boardHeight - 1;
        }
        int startX;
        if (cameraX < 0) {
            startX = cameraX % 24;
        } else {
            startX = cameraX;
        }
        int y;
        if (cameraY < 0) {
            y = cameraY % 24;
        } else {
            y = cameraY;
        }
        int frame = attackRangeShown ? 1 : 0;
        for (int row = firstRow; row <= lastRow; row++) {
            int x = startX;
            for (int col = firstCol; col <= lastCol; col++) {
                tileDrawables[tileIndexAt(col, row)].draw(graphics, x, y);
                // Negative cells also get unitSprites[11] drawn over the tile.
                if (cellTypes[col][row] < 0) {
                    unitSprites[11].draw(graphics, x, y);
                }
                if (cellTypes[col][row] >= 44) {
                    // Owned buildings get a bar in their side's colour, GameCanvas.dataValues[8 +
                    // side - 1], and the fade overlay.
                    byte owner = getBoardSide(col, row);
                    if (owner > 0) {
                        GameCanvas.drawProgressBar(graphics, x, y, 24, 100, GameCanvas.dataValues[8 + owner - 1]);
                        fadeOverlay.draw(graphics, x + 16, y + 1);
                    }
                }
                if (showReach && reachMap[col][row] > 0) {
                    // With reachInset 8 the overlay is clipped to the central 8 by 8 pixels of the
                    // cell; the full clip is restored afterwards.
                    if (reachInset != 0) {
                        graphics.clipRect(x + reachInset, y + reachInset, 24 - reachInset * 2, 24 - reachInset * 2);
                    }
                    reachSprite.frames[frame].draw(graphics, x, y);
                    if (reachInset != 0) {
                        graphics.setClip(0, 0, 240, 288);
                    }
                }
                x += 24;
            }
            y += 24;
        }
    }

    private void drawWaitMessage(Graphics graphics) {
        if (GameScreen.gateKey5 != ConfigTable.gateKeys[5]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16763904);
        // The wait text is centred on the full 320-pixel screen.
        GameCanvas.drawText(graphics, GameCanvas.strings[33], 120, (320 - GameCanvas.defaultFont.getHeight()) / 2, 17);
    }

    // Interpolates each RGB channel from one colour to another by step/steps.
    public static int blendColor(int from, int to, int step, int steps) {
        if (GameScreen.gateKey6 != ConfigTable.gateKeys[6]) {
            return 0;
        }
        if (step == 0) {
            return from;
        }
        if (step == steps) {
            return to;
        }
        // Each channel moves by (to - from) * step / steps: from 0x000000 to 0xFF0000 at step 1 of
        // 2 gives 0x7F0000.
        int red = from & 0xff0000;
        int green = from & 0xff00;
        int blue = from & 0xff;
        return (((to & 0xff0000) - red) * step / steps & 0xff0000) + red | (((to & 0xff00) - green) * step / steps & 0xff00) + green
                | ((to & 0xff) - blue) * step / steps + blue;
    }

    private void startTextScroll(int textIndex) {
        if (GameScreen.gateKey5 != ConfigTable.gateKeys[5]) {
            return;
        }
        // The mode to return to is kept so updateTextScroll can restore it.
        previousScreenMode = screenMode;
        fadeStep = 16;
        visibleLines = 320 / GameCanvas.lineHeight;
        String text;
        // A negative index scrolls the level's text levelTexts[1]; others scroll strings[142 +
        // textIndex].
        if (textIndex < 0) {
            text = levelTexts[1];
        } else {
            text = GameCanvas.strings[142 + textIndex];
        }
        textLines = engine.splitText(text, 212);
        // The text starts one line height above the bottom frame edge.
        textScrollY = 287 - GameCanvas.lineHeight;
        firstLine = 0;
        textFinished = false;
        engine.clearKeys();
        screenMode = 2;
    }

    public void updateTextScroll() {
        if (GameScreen.gateKey2 != ConfigTable.gateKeys[2]) {
            return;
        }
        if (textFinished) {
            fadeStep = 0;
            screenMode = previousScreenMode;
            textLines = null;
            return;
        }
        textScrollY--;
        // When the top line scrolls above y 10, the position drops by one row height and firstLine
        // moves on, keeping the overshoot: 9 becomes 9 + Panel.ROW_H.
        if (textScrollY < 10) {
            textScrollY = 10 + Panel.ROW_H - (10 - textScrollY);
            firstLine++;
        }
        // The scroll ends when every line has passed or key 1024 is pressed; the next update
        // restores the previous mode.
        if (firstLine >= textLines.length || engine.consumeKeyPress(1024)) {
            textFinished = true;
        }
    }

    private void drawTextScroll(Graphics graphics) {
        if (GameScreen.gateKey2 != ConfigTable.gateKeys[2]) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawTextFrame(graphics, 3, 291, 1);
        graphics.setColor(16763904);
        int y = textScrollY;
        int line = firstLine;
        // Lines are drawn from firstLine while they fit above the bottom frame edge.
        for (; line < firstLine + visibleLines && line < textLines.length && y < 287 - Panel.ROW_H; y += Panel.ROW_H, line++) {
            GameCanvas.drawText(graphics, textLines[line], 120, y + 2, 17);
        }
        rightEdgeOrnament.draw(graphics, 240, 0, 24);
        drawSoftkeyBar(graphics);
        if (!textFinished) {
            drawSoftkeyIcon(graphics, 1024, 2, false);
        }
    }

    public void drawTextFrame(Graphics graphics, int y, int height, int arrow) {
        if (GameScreen.gateKey3 != ConfigTable.gateKeys[3]) {
            return;
        }
        graphics.setColor(1645603);
        graphics.fillRect(3, y, 234, height);
        graphics.setColor(5397351);
        graphics.drawRect(3, y, 233, height - 1);
        graphics.setColor(8620702);
        graphics.drawRect(8, y + 5, 223, height - 10 - 1);
        // Arrow 0 puts the corner cap at the bottom right, arrow 1 at the top left; other values
        // draw none.
        if (arrow == 0) {
            cornerCaps.paintFrame(graphics, arrow, 237, y + height, 40);
        } else if (arrow == 1) {
            cornerCaps.paintFrame(graphics, arrow, 3, y, 20);
        }
    }

    public void drawSoftkeyBar(Graphics graphics) {
        if (GameScreen.gateKey7 != ConfigTable.gateKeys[7]) {
            return;
        }
        barSideDrawable.draw(graphics, -52, 320, 36);
        barSideDrawable.draw(graphics, 188, 320, 36);
        barCenterDrawable.draw(graphics, 120, 319, 33);
    }

    public void paint(Graphics graphics) {
        if (GameScreen.gateKey1 != ConfigTable.gateKeys[1]) {
            return;
        }
        if (screenMode == 3) {
            // The loading bar is drawn over the splash, which is drawn at most once while
            // loadingDrawCount is 0.
            if (loadingDrawCount == 0) {
                drawSplash(graphics);
                loadingDrawCount++;
            }
            graphics.setColor(16777215);
            graphics.fillRect(51, 144, loadProgress * 138 / 100, 3);
            return;
        }
        if (screenMode == 2) {
            drawTextScroll(graphics);
            return;
        }
        if (restoring) {
            drawWaitMessage(graphics);
            return;
        }
        // During the bar transition the screen goes fully dark at step 16; states other than 8 and
        // 9 show the wait message instead.
        if (transitioning) {
            if (fadeStep >= 16) {
                if (state != 9 && state != 8) {
                    drawWaitMessage(graphics);
                    return;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                return;
            }
            drawTransition(graphics, fadeStep, 0);
            return;
        }
        if (screenMode == 0) {
            if (titleStep == 0) {
                drawSplash(graphics);
                int iconX = 22;
                int iconY = 308;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(1122850);
                graphics.fillRoundRect(iconX - 7, iconY - 7, 15, 15, 1, 1);
                if (showSkipIcon) {
                    arrowSprite.paintFrame(graphics, 2, iconX, iconY, 3);
                }
            }
        } else {
            // State 12 draws nothing here; the closing text is drawn in screenMode 2.
            if (state == 12) {
                return;
            }
            if (state == 11) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            } else if (state == 8 && levelEndStep >= 1) {
                drawWaitMessage(graphics);
            } else if (state == 9 && !transitioning) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (mode == 0) {
                    graphics.setColor(16763904);
                    int textY = 160 - GameCanvas.defaultFont.getHeight() / 2;
                    GameCanvas.drawText(graphics, GameCanvas.strings[32], 120, textY, 17);
                }
            } else {
                graphics.setClip(0, 0, 240, 288);
                // A board smaller than the view leaves a margin, which is filled black first.
                if (mapPixelWidth < 240 || mapPixelHeight < 288) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 288);
                }
                drawMap(graphics);
                int size = activeSprites.size();
                // Units are drawn from the end of activeSprites back to the start; graves use
                // graveImage, and the active piece is skipped here so it can be drawn last.
                for (int index = size - 1; index >= 0; index--) {
                    Unit unit = (Unit) activeSprites.elementAt(index);
                    if (unit.state == Unit.STATE_GRAVE) {
                        graveImage.draw(graphics, cameraX + unit.offsetX, cameraY + unit.offsetY);
                    } else if (unit != activePiece) {
                        unit.render(graphics, cameraX, cameraY);
                    }
                }
                for (int index = size - 1; index >= 0; index--) {
                    Unit unit = (Unit) activeSprites.elementAt(index);
                    if (unit.state != Unit.STATE_GRAVE && unit != activePiece) {
                        unit.renderHealthBar(graphics, cameraX, cameraY);
                    }
                }
                if (movePath != null) {
                    // Each step draws a yellow segment toward its neighbours on the path.
                    graphics.setColor(16776960);
                    int segment = 14;
                    int margin = 24 - segment;
                    int steps = movePath.size();
                    for (int step = 0; step < steps; step++) {
                        short[] node = (short[]) movePath.elementAt(step);
                        int left = node[0] * 24 + cameraX;
                        int top = node[1] * 24 + cameraY;
                        int centerX = left + 12;
                        int centerY = top + 12;
                        if (step != 0) {
                            short[] previous = (short[]) movePath.elementAt(step - 1);
                            if (previous[0] == node[0] + 1) {
                                graphics.fillRect(left + margin, centerY - 4, segment, 8);
                            } else if (previous[0] == node[0] - 1) {
                                graphics.fillRect(left, centerY - 4, segment, 8);
                            } else if (previous[1] == node[1] + 1) {
                                graphics.fillRect(centerX - 4, top + margin, 8, segment);
                            } else if (previous[1] == node[1] - 1) {
                                graphics.fillRect(centerX - 4, top, 8, segment);
                            }
                        }
                        if (step == steps - 1) {
                            graphics.setClip(0, 0, 240, 288);
                            pathEndSprite.draw(graphics, centerX, centerY, 3);
                        } else {
                            short[] next = (short[]) movePath.elementAt(step + 1);
                            if (next[0] == node[0] + 1) {
                                graphics.fillRect(left + margin, centerY - 4, segment, 8);
                            } else if (next[0] == node[0] - 1) {
                                graphics.fillRect(left, centerY - 4, segment, 8);
                            } else if (next[1] == node[1] + 1) {
                                graphics.fillRect(centerX - 4, top + margin, 8, segment);
                            } else if (next[1] == node[1] - 1) {
                                graphics.fillRect(centerX - 4, top, 8, segment);
                            }
                        }
                    }
                }
                // The active piece and its health bar go over every other unit and the path.
                if (activePiece != null) {
                    activePiece.render(graphics, cameraX, cameraY);
                    activePiece.renderHealthBar(graphics, cameraX, cameraY);
                }
                if (autoScroll) {
                    boardCursor.draw(graphics, cameraX + 12, cameraY + 12, 3);
                }
                int effectCount = effectList.size();
                for (int index = 0; index < effectCount; index++) {
                    Sprite effect = (Sprite) effectList.elementAt(index);
                    effect.draw(graphics, cameraX, cameraY + effect.bounceOffset);
                }
                drawHud(graphics);
                // The forecast shows in state 4 unless the chosen target is disabled, and drops to
                // the bottom of the view when the cursor is in the top rows, the same 120-pixel
                // test buildMenu uses.
                if (state == 4 && targets[targetIndex].state != Unit.STATE_DISABLED) {
                    int panelY = 0;
                    if (cursorRow * 24 <= 120) {
                        panelY = 288 - arrowSprite.cellHeight - 24 + 2;
                    }
                    drawBattleForecast(graphics, activePiece, targets[targetIndex], panelY);
                }
            }
        }
        // The script-driven bars are drawn over everything, and changed stays set so every frame
        // repaints while they run.
        if (transitionIn || fadeOut) {
            drawTransition(graphics, transitionStep, transitionIn ? 0 : 1);
            changed = true;
        }
    }

    public void drawSplash(Graphics graphics) {
        if (GameScreen.gateKey6 != ConfigTable.gateKeys[6]) {
            return;
        }
        try {
            if (splashImage != null) {
                graphics.drawImage(splashImage, 120, 160, 3);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
        } catch (Exception ignored) {}
    }

    // Bordered panel whose inner area is striped every second line.
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int stripeColor) {
        if (GameScreen.gateKey3 != ConfigTable.gateKeys[3]) {
            return;
        }
        graphics.setColor(8947865);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(2241331);
        graphics.fillRect(x + 1, y + 2, width - 2, height - 4);
        graphics.fillRect(x + 2, y + 1, width - 4, height - 2);
        graphics.setColor(1122850);
        graphics.fillRect(x + 2, y + 3, width - 4, height - 6);
        graphics.fillRect(x + 3, y + 2, width - 6, height - 4);
        graphics.setColor(stripeColor);
        for (int lineY = y + 3; lineY < y + height - 3; lineY += 2) {
            graphics.fillRect(x + 3, lineY, width - 6, 1);
        }
    }

    public void drawBox(Graphics graphics, int x, int y, int width, int height) {
        if (GameScreen.gateKey5 != ConfigTable.gateKeys[5]) {
            return;
        }
        // Three fills with colours GameCanvas.dataValues[12..14], each one pixel further in on one
        // axis, round the corners before the centre is painted.
        for (int layer = 0; layer < 3; layer++) {
            int inset = layer + 1;
            graphics.setColor(GameCanvas.dataValues[12 + layer]);
            graphics.fillRect(x + inset, y, width - (inset << 1), height);
            graphics.fillRect(x, y + inset, width, height - (inset << 1));
        }
        graphics.setColor(4473941);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    private void drawHud(Graphics graphics) {
        if (GameScreen.gateKey0 != ConfigTable.gateKeys[0]) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        int top = 288;
        // Drawing the HUD clears the redraw flag.
        changed = false;
        drawPanel(graphics, 0, top, 209, 32, 2241331);
        drawPanel(graphics, 208, top, 32, 32, 2241331);
        drawPanel(graphics, 0, top + 32 - 15, 15, 15, 2241331);
        drawPanel(graphics, 194, top + 32 - 15, 15, 15, 2241331);
        // The team icon frame is the current team's side number minus 1.
        teamSprite.paintFrame(graphics, teamColors[currentPlayer] - 1, 201, top + 8 + 1, 3);
        int textY = 304;
        if (mode == 1) {
            // This is the team's unit count minus countPieces(10, -1, currentPlayer), shown against
            // unitLimit.
            String count = new StringBuffer().append(countPieces(-1, -1, currentPlayer) - countPieces(10, -1, currentPlayer)).append("/").append(unitLimit)
                    .toString();
            int countX = 185;
            GameCanvas.drawText(graphics, count, countX, textY, 10);
            int iconX = countX - (GameCanvas.measureText(count) + 1);
            hudIconSprite.paintFrame(graphics, 0, iconX, textY, 10);
        }
        hudIconSprite.paintFrame(graphics, 1, 23, textY, 6);
        // Funds are shown only for a team with teamControl 1; other teams show "---".
        String funds = teamControl[currentPlayer] == 1 ? new StringBuffer().append("").append(teamFunds[currentPlayer]).toString() : "---";
        GameCanvas.drawText(graphics, funds, 23 + hudIconSprite.cellWidth + 1, textY, 6);
        graphics.setClip(0, 0, 240, 320);
        if (isPlayerTurn()) {
            if (rightSoftkeyShown) {
                drawSoftkeyIcon(graphics, 2048, 1, true);
            }
            if (leftSoftkeyShown) {
                drawSoftkeyIcon(graphics, 1024, 0, true);
            }
            if (screenMode == 1 && (teamControl[currentPlayer] == 0 || state == 0) && state != 9) {
                drawSoftkeyIcon(graphics, 1024, 3, true);
            }
        }
        int tileX = 212;
        int tileY = top + 4;
        // The tile under the cursor is shown with GameCanvas.dataBlob[62 + style], the same value
        // scoreAction adds for standing on that cell.
        tileDrawables[tileIndexAt(cursorCol, cursorRow)].draw(graphics, tileX, tileY);
        GameCanvas.drawAlignedText(graphics, new StringBuffer().append(".").append(GameCanvas.dataBlob[62 + cellStyle(cursorCol, cursorRow)]).toString(), tileX + 24, tileY + 24,
                40);
    }

    // Shows attack, defence and health of both units side by side.
    private void drawBattleForecast(Graphics graphics, Unit attacker, Unit defender, int top) {
        if (GameScreen.gateKey7 != ConfigTable.gateKeys[7]) {
            return;
        }
        drawPanel(graphics, 0, top, 240, 26, 2241331);
        forecastLabel.draw(graphics, 0, top - 1);
        int x = forecastLabel.width + 2;
        int iconY = top + 13;
        // Three columns: attack range with bonus, defence with bonus, then energy, each with one
        // row per unit.
        for (int column = 0; column < 3; column++) {
            statIconSprite.paintFrame(graphics, column, x, iconY, 6);
            x += 15;
            int boxY = top + 1 + 2;
            int boxWidth;
            if (column == 0) {
                boxWidth = 80;
            } else if (column == 1) {
                boxWidth = 56;
            } else {
                boxWidth = 240 - x - 1 - 2;
            }
            for (int side = 0; side < 2; side++) {
                Unit unit;
                Unit opponent;
                if (side == 0) {
                    unit = attacker;
                    opponent = defender;
                } else {
                    unit = defender;
                    opponent = attacker;
                }
                drawBox(graphics, x, boxY, boxWidth, 9);
                int textX = x + 1;
                graphics.setColor(GameCanvas.dataValues[8 + teamColors[unit.team] - 1]);
                graphics.fillRect(textX, boxY + 1, 3, 7);
                textX += 4;
                // This local holds the column's bonus, not funds; its sign picks the up or down
                // arrow.
                int startFunds = 0;
                String text;
                if (column == 0) {
                    // A defender that cannot reach the attacker's tile shows "0-0" for its strike
                    // back.
                    if (side != 0 && !defender.canAttackAt(attacker.tileX, attacker.tileY)) {
                        text = "0-0";
                    } else {
                        startFunds = unit.getAttackBonus(opponent);
                        text = new StringBuffer().append(unit.attackMin + startFunds).append("-").append(unit.attackMax + startFunds).toString();
                    }
                } else if (column == 1) {
                    startFunds = unit.getDefenseBonus();
                    text = new StringBuffer().append("").append(unit.defense + startFunds).toString();
                } else {
                    text = new StringBuffer().append("").append(unit.energy).toString();
                }
                GameCanvas.drawAlignedText(graphics, text, textX, boxY + 1, 0);
                int textWidth = GameCanvas.textWidth(text);
                if (startFunds > 0) {
                    arrowSprite.paintFrame(graphics, 1, textX + 1 + textWidth, boxY + 4, 6);
                } else if (startFunds < 0) {
                    arrowSprite.paintFrame(graphics, 0, textX + 1 + textWidth, boxY + 4, 6);
                }
                int flagX = x + boxWidth - 2;
                // Flag 2 adds status icon 1 in the attack column; flag 1 adds icon 0 in the attack
                // and defence columns.
                if (column == 0 && (unit.flags & 2) != 0) {
                    statusSprite.paintFrame(graphics, 1, flagX, boxY + 4, 10);
                    flagX -= statusSprite.cellWidth;
                }
                if ((column == 0 || column == 1) && (unit.flags & 1) != 0) {
                    statusSprite.paintFrame(graphics, 0, flagX, boxY + 4, 10);
                }
                boxY += 11;
            }
            x += boxWidth + 2;
        }
    }

    // Key 1024 is the left softkey, any other key the right one.
    public void drawSoftkeyIcon(Graphics graphics, int key, int frame, boolean inHud) {
        if (GameScreen.gateKey2 != ConfigTable.gateKeys[2]) {
            return;
        }
        int x;
        int y;
        if (inHud) {
            if (key == 1024) {
                x = 7;
            } else {
                x = 201;
            }
            y = 312;
        } else {
            if (key == 1024) {
                x = 22;
            } else {
                x = 218;
            }
            y = 308;
        }
        arrowSprite.paintFrame(graphics, frame, x, y, 3);
    }

    public Unit findPieceAt(int x, int y, byte matchMode)
    {
        if (GameScreen.gateKey5 != ConfigTable.gateKeys[5])
            return null;
        int size = activeSprites.size();
        for (int i = 0; i < size; i++) {
            Unit unit = (Unit) activeSprites.elementAt(i);
            int unitX;
            int unitY;
            // A moving unit is matched at the tile it is heading to, so its destination already
            // counts as occupied.
            if (unit.state == Unit.STATE_MOVING) {
                unitX = unit.targetX;
                unitY = unit.targetY;
            } else {
                unitX = unit.tileX;
                unitY = unit.tileY;
            }
            if (x == unitX && y == unitY) {
                // MODE_ANY never returns a captured unit, and MODE_GRAVE returns only captured
                // ones. Any other mode always gives null. The first match in list order wins.
                if (matchMode == Unit.MODE_ANY) {
                    if (unit.state != Unit.STATE_GRAVE) {
                        return unit;
                    }
                } else if (matchMode == Unit.MODE_GRAVE && unit.state == Unit.STATE_GRAVE) {
                    return unit;
                }
            }
        }
        return null;
    }

    public byte cellStyle(int blockX, int blockY) {
        if (GameScreen.gateKey7 != ConfigTable.gateKeys[7]) {
            return 0;
        }
        // Negative tile values always read as terrain 8, matching the extra overlay drawMap paints
        // on them. Non-negative values index GameCanvas.dataBlob from 3 with no bounds check.
        if (cellTypes[blockX][blockY] < 0) {
            return 8;
        }
        return GameCanvas.dataBlob[3 + cellTypes[blockX][blockY]];
    }

	private byte tileIndexAt(int x, int y) {
		if (expectedTag5 != ConfigTable.values[5]) return 0;
		byte cell = cellTypes[x][y];
		// Owned codes share one tile per sub-type for every side: code 50, sub-type 0, draws tile
		// 36, and drawMap adds the owner's colour.
		if (cell < 0) return 41;
		if (cell >= 44) {
			switch ((cell - 44) % 3) {
				case 0: return 36;
				case 1: return 28;
				case 2: return 33;
			}
		}
		return cell;
	}

    private void finishTurn() {
		if (gateKey0 != ConfigTable.values[0]) return;
        engine.clearKeys();
        attackPhase = 0;
        // State 6 with attackPhase 0 makes the next update run advanceTurn and show the income
        // dialog.
        state = 6;
        lastMoveTime = clock;
    }

    private void advanceTurn() {
		if (expectedKey != ConfigTable.values[7]) return;
		savedCursors[currentPlayer][0] = (byte) cursorCol;
        savedCursors[currentPlayer][1] = (byte) cursorRow;
        // turnNumber counts every switch, including teams skipped below.
        turnNumber++;
		// switch turn
		currentPlayer = (byte) ((currentPlayer + 1) % teamCount);
		// Players with teamControl == 2 are skipped by recursing. savedCursors and turnNumber are still
		// updated for the player who just finished before each skip.
		if (teamControl[currentPlayer] == 2) {
			advanceTurn();
			return;
		}
		
		for (int i = activeSprites.size() - 1; i >= 0; i--) {
			Unit unit = (Unit) activeSprites.elementAt(i);
			if (unit.state == Unit.STATE_GRAVE) {
				// Captured pieces count down removalCountdown once per turn change and leave the world at
				// zero. Type 9 is never removed this way.
				if (unit.type != 9 && --unit.removalCountdown <= 0) {
					unit.removeFromWorld();
				}
			} else {
				unit.state = Unit.STATE_IDLE;
				if ((unit.flags & 1) != 0 && unit.flaggedBy == currentPlayer) {
					unit.removeFlag((byte) 1);
				}
				if (unit.team == currentPlayer) {
					unit.removeFlag((byte) 2);
				}
				unit.assignedStrength = 0;
			}
		}
		
		turnIncome = 0;
		for (int col = 0; col < cellTypes.length; col++) {
			for (int row = 0; row < cellTypes[col].length; row++) {
				if (isSideAt(col, row, currentPlayer)) {
					// Each owned style-9 cell yields 20 and each style-10 cell 10, so two of the
					// first and one of the second give 50.
					if (cellStyle(col, row) == 9) {
						turnIncome += 20;
					} else if (cellStyle(col, row) == 10) {
						turnIncome += 10;
					}
				}
			}
		}
		
		teamFunds[currentPlayer] += turnIncome;
		// In mode 0 a teamControl == 0 player gets three times more on top, so the 50 above becomes
		// 200.
		if (mode == 0 && teamControl[currentPlayer] == 0) {
			teamFunds[currentPlayer] += turnIncome * 3;
		}
		
		for (int i = 0; i < siteCells.length; i++) {
			// Site penalties from the last computer turn are dropped.
			sitePenalties[i] = 0;
		}
		
		// teamControl == 1 players get their cursor back where their last turn ended.
		if (teamControl[currentPlayer] == 1) {
			setCursor(savedCursors[currentPlayer][0], savedCursors[currentPlayer][1]);
		}
		
		boardChanged = true;
		changed = true;
		
		if (teamControl[currentPlayer] == 0) {
			// A computer team gets its piece order and per-site arrays before update starts
			// calling updateComputerTurn.
			prepareMoveOrder();
		} else {
			Unit.moveStep = 6;
		}
		
		// A team with no idle piece and no castle cell is skipped as well.
		if (countPieces(-1, Unit.STATE_IDLE, currentPlayer) <= 0 && countSpecialCells(currentPlayer) == 0) {
			advanceTurn();
			return;
		}
    }
    
	// true if unit can place on neutral cell
	private boolean canBuild(int x, int y, Unit piece) {
		if (gateKey6 != ConfigTable.values[6]) return false;
		// Needs ability 8 and a style-9 cell whose code is still below 44, meaning no owner is
		// encoded yet.
		return piece.hasAbility((short) 8) &&
			cellStyle(piece.tileX, piece.tileY) == 9 &&
			cellTypes[piece.tileX][piece.tileY] < 44;
	}
	
	// true if unit can attack enemy cell
	private boolean canCapture(Unit piece) {
		if (gateKey0 != ConfigTable.values[0]) return false;
		// Ability 8 takes owned style-9 cells of another alliance; ability 16 takes any cell of
		// style 10 or more not held by the piece's alliance, unowned ones included.
		if (piece.hasAbility((short) 8)) {
			if (cellStyle(piece.tileX, piece.tileY) == 9 &&
				cellTypes[piece.tileX][piece.tileY] >= 44 && // owned by a side
				!belongsTo(piece.tileX, piece.tileY, alliances[piece.team])) { // not captured by my team yet
				return true;
			}
		}
		if (piece.hasAbility((short) 16)) {
			if (cellStyle(piece.tileX, piece.tileY) >= 10 &&
				!belongsTo(piece.tileX, piece.tileY, alliances[piece.team])) { // not captured by my team yet
				return true;
			}
		}
		return false;
	}

	// sets the value of cell cellX,cellY
	private void setCell(byte value, int cellX, int cellY) {
		if (gateKey0 != ConfigTable.values[0]) return;
		cellTypes[cellX][cellY] = value;
	}	
	
	// marks cellX,cellY with 30 (king: true) or 29 (king: false) and logs it
	private void buildBridge(byte cellX, byte cellY, boolean king) {
		if (gateKey3 != ConfigTable.values[3]) return;
		byte value = (byte) (king? 30: 29);
		setCell(value, cellX, cellY);
		logCellChange(cellX, cellY, value);
		spawnSparkle(cellX * 24, cellY * 24);
		
		engine.playSound(3, 1);
	}

	private void logCellChange(byte cellX, byte cellY, byte value) {
		if (gateKey2 != ConfigTable.values[2]) return;
		// Each entry takes three bytes (x, y, value) at index cellChangeCount * 3. Entry 4 fills bytes
		// 12 to 14, so cellChangeLog must hold three bytes per logged move.
		int offset = cellChangeCount * 3;
		cellChangeLog[offset++] = cellX;
		cellChangeLog[offset++] = cellY;
		cellChangeLog[offset++] = value;
		cellChangeCount++;
	}
	
	// change color of cellX,cellY to side
	private void setCellSide(int cellX, int cellY, int side) {
		if (gateKey2 != ConfigTable.values[2]) return;
		if (cellTypes[cellX][cellY] >= 44) {
			// Recolouring keeps the sub-type: code 50, side 2 sub-type 0, set to side 1 becomes
			// 47.
			int subType = (cellTypes[cellX][cellY] - 44) % 3; // sub-type 0..2
			setCell((byte) (44 + side * 3 + subType), cellX, cellY);
		}
	}	
 
	public byte getBoardSide(int cellX, int cellY) {
		if (gateKey3 != ConfigTable.values[3]) return 0;
		return (getSideOf(cellX, cellY, cellTypes));
	}

	public byte getSideOf(int cellX, int cellY, byte[][] cells) {
		if (gateKey1 != ConfigTable.values[1]) return 0;
		// Code 50 gives side 2, codes 44 to 46 give side 0, and codes below 44 give -1.
		if (cells[cellX][cellY] >= 44) {
			return (byte) ((cells[cellX][cellY] - 44) / 3);	
		}
		return (-1);
	}
	
	private int playerOfSide(int side) {
		if (expectedTag5 != ConfigTable.values[5]) return 0;
		if (side == -1 || side == 0) return -1;
		// Sides 0 and -1 belong to no team.
		return sidePlayer[side];
	}
	
	// return true if cell is captured by direction
	public boolean belongsTo(int cellX, int cellY, int direction) {
		if (expectedTag5 != ConfigTable.values[5]) return false;
		int team = playerOfSide(getBoardSide(cellX, cellY));
		if (team > -1) return (direction == alliances[team]);
		return false;
	}
	
	public boolean isSideAt(int cellX, int cellY, int player) {
		if (expectedTag5 != ConfigTable.values[5]) return false;
		// Cells below 44 have side -1 and neutral cells side 0, and neither equals a side number
		// of 1 or more.
		return (getBoardSide(cellX, cellY) == teamColors[player]);
	}

	// number of listed cells owned by player
	private int countSpecialCells(int player) {
		if (gateKey6 != ConfigTable.values[6]) return 0;
		int numCells = 0;
		// castleCells holds the castles and temples found at load; colCount is reused by the computer.
		for (int i = 0; i < castleCells.length; i++) {
			if (isSideAt(castleCells[i][0], castleCells[i][1], player)) {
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
		int size = activeSprites.size();
		for (int i = 0; i < size; i++) {
			Unit unit = (Unit) activeSprites.elementAt(i);
			if ((type == -1 || unit.type == type)) {
				// check if in state or counting all pieces not captured
				if ((state == -1 && unit.state != Unit.STATE_GRAVE) || (state == unit.state)) {
					// check if same player
					if (player == -1 || unit.team == player) {
						counter++;
					}
				}
			}
		}
		return counter;
	}
	
	private int countGroup(byte kind) {
		if (gateKey1 != ConfigTable.values[1]) return 0;
		int counter = 0;
		int size = activeSprites.size();
		for (int i = 0; i < size; i++) {
			Unit unit = (Unit) activeSprites.elementAt(i);
			// Counts team 1 only, matching on scriptGroup and skipping captured pieces.
			if (unit.team == 1) {
				if (unit.scriptGroup == kind && unit.state != Unit.STATE_GRAVE) counter++;
			}
		}
		return counter;
	}

	// find array of pieces of (type, state, team)
	private Unit[] findPieces(int type, int state, int team) {
		if (gateKey3 != ConfigTable.values[3]) return null;
		Vector matches = new Vector();
		int size = activeSprites.size();
		for (int i = 0; i < size; i++) {
			Unit unit = (Unit) activeSprites.elementAt(i);
			if ((type == -1 || unit.type == type)) {
				// check if in state or counting all pieces not captured
				if ((state == -1 && unit.state != Unit.STATE_GRAVE) || (state == unit.state)) {
					// check if same team
					if (team == -1 || unit.team == team) {
						matches.addElement(unit);
					}
				}
			}
		}
		Unit[] result = new Unit[matches.size()];
		// copyInto fills the exact-size result array in list order.
		matches.copyInto(result);
		return (result);
	}

	// draws 8 vertical translucent bars whose width follows offset
	private static void drawTransition(Graphics graphics, int offset, int direction) {
		if (gateKey2 != ConfigTable.values[2]) return;
		int barWidth = 31;
		int steps = 9; // fade steps
		for (int i = 0; i < 8; i++) {
			int progress = offset - i; if (progress < 0) progress = 0;
			int width;
			if (progress >= steps) {
				width = barWidth;
			} else {
				// Each bar lags the previous one by one step and reaches full width after 9 steps.
				// With offset 5 and bar 2: progress = 3, width 3 * 31 / 9 = 10, alpha 255 * 10 / 31 = 82.
				width = progress * barWidth / steps;
			}
			int x = i * barWidth; // position
			if (direction == 1) {// bars fill from the right
				// With direction 1 the bar starts width pixels in and takes the rest of its 31-pixel slot.
				x += width; width = barWidth - width;
			}
			// The alpha follows the bar width: a full 31-pixel bar is drawn with alpha 255.
			GameCanvas.setArgbColor(graphics, ((255 * width / barWidth) << 24) | 0);
			graphics.fillRect(0 + x, 0, width, 320);
		}
	}
	
	private boolean canSpawnPiece(byte unitType, int cellX, int cellY) {
		if (expectedTag5 != ConfigTable.values[5]) return false;
		// Type-10 pieces do not count against unitLimit. A type must not exceed maxUnitType, and
		// its cost must be positive and affordable.
		if (unitLimit > countPieces(-1, -1, currentPlayer) - countPieces(10, -1, currentPlayer)
				&& unitType <= maxUnitType &&
				GameCanvas.dataValues[15 + unitType] <= teamFunds[currentPlayer]
				&& GameCanvas.dataValues[15 + unitType] > 0) {
			// reachMap is cleared first so floodFill starts from an empty board.
			fillGrid(reachMap, 0);
			// The spawn is allowed only when Unit.floodFill, started at the cell with range
			// GameCanvas.dataBlob[98 + unitType], returns true.
			if (Unit.floodFill(reachMap, cellX, cellY, GameCanvas.dataBlob[98 + unitType], -1, unitType, currentPlayer, true)) {
				return true;
			}
		}
		return false;
	}
	
	// orders the idle pieces of the current player for the computer's moves
	private void prepareMoveOrder() {
		if (expectedTag5 != ConfigTable.values[5]) return;
		Unit[] idlePieces = findPieces(-1, Unit.STATE_IDLE, currentPlayer); // any type, idle only
		// rank by unit data value, lowest first, then by lower energy
		moveOrder = new Vector(idlePieces.length);
		// Insertion sort: ranks 2, 1, 1 with energies 50, 80, 30 come out as the rank-1 piece with
		// 30, the rank-1 piece with 80, then the rank-2 piece. Equal rank and energy keep list
		// order.
		for (int i = 0; i < idlePieces.length; i++) {
			int position;
			for (position = 0; position < i; position++) {
				Unit placed = (Unit) moveOrder.elementAt(position);
				byte rankOld = GameCanvas.dataBlob[86 + placed.type];
				byte rankNew = GameCanvas.dataBlob[86 + idlePieces[i].type];
				if (rankNew < rankOld || (rankNew == rankOld && idlePieces[i].energy < placed.energy)) {
					moveOrder.insertElementAt(idlePieces[i], position);
					break;
				}
			}
			if (position == i) {
				moveOrder.addElement(idlePieces[i]);
			}
		}
		// Per-site arrays are rebuilt for each turn, one slot per entry in siteCells.
		siteClaimers = new Unit[siteCells.length];
		siteClaimDistances = new byte[siteCells.length];
		// Computer pieces move with step 12, human ones with 6.
		Unit.moveStep = 12;
		dragStep = 0;
		aiStep = 0;
	}

	private void updateComputerTurn() throws Exception {
		if (gateKey3 != ConfigTable.values[3]) return;
		// Key 1024 during a computer turn asks whether to exit.
		if (engine.consumeKeyPress(1024)) {
			exitDialog = createDialog(null, GameCanvas.strings[62], 288, -1);
			exitDialog.setEnabled((byte) 0, true);
			exitDialog.setEnabled((byte) 1, true);
			engine.showPanel(exitDialog);
		} else if (aiStep == 4) { // after turning
			// aiStep 4 is set by onMoveFinished once the piece has arrived.
			if (attackTarget != null || raiseTarget != null) {
				aiStep = 5; // do move/attack
				activePiece.markRangeAt(reachMap, activePiece.tileX, activePiece.tileY);
				attackRangeShown = true; showReach = true;
				animStartTime = clock;
				if (attackTarget != null) {
					// The cursor switches to the targeting frames only for an attack.
					boardCursor.setSequence(cursorFrameSets[1]);
					setCursor(attackTarget.tileX, attackTarget.tileY);
				} else if (raiseTarget != null) {
					setCursor(raiseTarget.tileX, raiseTarget.tileY);
				}
			} else {
				if (canCapture(activePiece)) { // attack
					// swap sprite slots
					int siteIndex = findSiteIndex(activePiece.tileX, activePiece.tileY);
					// claimedSite -1 means no slot to swap. Otherwise the acting piece moves into
					// the slot of the site it stands on.
					if (claimedSite != -1 && claimedSite != siteIndex) {
						siteClaimers[claimedSite] = siteClaimers[siteIndex];
						siteClaimers[siteIndex] = activePiece;
					}
					setCellSide(activePiece.tileX, activePiece.tileY, teamColors[activePiece.team]);
					engine.showPanel(createDialog(null, GameCanvas.strings[49], 288, 1000));
					engine.playSound(3, 1);
					state = 7; // attack continues
					lastMoveTime = clock;
				} else if (canBuild(activePiece.tileX, activePiece.tileY, activePiece)) { // place stone
					int siteIndex = findSiteIndex(activePiece.tileX, activePiece.tileY);
					if (claimedSite != -1 && claimedSite != siteIndex) {
						siteClaimers[claimedSite] = siteClaimers[siteIndex];
						siteClaimers[siteIndex] = activePiece;
					}
					setCell((byte) 44, activePiece.tileX, activePiece.tileY);
					engine.showPanel(createDialog(null, GameCanvas.strings[50], 288, 1000));
					engine.playSound(3, 1);
					state = 0;
					lastMoveTime = clock;
				} else {
					state = 0; // no more action
				}
				// Without a target the piece's action ends here and the next piece is planned.
				activePiece.finishAction();
				activePiece = null;
				aiStep = 0;
			}
			autoScroll = true;
		} else if (aiStep == 5) { // for simulating player drag and drop
			// The strike or raise waits 500 after the range was shown.
			if (clock - animStartTime >= 500) {
				// do the move/attack
				if (attackTarget != null) {
					startBattle(activePiece, attackTarget);
				} else if (raiseTarget != null) {
					startConversion(raiseTarget, currentPlayer);
					raiseTarget = null;
					aiStep = 7; // wait for the birth anim
					activePiece.finishAction();
				}
				showReach = false; attackRangeShown = false;
			}
		} else if (aiStep == 7) {
			// Waits until update has replaced the raised unit.
			if (convertingUnit == null) {
				aiStep = 0;
				state = 0;
			}
		} else if (aiStep == 6) {
			// Waits 1000 after a battle or wreck before the next piece.
			if (clock - animStartTime >= 1000) {
				attackTarget = null;
				aiStep = 0;
				state = 0;
			}
		} else if (aiStep == 2) {
		} else if (aiStep == 3) {
			// simulate touching the screen to drag the current piece
			// first wait for view located near the piece
			if (dragStep == 0) {
				// The drag starts only once the camera has settled on the piece.
				if (isViewAligned(activePiece.offsetX + 12, activePiece.offsetY + 12)) {
					dragStep = 1;
					animStartTime = clock;
				}
			} else if (dragStep == 1) {
				if (clock - animStartTime >= 100) {
					showReach = true; attackRangeShown = false;
					dragStep = 2; state = 1;
					animStartTime = clock;
				}
			} else if (dragStep == 2) {
				// move to target slowly
				if (clock - animStartTime >= 200) {
					// bestX is used as the column and bestY as the row, matching the moveTo
					// call below.
					cursorCol = bestX;
					cursorRow = bestY;
					boardCursor.setPosition(cursorCol * 24, cursorRow * 24);
					movePath = activePiece.findPath(activePiece.tileX, activePiece.tileY, cursorCol, cursorRow);
					dragStep = 3;
					animStartTime = clock;
				}
			} else if (dragStep == 3) {
				if (clock - animStartTime >= 200) {
					movePath = null;
					activePiece.moveTo(bestX, bestY, true);
					aiStep = 2;
					dragStep = 0;
					state = 2;
				}
			}
		} else { // moving AI
			// With every ordered piece planned the computer may buy before ending the turn.
			if (moveOrder.size() == 0) {
				if (!mayComputerBuy()) { // must end turn
					ownSoldiers = null;
					moveOrder = null;
					finishTurn();
					return;
				}
				// if there is an owned capture cell, make a birth at that cell
				int numCells = 0;
				byte cellX = 0, cellY = 0;
				Unit newPiece = null;
				int minDistance = 6666;
				// The spawn cell is the owned building closest to an enemy piece with ability 16;
				// with no such enemy the closest to an unowned or enemy building.
				for (int i = 0; i < siteCells.length; i++) {
					byte siteX = siteCells[i][0], siteY = siteCells[i][1];
					if (cellStyle(siteX, siteY) >= 10 &&
						isSideAt(siteX, siteY, currentPlayer)) {
						numCells++;
						if (numCells == 1) {
							cellX = siteX; cellY = siteY;
						}
						int threatCount = 0;
						// find captured cell that is closest to an enemy piece
						for (int j = activeSprites.size() - 1; j >= 0; j--) {
							Unit unit = (Unit) activeSprites.elementAt(j);
							if (alliances[unit.team] != alliances[currentPlayer] && unit.hasAbility((short) 16)) {
								int distance = Math.abs(unit.tileX - siteX) + Math.abs(unit.tileY - siteY);
								if (distance < minDistance) {
									minDistance = distance;
									cellX = siteX; cellY = siteY;
								}
								threatCount++;
							}
						}
						// if there is no enemy piece, find its closest opponent's cell
						if (threatCount == 0) {
							for (int j = 0; j < siteCells.length; j++) {
								byte otherX = siteCells[j][0], otherY = siteCells[j][1];
								if (cellStyle(otherX, otherY) < 10) continue;
								if (!isSideAt(otherX, otherY, currentPlayer)) {
									int distance = Math.abs(otherX - siteX) + Math.abs(otherY - siteY);
									if (distance < minDistance) {
										minDistance = distance;
										cellX = siteX; cellY = siteY;
									}
								}
							}
						}
					}
				}
				if (numCells > 0) {
					// Type 0 is bought until the team has two, then type 1 until two, before other
					// types are considered.
					if (countPieces(0, -1, currentPlayer) < 2 && canSpawnPiece((byte) 0, cellX, cellY)) {
						newPiece = spawnBoughtUnit((byte) 0, cellX, cellY);
					} else if (countPieces(1, -1, currentPlayer) < 2 && canSpawnPiece((byte) 1, cellX, cellY)) {
						newPiece = spawnBoughtUnit((byte) 1, cellX, cellY);
					} else {
						// pieces of the own team against those of the other teams
						int allyCount = 0;
						int enemyCount = 0;
						for (byte side = 0; side < teamCount; side++) {
							if (alliances[side] == alliances[currentPlayer]) {
								allyCount += countPieces(-1, -1, side);
							} else {
								enemyCount += countPieces(-1, -1, side);
							}
						}
						// spawn if rich, short of pieces, or outnumbered by the other teams
						if (teamFunds[currentPlayer] >= 1000 ||
							countPieces(-1, -1, currentPlayer) < 8 ||
							allyCount < enemyCount) {
							int counter = 0;
							byte[] toMake = new byte[12];
							for (byte type = 1; type < 12; type++) {
								// a type already owned only if it costs at least GameCanvas.dataValues[20]
								if ((countPieces(type, -1, currentPlayer) < 1 ||
									GameCanvas.dataValues[15 + type] >= GameCanvas.dataValues[20]) &&
									canSpawnPiece(type, cellX, cellY)) {
									toMake[counter] = type; 
									counter++;
								}
							}
							if (counter > 0) {
								// One eligible type is picked at random.
								int selected = Math.abs(GameCanvas.randomInt()) % counter;
								newPiece = spawnBoughtUnit(toMake[selected], cellX, cellY);
							}
						}
					}
				}
				if (newPiece != null) {
					// A bought unit is planned at once, with the next piece still waiting in
					// moveOrder.
					planMove(newPiece);
					return;
				}
				// done (no more units)
				ownSoldiers = null;
				moveOrder = null;
				finishTurn();
				return;
			}

			// move the ordered pieces one by one
			Unit piece = blockingUnit;
			if (piece == null) {
				piece = (Unit) moveOrder.elementAt(0);
			}
			planMove(piece);
			if (blockingUnit == null) {
				// The piece leaves moveOrder only when planning did not stop on another piece.
				moveOrder.removeElement(piece);
			}
		}
	}

	private boolean mayComputerBuy() {
		if (gateKey2 != ConfigTable.values[2]) return false;
		// In mode 0 buying needs canContinue; in mode 1 it is always allowed.
		return (mode == 0) ? canContinue : true;
	}

    /**
     * Picks a goal for the piece, then the reachable cell and action that score best toward it.
     * Rows of grid follow a fixed order: ownSoldiers first, then kings, then siteCells. The
     * index arithmetic when the winner is charged relies on that order.
     */
    private void planMove(Unit piece)
    {
        if (checkKey6 != ConfigTable.checkKeys[6])
            return;

        if (mode == 0 && levelIndex == 2)
        {
            // Scripted rule for level 2 in mode 0: while scriptStep is 57 to 81, a piece with
            // scriptGroup 31 dies instead of moving.
            if (57 <= scriptStep && scriptStep < 82 && piece.scriptGroup == 31)
            {
                piece.finishAction();
                return;
            }
        }

        activePiece = piece;
        autoScroll = true;
        // reachMap is cleared so that only cells marked by markMovable for this piece are
        // positive; the final cell search considers only those.
        fillGrid(reachMap, 0);
        activePiece.markMovable(reachMap);
        showReach = false;
        // Own type-0 pieces become goal candidates only while the team has its king.
        ownSoldiers = findPieces(0, -1, currentPlayer);
        int slot = 0;

        goalCandidates = new int[kings.length + ownSoldiers.length + siteCells.length][5]; //Per candidate: x, y, score, distance, penalty
        maxGoalScore = 0;
        int minDistance = 10000;
        colCount = -1;
        targetRow = -1;
        goalSite = -1;
        claimedSite = -1;

        //Score pieces as goals
        for (int k = 0; k < ownSoldiers.length + kings.length; k++)
        {
            Unit unit = null;

            // Rows past ownSoldiers hold kings: an enemy king scores twice its strength when this
            // team has lost its king or, from turn 15, while its team is small; the own king stays
            // a goal; other kings are dropped.
            if (k >= ownSoldiers.length)
            {
                unit = kings[k - ownSoldiers.length];

                if (unit != null)
                {
                    if (unit.state == Unit.STATE_GRAVE)
                        unit = null;

                    else if (alliances[unit.team] != alliances[currentPlayer] &&
                            kings[currentPlayer] == null)
                        goalCandidates[slot][2] += unit.estimateStrength(unit.tileX, unit.tileY, null) * 2;

                    else if (turnNumber >= 15 && alliances[unit.team] != alliances[currentPlayer])
                    {
                        // With turnNumber at 15 or more, an enemy piece is a goal only while its
                        // team has fewer than 4 pieces and the current player has at least 8.
                        if (countPieces(-1, -1, unit.team) >= 4 || countPieces(-1, -1, currentPlayer) < 8)
                            unit = null;

                        else
                            goalCandidates[slot][2] += unit.estimateStrength(unit.tileX, unit.tileY, null) * 2;
                    }

                    else if (unit.team != currentPlayer)
                        unit = null;
                }
            }

            else if (kings[currentPlayer] != null)
                unit = ownSoldiers[k];

            if (unit != null)
            {
                goalCandidates[slot][0] = unit.tileX;
                goalCandidates[slot][1] = unit.tileY;

                if (unit.team == currentPlayer)
                {
                    // An own unit scores the strength of units within 1 to 5 cells, skipping
                    // disabled ones.
                    Unit[] found = unit.findUnitsInRange(unit.tileX, unit.tileY, 1, 5, Unit.MODE_ANY);

                    for (int j = 0; j < found.length; j++)
                    {
                        if (found[j].state != Unit.STATE_DISABLED)
                            goalCandidates[slot][2] += found[j].estimateStrength(found[j].tileX, found[j].tileY, unit);
                    }
                }

                // Only goals with a positive raw score get a distance. Column 4 collects the
                // penalty: the goal's own strength plus assignedStrength, which grows each time
                // another piece is sent there. Later pieces are therefore steered to other goals.
                if (goalCandidates[slot][2] > 0)
                {
                    goalCandidates[slot][4] += unit.estimateStrength(unit.tileX, unit.tileY, null);
                    goalCandidates[slot][4] += unit.assignedStrength;

                    if (goalCandidates[slot][2] > maxGoalScore)
                        maxGoalScore = goalCandidates[slot][2];

                    goalCandidates[slot][3] = Math.abs(unit.tileX - piece.tileX) + Math.abs(unit.tileY - piece.tileY);

                    if (goalCandidates[slot][3] < 1)
                        goalCandidates[slot][3] = 1;

                    // minDistance ends as the smallest distance among valid goals and is the numerator of
                    // the distance scaling.
                    if (goalCandidates[slot][3] < minDistance)
                        minDistance = goalCandidates[slot][3];
                }

                else
                    goalCandidates[slot][2] = -6666;
            }

            else
                goalCandidates[slot][2] = -6666;

            slot++;
        }

        //Score sites as goals
        int bestSpawnDist = 666;
        int bestDist = 666;
        byte style, cx, cy;
        int spawnIndex = -1;
        int moveIndex = -1;
        boolean sideOk;

        // Sites follow the units in goalCandidates, one row each.
        for (int c = 0; c < siteCells.length; c++)
        {
            cx = siteCells[c][0];
            cy = siteCells[c][1];
            style = cellStyle(cx, cy);
            sideOk = isSideAt(cx, cy, piece.team);
            goalCandidates[slot][2] = -6666;

            // A site is a goal when this team owns it or another piece has claimed it.
            if (sideOk || siteClaimers[c] != null)
            {
                Unit[] found = piece.findUnitsInRange(cx, cy, 1, 5, Unit.MODE_ANY);

                goalCandidates[slot][0] = cx;
                goalCandidates[slot][1] = cy;
                goalCandidates[slot][2] = 0;

                for (int f = 0; f < found.length; f++)
                {
                    if (found[f].state == Unit.STATE_DISABLED)
                        continue;

                    if (siteClaimers[c] != null && !sideOk)
                        goalCandidates[slot][2] += found[f].estimateStrength(found[f].tileX, found[f].tileY, null);

                    else if ((style == 9 && found[f].hasAbility((short) 8)) ||
                            (style >= 10 && found[f].hasAbility((short) 16)))
                        goalCandidates[slot][2] += found[f].estimateStrength(found[f].tileX, found[f].tileY, null);
                }

                // A claimed site that this team does not yet own still scores 100, with a 2000
                // penalty.
                if (goalCandidates[slot][2] == 0)
                {
                    if (siteClaimers[c] != null && !sideOk)
                    {
                        goalCandidates[slot][2] = 100;
                        goalCandidates[slot][4] += 2000;
                    }

                    else
                        goalCandidates[slot][2] = -6666;
                }

                if (goalCandidates[slot][2] != -6666)
                {
                    goalCandidates[slot][4] += sitePenalties[c];

                    if (goalCandidates[slot][2] > maxGoalScore)
                        maxGoalScore = goalCandidates[slot][2];

                    goalCandidates[slot][3] = Math.abs(cx - piece.tileX) + Math.abs(cy - piece.tileY);

                    if (goalCandidates[slot][3] < 1)
                        goalCandidates[slot][3] = 1;

                    if (goalCandidates[slot][3] < minDistance)
                        minDistance = goalCandidates[slot][3];
                }
            }

            // moveIndex tracks the nearest own-alliance site where the piece can heal, and
            // spawnIndex the nearest capturable site whether reachable or not.
            if (belongsTo(cx, cy, alliances[piece.team]))
            {
                Unit occupant = findPieceAt(cx, cy, Unit.MODE_ANY);
                int dist;

                if ((occupant == null || occupant.team == piece.team))
                {
                    if ((dist = Math.abs(cx - piece.tileX) + Math.abs(cy - piece.tileY)) < bestDist)
                    {
                        if (canHealAt(piece, cx, cy))
                        {
                            moveIndex = c;
                            bestDist = dist;
                        }
                    }
                }
            }

            else if (siteClaimers[c] == null || siteClaimers[c] == piece)
            {
                if ((style == 9 && piece.hasAbility((short) 8)) ||
                        (style >= 10 && piece.hasAbility((short) 16)))
                {
                    int dist = Math.abs(cx - piece.tileX) + Math.abs(cy - piece.tileY);

                    if (dist < bestSpawnDist)
                    {
                        spawnIndex = c;
                        bestSpawnDist = dist;
                    }

                    Unit occupant = findPieceAt(cx, cy, Unit.MODE_ANY);

                    if (dist < bestDist && reachMap[cx][cy] > 0 &&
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
        if (piece.energy < 50 && moveIndex != -1 && mayComputerBuy())
        {
            if (moveIndex == spawnIndex)
                claimedSite = spawnIndex;

            siteClaimers[moveIndex] = piece;
            colCount = siteCells[moveIndex][0];
            targetRow = siteCells[moveIndex][1];
            fillGrid(goalFill, 0);
            // goalFill is zeroed first so that values from the previous piece's target cannot mix
            // into this fill.
            Unit.floodFill(goalFill, colCount, targetRow, 10, -1, piece.type, currentPlayer, false);
        }

        else if (kings[currentPlayer] != null && spawnIndex != -1 &&
                (piece.hasAbility((short) 8) || piece.hasAbility((short) 16)))
        {
            claimedSite = spawnIndex;
            siteClaimers[spawnIndex] = piece;
            colCount = siteCells[spawnIndex][0];
            targetRow = siteCells[spawnIndex][1];
            fillGrid(goalFill, 0);
            Unit.floodFill(goalFill, colCount, targetRow, 10, -1, piece.type, currentPlayer, false);
        }

        else
        {
            int bestIndex = -1;
            int bestScore = -6666;

            for (int s = 0; s < slot; s++)
            {
                if (goalCandidates[s][2] > -6666)
                {
                    if (goalCandidates[s][2] > 0)
                        goalCandidates[s][2] = (goalCandidates[s][2] * minDistance) / (goalCandidates[s][3]);

                    goalCandidates[s][2] -= goalCandidates[s][4];

                    if (goalCandidates[s][2] > bestScore)
                    {
                        bestScore = goalCandidates[s][2];
                        bestIndex = s;
                    }
                }
            }

            if (bestIndex != -1)
            {
                int cost = piece.estimateStrength(piece.tileX, piece.tileY, null);

                // The piece's strength is charged to the chosen goal so later pieces spread out;
                // the row index decides whether it is an own unit, a king or a site.
                if (bestIndex < ownSoldiers.length)
                    ownSoldiers[bestIndex].assignedStrength += cost;
                else if (bestIndex < kings.length + ownSoldiers.length)
                    kings[bestIndex - ownSoldiers.length].assignedStrength += cost;

                else
                {
                    goalSite = bestIndex - kings.length - ownSoldiers.length;
                    sitePenalties[goalSite] += cost;
                }

                colCount = goalCandidates[bestIndex][0];
                targetRow = goalCandidates[bestIndex][1];
                fillGrid(goalFill, 0);
                Unit.floodFill(goalFill, colCount, targetRow, 10, -1, piece.type, currentPlayer, false);
            }
        }

        //Pick the best reachable cell and action
        int bestValue = -10000;
        Unit[] found;
        Unit occupant;
        int score;
        int width = reachMap.length;

        for (int x = 0; x < width; x++)
        {
            int height = reachMap[x].length;

            for (int y = 0; y < height; y++)
            {
                if (reachMap[x][y] > 0)
                {
                    // A cell is tried when empty, held by the piece itself or, when nothing was
                    // blocked before, by an idle ally.
                    if ((occupant = findPieceAt(x, y, Unit.MODE_ANY)) == null
                            || occupant == piece || (blockingUnit == null &&
                            occupant.team == piece.team && occupant.state == Unit.STATE_IDLE))
                    {
                        // A piece with ability 512 attacks only from the cell it stands on.
                        if (!piece.hasAbility((short) 512) || occupant == piece)
                        {
                            found = piece.findTargets(x, y, Unit.MODE_ANY);

                            for (int t = 0; t < found.length; t++)
                            {
                                score = scoreAction(piece, x, y, found[t], null);

                                if (score > bestValue)
                                {
                                    raiseTarget = null;
                                    attackTarget = found[t];
                                    bestValue = score;
                                    bestX = x;
                                    bestY = y;
                                }
                            }
                        }

                        if (piece.hasAbility((short) 32))
                        {
                            targets = piece.findTargets(x, y, Unit.MODE_GRAVE);

                            for (int t = 0; t < targets.length; t++)
                            {
                                score = scoreAction(piece, x, y, null, targets[t]);

                                if (score > bestValue)
                                {
                                    attackTarget = null;
                                    raiseTarget = targets[t];
                                    bestValue = score;
                                    bestX = x;
                                    bestY = y;
                                }
                            }
                        }

                        // Each cell is also scored as a plain move with no action.
                        score = scoreAction(piece, x, y, null, null);

                        if (score > bestValue)
                        {
                            attackTarget = null;
                            raiseTarget = null;
                            bestValue = score;
                            bestX = x;
                            bestY = y;
                        }
                    }
                }
            }
        }

        // Records how far the chosen cell is from the claimed site. Example: goalFill 7 there
        // gives 3. scoreAction later compares this against GameCanvas.dataBlob[98 + type].
        if (claimedSite != -1)
            siteClaimDistances[claimedSite] = (byte) (10 - goalFill[bestX][bestY]);

        blockingUnit = null;

        Unit blocker = findPieceAt(bestX, bestY, Unit.MODE_ANY);

        // If the best cell is held by another piece, that piece is remembered and planning stops
        // with aiStep 0. On the next attempt, ally-occupied cells are no longer accepted.
        if (blocker != null && blocker != piece)
        {
            blockingUnit = blocker;
            aiStep = 0;
            return;
        }

        // The camera and cursor go to the piece and aiStep 3 starts the simulated drag.
        setCursor(piece.tileX, piece.tileY);
        followedUnit = piece;
        aiStep = 3;
    }

    /**
     * Scores moving the unit to (x, y) and optionally attacking target or acting on captured.
     * Several terms divide by GameCanvas.dataBlob[98 + unit.type] - 1, so that value must never be 1.
     */
    private int scoreAction(Unit unit, int x, int y, Unit target, Unit captured)
    {
        if (checkKey1 != ConfigTable.checkKeys[1])
            return 0;

        int score = 0;

        if (claimedSite != -1 && kings[unit.team] != null)
        {
            if (colCount != -1)
            {
                // Inside the goal's flood fill a cell scores 100 plus a tenth of the fill value
                // per 100, so fill 7 gives 170.
                if (goalFill[x][y] > 0)
                {
                    score += 100 + (100 * (goalFill[x][y]) / (10));
                }

                else
                {
                    // Outside the fill, progress toward the goal counts: from 8 to 5 cells away
                    // with GameCanvas.dataBlob[98 + type] of 4 gives 100 * 3 / 3 = 100.
                    score += 100 * ((Math.abs(colCount - unit.tileX) + Math.abs(targetRow - unit.tileY)) - (Math.abs(colCount - x) + Math.abs(targetRow - y))) / (GameCanvas.dataBlob[98 + unit.type] - 1);

                    if (GameCanvas.dataBlob[74 + cellStyle(x, y)] <= 1)
                        score += 20;
                }
            }

            if (target == null && !belongsTo(x, y, alliances[unit.team]))
            {
                // Standing on a capturable site scores 300 for ability 16 and 200 for ability 8.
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
                if (captured != null)
                    score += 100;

                break;

            case 4:
                Unit[] found = unit.findUnitsInRange(x, y, 1, 2, Unit.MODE_ALLY);

                if (captured != null)
                    score += 25 * found.length;

                break;
        }

        if (target != null)
        {
            if (target.state == Unit.STATE_DISABLED)
            {
                byte side = getBoardSide(target.tileX, target.tileY);
                int siteIndex = findSiteIndex(target.tileX, target.tileY);

                if (side != 0 && siteIndex != -1 && siteClaimers[siteIndex] == null)
                    score += unit.estimateStrength(x, y, target) / 2;
            }

            else
            {
                // A target that cannot strike back from this cell scores twice the strength;
                // otherwise one and a half times, minus what the target would deal back.
                if (!target.canAttackAt(x, y))
                    score += unit.estimateStrength(x, y, target) * 2;

                else
                    score += (unit.estimateStrength(x, y, target) * 3) / 2 - target.estimateStrength(x, y, unit);

                if (target.type == 9)
                    score += 25;

                else if (target.type == 11)
                    score += 100;
            }
        }

        // The cell's own value GameCanvas.dataBlob[62 + style] is added, as drawHud shows it.
        score += GameCanvas.dataBlob[62 + cellStyle(x, y)];

        // A damaged unit on an own-alliance cell gains the missing energy: 70 energy adds 30.
        if (unit.energy < 100 && belongsTo(x, y, alliances[unit.team]))
            score += 100 - unit.energy;

        int siteIndex = findSiteIndex(x, y);

        if (goalFill[x][y] > 0)
        {
            int fill = goalFill[x][y];
            // cap must not be 0, so GameCanvas.dataBlob[98 + type] must not be 20 or 21. Example: value 4
            // gives cap 8; a fill value of 10 is clamped to 8 and adds 150.
            int cap = 10 - GameCanvas.dataBlob[98 + unit.type] / 2;

            if (fill > cap)
                fill = cap;

            score += 50 + (100 * (fill) / (cap));
        }

        else if (colCount != -1)
            score += (50 * ((Math.abs(colCount - unit.tileX) + Math.abs(targetRow - unit.tileY)) - (Math.abs(colCount - x) + Math.abs(targetRow - y)))) / (GameCanvas.dataBlob[98 + unit.type] - 1);

        //Penalty for a site already claimed by another idle piece
        Unit occupant;

        // A site another idle piece claimed and is still close to costs 200.
        if (siteIndex != -1 && (occupant = siteClaimers[siteIndex]) != null && occupant != unit &&
                occupant.state == Unit.STATE_IDLE && siteClaimDistances[siteIndex] < GameCanvas.dataBlob[98 + occupant.type])
            score -= 200;

        //Distance term
        score += (20 * (Math.abs(x - unit.tileX) + Math.abs(y - unit.tileY))) / (GameCanvas.dataBlob[98 + unit.type] - 1);

        return score;
    }

    private int findSiteIndex(int x, int y)
    {
        if (checkKey4 != ConfigTable.checkKeys[4])
            return 0;

        // Returns the site's index, or -1 when the cell is not a site.
        for (int i = 0; i < siteCells.length; i++)
        {
            if (siteCells[i][0] == x && siteCells[i][1] == y)
                return i;
        }

        return -1;
    }

    private void setDelay(int ticks)
    {
        if (checkKey0 != ConfigTable.checkKeys[0])
            return;

        // updateScript lowers the count before running, so setDelay(10) skips nine updates and
        // runs on the tenth, and setDelay(1) does not wait.
        delayTicks = ticks;
    }

    private void showMessage(byte kind, int index)
    {
        if (checkKey1 != ConfigTable.checkKeys[1])
            return;

        Panel msg = new Panel((byte) 9, true);
        // Message index i shows levelTexts[2 + i]; levelTextIndex keeps the latest so
        // showLevelTexts lists pages up to it.
        msg.setMessage((levelTexts[2 + index]), kind);
        engine.showPanel(msg);
        levelTextIndex = 2 + index;
        setDelay(5);
        // scriptStep advances once per message so the scripts move to their next step.
        scriptStep++;
    }

    private Panel createDialog(String title, String body, int areaHeight, int duration)
    {
        if (checkKey0 != ConfigTable.checkKeys[0])
            return null;

        return buildDialog(title, body, areaHeight, -1, duration);
    }

    private Panel buildDialog(String title, String body, int areaHeight, int height, int duration)
    {
        if (checkKey2 != ConfigTable.checkKeys[2])
            return null;

        // This local shadows the field of the same name; the field is not touched.
        Panel helpPageList = new Panel((byte) 2, true);
        helpPageList.setWrappedText(title, body, 228, height);
        helpPageList.setPosition(120, areaHeight / 2, 3);
        helpPageList.mode = 1;
        helpPageList.delayTimer = duration;
        helpPageList.framed = true;
        return helpPageList;
    }

    private void startLevelIntro()
    {
        if (checkKey1 != ConfigTable.checkKeys[1])
            return;

        if (mode == 0)
        {
            // Input stays off until a script op turns it back on.
            inputEnabled = false;
            levelTitleDialog = createDialog(null, (levelName), 320, 2000);
            levelTitleDialog.setPosition(120, 160, 3);
            bossAlive = true;
            fadeOut = true;
            transitionStep = 0;
            autoScroll = false;
            scriptStep = 0;
            // Each level starts with no stored blocks and an empty cell log of 20 triples.
            scriptBlocks = new Vector();
            cellChangeLog = new byte[60];
            cellChangeCount = 0;
        }

        if (levelIndex == 5)
            scrollSpeed = 6;

        // The level's own text scrolls first, from levelTexts[1].
        startTextScroll(-1);
    }

    private void updateScript() throws Exception
    {
        if (checkKey3 != ConfigTable.checkKeys[3])
            return;

        // A pending delay makes the whole pass wait, win and loss checks included.
        if (delayTicks > 0 && --delayTicks > 0)
            return;

        if (finished)
        {
            // Setting scriptStep to 1 makes the transition start only once.
            if (scriptStep == 0)
            {
                // After loseLevel's delay the bars run once and state 9 leads back to the title.
                transitioning = true;
                fadeStep = 0;
                state = 9;
                scriptStep = 1;
            }

            return;
        }

        // In mode 1, scriptStep is a step counter: 100 shows the game-over label, 101 checks for
        // a winner, 102 starts the transition.
        if (mode == 1)
        {
            // Step 100 shows the objective once, 101 waits for a winner, 102 starts the closing
            // transition.
            if (scriptStep == 100)
            {
                objectiveDialog.setEnabled((byte) 0, true);
                objectiveDialog.activate();
                this.engine.showPanel(objectiveDialog);
                scriptStep++;
            }

            else if (scriptStep == 101)
            {
                //Check whether all remaining players are on one side
                byte lastSide = -1;
                int lastIndex = -1;
                int sameSide = 1;

                // A team still counts while it is not out and has a living king or a castle cell;
                // the check fails as soon as two such teams differ in alliance.
                for (int i = 0; i < teamCount; i++)
                {
                    if (teamControl[i] != 2 && ((kings[i] != null &&
                            kings[i].state != Unit.STATE_GRAVE) || countSpecialCells(i) != 0))
                    {
                        lastIndex = i;

                        if (lastSide != -1 && lastSide != alliances[i])
                        {
                            sameSide = 0;
                            break;
                        }

                        lastSide = alliances[i];
                    }
                }

                if (sameSide != 0)
                {
                    inputEnabled = false;
                    autoScroll = false;

                    // The dialog names the winning alliance, then lists the side names of every
                    // team in it.
                    String text = GameCanvas.strings[27] + (alliances[lastIndex] + 1) +
                            GameCanvas.strings[55] + "\n(";

                    for (int i = 0; i < teamCount; i++)
                    {
                        if (teamControl[i] != 2 && alliances[i] == alliances[lastIndex])
                            text += " " + GameCanvas.strings[65 + teamColors[i] - 1] + " ";
                    }

                    Panel winDialog = buildDialog(null, text + ")", 288, 144, -1);
                    winDialog.bindCancel();
                    this.engine.showPanel(winDialog);
                    // The 15-update delay gives the win dialog time before step 102.
                    setDelay(15);
                    scriptStep++;
                }
            }

            else if (scriptStep == 102)
            {
                transitioning = true;
                fadeStep = 0;
                state = 9;
                scriptStep++;
            }

            return;
        }

        if (screenMode == 1 && mode == 0 && scriptStep != -1)
        {
            // After setFocus the script waits until the camera has settled on the focus cell.
            if (focusCol != -1)
            {
                if (!isCellInView(focusCol, focusRow))
                    return;

                focusCol = -1;
                focusRow = -1;
            }

            // Inside this mode-0 branch the first half is false, so the loss checks start once
            // scriptStep passes 10.
            if (state != 9 && mode != 0 || scriptStep > 10)
            {
                //Check if all pieces are captured
                int allCaptured = 1;

                // With slotCounts[0] of 0 allCaptured stays 1, so the level is lost when team 0
                // also holds no castle cell.
                for (int i = 0; i < slotCounts[0]; i++)
                {
                    if (kingSlots[0][i].state != Unit.STATE_GRAVE)
                    {
                        allCaptured = 0;
                        break;
                    }
                }

                if (allCaptured == 0 || countSpecialCells(0) != 0)
                {
                }

                else
                {
                    loseLevel();
                    return;
                }

                if (mode == 0)
                {
                    if (loseIfKilled(kings[0]))
                        return;

                    if (loseIfKilled(ghostPiece))
                        return;

                    if (loseIfKilled(cannon))
                        return;

                    if (loseIfKilled(crystal))
                        return;
                }
            }

            // Stored blocks run before the main script; a block that fires ends this pass.
            runBlocks();

            if (blockFired)
            {
                blockFired = false;
                return;
            }

            if (levelIndex == 0)
            {
                // Steps listed in these switches are run here instead of by script ops. They
                // advance scriptStep without moving scriptPos, so the op at scriptPos must carry
                // the count these cases leave.
                switch (scriptStep)
                {
                    case 23:
                        cannon.moveTo(11, 3, false);
                        setDelay(10);
                        scriptStep++;
                        break;

                    case 24:
                        spawnSparkle(cannon.offsetX, cannon.offsetY);
                        setCellSide(11, 3, teamColors[0]);
                        cannon.removeFromWorld();
                        cannon = null;
                        scriptStep++;
                        break;

                    case 40:
                        placePiece(kings[0], 11, 4, 0, 1, false);
                        crystal.state = Unit.STATE_IDLE;
                        scriptStep++;
                        break;

                    case 46:
                        buildBuyDialog();
                        autoScroll = true;
                        inputEnabled = true;
                        scriptStep++;
                        break;

                    case 47:
                        // Waits until the active piece is gone or done before continuing.
                        if (activePiece != null && activePiece.state != Unit.STATE_DONE)
                            break;

                        setDelay(10);
                        scriptStep++;
                        autoScroll = false;
                        inputEnabled = false;
                        break;

                    case 51:
                        kings[0].moveTo(11, 3, false, true);
                        setDelay(10);
                        scriptStep++;
                        break;

                    case 52:
                        kings[0].removeFromWorld();
                        kings[0] = null;
                        scriptStep++;
                        break;

                    default:
                        executeOp();
                        break;
                }
            }

            else if (levelIndex == 1)
            {
                switch (scriptStep)
                {
                    case 16:
                        placePiece(kings[0], 10, 4, 1, 1, false);
                        kings[0].state = Unit.STATE_IDLE;
                        scriptStep++;
                        break;

                    case 24:
                        kings[0].moveTo(9, 5, false);
                        scriptStep++;
                        break;

                    case 25:
                        // scriptStep is not advanced here; the step repeats until the piece stops
                        // moving.
                        if (kings[0].state != Unit.STATE_MOVING)
                        {
                            kings[0].removeFromWorld();
                            kings[0] = null;
                            // setFocus advances the step once the king has stopped.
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
                switch (scriptStep)
                {
                    case 88:
                        // Waits until cell (14, 21) belongs to side 1.
                        if (getBoardSide(14, 21) == 1)
                        {
                            resetInput();
                            setDelay(10);
                            scriptStep++;
                        }

                        break;

                    default:
                        executeOp();
                        break;
                }
            }

            else if (levelIndex == 3)
            {
                switch (scriptStep)
                {
                    default:
                        executeOp();
                        break;
                }
            }

            else if (levelIndex == 4)
            {
                switch (scriptStep)
                {
                    default:
                        executeOp();
                        break;
                }
            }

            else if (levelIndex == 5)
            {
                switch (scriptStep)
                {
                    default:
                        executeOp();
                        break;
                }
            }

            else if (levelIndex == 6)
            {
                switch (scriptStep)
                {
                    // The last level ends with two text scrolls and state 11, which shows the
                    // title menu.
                    case 82:
                        startTextScroll(1);
                        state = 12;
                        scriptStep++;
                        break;

                    case 83:
                        this.engine.playSound(0, 0);
                        startTextScroll(2);
                        scriptStep++;
                        break;

                    case 84:
                        levelEndStep = 0;
                        state = 11;
                        scriptStep++;
                        break;

                    default:
                        executeOp();
                        break;
                }
            }

            // lastActedUnit lasts for one script pass.
            lastActedUnit = null;
            return;
        }
    }

	private void focusKing(byte index){
		if(gateKey3 != ConfigTable.keys[3]){ return; }		
		setFocus(kings[index].tileX, kings[index].tileY);
	}

	private int readUByte(){
		if(gateKey4 != ConfigTable.keys[4]){ return 0; }
		// Pre-increment: scriptPos ends on the byte just read.
		return script[++scriptPos] & 0xff;
	}	

	private byte readByte(){
		if(gateKey3 != ConfigTable.keys[3]){ return 0; }
		return script[++scriptPos];
	}	

	/**
	 * Replays every stored block on its own byte array, each starting at position 0 with count
	 * script[0], which appendBlock leaves at 0. If a block's condition calls fireBlock, the
	 * main script jumps to the count and position stored at the block's tail. resumeScriptStep/resumeScriptPos
	 * keep where it was, so opcode 25 can return there. With no abort the saved count and position
	 * are put back.
	 */
	private void runBlocks(){
		if(expectedKey != ConfigTable.keys[7]){ return; }
		
		// An empty log only clears replayingBlock.
		if(scriptBlocks.size() == 0){
			replayingBlock = false;
			return;
		} 
		
		// The main script and its position are kept while script points at each block.
		savedScript = script;	
		final int savedPosition = scriptPos;
		final int savedActionCount = scriptStep;
		
		for (int b = 0; b < scriptBlocks.size(); b++){
			script = (byte[]) scriptBlocks.elementAt(b);
			scriptPos = 0;
			// A stored block's first byte is 0, so scriptStep 0 passes executeOp's count check.
			scriptStep = script[scriptPos];
			
			currentBlock = b;
			replayingBlock = true;
			blockFired = false;
			executeOp();
			
			// That block was already removed from scriptBlocks, and the method returns, so no later
			// block runs in this pass.
			if(blockFired){
				resumeScriptStep = savedActionCount;
				resumeScriptPos = savedPosition;
				// script still holds the block here, so its tail must be read before savedScript
				// is put back.
				scriptStep = script[script.length - 3];			
				scriptPos = (script[script.length - 2] << 8) + (script[script.length - 1] & 0xFF);
				
				script = savedScript;
				replayingBlock = false;
				return;
			}
		}
		
		scriptStep = savedActionCount;
		scriptPos = savedPosition;
		script = savedScript;		
		
		replayingBlock = false;		
	}
	
	private void fireBlock(){
		if(gateKey6 != ConfigTable.keys[6]){ return; }		
		blockFired = true;
		// runBlocks returns right after a fire, so removing the block does not disturb its loop.
		removeBlock(currentBlock);
	}	

	private void executeOp(){

		if(gateKey1 != ConfigTable.keys[1]) { return; }

		// The first byte of every op must equal scriptStep, so the ops in script are numbered
		// in order and each op that advances the counter makes way for the next one. A stray or
		// skipped increment shows up here as an IllegalStateException.
		if(scriptStep != script[scriptPos]){
			throw new IllegalStateException("Error in script!");
		} 
		


		// scriptPos points at the count byte; the opcode always follows it.
		final int opcode = script[scriptPos + 1] & 255;

		// opcodes 100-109 wait for a condition: their arguments are read in place
		// and the script only moves on once the condition holds
		if(100 <= opcode && opcode < 110){			

			switch(opcode)
			{

				case 101:{
					// Each wait op adds its own length to scriptPos when it succeeds: 101 adds 6,
					// 102 adds 3, 103 and 106 add 4, 104 and 105 add 2, landing on the next op's
					// count byte.
					waitPieceNear(script[scriptPos + 2], script[scriptPos + 3],
							script[scriptPos + 4], script[scriptPos + 5]);
					break;
				}

				case 102:{
					waitGroupCleared(script[scriptPos + 2]);
					break;
				}

				case 103:{
					waitCrystalAt(script[scriptPos + 2],
							script[scriptPos + 3]);
					break;
				}

				case 104:{
					final Unit unit = findPieceAt(16, 1, Unit.MODE_ANY);
					// Waits for a finished type-3 piece on cell (16, 1), then turns bridges on.
					if(unit != null && unit.type == 3 && unit.state == Unit.STATE_DONE){					
						bridgesEnabled = true;																																														
						spawnSparkle(384, 24);
						resetInput();
						setDelay(20);
						scriptStep++;
						scriptPos += 2;
					}
					break;
				}						

				case 105:{
					waitCrystalOnAltar();
					break;
				}

				case 106:{
					if(getBoardSide(script[scriptPos + 2], script[scriptPos + 3]) == 1){
						if(replayingBlock){ fireBlock(); }
						
						resetInput();
						setDelay(10);
						scriptStep++;
						scriptPos += 4;
					}
					break;					
				}

				default:
					break;
			}
					
		} else {
		

			// Step onto the opcode. readByte pre-increments, so each read returns the next
			// argument and leaves scriptPos on it; the second increment below moves to the
			// next op's count byte.
			scriptPos++;

			// With op 9 as [count, 9, column, row], scriptPos goes to the opcode, the two reads
			// leave it on the row, and the final increment puts it on the next count byte.
			switch(opcode)
			{  

				case 1:{
					// Java evaluates arguments left to right, and every decoder here relies on
					// that order to read bytes in script order. Both funds are scaled, so a byte
					// of 12 gives 120.
					enterLevel(readByte(), readByte() * 10, readByte() * 10,
							readByte(), readByte());
					break;
				}

				case 2:{
					winLevel();
					break;
				}

				case 3:{
					loseLevel();
					break;
				}

				case 4:{
					startBarsIn();
					break;
				}

				case 5:{
					startBarsOut();
					break;
				}

				case 6:{
					startLevel();
					break;
				}

				case 7:{
					resumePlay();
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
					focusKing(readByte());
					break;
				}

				case 11:{
					// Reads type, sub-type, column, row and a two-value offset for a team-0 unit.
					addAlly(readByte(), readByte(), readByte(), readByte(), readByte(), readByte());
					break;
				}

				case 12:{
					spawnUnit(readByte(), readByte(), readByte(), readByte());
					break;
				}

				case 13:{
					// The first byte is the item count, followed by the items and ten more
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
					shakePiece(readByte(), readByte(), readByte());
					break;
				}

				case 17:{
					destroyPieceAt(readByte(), readByte(), readByte());
					break;
				}

				case 18:{
					// 18 and 19 spawn the same team-1 unit; only 18 adds a ten-update delay.
					addEnemy(readByte(), readByte(), readByte(), readByte(), readByte(), true);						
					break;
				}

				case 19:{
					addEnemy(readByte(), readByte(), readByte(), readByte(), readByte(), false);						
					break;
				}

				case 20:{
					focusAnchor();
					break;
				}

				case 21:{
					spawnCrystal(readByte(), readByte());
					break;
				}

				case 22:{
					removeCrystal();
					break;
				}

				case 23:{
					// The delay comes from the script and the step advances at once.
					setDelay(readByte());
					scriptStep++;					
					break;
				}

				// stores a conditional block that runBlocks replays later
				case 24:{
					final byte blockOpcode = readByte();
					final byte count = readByte();
					final byte items[] = new byte[count];
					for(int i = 0; i < count; i++){
						items[i] = readByte();
					}
					// The block's resume count is one byte and its resume position two, high byte
					// first.
					appendBlock(blockOpcode, items, readUByte(), (readUByte() << 8) + readUByte());
					break;
				}

				case 26:{
					setCellLogged(readByte(), readByte(), readByte());
					break;
				}

				case 27:{
					// A team-1 unit of the read type at the read cell, tagged with the read group.
					Unit.spawn(readByte(), (byte) 1, readByte(), readByte()).scriptGroup = readByte();
					scriptStep++;
					break;
				}

				case 28:{
					// Op 28 allows computer buying in mode 0 from now on.
					canContinue = true;
					spawnSparkle(cursorCol * 24, cursorRow * 24);
					setDelay(10);
					scriptStep++;
					break;
				}

				case 29:{
					// Op 29 drops every stored block.
					scriptBlocks.removeAllElements();
					scriptStep++;
					break;
				}

				case 30:{
					buildBridge(readByte(), readByte(), readByte() == 1);
					setDelay(5);
					scriptStep++;
					break;
				}

				case 31:{
					// The group read last overrides the spawnGroup that addEnemy stamped.
					addEnemy(readByte(), readByte(), readByte(), readByte(), readByte(), true).scriptGroup = readByte();
					break;
				}

				case 32:{
					maxUnitType = readByte();
					scriptStep++;						
					break;
				}	

				case 160:{
					// Ops 160 to 163 move set pieces for one scene and then resume play.
					placePiece(kings[0], 17, 18, -1, 0, true);
					break;
				}

				case 161:{
					placePiece(ghostPiece, 18, 18, -1, 0, true);
					break;
				}

				case 162:{
					ghostPiece.moveTo(18, 17, false);
					setDelay(15);
					scriptStep++;
					break;
				}

				case 163:{
					ghostPiece.removeFromWorld();
					ghostPiece = null;					
					setCursor(kings[0].tileX, kings[0].tileY);					
					resumePlay();
					break;
				}

				default:
					break;
			}

			scriptPos++;
		}


		// 25 has no case above, so scriptPos still moves by two before resumeMainScript
		// overwrites it and scriptStep.
		if(opcode == 25){
			resumeMainScript();
		}
	}	

	private void movePieceTo(int col, int row, int dCol, int dRow) {

		if(gateKey1 != ConfigTable.keys[1]){ return; }				

		// A piece must stand on the cell; it walks to the cell plus the offset.
		findPieceAt(col, row, Unit.MODE_ANY).moveTo(col + dCol, row + dRow, false, true);							
		scriptStep++;

	}		

	private void placePiece(Unit target,
			final int col, final int row, final int dCol, final int dRow, final boolean advance) {				
		if(gateKey1 != ConfigTable.keys[1]){ return; }
	
		final Unit existing = findPieceAt(col, row, Unit.MODE_ANY);
		// A piece already on the cell is pushed on by the offset before target is placed there.
		if(existing != null && existing != target){
			existing.moveTo(col + dCol, row + dRow, false, true);
		}
		
		target.setTilePosition(col, row);
		target.state = Unit.STATE_IDLE;
		if(advance){ scriptStep++; }
	}

	private void removePieceAt(final int col, final int row){
		if(gateKey6 != ConfigTable.keys[6]){ return; }		
	
		// A piece must stand on the cell, and the step waits ten updates.
		findPieceAt(col, row, Unit.MODE_ANY).removeFromWorld();			

		setDelay(10);						
		scriptStep++;
	}

	private void startBarsOut(){
		if(expectedKey != ConfigTable.keys[7]){ return; }
		
		// The bars open from full and the script waits 20 updates.
		transitionIn = false;					
		fadeOut = true;
		transitionStep = 0;
		setDelay(20);	
		
		scriptStep++;
	}

	private void startBarsIn(){
		if(gateKey6 != ConfigTable.keys[6]){ return; }		
	
		autoScroll = false;
		// The bars close over the board and the camera stops following the cursor.
		transitionIn = true;
		bossAlive = true;
		transitionStep = 0;
		setDelay(20);
		scriptStep++;
	}			

	/**
	 * Funds come in already multiplied by ten, so the range is -1280..1270.
	 */
	private void enterLevel(byte maxType, int firstFunds, int secondFunds, byte col, byte row){				
		if(gateKey6 != ConfigTable.keys[6]){ return; }	
	
		this.maxUnitType = maxType;
		
		teamFunds[0] = firstFunds;
		teamFunds[1] = secondFunds;
		centerOnCell(col, row);
		setCursor(col, row);
		spawnGroup = -1;
		canContinue = false;
		// Only level 2 allows computer buying from the start, and bridges start enabled above
		// level 5.
		if(levelIndex == 2){ canContinue = true; }
		bridgesEnabled = levelIndex > 5;
		levelTextIndex = 1;
		
		
		// The title dialog built by startLevelIntro is shown now.
		engine.showPanel(levelTitleDialog);
		bossAlive = true;
		
        setDelay(10);
		resetInput();		
				
		scriptStep++;
	}	
	
	private void resetInput(){		
		if(expectedKey != ConfigTable.keys[7]){ return; }

		inputEnabled = false;
		autoScroll = false;		
	}

	private void resumePlay(){
		if(gateKey6 != ConfigTable.keys[6]){ return; }
		// Pieces outside the board are dropped before input returns.
		pruneCells();
		inputEnabled = true;
		autoScroll = true; 
		scriptStep++;		
	}

	private void spawnCrystal(int col, int row){
		if(gateKey1 != ConfigTable.keys[1]){ return; }
		final boolean occupied = findPieceAt(col, row, Unit.MODE_ANY) != null;
		crystal = Unit.spawn((byte) 11, (byte) 0, col, row);
		// If the cell was taken, the crystal is moved onto it so the occupant is handled by
		// moveTo.
		if(occupied){ crystal.moveTo(col, row, false, true); }	
		
		setDelay(10);
		scriptStep++;
	}	

	/**
	 * Advances only once the crystal sits on a tile of style 8 and has acted. That tile is then
	 * marked -1 and recorded in crystalAltars, so crystalAltars needs a row for every capture.
	 */
	private void waitCrystalOnAltar(){
		if(gateKey1 != ConfigTable.keys[1]){ return; }
		
		if(cellStyle(crystal.tileX, crystal.tileY) == 8){					
			if(crystal.state == Unit.STATE_DONE){
				cellTypes[crystal.tileX][crystal.tileY] = -1;
				crystalAltars[crystalAltarCount][0] = (byte) crystal.tileX;
				crystalAltars[crystalAltarCount][1] = (byte) crystal.tileY;			
				crystalAltarCount++;																	
	
				resetInput();
				setDelay(10);
				scriptStep++;
				scriptPos += 2;
			}				
		}
	}

	private void waitCrystalAt(final int col, final int row){
		if(expectedKey != ConfigTable.keys[7]){ return; }		
		
		if(crystal.tileX == col && crystal.tileY == row){
			if(crystal.state == Unit.STATE_DONE){
	
				// Once the finished crystal rests there, an owned-code cell is recoloured to side
				// 1.
				if(getBoardSide(col, row) != -1){
					setCellSide(col, row, 1);
				}
		
				resetInput();
				setDelay(10);
				scriptStep++;
				scriptPos += 4;
			}				
		}
	}

	public void spawnSparkle(int x, int y){
		if(gateKey3 != ConfigTable.keys[3]){ return; }

		spawnEffect(sparkleEffect, x, y, 0, 0, 1, 50);
	}
	
	private void removeCrystal(){
		if(expectedKey != ConfigTable.keys[7]){ return; }		

		crystal.removeFromWorld();
		spawnSparkle(crystal.offsetX, crystal.offsetY);			
		
		crystal = null;
	
		// Taking the crystal raises the buyable types on levels 0, 2 and 5.
		switch(levelIndex){
		
			case 0:{
				maxUnitType = 1;
				break;
			}
		
			case 2:{
				maxUnitType = 4;
				break;
			}

			case 5:{
				maxUnitType = 8;
				break;
			}
		}
		
		
		engine.playSound(4, 1);
		
		
		
		setDelay(20);
		scriptStep++;					
	}

	/**
	 * Clears every piece's target and drops pieces outside 0..boardWidth-1 by 0..boardHeight-1 from
	 * activeSprites.
	 */
	private void pruneCells(){
		if(gateKey4 != ConfigTable.keys[4]){ return; }

		final Unit[] array = findPieces(-1, -1, -1);			
		for(int i = 0; i < array.length; i++){
			final Unit piece = array[i];
			piece.target = null;
			if(piece.tileX < 0 ||
					piece.tileX >= boardWidth||
					piece.tileY < 0 || piece.tileY >= boardHeight){
				activeSprites.removeElement(piece);
			}
		}
	}
	
	/**
	 * Returns the first piece that has acted within a square of half-width radius around (col, row).
	 * With centre (5, 5) and radius 2, that covers tiles 3..7 on both axes.
	 */
	private Unit findPieceNear(
			final int col, final int row, final int radius){
		if(expectedTag5 != ConfigTable.keys[5]){ return null; }
		// Only team 0 pieces that have finished acting count.
		final Unit[] array = findPieces(-1, Unit.STATE_DONE, 0);
		for(int i = 0; i < array.length; i++){
			if(col - radius <= array[i].tileX && array[i].tileX <= col + radius){
				if(row - radius <= array[i].tileY && array[i].tileY <= row + radius){
					return array[i];
				}
			}
		}			
		return null;
	}	
	
	private void spawnUnit(byte type, byte team, int col, int row){
		if(gateKey2 != ConfigTable.keys[2]){ return; }		

		Unit.spawn(type, team, col, row);
		scriptStep++;

	}

	/**
	 * Spawns one unit per entry along a line from (col, row), stepping (dCol, dRow), and links
	 * each unit's target to the next. With an empty array first stays null, so subType must be -1.
	 */
	private void buildChain(byte[] types,
			final byte team, final byte subType, 
			final int delay, final boolean advance, 
			final int col, final int row, final int dCol, final int dRow,
			final int offsetCol, final int offsetRow ){
		if(gateKey2 != ConfigTable.keys[2]){ return; }		
		Unit first = null;
		Unit last = null;
		Unit prev = null;		
		
		int c = col;
		int r = row;
	    
	    for(int i= 0; i < types.length; i++){
			// Each unit after the first becomes the target of the one before; only the first walks
			// by the offset.
			last = Unit.spawn(types[i], team, c, r);
			
			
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
	    
	    if(subType != -1){
	    	first.setSubType(subType);
			// Sub-types 0 and 2 make the chain head kings[0].
			if(subType == 2 || subType == 0){
				kings[0] = first;
			}
	    }
	    
	    setDelay(delay);
	    
	    if(advance){
		    scriptStep++;			    	
	    }
	}
	
	private Unit addEnemy(byte type, int col,
			int row, int dCol, int dRow, boolean withDelay) {
		if(gateKey1 != ConfigTable.keys[1]){ return null; }		
		
		// A unit is moved when an offset is given or when its cell is already taken.
		final boolean move = dCol != 0 || dRow != 0
				|| findPieceAt(col, row, Unit.MODE_ANY) != null;
		
		final Unit unit = Unit.spawn(type, (byte) 1, col, row);
		unit.scriptGroup = spawnGroup;
		
		// A type-9 enemy becomes kings[1] with sub-type 1.
		if(type == 9){
			unit.setSubType(1);
			kings[1] = unit;						
		}
		
		if(move){unit.moveTo(col + dCol, row + dRow, false, true);}
		
		// withDelay only adds the delay; the counter always advances.
		if(withDelay){ setDelay(10); }
		scriptStep++;
		return unit;
	}				
	
	/**
	 * Runs only while levelUpQueue is empty. The anchor kept here is what op 20 (focusAnchor) later
	 * reads, so op 20 needs a selection made first.
	 */
	private void waitPieceNear(
			byte col, byte row, byte dist, byte group){		
		if(gateKey4 != ConfigTable.keys[4]){ return; }
		
		if(levelUpQueue.size() != 0){ return; }
		
		final Unit unit = findPieceNear(col, row, dist);
		if(unit == null){ return; }			
		
		// Only a piece that has finished acting near the cell triggers the op.
		if(unit.state == Unit.STATE_DONE){
			anchor = unit;
			spawnGroup = group;
			if(replayingBlock){ fireBlock(); }			
					
			resetInput();
			// setFocus also advances scriptStep, so this branch counts as the op's step.
			setFocus(col, row);

			scriptPos += 6;
		}	
	}	

	private void focusAnchor(){
		if(gateKey3 != ConfigTable.keys[3]){ return; }		
		// Op 20 focuses on the piece waitPieceNear found and then forgets it and the group.
		setFocus(anchor.tileX, anchor.tileY);
		anchor = null;
		spawnGroup = -1;
	}	

	/**
	 * A negative group counts through countPieces; otherwise countGroup counts that group.
	 * Advances only on player 0's turn once that count is zero.
	 */
	private void waitGroupCleared(final byte group){
		if(gateKey6 != ConfigTable.keys[6]){ return; }		
				
		if(levelUpQueue.size() != 0){ return; }
		
		int amount;
		if(group < 0){
			amount = countPieces(-1, -1, (byte) 1);			
		} else {
			amount = countGroup(group);		
		}
		
		
		
		// Both a zero count and player 0's turn are needed.
		if(currentPlayer == 0 && amount == 0){
			resetInput();
			setDelay(10);
			scriptStep++;
			scriptPos += 3;
		}
	}				

	private void addAlly(byte type, byte subType, int col, int row, int dCol,
			int dRow) {
		if(gateKey4 != ConfigTable.keys[4]){ return; }		
		
		final boolean move = dCol != 0 || dRow != 0
				|| findPieceAt(col, row, Unit.MODE_ANY) != null;
		
		// A team-0 unit, moved like addEnemy's when an offset is given or the cell is taken.
		final Unit cell = Unit.spawn(type, (byte) 0, col, row);
		
		if(subType != -1){
			cell.setSubType(subType);			
		}				
		
		if(move){cell.moveTo(col + dCol, row + dRow, false, true);}
		setDelay(10);
		scriptStep++;
	}		

	private void shakePiece(int col, int row, int delay){
		if(gateKey6 != ConfigTable.keys[6]){ return; }	
		final Unit piece = findPieceAt(col, row, Unit.MODE_ANY);	
		
		// The piece on the cell shakes with a hit effect and sound.
		piece.startShake(400);
		
		spawnEffect(hitEffect, piece.offsetX, piece.offsetY, 0, 0, 2, 50);
		engine.playSound(1, 1);
		
		if(delay > 0){
			setDelay(delay);			
		}
		scriptStep++;		
	}

	private void destroyPieceAt(final int col, int row, int delay){		
		if(gateKey2 != ConfigTable.keys[2]){ return; }
		
		final Unit piece = findPieceAt(col, row, Unit.MODE_ANY);
		
		// The piece on the cell is removed with the death effect.
		playDeathEffect(piece);
		
		piece.removeFromWorld(); 
		
		engine.playSound(2, 1);			
		
		
		if(delay > 0){
			setDelay(delay);
		}				
		scriptStep++;
	}
	
	private void startLevel(){
		if(expectedTag5 != ConfigTable.keys[5]){ return; }		
		
		pruneCells();
		levelTitleDialog = null;
		
		scrollSpeed = 12;
		// Move step 6 matches advanceTurn's value for human teams.
		Unit.moveStep = 5 + 1;
		objectiveDialog.setEnabled((byte) 0, true);
		objectiveDialog.setEnabled((byte) 1, false);
						
		
		engine.showPanel(objectiveDialog);
		autoScroll = true;
		inputEnabled = true;
	

		scriptStep++;					
	}	
	
	/**
	 * Also advances scriptStep, which focusKing, focusAnchor and waitPieceNear rely on.
	 */
	private void setFocus(int col, int row){				
		
		if(gateKey6 != ConfigTable.keys[6]){ return; }
		
		// The cursor moves at once; updateScript then waits for the camera to settle there.
		focusCol = col;
		focusRow = row;
		setCursor(focusCol, focusRow);

		scriptStep++;	

	}

	/**
	 * Leaves scriptStep at -1 rather than advancing it like other ops.
	 */
	public void winLevel(){
		if(gateKey1 != ConfigTable.keys[1]){ return; }
		
		this.engine.clearKeys();			
		
		this.engine.showPanel(createDialog(null, GameCanvas.strings[48],
                288, 3000));
						
		
		lastMoveTime = this.clock;
		// scriptStep -1 fails updateScript's mode-0 test, so no further ops run; state 8 handles
		// the level change.
		scriptStep = -1;
		levelEndStep = 0; 
		
		state = 8;
	}

	private boolean loseIfKilled(final Unit sprite){
		if(gateKey1 != ConfigTable.keys[1]){ return false; }				
		
		if(sprite != null){
			// A captured key unit loses the level.
			if(sprite.state == Unit.STATE_GRAVE){
				loseLevel();
				return true;
			}
		}
		return false;
	}
	
	private void loseLevel(){
		if(expectedTag5 != ConfigTable.keys[5]){ return; }		
		
		// scriptStep 0 and finished make updateScript start the closing bars once the 20-update
		// delay ends.
		finished = true;
		scriptStep = 0;
		setDelay(20);
		engine.clearKeys();
		
		
	}	

	// block layout: [0] action count (left 0), [1] opcode, the arguments,
	// then the action count and the two-byte script position to resume at
	private void appendBlock(
			byte opcode, byte args[], int resumeCount, int resumePos) {
		if(gateKey3 != ConfigTable.keys[3]){ return; }

	    // Three args give 8 bytes: [0] 0, [1] opcode, [2..4] args, [5] resume count, [6..7] resume
	    // position.
	    final int size = args.length + 2 + 1 + 2;

	    final byte[] block = new byte[size]; 
	    block[1] = opcode;

	    for(int i = 0; i < args.length; i++){
	    	block[i + 2] = args[i];
	    }

	    block[size - 1 - 2] = (byte) resumeCount;
	    block[size - 1 - 1] = (byte) (resumePos >> 8);
	    block[size - 1] = (byte) (resumePos & 0xFF);

	    scriptBlocks.addElement(block);
	    scriptStep++;
}

	private void removeBlock(final int index){
		if(expectedTag5 != ConfigTable.keys[5]){ return; }		
		// Removing shifts the later blocks down by one.
		scriptBlocks.removeElementAt(index);		
	}	
		
	private void resumeMainScript(){
		if(expectedKey != ConfigTable.keys[7]){ return; }		
		// Opcode 25 jumps back to the main-script position kept when the block fired.
		this.scriptStep = resumeScriptStep;
		this.scriptPos = resumeScriptPos;		
	}
	
	/**
	 * Maps start..start+length-1 through GameCanvas.dataValues into GameCanvas.strings, so that whole
	 * range must be valid in GameCanvas.dataValues.
	 */
	public String[] loadStrings(final int start, final int length){
		if(gateKey4 != ConfigTable.keys[4]){ return null; }
		final String[] text = new String[length];
		for(int i= 0; i < length; i++){
			text[i] = GameCanvas.strings[GameCanvas.dataValues[start + i]];
		}
		return text;
	}

    private void restoreGame(int slot) throws Exception {
        if (guard4 != ConfigTable.keys[4]) {
            return;
        }
        byte[] data = null;
        try {
            data = engine.loadRecord("save", slot);
        } catch (Exception e) {
        }
        // A slot that the list shows as empty loads nothing, even if a record is there.
        if (slotSides[slot] == -1) data = null;
        if (data != null) {
            loadSlotPanel = null;
            slotList = null;
            slotTextPanel = null;
            engine.setState(1);
            // restoring stays true across initScene and restoreState. The wait message is drawn
            // before the scene is rebuilt.
            restoring = true;
            engine.flushFrame();
            initScene();
            restoreState(data);
            if (mode == 0) {
                inputEnabled = true;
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
        // Team 1 goes to the computer before loadLevel, which sets the same mode-0 values again.
        teamControl[1] = 0;
        restoring = true;
        // The wait message is drawn and memory collected before loadLevel allocates the new grids.
        engine.flushFrame();
        System.gc();
        initScene();
        loadLevel(levelIndex);
        restoring = false;
        startLevelIntro();
        state = 0;
    }

    private void buildBuyDialog() {
        if (guard3 != ConfigTable.keys[3]) {
            return;
        }
        buyDialog = new Panel((byte) 12, true);
        buyDialog.width = 288;
        buyUnitStats = new Panel((byte) 8, true);
        buyList = new Panel((byte) 5, true);
        // The details show list entry 0 until the highlight moves.
        buyUnitStats.detailItem = buyList.entries[0];
        buyDialog.addChild(buyUnitStats, 0, 0, 0);
        buyUnitText = new Panel((byte) 6, true);
        buyUnitText.hasIcon = true;
        // The description fills the height left above the list: 234 minus the list height minus
        // 32.
        buyUnitText.setScrollText(GameCanvas.strings[111 + buyList.entries[0].type],
                234 - buyList.height - 32);
        buyDialog.addChild(buyUnitText, 0, 86, 0);
        buyDialog.addChild(buyList, 0, 288, 32);
        buyDialog.locked = true;
        buyDialog.bindCancel();
        buyDialog.setEnabled((byte) 0, true);
        engine.showPanel(buyDialog);
    }

    /**
     * The price at GameCanvas.dataValues[15 + type] is charged to the current team every time, with no balance
     * check, so wealth can go below zero.
     */
    public Unit buyUnit(Unit s, int tx, int ty) {
        if (guard5 != ConfigTable.keys[5]) {
            return null;
        }
        teamFunds[currentPlayer] -= GameCanvas.dataValues[15 + s.type];
        s.energy = 100;
        s.setTilePosition(tx, ty);
        // A unit already in the list is not added twice.
        if (!activeSprites.contains(s)) {
            activeSprites.addElement(s);
        }
        changed = true;
        return s;
    }

    /**
     * The charge is the same as buyUnit's, and it is taken before the unit is spawned.
     */
    public Unit spawnBoughtUnit(byte type, int tx, int ty) {
        if (guard1 != ConfigTable.keys[1]) {
            return null;
        }
        teamFunds[currentPlayer] -= GameCanvas.dataValues[15 + type];
        return Unit.spawn(type, currentPlayer, tx, ty);
    }

    /**
     * Unlike resetBoard, which leaves targets as an empty array, this sets it to null.
     */
    private void resetLists() {
        if (guard3 != ConfigTable.keys[3]) {
            return;
        }
        activeSprites = new Vector();
        activePiece = null;
        targets = null;
        followedUnit = null;
    }

    public void loadLevel(int level) throws Exception {
        if (guard2 != ConfigTable.keys[2]) {
            return;
        }
        engine.loadResources();
        // Leftover effects, animations and battle or conversion state from the last level are
        // dropped.
        effectList = new Vector();
        transitionIn = false;
        autoScroll = true;
        transitioning = false;
        movePath = null;
        deathUnit = null;
        wreckedVillage = null;
        convertingUnit = null;
        levelUpQueue.removeAllElements();
        turnNumber = 0;
        currentPlayer = 0;
        scriptStep = 0;
        resetLists();
        kings = null;
        cellTypes = null;
        reachMap = null;
        teamCount = 0;
        // No side has a team until the scan below assigns them.
        for (int i = 0; i < 5; i++) {
            sidePlayer[i] = -1;
        }
        boardChanged = true;
        engine.stopSound();
        if (mode == 0) {
            loadMapResource(level);
            levelName = GameCanvas.strings[91 + level];
        } else {
            levelName = GameCanvas.strings[83 + level];
            // Mode 1 boards come from resource 64 + level, and their names from strings[83 + level].
            // Mode 0 names use strings[91 + level].
            DataInputStream in = new DataInputStream(GameCanvas.openResource(64 + level));
            boardWidth = in.readShort();
            boardHeight = in.readShort();
            cellTypes = new byte[boardWidth][boardHeight];
            for (int r = 0; r < boardWidth; r++) {
                in.readFully(cellTypes[r]);
            }
            in.close();
        }
        // reachMap and goalFill match the board size.
        reachMap = new byte[boardWidth][boardHeight];
        goalFill = new byte[boardWidth][boardHeight];
        colCount = 0;
        int n = 0;
        // The scan holds at most 30 sites; a board with more side-coded or code-27 cells does not
        // fit.
        byte[][] coords = new byte[30][3];
        byte[][] slots = new byte[30][2];
        crystalAltars = null;
        crystalAltarCount = 0;
        for (byte r = 0; r < boardWidth; r++) {
            for (byte c = 0; c < boardHeight; c++) {
                reachMap[r][c] = 0;
                // Only the first style-8 cell allocates crystalAltars. Later ones keep the same array.
                if (cellStyle(r, c) == 8 && crystalAltars == null) {
                    crystalAltars = new byte[3][2];
                }
                // Sites are owned-code cells and code 27, the wrecked village; style 10 and above
                // are also castles.
                if (cellTypes[r][c] >= 44 || cellTypes[r][c] == 27) {
                    byte side = getBoardSide(r, c);
                    coords[n][0] = r;
                    coords[n][1] = c;
                    coords[n][2] = side;
                    n++;
                    if (cellStyle(r, c) >= 10) {
                        if (mode == 1) {
                            // In mode 1, team numbers are handed out in scan order. If side 3 is
                            // met before side 1, then sidePlayer[3]=0, sidePlayer[1]=1 and teamColors
                            // starts {3, 1}.
                            if (side != 0 && sidePlayer[side] == -1) {
                                teamColors[teamCount] = side;
                                sidePlayer[side] = teamCount;
                                teamCount++;
                            }
                        }
                        slots[colCount][0] = r;
                        slots[colCount][1] = c;
                        colCount++;
                    }
                }
            }
        }
        // Each site keeps its starting side in [2], read below to neutralise sides whose team is
        // out.
        sitePenalties = new int[n];
        siteCells = new byte[n][];
        for (short i = 0; i < n; i++) {
            siteCells[i] = coords[i];
        }
        castleCells = new byte[colCount][2];
        System.arraycopy(slots, 0, castleCells, 0, colCount);
        // Pixel extent is 24 per cell, so a 10-row board gives mapPixelWidth 240.
        mapPixelWidth = boardWidth * 24;
        mapPixelHeight = boardHeight * 24;
        if (mode == 1) {
            for (short i = 0; i < teamCount; i++) {
                // In mode 1 every team starts with startFunds.
                teamFunds[i] = startFunds;
            }
        } else {
            // Mode 0 is always two teams: side 1 for team 0 under key input, side 2 for team 1
            // under the computer.
            teamCount = 2;
            teamFunds[0] = 0;
            teamFunds[1] = 0;
            sidePlayer[1] = 0;
            sidePlayer[2] = 1;
            teamColors[0] = 1;
            teamColors[1] = 2;
            alliances[0] = 0;
            alliances[1] = 1;
            teamControl[0] = 1;
            teamControl[1] = 0;
            unitLimit = 100;
        }
        for (short i = 0; i < siteCells.length; i++) {
            byte side = siteCells[i][2];
            if (side > 0) {
                // Buildings of a side whose team is out become neutral, side 0 with the same
                // sub-type.
                if (teamControl[playerOfSide(side)] == 2) {
                    setCellSide(siteCells[i][0], siteCells[i][1], 0);
                }
            }
        }
        kings = new Unit[teamCount];
        kingSlots = new Unit[teamCount][4];
        slotCounts = new int[teamCount];
        if (mode == 0) {
            // Mode 0 shows the level name over levelTexts[0] as the objective; mode 1 uses
            // strings[46] and strings[98].
            objectiveDialog = createDialog(GameCanvas.strings[91 + levelIndex], levelTexts[0], 288, -1);
            crystal = null;
            cannon = null;
            ghostPiece = null;
        } else {
            for (int i = 0; i < colCount; i++) {
                byte side = getBoardSide(castleCells[i][0], castleCells[i][1]);
                if (side != 0) {
                    // One type-9 unit is spawned per owned slot cell. If a side holds two slot
                    // cells, the later one in scan order replaces the earlier in kings.
                    Unit king = Unit.spawn((byte) 9, sidePlayer[side], castleCells[i][0], castleCells[i][1]);
                    king.setSubType(side - 1);
                    kings[sidePlayer[side]] = king;
                }
            }
            objectiveDialog = createDialog(GameCanvas.strings[46], GameCanvas.strings[98], 288, -1);
        }
        finished = false;
        lastActedUnit = null;
        for (short i = 0; i < kings.length; i++) {
            if (kings[i] == null) {
                savedCursors[i][0] = 0;
                savedCursors[i][1] = 0;
            } else {
                // Each team's saved cursor starts on its king, or at (0, 0) when it has none.
                savedCursors[i][0] = (byte) kings[i].tileX;
                savedCursors[i][1] = (byte) kings[i].tileY;
            }
        }
        if (mode == 1) {
            // Mode 1 switches the script to the win-check steps.
            scriptStep = 100;
            inputEnabled = true;
            // Team 0 is the default. Mode 1 starts with the first team whose owner is not 2, and
            // turnNumber counts the teams skipped to reach it.
            for (short i = 0; i < teamCount; i++) {
                if (teamControl[i] != 2) {
                    currentPlayer = (byte) i;
                    break;
                }
                turnNumber++;
            }
        }
        // Mode 0 never fills kings, so its camera and cursor start at cell 0,0.
        if (kings[currentPlayer] != null) {
            centerOnCell(kings[currentPlayer].tileX, kings[currentPlayer].tileY);
            setCursor(kings[currentPlayer].tileX, kings[currentPlayer].tileY);
        } else {
            centerOnCell(0, 0);
            setCursor(0, 0);
        }
        siteClaimers = new Unit[siteCells.length];
        siteClaimDistances = new byte[siteCells.length];
        // The owner-0 path needs siteClaimers and siteClaimDistances, so they are allocated just above.
        if (teamControl[currentPlayer] == 0) {
            prepareMoveOrder();
        }
    }

    private void loadMapResource(int level) throws Exception {
        if (guard6 != ConfigTable.keys[6]) {
            return;
        }
        // Level 0 reads "/m1.bin", and its texts come from "/m1" plus the lower-cased
        // engine.language.
        String path = "/m" + (level + 1);
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path + ".bin"));
        // The fields are read in file order: byte, length, byte, script, int, byte, then the
        // board size and grid. Skipping any read misaligns everything after it.
        in.readByte();
        int len = in.readInt();
        in.readByte();
        script = new byte[len];
        in.readFully(script);
        // scriptPos restarts at 0 for each newly loaded script.
        scriptPos = 0;
        in.readInt();
        in.readByte();
        boardWidth = in.readShort();
        boardHeight = in.readShort();
        cellTypes = new byte[boardWidth][boardHeight];
        for (int r = 0; r < boardWidth; r++) {
            in.readFully(cellTypes[r]);
        }
        in.close();
        // The level texts come from the same path plus the lower-cased language code.
        levelTexts = engine.readStringTable(path + engine.language.toLowerCase());
    }

    private void resetBoard() {
        if (guard5 != ConfigTable.keys[5]) {
            return;
        }
        targetIndex = 0;
        activePiece = null;
        // targets becomes an empty array, so a later targets.length reads 0.
        targets = new Unit[0];
        fillGrid(reachMap, 0);
        showReach = false;
        attackRangeShown = false;
    }

    private void fillGrid(byte[][] goalCandidates, int val) {
        if (guard5 != ConfigTable.keys[5]) {
            return;
        }
        // The grid must be at least boardWidth by boardHeight.
        for (int r = 0; r < boardWidth; r++) {
            for (int c = 0; c < boardHeight; c++) {
                goalCandidates[r][c] = (byte) val;
            }
        }
    }

    private void onMoveFinished(Unit s) {
        if (guard0 != ConfigTable.keys[0]) {
            return;
        }
        followedUnit = null;
        fillGrid(reachMap, 0);
        showReach = false;

        // A key-input team gets the after-move menu in state 3; a computer team continues at
        // aiStep 4.
        if (teamControl[currentPlayer] == 1) {
            autoScroll = true;
            boardCursor.setSequence(cursorFrameSets[0]);
            state = 3;
            buildMenu(collectActions(s, (byte) 0));
            engine.playSound(6, 1);
        } else if (teamControl[currentPlayer] == 0) {
            aiStep = 4;
            state = 0;
        }
    }

    private byte[] collectActions(Unit actor, byte capturing) {
        if (guard1 != ConfigTable.keys[1]) {
            return null;
        }
        int n = 0;
        byte[] temp = new byte[8];
        // capturing is 1 when a piece is picked from state 0 and 0 from onMoveFinished; only the
        // first offers the buy entry on an own building.
        if (capturing == 1) {
            if (cellStyle(activePiece.tileX, activePiece.tileY) >= 10) {
                if (isSideAt(activePiece.tileX, activePiece.tileY, actor.team)) {
                    n++;
                    temp[0] = 0;
                }
            }
        }
        // Building and capturing exclude each other, building first.
        if (canBuild(actor.tileX, actor.tileY, actor)) {
            temp[n++] = ACTION_BUILD;
        } else if (canCapture(actor)) {
            temp[n++] = ACTION_CAPTURE;
        }
        // Type 8 can attack only before it moves, and type 11 never gets the attack entry.
        if (capturing == 1 || actor.type != 8) {
            if (actor.type != 11) {
                if (actor.findTargets(actor.tileX, actor.tileY, Unit.MODE_ANY).length > 0) {
                    temp[n++] = ACTION_ATTACK;
                }
            }
        }
        if (actor.hasAbility((short) 32)) {
            if (actor.findTargets(actor.tileX, actor.tileY, Unit.MODE_GRAVE).length > 0) {
                temp[n++] = ACTION_REPAIR;
            }
        }
        // Only type 3 gets the bridge entry.
        if (actor.type == 3) {
            if (canBuildBridge(actor.tileX, actor.tileY)) {
                temp[n++] = ACTION_SELL;
            }
        }
        // The closing entry is ACTION_WAIT before a move and ACTION_CONFIRM_CAPTURE after one.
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
     * This is false whenever bridgesEnabled is off, whatever the pattern says.
     */
    private boolean canBuildBridge(short c, short r) {
        if (guard3 != ConfigTable.keys[3]) {
            return false;
        }
        return bridgesEnabled && findBridgeDirection(c, r) != null;
    }

    /**
     * Here c is the first grid index and r the second, matching cellTypes[c][r]. The pattern table
     * is picked by grid code minus 20 for style 0, or minus 29 for style 6.
     */
    private byte[] findBridgeDirection(short c, short r) {
        if (guard1 != ConfigTable.keys[1]) {
            return null;
        }
        byte style = cellStyle(c, r);
        int index;
        // If code 22 has style 0 it uses pattern 2, which checks all four neighbours; code 20
        // would use pattern 0, left and right.
        if (style == 0) {
            index = cellTypes[c][r] - 20;
        } else if (style == 6) {
            index = cellTypes[c][r] - 29;
        } else {
            return null;
        }
        byte[][] data = neighbourPatterns[index];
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

    private void updateTitle() throws Exception {
        if (guard1 != ConfigTable.keys[1]) {
            return;
        }
        switch (titleStep) {
            case 0:
                // Flips showSkipIcon once every 100 values of clock.
                if (clock % 100L == 0L) {
                    // With clock stepping by 50 this flips the skip icon every second update.
                    showSkipIcon = !showSkipIcon;
                }
                if (engine.consumeKeyPress(1024)) {
                    splashImage = null;
                    buildLanguageMenu();
                }
                break;
            // State 3 runs once, then hands over to 4, which repeats showTitleMenu on every update.
            case 3:
                startTextScroll(0);
                titleStep = 4;
                // Sound 0 starts with count -1 together with the story scroll.
                engine.playSound(0, -1);
                break;
            case 4:
                showTitleMenu();
                engine.clearKeys();
                break;
            default:
                break;
        }
    }

    private void buildMusicPrompt() {
        if (guard3 != ConfigTable.keys[3]) {
            return;
        }
        musicPrompt = new Panel((byte) 3, false);
        musicPrompt.resetMode();
        musicPrompt.setTitle(GameCanvas.strings[15]);
        String[] items = new String[2];
        items[0] = GameCanvas.strings[17];
        items[1] = GameCanvas.strings[18];
        musicPrompt.setItems(items, 120, 50, 206, 231, 17, 4);
        // Item 0 is shown as selected when engine.soundEnabled[0] is true, and item 1 otherwise.
        musicPrompt.selectedIndex = engine.soundEnabled[0] ? 0 : 1;
        engine.showPanel(musicPrompt);
        titleStep = 2;
    }

    private void buildLanguageMenu() throws Exception {
        if (guard1 != ConfigTable.keys[1]) {
            return;
        }
        // engine.langStrings holds label/value pairs. Six entries give three labels, with the values at odd
        // indices.
        String names[] = new String[engine.langStrings.length / 2];
        // With one language the menu is skipped and its strings load straight away.
        if (names.length == 1) {
            engine.language = engine.langStrings[1];
            engine.loadStrings();
            buildMusicPrompt();
        } else {
            languageMenu = new Panel((byte) 3, false);
            languageMenu.resetMode();
            languageMenu.setTitle("");
            // If no value matches engine.language, the first entry stays selected.
            int selected = 0;
            for (int i = 0; i < names.length; i++) {
                names[i] = engine.langStrings[i * 2];
                if (engine.langStrings[i * 2 + 1].equals(engine.language)) {
                    selected = i;
                }
            }
            languageMenu.setItems(names, 120, 50, 206, 231, 17, 4);
            languageMenu.setSelected(selected);
            engine.showPanel(languageMenu);
            titleStep = 1;
        }
    }
}
