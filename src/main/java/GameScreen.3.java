import java.io.DataInputStream;
import java.util.Vector;

public class GameScreen {

	public final GameCanvas engine;
	private int pendingFrames;
	private boolean[] flags;
	private int bonus;
	private int secondSlot;
	public byte mode;
	public String[] labels;
	public String[] captions;
	private static byte[][] pathTables;
	private static byte[][][] neighbourPatterns;
	private int viewHeight;
	public int boardCols;
	private Sprite audio;
	public Sprite board;

	public int cursorCol2, cursorRow;
	public byte[][] cellTypes;
	private byte state, lastState;
	public long clock;
	public int levelIndex;
	private int currentLevel, targetIndex;
	private Unit[] pieces;
	private Unit activePiece;
	private int animFrame, dragY;
	public byte[][] boardState;
	private boolean dragging, animating;
	public Vector activeSprites;
	private long lastMoveTime;
	public byte[] colorTypes;
	public byte[] directions;
	public Unit[][] bricks;
	public byte[] flags2;
	public Panel mainMenu;

	private boolean animating2, animationDone;
	private int anim9;
	private Unit activePiece2, defender;
	private boolean boardChanged;
	private int animFrame3;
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
	private Unit cursorActor;
	private Panel popup;
	private Panel boardWidget;
	private Panel bottomBar2;
	private Panel boardForm;
	private Panel cursorWidget;
	private String levelName;
	public String[] commandNames;
	private byte[] slotFlags;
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
	private String[] fixedTexts;
	public static int integrityCheck = 51084;

