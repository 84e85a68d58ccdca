import java.util.Vector;

/**
 * GameScreen - 游戏主屏幕
 *
 * 棋盘以 24x24 像素为一格
 */
public class GameScreen {

   public final GameCanvas engine;

   // 游戏状态
   private byte state;
   private byte lastState;
   public byte inputState;
   public byte mode;
   public int levelIndex;
   public long clock;
   private int pendingFrames;
   private int stepCount;
   private int tickCount;
   private int animFrame;
   private int offsetX;
   private int dragY;
   private boolean transitioning;
   private boolean boardChanged;
   private boolean hoverChanged;
   public boolean changed;
   private boolean animating;
   private boolean animating2;
   private boolean animationDone;
   private boolean dragging;
   private boolean menuOpen;
   private boolean cameraSettled;
   private int frameCounter;
   private long lastMoveTime;

   // 棋盘系统
   private static byte[][] pathTables;
   private static byte[][][] neighbourPatterns;
   public byte[][] boardState;
   public int boardRows;
   public int boardCols;
   public int cameraY;
   private Vector movePath;

   // 角色
   private Unit hoverPiece;
   private Unit activePiece;
   private Unit cursorActor;
   public Unit[] allPieces;
   public Unit[][] bricks;
   public int[] slotCounts;
   private Unit[] pieces;
   private int targetIndex;
   public Vector activeSprites;
   private Vector deadUnits;
   public byte[] colorTypes;
   public byte[] directions;

   // 游戏数据
   public byte currentPlayer;
   private int bonusScore;
   private int attackPhase;

   // 摄像机/视口
   private int viewWidth;
   public int cameraX;
   public int cursorRow;
   public int cursorCol2;
   private int viewHeight;

   // 行动系统
   private byte difficulty;
   public int messageStep;
   private Unit activeUnit;
   public int actionCount;
   public byte[] flags2;
   public Unit deathUnit;

   // 精灵
   public Sprite teamSprite;
   public Sprite[] gemSprites;
   private Sprite audio;
   public Sprite effectLayer;
   private Sprite background3;
   public Sprite board;
   private Sprite fadeOverlay;
   private Sprite dust;
   private Vector effectList;
   private Vector messages;
   public static int gateKey0 = 49076;
   public static int gateKey1 = 61445;
   public static int gateKey2 = 18228;
   public static int gateKey3 = 32768;
   public static int gateKey4 = 36520;
   public static int expectedTag5 = 30193;
   public static int gateKey6 = 30088;
   public static int expectedKey = 51084;
   public Unit dyingUnit;

   // UI
   public Panel mainMenu;
   public String[] labels;
   private Panel continueButton;
   private boolean autoScroll;
   private int attackStep;
   private long lastAutoSave;
   public Drawable[] playerUnits;
   public Drawable cursorSprite;
   public Drawable highlightSprite;

   /** 更新游戏逻辑 */
   public void update() throws Exception {
      // Nothing runs, not even the clock, unless gateKey2 matches ConfigTable.gateValues[2].
      if (gateKey2 != ConfigTable.gateValues[2]) {
         return;
      }
      // Each update advances the clock by 50, so every time threshold below is a count of updates.
      // For example, 150 is 3 updates, 300 is 6, 800 is 16 and 3000 is 60.
      clock += 50;

      if (this.inputState == 2) {
         updateTextScroll();
         return;
      }
      if (this.inputState == 0) {
         updateState();
         return;
      }

      updateTurn();

      if (this.engine.screenState != 1) return;

      if (this.state == 0) {
         this.fadeOverlay.update();
      }

      // 过场计时
      if (this.transitioning) {
         this.offsetX++;
         // The transition lasts 17 updates, with offsetX running from 0 through 16.
         if (this.offsetX > 16) {
            if (this.state == 8) {
               this.animStep = 1;
            } else if (this.state == 9) {
               if (this.mode == 0) {
                  this.bossAlive = true;
                  this.fadeOut = true;
                  this.bulletCount = 0;
               }
               this.frameCounter = 0;
               this.lastMoveTime = this.clock;
            }
            this.transitioning = false;
         }
         return;
      }

      // 处理普通效果
      if (this.bossAlive) {
         // While dragging2 is set, bulletCount ramps up to 16. After fadeOut it counts past 16
         // once and then clears fadeOut.
         if (this.transitionIn) {
            if (this.bulletCount < 16) {
               this.bulletCount++;
            }
         } else if (this.fadeOut) {
            this.bulletCount++;
            if (this.bulletCount > 16) {
               this.fadeOut = false;
            }
         }
      }

      if (this.dragging && this.reachInset > 0) {
         // Starting from the 12 set when the range is shown, this reaches 0 in 3 updates.
         this.reachInset -= 4;
         if (this.reachInset < 0) {
            this.reachInset = 0;
         }
      }

      if (this.autoScroll) {
         long elapsed = this.clock - this.lastAutoSave;
         if (elapsed >= 200) {
            this.audio.advanceFrame();
            this.lastAutoSave = this.clock;
         }
      }

      // 光标移动
      int targetPx = this.cursorCol2 * 24;
      int targetPy = this.cursorRow * 24;
      int curX = this.audio.x;
      int curY = this.audio.y;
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
      this.audio.setPosition(curX, curY);

      // 游戏逻辑循环
      if (this.state == 6) {
         // 回合开始处理
         if (this.attackPhase == 0) {
            // 进入行动
            this.attackPhase = 1;
            // Phase 1 returns after opening the dialog, so healing and terrain damage run on a
            // later update in state 6, which then returns to state 0.
            this.advanceTurn();
            String income;
            // The income amount is shown only when flags2 for the current player is 1; otherwise
            // "?" hides it.
            if (this.flags2[this.currentPlayer] == 1) {
               income = "" + this.bonusScore;
            } else {
               income = "?";
            }
            String title = this.engine.messageTexts[51];
            String msg = new StringBuffer().append(this.engine.messageTexts[52]).append(income).toString();
            Panel d = this.createDialog(title, msg, 288, 1500);
            this.engine.showDialog(d);
            return;
         } else {
            // 开始回复
            for (int i = this.activeSprites.size() - 1; i >= 0; i--) {
               Unit u = (Unit) this.activeSprites.elementAt(i);
               if (this.isAttackable(u, u.tileX, u.tileY)) {
                  // Healing is capped at 20 and at a full 100. Energy 90 gains 10 and energy 50
                  // gains 20. isAttackable already requires energy below 100, so the gain is at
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
               if (u.state != Unit.STATE_CAPTURED
                     && this.currentPlayer == u.team && this.cellStyle(u.tileX, u.tileY) == 5 && !u.hasAbility((short) 1024)) {
                  // The damage is clipped to the remaining energy, so energy never goes negative
                  // and the displayed number is the loss actually taken.
                  int dmg = GameCanvas.randomRange(35, 65);
                  if (dmg > u.energy) {
                     dmg = u.energy;
                  }
                  u.energy -= dmg;
                  this.showFloatingText(u, new StringBuffer().append("-").append(dmg).toString(), false);
                  if (u.energy <= 0) {
                     this.playDeathEffect(u);
                     u.state = Unit.STATE_CAPTURED;
                     if (this.deadUnits != null) {
                        this.deadUnits.removeElement(u);
                     }
                     // Structures are kept with spare = 3 instead of being removed.
                     if (!u.isStructure()) {
                        u.removeFromWorld();
                     } else {
                        u.spare = 3;
                     }
                  }
               }
            }
            this.attackPhase = 0;
            this.state = 0;
         }
      } else if (this.state == 7) {
         this.state = 0;
      } else if (this.state == 9) {
         if (!this.transitioning && this.frameCounter == 0) {
            // The intro waits for mode 1, 60 updates or any key. Setting frameCounter to 1 keeps
            // it from being shown twice.
            if (this.mode == 1 || this.clock - this.lastMoveTime >= 3000
                  || this.engine.isAnyKeyPressed()) {
               this.showIntro();
               this.frameCounter = 1;
               this.fadeOut = false;
            }
         }
      } else if (this.state == 8 || this.state == 11) {
         // 关卡结束处理
         if (this.animStep == 1 || (this.state == 11 && this.animStep != 2)) {
            this.levelIndex++;
            if (this.levelIndex > this.pendingFrames) {
               // The name index uses the old maxLevel, before it is raised just below.
               String name = this.engine.messageTexts[83 + this.pendingFrames + 1];
               String msg = new StringBuffer().append(this.engine.messageTexts[56]).append(name).append(this.engine.messageTexts[57]).toString();
               Panel d = this.createDialog(null, msg, 320, 3000);
               this.engine.showDialog(d);
               this.pendingFrames = this.levelIndex;
               // A failed save is ignored, but maxLevel is still raised in memory for this
               // session.
               try {
                  byte[] data = new byte[]{(byte) this.pendingFrames};
                  this.engine.writeRecord("settings", 1, data);
               } catch (Exception e) {
                  // 忽略存储错误
               }
            }
            this.animStep = 2;
         } else if (this.animStep == 0) {
            this.transitioning = true;
            this.offsetX = 0;
         } else if (this.animStep == 2) {
            if (this.state == 11) {
               this.showIntro();
               return;
            }
            // Past level 6 nothing is loaded and the state stays as it is.
            if (this.levelIndex <= 6) {
               this.loadLevel(this.levelIndex);
               this.resetState();
               this.state = 0;
            }
         }
      } else if (this.state == 10) {
         // 基本战
         if (this.attackStep == 0) {
            this.resolveAttack(this.defender, this.activePiece2);
         } else if (this.attackStep == 1) {
            if (this.clock - this.spawnStartTime >= 800) {
               this.setCursor(this.activePiece2.tileX, this.activePiece2.tileY);
               if (this.defender.canMoveTo(this.activePiece2.tileX, this.activePiece2.tileY)) {
                  this.resolveAttack(this.activePiece2, this.defender);
               } else {
                  this.resolveBattle();
               }
            }
         } else if (this.clock - this.spawnStartTime >= 800) {
            this.resolveBattle();
         }
      } else if (this.dyingUnit != null) {
         this.deathCountdown--;
         if (this.deathCountdown <= 0) {
            this.playDeathEffect(this.dyingUnit);
            this.setCell((byte) 27, this.dyingUnit.tileX, this.dyingUnit.tileY);
            this.dyingUnit = null;
         }
      } else if (this.deathUnit != null) {
         // A dying unit is removed 6 updates after deathStartTime.
         if (this.clock - this.deathStartTime >= 300) {
            this.spawnEffect(this.effectLayer, this.deathUnit.x, this.deathUnit.y, 0, 0, 1, 100);
            this.deathUnit.state = Unit.STATE_CAPTURED;
            if (!this.deathUnit.isStructure()) {
               this.deathUnit.removeFromWorld();
            } else {
               this.deathUnit.spare = 3;
            }
            this.deathUnit = null;
         }
      } else if (this.queue.size() > 0) {
         // Only the head of the queue is processed. The cursor moves first, then counting waits
         // until the view has settled on the unit's cell.
         Unit u = (Unit) this.queue.elementAt(0);
         if (this.messageStep == 0) {
            this.setCursor(u.tileX, u.tileY);
            this.messageStep = 1;
         } else if (this.isCellInView(u.tileX, u.tileY)) {
            if (this.messageStep == 1) {
               this.engine.playSound(4, 1);
            }
            // Steps 1 to 5 spawn dust rising 4 px per step, and the last puff lasts 1000. The unit
            // leaves the queue at step 20.
            if (this.messageStep <= 5) {
               int timer = 200;
               if (this.messageStep == 5) {
                  timer = 1000;
               }
               int ex = this.dust.width;
               int ax = u.x + (u.width - ex) / 2;
               int ay = u.y - this.messageStep * 4;
               // Keeps the dust inside the view horizontally and not above its top edge.
               if (ax < 0) {
                  ax = 0;
               } else if (ax + ex > this.viewWidth) {
                  ax = this.viewWidth - ex;
               }
               if (ay < 0) {
                  ay = 0;
               }
               this.spawnEffect(this.dust, ax, ay, 0, 0, 1, timer);
            }
            this.messageStep++;
            if (this.messageStep >= 20) {
               this.queue.removeElement(u);
               this.messageStep = 0;
            }
         }
      } else if (this.hoverPiece != null) {
         // The captured unit is replaced 8 updates after startSpawn by a type 10 unit for the team
         // stored in difficulty.
         if (this.clock - this.startTime >= 400) {
            this.hoverPiece.removeFromWorld();
            Unit nu = Unit.spawn((byte) 10, this.difficulty, this.hoverPiece.tileX, this.hoverPiece.tileY);
            nu.die();
            this.hoverPiece = null;
         }
      } else if (!this.finished) {
         if (this.state == 2) {
            if (this.activePiece.state != Unit.STATE_MOVING && this.cameraSettled) {
               this.handleSpriteTap(this.activePiece);
            }
         } else if (this.flags2[this.currentPlayer] == 0) {
            this.updateState2();
         } else if (this.isAutoPlayAllowed()) {
            // In this mode, key 0x400 is turned into the confirm key 0x10 once animationDone is
            // set.
            if (this.animationDone && this.engine.hasInput(0x400)) {
               this.engine.setKey(0x10);
               this.engine.consumeKey(0x400);
            }
            if (this.state != 4 && this.state != 5) {
               // 基本输入
               if (this.clock - this.frameTime >= 150 && this.audio.x % 24 == 0 && this.audio.y % 24 == 0) {
                  if (this.engine.isPressed(4) || this.engine.isHeld(4)) {
                     if (this.cursorCol2 > 0) {
                        this.cursorCol2--;
                     }
                     this.boardChanged = true;
                     this.frameTime = this.clock;
                  } else if (this.engine.isPressed(8) || this.engine.isHeld(8)) {
                     // cursorCol2 is bounded by rows and cursorRow by cols, matching
                     // boardState[cursorCol2][cursorRow].
                     if (this.cursorCol2 < this.boardRows - 1) {
                        this.cursorCol2++;
                     }
                     this.boardChanged = true;
                     this.frameTime = this.clock;
                  }

                  if (this.engine.isPressed(1) || this.engine.isHeld(1)) {
                     if (this.cursorRow > 0) {
                        this.cursorRow--;
                     }
                     this.boardChanged = true;
                     this.frameTime = this.clock;
                  } else if (this.engine.isPressed(2) || this.engine.isHeld(2)) {
                     if (this.cursorRow < this.boardCols - 1) {
                        this.cursorRow++;
                     }
                     this.boardChanged = true;
                     this.frameTime = this.clock;
                  }

                  if (this.boardChanged) {
                     if (this.state == 1) {
                        // The path is recomputed only for cells marked reachable in boardState.
                        // Otherwise the previous movePath stays.
                        if (this.boardState[this.cursorCol2][this.cursorRow] > 0) {
                           this.movePath = this.activePiece.findPath(this.activePiece.tileX, this.activePiece.tileY, this.cursorCol2, this.cursorRow);
                        }
                     } else {
                        this.cursorActor = this.findPieceAt(this.cursorCol2, this.cursorRow, Unit.MODE_ANY);
                     }
                     this.hoverChanged = true;
                  }
                  this.boardChanged = false;
               }

               // 信息键
               if ((this.state == 1 || this.state == 0) && this.engine.isPressed(256)) {
                  Unit u = this.findPieceAt(this.cursorCol2, this.cursorRow, Unit.MODE_ANY);
                  if (u != null) {
                     Panel dlg = new Panel((byte) 12, true);
                     dlg.width = 288;
                     Panel inner = new Panel((byte) 7, true);
                     dlg.addChild(inner, 0, 0, 0);
                     Panel content = new Panel((byte) 6, true);
                     content.centered = true;
                     String name = this.engine.messageTexts[111 + u.type];
                     // Bits 2 and 1 of flags add their notes above the unit name, with a separator
                     // line in between.
                     if (u.flags != 0) {
                        StringBuffer sb = new StringBuffer(this.engine.messageTexts[80]);
                        if ((u.flags & 2) != 0) {
                           sb.append('\n').append(this.engine.messageTexts[82]);
                        }
                        if ((u.flags & 1) != 0) {
                           sb.append('\n').append(this.engine.messageTexts[81]);
                        }
                        sb.append("\n-----------\n");
                        name = new StringBuffer().append(sb.toString()).append(name).toString();
                     }
                     content.wrapText = true;
                     content.setText(name, 180);
                     dlg.addChild(content, 0, 108, 0);
                     dlg.modal = true;
                     dlg.show();
                     this.engine.showDialog(dlg);
                  }
                  this.engine.consumeKey(256);
               }

               // 确认键
               if (this.state == 1) {
                  if (this.engine.isPressed(16) && this.activePiece != null) {
                     Unit u = this.findPieceAt(this.cursorCol2, this.cursorRow, Unit.MODE_ANY);
                     // A move is allowed only to a marked cell that is empty or holds the moving
                     // piece itself. animFrame and dragY keep the origin tile.
                     if (this.boardState[this.cursorCol2][this.cursorRow] > 0
                           && (u == null || u == this.activePiece)) {
                        this.animFrame = this.activePiece.tileX;
                        this.dragY = this.activePiece.tileY;
                        this.activePiece.moveTo(this.cursorCol2, this.cursorRow, true);
                        this.activeUnit = this.activePiece;
                        this.autoScroll = false;
                        this.dragging = false;
                        this.movePath = null;
                        this.mainMenu = null;
                        this.animating2 = false;
                        this.animationDone = false;
                        this.changed = true;
                        this.state = 2;
                        this.engine.playSound(5, 1);
                     }
                     this.engine.consumeKey(16);
                  }
               } else if (this.state == 0) {
                  // 地图选择
                  if (this.engine.isPressed(512)) {
                     // 跳到下一个单位
                     Unit u = this.allPieces[this.currentPlayer];
                     if (this.cursorActor != null && this.cursorActor.type == 9) {
                        // Cycles through the player's slots; slotCounts[currentPlayer] must not be
                        // zero here.
                        int idx = (this.cursorActor.slotIndex + 1) % this.slotCounts[this.currentPlayer];
                        u = this.bricks[this.currentPlayer][idx];
                     }
                     if (u != null && u.state != Unit.STATE_CAPTURED) {
                        this.setCursor(u.tileX, u.tileY);
                        // Adding 12 aims at the centre of the 24 px cell.
                        this.centerView(u.x + 12, u.y + 12);
                     }
                  } else if (this.engine.isPressed(32)) {
                     // 显示或隐藏移动范围
                     if (this.animating) {
                        this.fillGrid(this.boardState, 0);
                        this.dragging = false;
                        this.animating = false;
                     } else {
                        this.activePiece = this.findPieceAt(this.cursorCol2, this.cursorRow, Unit.MODE_ANY);
                        if (this.activePiece != null) {
                           this.fillGrid(this.boardState, 0);
                           this.activePiece.markRange(this.boardState);
                           this.animating = true;
                           this.dragging = true;
                           this.reachInset = 12;
                        }
                     }
                     this.engine.consumeKey(32);
                  } else if (this.engine.isPressed(16) || this.engine.isPressed(1024)) {
                     this.activePiece = this.findPieceAt(this.cursorCol2, this.cursorRow, Unit.MODE_ANY);
                     if (this.activePiece != null && this.activePiece.state == Unit.STATE_READY
                           && this.activePiece.team == this.currentPlayer) {
                        byte[] actions = this.collectActions(this.activePiece, (byte) 1);
                        // With a single action the menu is skipped and the move starts directly.
                        if (actions.length > 1) {
                           this.buildMenu(actions);
                           this.engine.playSound(6, 1);
                        } else {
                           this.menuOpen = false;
                           this.beginTurn(this.activePiece);
                        }
                     } else if (this.cellStyle(this.cursorCol2, this.cursorRow) >= 10
                           && this.isSideAt(this.cursorCol2, this.cursorRow, this.currentPlayer)) {
                        this.buildMenu(new byte[]{0});
                        this.engine.playSound(6, 1);
                     } else {
                        // 系统菜单
                        this.activePiece = null;
                        this.mainMenu = new Panel((byte) 3, true);
                        this.mainMenu.setItems(this.labels, 221, 28, -1, 288, 24, 1);
                        this.mainMenu.selectedIndex = 0;
                        this.mainMenu.show();
                        this.engine.showDialog(this.mainMenu);
                        this.engine.playSound(6, 1);
                     }
                     this.engine.resetKeys();
                  }
               }
            } else {
               // 选择目标
               if (this.engine.isPressed(4) || this.engine.isPressed(1)) {
                  // Target selection wraps in both directions, and targets must not be empty for
                  // the lookup just below.
                  this.targetIndex--;
                  if (this.targetIndex < 0) {
                     this.targetIndex = this.pieces.length - 1;
                  }
                  this.engine.consumeKey(4);
                  this.engine.consumeKey(1);
                  this.boardChanged = true;
               } else if (this.engine.isPressed(8) || this.engine.isPressed(2)) {
                  this.targetIndex++;
                  if (this.targetIndex >= this.pieces.length) {
                     this.targetIndex = 0;
                  }
                  this.engine.consumeKey(8);
                  this.engine.consumeKey(2);
                  this.boardChanged = true;
               }
               this.setCursor(this.pieces[this.targetIndex].tileX, this.pieces[this.targetIndex].tileY);
               if (this.boardChanged) {
                  this.cursorActor = this.findPieceAt(this.cursorCol2, this.cursorRow, Unit.MODE_ANY);
                  this.hoverChanged = true;
               }
               if (this.engine.isPressed(16)) {
                  if (this.state == 4) {
                     this.onActorTouch(this.activePiece, this.pieces[this.targetIndex]);
                  } else if (this.state == 5) {
                     this.startSpawn(this.pieces[this.targetIndex], this.currentPlayer);
                     this.activePiece.die();
                     this.state = 0;
                  }
                  this.mainMenu = null;
                  this.dragging = false;
                  this.animating = false;
                  this.animating2 = false;
                  this.animationDone = false;
                  this.changed = true;
                  this.engine.resetKeys();
               }
               this.boardChanged = false;
            }
         }
      }

      // 动画
      int count = this.activeSprites.size();
      for (int i = 0; i < count; i++) {
         ((Unit) this.activeSprites.elementAt(i)).update();
      }

      // Tile animation advances every 6 updates, cycling animFrames into blocks[animSlot].
      if (this.clock - this.lastAttackTime >= 300) {
         this.animFrame3 = (this.animFrame3 + 1) % this.animFrames.length;
         this.tileDrawables[this.animSlot] = this.animFrames[this.animFrame3];
         this.lastAttackTime = this.clock;
      }

      this.updateCamera();

      // 取消键
      if (this.animating2 && this.engine.isPressed(2048)) {
         if (this.state == 1) {
            this.state = 0;
            this.fillGrid(this.boardState, 0);
            this.movePath = null;
            this.audio.setFrameData(pathTables[0]);
            this.setCursor(this.activePiece.tileX, this.activePiece.tileY);
            this.activePiece = null;
         } else if (this.state == 4 || this.state == 5) {
            this.state = this.lastState;
            this.fillGrid(this.boardState, 0);
            this.audio.setFrameData(pathTables[0]);
            this.setCursor(this.activePiece.tileX, this.activePiece.tileY);
            this.engine.showDialog(this.mainMenu);
         }
         this.dragging = false;
         this.animating = false;
         this.engine.consumeKey(2048);
         this.animating2 = false;
         this.animationDone = false;
         this.changed = true;
      }

      // 效果精灵
      for (int i = this.effectList.size() - 1; i >= 0; i--) {
         Sprite spr = (Sprite) this.effectList.elementAt(i);
         spr.update();
         if (!spr.alive) {
            this.effectList.removeElement(spr);
         }
      }

      // Queued messages join effectList after this pass, so their first update happens on the next
      // call.
      int mc = this.messages.size();
      for (int i = 0; i < mc; i++) {
         this.effectList.addElement(this.messages.elementAt(i));
      }
      this.messages.removeAllElements();
   }

   /**
    * Used for healing. The unit must not be captured, must be below 100 energy, must belong to the
    * current player and must stand on a cell of style 10 or 11 that belongs to directions[team].
    * Each style accepts only the unit types listed, and every other style gives false.
    */
   private boolean isAttackable(Unit u, int col, int row) {
      if (expectedTag5 != ConfigTable.gateValues[5]) {
         return false;
      }
      if (u.state != Unit.STATE_CAPTURED && u.energy < 100) {
         if (this.currentPlayer == u.team) {
            byte t = u.type;
            byte style = this.cellStyle(col, row);
            if (style == 11) {
               if (!this.belongsTo(col, row, this.directions[u.team])) {
                  return false;
               } else {
                  return t == 9 || t == 3 || t == 2 || t == 5 || t == 7;
               }
            } else if (style == 10) {
               if (!this.belongsTo(col, row, this.directions[u.team])) {
                  return false;
               } else {
                  return t == 0 || t == 1 || t == 8 || t == 6 || t == 10;
               }
            }
         }
      }
      return false;
   }

   private long frameTime;
   private long spawnStartTime;
   private Vector queue;
   private boolean finished;
   private int animStep;
   private Unit defender;
   private boolean bossAlive;
   private int bulletCount;
   private boolean fadeOut;
   private boolean transitionIn;
   private int reachInset;
   private int animFrame3;
   private int animSlot;
   private Drawable[] tileDrawables;
   private Drawable[] animFrames;
   private long lastAttackTime;

   private void resolveAttack(Unit attacker, Unit target) {
      if (gateKey4 != ConfigTable.gateValues[4]) {
         return;
      }
      // The damage that target.attack returns is shown above attacker, clamped to the view.
      int dmg = target.attack(attacker);
      target.updateFacing(attacker.tileX, attacker.tileY);
      attacker.startShake(400);
      this.engine.playSound(1, 1);
      this.spawnEffect(this.board, attacker.x, attacker.y, 0, 0, 2, 50);
      this.showFloatingText(attacker, new StringBuffer().append("-").append(dmg).toString(), true);
      this.spawnStartTime = this.clock;
      attackStep++;
   }

   private void showFloatingText(Unit actor, String text, boolean clamp) {
      if (gateKey0 != ConfigTable.gateValues[0]) {
         return;
      }
      Sprite t = Sprite.createText(text, 0, -5);
      // The text is centred on the actor and, when clamp is set, kept within 0..viewWidth. With
      // viewWidth 240, a text width of 40 and cx 230, cx becomes 220.
      int cx = actor.x + actor.width / 2;
      if (clamp) {
         if (cx + t.width / 2 > this.viewWidth) {
            cx = this.viewWidth - t.width / 2;
         } else if (cx - t.width / 2 < 0) {
            cx = t.width / 2;
         }
      }
      t.setPosition(cx, actor.y + actor.height);
      this.effectList.addElement(t);
   }

   private void playDeathEffect(Unit u) {
      if (gateKey2 != ConfigTable.gateValues[2]) {
         return;
      }
      // Aligns the effect's bottom with the bottom of the unit's 24 px cell.
      this.spawnEffect(this.effectLayer, u.x, u.y + 24 - this.effectLayer.height, 0, 0, 1, 100);
   }

   private void placeUnit(byte col, byte row, byte type) {
      if (gateKey1 != ConfigTable.gateValues[1]) {
         return;
      }
      this.spawnEffect(this.effectLayer, col * 24, row * 24, 0, 0, 1, 100);
      this.setCell(type, col, row);
      this.logMove(col, row, type);
      this.engine.playSound(1, 1);
      this.setDelay(5);
      this.actionCount++;
   }

   private void startSpawn(Unit u, byte spawnType) {
      if (gateKey2 != ConfigTable.gateValues[2]) {
         return;
      }
      this.hoverPiece = u;
      this.difficulty = spawnType;
      this.spawnEffect(this.background3, u.x - 6, u.y - 6, 1, 1, 3, 50);
      this.spawnEffect(this.background3, u.x + 6, u.y - 6, -1, 1, 3, 50);
      this.spawnEffect(this.background3, u.x - 6, u.y + 6, 1, -1, 3, 50);
      this.spawnEffect(this.background3, u.x + 6, u.y + 6, -1, -1, 3, 50);
      this.startTime = this.clock;
   }

   private void updateCamera() {
      if (expectedKey != ConfigTable.gateValues[7]) {
         return;
      }
      if (this.activeUnit == null) {
         // The camera follows the centre of the cursor marker unless a unit is moving.
         this.moveTowardTarget(this.audio.x + 12, this.audio.y + 12);
      } else {
         this.moveTowardTarget(this.activeUnit.x + 12, this.activeUnit.y + 12);
      }
   }

   private long startTime;
   private int deathCountdown;
   private long deathStartTime;

   private Unit activePiece2;

   private boolean isViewAligned(int x, int y) {
      if (gateKey4 != ConfigTable.gateValues[4]) {
         return false;
      }
      // cursorCol and cellCount hold the view offsets last set by centerView.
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
      // viewWidth, 0]. With viewWidth 480, px 420 gives -300, clamped to -240. A narrower board is
      // centred: viewWidth 192 gives 24.
      if (this.viewWidth > 240) {
         result = 120 - px;
         if (result > 0) {
            result = 0;
         } else if (result < 240 - this.viewWidth) {
            result = 240 - this.viewWidth;
         }
      } else {
         result = (240 - this.viewWidth) / 2;
      }
      return result;
   }

   private int clampViewY(int py) {
      if (gateKey3 != ConfigTable.gateValues[3]) {
         return 0;
      }
      int result;
      // This is the same rule as clampViewX, using a 288 px screen height and a half height of
      // 144.
      if (this.viewHeight > 288) {
         result = 144 - py;
         if (result > 0) {
            result = 0;
         } else if (result < 288 - this.viewHeight) {
            result = 288 - this.viewHeight;
         }
      } else {
         result = (288 - this.viewHeight) / 2;
      }
      return result;
   }

   private void centerView(int px, int py) {
      if (gateKey2 != ConfigTable.gateValues[2]) {
         return;
      }
      this.cameraX = this.clampViewX(px);
      this.cameraY = this.clampViewY(py);
   }

   private void centerOnCell(int col, int row) {
      if (gateKey6 != ConfigTable.gateValues[6]) {
         return;
      }
      // Adding 12 targets the centre of the cell.
      this.centerView(col * 24 + 12, row * 24 + 12);
   }
}