	public void handleAction(Panel source, int rid, String or, byte emit) throws Exception {
		// tamper check
		if (integrityCheck != Integrity.values[7]) {
			return;
		}
		// Every event that passes the check marks the screen as changed, even if no branch below
		// handles it.
		changed = true;

		// This check comes before every widget-specific branch, so emit 1 from any kind-0 widget
		// opens the confirmation dialog and never reaches that widget's own branch.
		if (emit == 1 && source.kind == 0) {
			alertDialog = createDialog(null, GameCanvas.strings[62], 288, -1);
			alertDialog.closable = false;
			alertDialog.setCommand((byte) 0, true);
			alertDialog.setListener(source);
			engine.addWidget(alertDialog);
			return;
		}
		if (source == mainMenu && emit == 1) {
			if (state == 3) {
				// In state 3, emit 1 from mainMenu returns activePiece to the tile stored in
				// animFrame and dragY before its turn restarts.
				activePiece.setTilePosition(animFrame, dragY);
				activePiece.markMovable(boardState);
				beginTurn(activePiece);
				boardChanged = true;
			}
			return;
		}
		if (source == alertDialog) {
			if (emit == 0) {
				engine.dismiss();
				return;
			}
			alertDialog = null;
			return;
		}
		if (source == dialog2) {
			if (emit == 0) {
				showIntro();
			}
			dialog2 = null;
			return;
		}
		if (source == loadForm) {
			if (emit == 0)
				saveToSlot(buttonB.value, forwardForm);
			loadForm = null;
			return;
		}
		if (source == boardForm) {
			if (emit == 2 || emit == 3) {
				// The caption index is 111 plus the unit type, so every type must have a string at
				// that offset.
				cursorWidget.setText(GameCanvas.strings[111 + boardForm.units[rid].type], 158);
				cursorWidget.build();
				bottomBar2.unit = boardForm.units[rid];
				bottomBar2.build();
			}
			return;
		}
		if (source == boardWidget) {
			if (emit == 0) {
				Unit actor = boardForm.units[boardForm.value];
				// If spawning fails, the method returns before the four board widgets are cleared,
				// so they keep their references.
				if (!trySpawnPiece(actor.type, cursorCol2, cursorRow))
					return;
				activePiece = moveSprite(actor, cursorCol2, cursorRow);
				menuOpen = true;
				beginTurn(activePiece);
				engine.pushState(1);
			}
			boardWidget = null;
			boardForm = null;
			cursorWidget = null;
			bottomBar2 = null;
			return;
		}
		if (source == dialog) {
			if (emit == 2 || emit == 3) {
				// rid 0 shows strings[10], and rid n of 1 or more shows strings[122 + n]. For
				// example, rid 3 shows strings[125].
				int value = rid == 0 ? 10 : 123 + rid - 1;
				formMenu.setLabel(null, GameCanvas.strings[value], 190, 215);
				formMenu.build();
			}
			return;
		}
		if (source == itemList) {
			if (emit == 2 || emit == 3) {
				continueButton.setLabel(null, fixedTexts[rid + 1], 190, 215);
				continueButton.build();
			}
			return;
		}
		if (source == formMenu) {
			formMenu = null;
			dialog = null;
			return;
		}
		if (source == continueButton) {
			continueButton = null;
			itemList = null;
			return;
		}
		if (source == gameOverLabel) {
			if (emit == 0) {
				engine.pushState(1);
			}
			return;
		}
		if (source == infoForm) {
			if (emit == 0) {
				dialogForm = new Panel((byte) 12, false);
				dialogForm.setTitle(GameCanvas.strings[23]);
				String[] options = new String[levelCount];
				for (int candidateY = 0; candidateY < options.length; candidateY++)
					options[candidateY] = (GameCanvas.strings[27] + (candidateY + 1));
				int topY = 50, leftX = 0;
				Panel[] ghost = new Panel[levelCount];
				layers = new Panel[levelCount];
				buttonRows = new Panel[levelCount];
				int maxWidth = 0;
				for (int levelIndex = 0; levelIndex < levelCount; levelIndex++) {
					topY += 4;
					layers[levelIndex] = new Panel((byte) 4, false);
					layers[levelIndex].setOptions(captions, 102, -1);
					buttonRows[levelIndex] = new Panel((byte) 4, false);
					buttonRows[levelIndex].setOptions(options, 102, -1);
					buttonRows[levelIndex].value = levelIndex;
					// maxWidth is only this row's wider control, not a running maximum. The value
					// left after the loop, from the last row, sizes hintLabel and statusPanel. For
					// example, a width of 80 gives leftX = 206 - 80 - 2 = 124.
					maxWidth = Math.max(
							layers[levelIndex].width,
							buttonRows[levelIndex].width);
					leftX = 206 - maxWidth - 2;
					layers[levelIndex].width = maxWidth;
					buttonRows[levelIndex].width = maxWidth;
					ghost[levelIndex] = new Panel((byte) 2, false);
					ghost[levelIndex].centered = true;
					ghost[levelIndex].setLabel(null,
							GameCanvas.strings[65 + (levelOrder[levelIndex] - 1)],
							leftX,
							layers[levelIndex].height + buttonRows[levelIndex].height);
					ghost[levelIndex].iconId = GameCanvas.numbers[3 + levelOrder[levelIndex]];
					dialogForm.place(ghost[levelIndex], 18, topY, 20);
					dialogForm.place(layers[levelIndex], 18 + leftX, topY, 20);
					topY += layers[levelIndex].height;
					dialogForm.place(buttonRows[levelIndex], 18 + leftX, topY, 20);
					topY += buttonRows[levelIndex].height;

					topY += 6;
				}

				hintLabel = new Panel((byte) 4, false);
				String[] gameOverWidget = new String[3];
				for (int localNum = 0; localNum < gameOverWidget.length; localNum++)
					gameOverWidget[localNum] = "" + GameCanvas.numbers[0 + localNum];
				hintLabel.setOptions(gameOverWidget, maxWidth, -1);
				dialogForm.spacing = 1;
				Panel cpuSlot = new Panel((byte) 2, false);
				cpuSlot.centered = true;
				cpuSlot
						.setLabel(null,
								GameCanvas.strings[29],
								leftX, hintLabel.height);
				dialogForm.place(cpuSlot, 18, topY, 20);
				dialogForm.place(hintLabel, 18 + leftX, topY, 20);
				topY += (cpuSlot.height + 2);

				statusPanel = new Panel((byte) 4, false);
				gameOverWidget = new String[3];
				for (int localNum = 0; localNum < gameOverWidget.length; localNum++)
					gameOverWidget[localNum] = "" + GameCanvas.ids[0 + localNum];
				statusPanel.setOptions(gameOverWidget, maxWidth, -1);
				cpuSlot = new Panel((byte) 2, false);
				cpuSlot.centered = true;
				cpuSlot.setLabel(null,
						GameCanvas.strings[30],
						leftX, statusPanel.height);
				dialogForm.place(cpuSlot, 18, topY, 20);
				dialogForm.place(statusPanel, 18 + leftX, topY, 20);
				dialogForm.setListener(source);
				dialogForm.setCommand((byte) 0, true);
				engine.addWidget(dialogForm);
				return;
			}
			infoForm = null;
			return;
		}
		if (source == dialogForm) {
			if (emit == 0) {
				// count active players and distinct teams
				int positionN = 0;
				int intersectionCount = 0;
				boolean[] markers = new boolean[levelCount];
				for (int levelIndex = 0; levelIndex < levelCount; levelIndex++) {
					// Row value 2 marks the row as out (flags2 = 2) and it is not counted. Value 0
					// maps to flags2 = 1 and value 1 maps to flags2 = 0.
					if (layers[levelIndex].value == 2)
						flags2[levelIndex] = 2;
					else {
						positionN++;
						if (layers[levelIndex].value == 0)
							flags2[levelIndex] = 1;
						else if (layers[levelIndex].value == 1)
							flags2[levelIndex] = 0;
						directions[levelIndex] = (byte) buttonRows[levelIndex].value;
						// markers is sized levelCount, and each buttonRows value is an index into
						// options of that same length, so the team index stays in range.
						if (markers[directions[levelIndex]] == false) {
							intersectionCount++;
							markers[directions[levelIndex]] = true;
						}
					}
				}
				// At least two active rows and two distinct teams are needed. Otherwise a 2000
				// warning is shown and dialogForm stays open as its listener.
				if (positionN < 2 || intersectionCount < 2) {
					Panel warning = createDialog(null, GameCanvas.strings[28], 288, 2000);
					warning.closable = false;
					warning.setListener(dialogForm);
					engine.addWidget(warning);
					return;
				}

				// The order matters here: bonus and secondSlot are read from hintLabel and
				// statusPanel before those references are set to null.
				dialogForm = null;
				infoForm = null;
				engine.pushState(1);
				bonus = GameCanvas.numbers[0 + hintLabel.value];
				secondSlot = GameCanvas.ids[0 + statusPanel.value];
				layers = null;
				hintLabel = null;
				statusPanel = null;
				mode = 1;
				heldItem = 8;
				// confirmed is true only while startLevel, initScene and loadLevel run, and is
				// cleared right after.
				restoring = true;
				engine.startLevel();
				initScene();
				loadLevel(currentLevel);
				levelIndex = currentLevel;
				restoring = false;

				state = 0;
			}
			return;
		}
		if (source == failPanel) {
			int number = failPanel.value;
			// Locked entries, where flags is true, ignore confirmation.
			if ((emit == 0) && !flags[number]) {
				currentLevel = number;
				DataInputStream in = new DataInputStream(GameCanvas
						.openResource(64 + currentLevel));
				// The resource holds two shorts, width then height, followed by width columns of
				// height bytes each.
				short width = in.readShort(), height = in.readShort();
				byte[][] labels = new byte[width][height];
				for (int i = 0; i < width; i++) {
					in.read(labels[i]);
				}

				// levelOrder records each side in the order it is first found. backupOrder,
				// indexed by side number 1..4, maps a side to its slot, with -1 meaning not seen
				// yet. At most four distinct sides fit.
				levelOrder = new byte[4];
				byte[] backupOrder = new byte[5];
				for (int i = 0; i < 5; i++)
					backupOrder[i] = -1;
				byte sqrtLevels = 0;
				for (int x = 0; x < width; x++) {
					for (int y = 0; y < height; y++) {
						// Only cells whose ids entry is 10 or more count toward the sides that
						// take part.
						if (GameCanvas.ids[3 + labels[x][y]] >= 10) {
							byte direction = getSideOf(x, y, labels);
							if (direction != 0) {
								if (backupOrder[direction] == -1) {
									levelOrder[sqrtLevels] = direction;
									backupOrder[direction] = sqrtLevels;
									sqrtLevels++;
								}
							}
						}
					}
				}
				// levelCount is the number of distinct sides found, and it sizes every per-row
				// array in the setup form.
				levelCount = sqrtLevels;
				in.close();
				levelName = failPanel.entries[number];
				infoForm = new Panel((byte) 10, false);
				infoForm.setTitle(GameCanvas.strings[45]);
				infoForm.setBoard(206, 231, labels, null);
				infoForm.setBounds(120, 165, 3);
				infoForm.setListener(source);
				infoForm.setCommand((byte) 0, true);
				engine.addWidget(infoForm);
			}
		} else if (source == popup) {
			if (emit == 0) {
				if (rid == 0) {
					if (source.toggles[0])
						engine.setPosition(0, 0);
					else
						engine.goBack();
				}
			} else if (emit == 1) {
				boolean altered = false;
				// Only the first two toggles are copied back. refresh runs only if at least one of
				// them differs.
				for (int i = 0; i < 2; i++) {
					boolean selected = source.toggles[i];
					if (selected != engine.toggles[i]) {
						engine.toggles[i] = selected;
						altered = true;
					}
				}
				if (altered)
					engine.refresh();
				popup = null;
			}
			return;
		}
		if (source == forwardForm) {
			if (emit == 0) {
				int slotId = buttonB.value;
				// A slot flag of -1 means the slot is empty and is written at once. An occupied
				// slot asks first through loadForm, whose confirmation saves to buttonB.value.
				if (slotFlags[slotId] == -1)
					saveToSlot(slotId, source);
				else {
					loadForm = createDialog(null,
							GameCanvas.strings[64],
							288, -1);
					loadForm.closable = false;
					loadForm.setCommand((byte) 0, true);
					loadForm.setListener(source);
					engine.addWidget(loadForm);
				}
			} else {
				forwardForm = null;
				buttonB = null;
				logPanel = null;
			}
		} else if (source == buttonA) {
			if (emit == 0)
				restoreGame(buttonB.value);
			else {
				buttonA = null;
				buttonB = null;
				logPanel = null;
			}
		} else if (source == buttonB) {
			if (emit == 2 || emit == 3) {
				logPanel.setLabel(null, commandNames[rid], 190, 215);
				logPanel.build();
			}
			return;
		}
		if (source == hudPanel) {
			if (emit == 0) {
				// saveNames holds pairs, and row rid uses the second entry of its pair. For
				// example, rid 2 reads index 5. applyName runs only when the name changes, but
				// persist always runs.
				if (engine.currentName == null || !engine.currentName.equals( engine.saveNames[rid * 2 + 1] )) {
					engine.currentName = (engine.saveNames[rid * 2 + 1]);
					engine.applyName();
				}
				engine.persist();
				buildMainMenu();
				hudPanel = null;
			}
			return;
		}
		if (source == soundMenu) {
			if (emit == 0) {
				anim9 = 3;
				engine.pushState(1);
				// Row 0 turns toggles[0] on and every other row turns it off. refresh runs only
				// when the value actually changes.
				boolean value = rid == 0;
				if (engine.toggles[0] != value) {
					engine.toggles[0] = value;
					engine.refresh();
				}
				soundMenu = null;
			}
			return;
		}
		// Any event from a kind-9 widget only pushes state 1.
		if (source.kind == 9) {
			engine.pushState(1);
			return;
		}
		if (or != null && emit == 0) {
			if (or.equals( GameCanvas.strings[34] )) {
				dialog2 = createDialog(null, GameCanvas.strings[63], 288, -1);
				dialog2.setCommand((byte) 0, true);
				dialog2.setListener(source);
				engine.addWidget(dialog2);
				return;
			}
			if (!or.equals( GameCanvas.strings[GameCanvas.numbers[72]] ) && source != creditsPanel) {
				if (or.equals( GameCanvas.strings[3] )) {
					creditsPanel = new Panel((byte) 3, false);
					// The list is capped at 7 entries: min(pendingFrames, 6) + 1. For example,
					// pendingFrames 2 gives 3 entries.
					int limit = pendingFrames;
					if (limit > 6)
						limit = 6;
					limit++;
					String[] items = new String[limit];
					for (int candidateY = 0; candidateY < items.length; candidateY++)
						items[candidateY] = (candidateY + 1) + ". "
								+ GameCanvas.strings[91 + candidateY];
					creditsPanel.setTitle(or);
					creditsPanel.setItems(items, 120, 50, 206, 231, 17, 4);
					creditsPanel.setListener(source);
					engine.addWidget(creditsPanel);
					return;
				}
				if (or.equals( GameCanvas.strings[4] )) {
					forwardForm = loadSaveSlots();
					forwardForm.setListener(source);
					engine.addWidget(forwardForm);
					return;
				}
				if (or.equals( GameCanvas.strings[5] )) {
					buttonA = loadSaveSlots();
					buttonA.setListener(source);
					engine.addWidget(buttonA);
					return;
				}
				if (or.equals( GameCanvas.strings[6] )) {
					// levels past the unlocked ones are locked
					flags = new boolean[8];
					// Entries pendingFrames+1 through 7 are locked and show strings[31]. For
					// example, pendingFrames 2 leaves entries 0..2 open. If pendingFrames is above
					// 6, nothing is locked.
					for (int i = pendingFrames; i <= 6; i++) {
						flags[i + 1] = true;
					}
					String[] items = new String[8];
					for (int candidateY = 0; candidateY < items.length; candidateY++)
						items[candidateY] = flags[candidateY] ? GameCanvas.strings[31]
								: GameCanvas.strings[83 + candidateY];
					failPanel = new Panel((byte) 3, false);
					failPanel.setTitle(or);
					failPanel.setItems(items, 120, 50, 206, 231, 17, 4);
					failPanel.setCommand((byte) 0, true);
					failPanel.setListener(source);
					engine.addWidget(failPanel);
					return;
				}
				if (or.equals( GameCanvas.strings[7] )) {
					popup = new Panel((byte) 3, false);
					popup.setItems(optionLabels, 120, 50, 206, 231, 17, 4);
					popup.setToggles(engine.toggles);
					popup.setTitle(or);
					popup.setListener(source);
					engine.addWidget(popup);
					return;
				}
				if (or.equals( GameCanvas.strings[14] )) {
					configForm = new Panel((byte) 3, false);
					configForm.setTitle(or);
					configForm.setItems(hints, 120, 50, 206, 231, 17, 4);
					configForm.setListener(source);
					engine.addWidget(configForm);
					return;
				}
				if (or.equals( GameCanvas.strings[8] )) {
					// Item 0 uses strings[61], and item k uses strings[numbers[38 + k]]. Each item
					// ends with " k+1/20".
					String[] items = new String[20];
					for (int candidateY = 0; candidateY < items.length; candidateY++)
						items[candidateY] = GameCanvas.strings[candidateY == 0 ? 61 : GameCanvas.numbers[39 + candidateY - 1]]
								+ " " + (candidateY + 1) + "/" + 20;

					formMenu = new Panel((byte) 2, false);
					formMenu.setLabel(null, GameCanvas.strings[10], 190, 215);
					formMenu.setBounds(120, 58, 17);
					formMenu.setListener(source);
					dialog = formMenu.createOptions(items, 0);
					engine.addWidget(formMenu);
					return;
				}
				if (or.equals( GameCanvas.strings[9] )) {
					String tag = "n73";
					String template = GameCanvas.strings[0] + " " + GameCanvas.strings[1] + " "
							+ Midlet.app.getAppProperty("MIDlet-Version")
							+ "\n\n" + GameCanvas.strings[11] + "\n\n"
							+ tag + " " + engine.currentName;
					StringBuffer buffer = new StringBuffer(template);
					Panel aboutForm = new Panel((byte) 2, false);
					aboutForm.setTitle(or);
					aboutForm.setLabel(null, buffer.toString(), 190, 215);
					aboutForm.setBounds(120, 58, 17);
					aboutForm.setListener(source);
					engine.addWidget(aboutForm);
					return;
				}
				if (or.equals( GameCanvas.strings[35] )) {
					menuOpen = false;
					beginTurn(activePiece);
					engine.pushState(1);
					return;
				}
				if (or.equals( GameCanvas.strings[36] )) {
					fillGrid(boardState, 0);
					// lastState keeps the state in force before target mode 4 begins.
					lastState = state;
					state = 4;
					boardChanged = true;
					// findTargets must return at least one piece here, since the cursor is placed
					// on pieces[0] straight away.
					pieces = activePiece.findTargets(activePiece.tileX,
							activePiece.tileY, Unit.MODE_ANY);
					targetIndex = 0;
					dragging = true;
					animating = true;
					activePiece.markRangeAt(boardState, activePiece.tileX,
							activePiece.tileY);
					audio.play(pathTables[1]);
					setCursor(pieces[targetIndex].tileX,
							pieces[targetIndex].tileY);
					animating2 = true;
					animationDone = true;
					changed = true;
					engine.pushState(1);
					return;
				}
				if (or.equals(GameCanvas.strings[37])) {
					buildBoardUi();
					return;
				}
				if (or.equals(GameCanvas.strings[38])) {
					activePiece.die();
					resetBoard();
					cursorActor = findPieceAt(cursorCol2, cursorRow, Unit.MODE_ANY);
					state = 0;
					engine.pushState(1);
					return;
				}
				if (or.equals( GameCanvas.strings[39])) {
					resetSelection();
					engine.pushState(1);
					return;
				}
				if (or.equals( GameCanvas.strings[41])) {
					setCell((byte) 44, activePiece.tileX,
							activePiece.tileY);
					engine.addWidget(createDialog(null,
							GameCanvas.strings[50],
							288, 1000));
					engine.setPosition(3, 1);
					activePiece.die();
					state = 0;
					return;
				}
				if (or.equals( GameCanvas.strings[40])) {
					if (canAttack(activePiece)) {
						setPieceSide(activePiece.tileX, activePiece.tileY, colorTypes[activePiece.team]);
						engine.addWidget(createDialog(null,
								GameCanvas.strings[49],
								288, 1000));
						state = 7;
						engine.setPosition(3, 1);
						lastMoveTime = clock;
					}
					// The piece's die() runs whether or not canAttack allowed the capture.
					activePiece.die();
					return;
				}
				if (or.equals(GameCanvas.strings[42])) {
					state = 5;
					pieces = activePiece.findTargets(activePiece.tileX,
							activePiece.tileY, Unit.MODE_BUILDING);
					dragging = true;
					animating = true;
					activePiece.markRangeAt(boardState, activePiece.tileX,
							activePiece.tileY);
					animating2 = true;
					changed = true;
					engine.pushState(1);
					return;
				}
				if (or.equals( GameCanvas.strings[43] )) {
					byte[] result = findPattern(activePiece.tileX, activePiece.tileY);
					markCell((byte) (activePiece.tileX + result[0]),
							(byte) (activePiece.tileY + result[1]),
							result[0] == 0);
					lastMoveTime = clock;
					engine.pushState(1);
					activePiece.die();
					state = 0;
					return;
				}
				if (or.equals( GameCanvas.strings[45] )) {
					Panel info = new Panel((byte) 10, false);
					info.setTitle(GameCanvas.strings[45]);
					info.setBoard(206, 231, cellTypes,
							activeSprites);
					info.setBounds(120, 165, 3);
					info.setListener(source);
					engine.addWidget(info);
					return;
				}
				if (or.equals( GameCanvas.strings[46] )) {
					gameOverLabel.setCommand((byte) 0, false);
					gameOverLabel.setListener(source);
					engine.addWidget(gameOverLabel);
				}
				if (or.equals( GameCanvas.strings[47] )) {
					if (mode == 0) {
						buildPager();
					} else {
						gameOverLabel.setCommand((byte) 0, false);
						gameOverLabel.setListener(source);
						engine.addWidget(gameOverLabel);
					}
				}
				return;
			}
			// This point is reached only for the strings[numbers[72]] command or for an event from
			// creditsPanel. A creditsPanel row starts at level rid, and anything else starts at 0.
			engine.pushState(1);
			if (source == creditsPanel) {
				levelIndex = rid;
				creditsPanel = null;
			} else {
				levelIndex = 0;
			}
			newGame();
			return;
		}
	}

}
