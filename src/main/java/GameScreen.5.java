import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    public final GameCanvas engine;
    public Sprite teamSprite;
    private int pendingFrames;
    private int secondSlot;
    public byte mode;
    public Sprite frameArrowSprite;
    public Drawable highlightSprite;
    public Drawable[] buttons;
    private long lastAutoSave;
    public Sprite[] gemSprites;
    private static byte[][][] neighbourPatterns;
    public Drawable[] itemDefs;
    private int viewWidth;
    private int viewHeight;
    /**
     * Screen offset of the map's top-left corner. Column c is drawn at c*24 + cameraX, so
     * scrolling right makes this negative.
     */
    public int cameraX;
    public int cameraY;
    public int boardCols;
    private Drawable markerDrawable;
    private Drawable[] tileDrawables;
    private Sprite audio;
    private Sprite arrowFrame;
    public Sprite iconSprite;
    public Sprite heart;
    public Sprite effectLayer;
    private Sprite statusSprite;
    public int cursorCol2;
    public int cursorRow;
    public byte[][] cellTypes;
    private byte state;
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
    public byte[] colorTypes;
    public byte currentPlayer;
    private short checksum;
    public int[] bestScores;
    public byte[] flags2;
    private Vector effectList;
    private boolean animating2;
    private boolean animationDone;
    public byte inputState;
    private int anim9;
    private boolean transitioning;
    private int offsetX;
    private Unit activePiece2;
    private int animFrame3;
    private boolean restoring;
    private Panel widget;
    private Unit cursorActor;
    public Sprite statIconSprite;
    public Sprite hudIconSprite;
    private Sprite fadeOverlay;
    private Sprite reachSprite;
    private int bulletCount;
    private boolean transitionIn;
    private boolean fadeOut;
    public boolean changed;
    private boolean hoverChanged;
    private int loadProgress;
    private int scrollSpeed;
    private boolean cameraSettled;
    private int reachInset;
    private int textScrollY;
    private int visibleLines;
    private int firstLine;
    private String[] textLines;
    private boolean textFinished;
    private byte previousScreenMode;
    private int animStep;
    private String[] fixedTexts;
    public int loadingDrawCount = -1;
    public Image splashImage;
    private boolean showSkipIcon;
    public Drawable barSideDrawable;
    public Drawable barCenterDrawable;
    public Drawable forecastLabel;
    public Drawable textCornerDrawable;
    /**
     * Every method returns at once, with no drawing or state change and with 0 or null for methods
     * that return a value, unless its key here equals the entry at the same index of
     * ConfigTable.gateKeys.
     */
    public static int gateKey0 = 0xBFB4;
    public static int gateKey1 = 61445;
    public static int gateKey2 = 18228;
    public static int gateKey3 = 32768;
    public static int gateKey4 = 36520;
    public static int gateKey5 = 30193;
    public static int gateKey6 = 30088;
    public static int gateKey7 = 51084;

    // Moves the camera halfway toward the clamped target, limited by scrollSpeed per step.
    private void moveTowardTarget(int targetX, int targetY) {
        if (GameScreen.gateKey4 != ConfigTable.gateKeys[4]) {
            return;
        }
        // This is cleared whenever either axis still has distance left, so true means both axes
        // were already at the clamped target on this call.
        cameraSettled = true;
        int newX = clampViewX(targetX);
        int diffX = newX - cameraX;
        int newY = clampViewY(targetY);
        int diffY = newY - cameraY;
        if (diffX != 0) {
            // Java division truncates toward zero, so a distance of 1 or -1 halves to 0. The
            // forced minimum of 1 stops the camera from stalling one pixel short. A distance of 50
            // with scrollSpeed 8 halves to 25 and is capped at 8.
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
        cursorCol2 = blockX;
        cursorRow = blockY;
        // Tiles are 24 pixels square, so the cursor sprite sits at map pixel coordinates.
        audio.setPosition(24*blockX, 24*blockY);
        // The hovered unit is refreshed on every cursor move. MODE_ANY never returns a captured
        // unit.
        cursorActor = findPieceAt(cursorCol2, cursorRow, Unit.MODE_ANY);
        hoverChanged = true;
    }

    // Draws the visible tiles, owner tints on buildings and the reach overlay.
    public void drawMap(Graphics graphics) {
        if (GameScreen.gateKey2 != ConfigTable.gateKeys[2]) {
            return;
        }
        // With cameraX -50, this gives firstCol 2 and lastCol 12, and startX is -50 % 24 = -2,
        // which is where column 2 lands (2*24 - 50).
        int firstCol = -cameraX / 24;
        int firstRow = -cameraY / 24;
        // A positive cameraY means the map is offset downward in the view. The division then gives
        // 0 or less, so the first row is clamped to 0 and drawing starts at cameraY.
        if (firstRow < 0) {
            firstRow = 0;
        }
        int lastCol = (240 - cameraX - 1) / 24;
        int lastRow = (288 - cameraY - 1) / 24;
        // Only the last row is clamped to the map; the 288-pixel map view lies above the 32-pixel
        // HUD band.
        if (lastRow >= boardCols) {
            lastRow = boardCols - 1;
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
        int frame = animating ? 1 : 0;
        for (int row = firstRow; row <= lastRow; row++) {
            int x = startX;
            for (int col = firstCol; col <= lastCol; col++) {
                tileDrawables[getCellType(col, row)].draw(graphics, x, y);
                if (cellTypes[col][row] < 0) {
                    gemSprites[11].paint(graphics, x, y);
                }
                // Tiles of 44 and above can carry an owner. Owner 0 draws nothing, and owners from
                // 1 up pick palette entries from 8 up.
                if (cellTypes[col][row] >= 44) {
                    byte owner = getBoardSide(col, row);
                    if (owner > 0) {
                        GameCanvas.drawTint(graphics, x, y, 24, 100, GameCanvas.palette[8 + owner - 1]);
                        fadeOverlay.paint(graphics, x + 16, y + 1);
                    }
                }
                if (dragging && boardState[col][row] > 0) {
                    // The clip is shrunk so the overlay shows inset from the tile edge, then
                    // restored to the full 240x288 map view for the following tiles.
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
        GameCanvas.drawString(graphics, GameCanvas.texts[33], 120, (320 - GameCanvas.font.getHeight()) / 2, 17);
    }

    // Interpolates each RGB channel from one colour to another by step/steps.
    public static int blendColor(int from, int to, int step, int steps) {
        if (GameScreen.gateKey6 != ConfigTable.gateKeys[6]) {
            return 0;
        }
        // The endpoints are returned exactly. A steps of 0 is only safe when step is also 0; any
        // other step divides by zero.
        if (step == 0) {
            return from;
        }
        if (step == steps) {
            return to;
        }
        int red = from & 0xff0000;
        int green = from & 0xff00;
        int blue = from & 0xff;
        // Each channel is kept in its own byte position, and the mask drops bits that spill into
        // the channel below. For example, from 0x000000 to 0xFF0000 at step 1 of 2 gives 0x7F8000,
        // which is masked to 0x7F0000. The red difference can reach 0xFF0000, so a step above 128
        // overflows int.
        return (((to & 0xff0000) - red) * step / steps & 0xff0000) + red | (((to & 0xff00) - green) * step / steps & 0xff00) + green
                | ((to & 0xff) - blue) * step / steps + blue;
    }

    private void startTextScroll(int textIndex) {
        if (GameScreen.gateKey5 != ConfigTable.gateKeys[5]) {
            return;
        }
        // The current mode is saved here so updateTextScroll can return to it when the text
        // finishes.
        previousScreenMode = inputState;
        offsetX = 16;
        visibleLines = 320 / GameCanvas.fontHeight;
        String text;
        if (textIndex < 0) {
            text = fixedTexts[1];
        } else {
            text = GameCanvas.texts[142 + textIndex];
        }
        textLines = engine.wrapText(text, 212);
        textScrollY = 287 - GameCanvas.fontHeight;
        firstLine = 0;
        textFinished = false;
        // Pending keys are cleared so an earlier press of key 1024 cannot end the text on the
        // first update.
        engine.clearKeys();
        inputState = 2;
    }

    public void updateTextScroll() {
        if (GameScreen.gateKey2 != ConfigTable.gateKeys[2]) {
            return;
        }
        if (textFinished) {
            offsetX = 0;
            inputState = previousScreenMode;
            textLines = null;
            return;
        }
        textScrollY--;
        if (textScrollY < 10) {
            // When the top line passes y 10 it is dropped, and y moves down one line spacing while
            // keeping the sub-line offset. With spacing 14, y 9 becomes 23.
            textScrollY = 10 + Panel.lineSpacing - (10 - textScrollY);
            firstLine++;
        }
        // Scrolling ends when every line has been dropped or key 1024 is pressed. The mode is
        // restored only on the next call, so one more frame is drawn without the skip icon.
        if (firstLine >= textLines.length || engine.isKeyPressed(1024)) {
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
        // A line is drawn only while its top stays above the frame's bottom margin, so partly
        // scrolled-in lines never cross the softkey bar.
        for (; line < firstLine + visibleLines && line < textLines.length && y < 287 - Panel.lineSpacing; y += Panel.lineSpacing, line++) {
            GameCanvas.drawString(graphics, textLines[line], 120, y + 2, 17);
        }
        textCornerDrawable.drawAnchored(graphics, 240, 0, 24);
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
        // Arrow 0 goes at the frame's bottom right and arrow 1 at its top left. Any other value
        // draws no arrow.
        if (arrow == 0) {
            frameArrowSprite.paintFrame(graphics, arrow, 237, y + height, 40);
        } else if (arrow == 1) {
            frameArrowSprite.paintFrame(graphics, arrow, 3, y, 20);
        }
    }

    public void drawSoftkeyBar(Graphics graphics) {
        if (GameScreen.gateKey7 != ConfigTable.gateKeys[7]) {
            return;
        }
        barSideDrawable.drawAnchored(graphics, -52, 320, 36);
        barSideDrawable.drawAnchored(graphics, 188, 320, 36);
        barCenterDrawable.drawAnchored(graphics, 120, 319, 33);
    }

    public void paint(Graphics graphics) {
        if (GameScreen.gateKey1 != ConfigTable.gateKeys[1]) {
            return;
        }
        if (inputState == 3) {
            // The splash is drawn only on the pass where loadingDrawCount is 0. After that only
            // the progress bar is repainted over it.
            if (loadingDrawCount == 0) {
                drawSplash(graphics);
                loadingDrawCount++;
            }
            graphics.setColor(16777215);
            // The bar is 138 pixels wide at 100 percent, so a loadProgress of 50 draws 69 pixels.
            graphics.fillRect(51, 144, loadProgress * 138 / 100, 3);
            return;
        }
        // The text scroll and the wait message take priority over fading and every game phase.
        if (inputState == 2) {
            drawTextScroll(graphics);
            return;
        }
        if (restoring) {
            drawWaitMessage(graphics);
            return;
        }
        if (transitioning) {
            // At a fadeStep of 16 or more the screen is fully dark. Phases 8 and 9 show plain
            // black there instead of the wait message.
            if (offsetX >= 16) {
                if (state != 9 && state != 8) {
                    drawWaitMessage(graphics);
                    return;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                return;
            }
            drawTransition(graphics, offsetX, 0);
            return;
        }
        if (inputState == 0) {
            if (anim9 == 0) {
                drawSplash(graphics);
                int iconX = 22;
                int iconY = 308;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(1122850);
                graphics.fillRoundRect(iconX - 7, iconY - 7, 15, 15, 1, 1);
                if (showSkipIcon) {
                    iconSprite.paintFrame(graphics, 2, iconX, iconY, 3);
                }
            }
        } else {
            if (state == 12) {
                return;
            }
            if (state == 11) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            } else if (state == 8 && animStep >= 1) {
                drawWaitMessage(graphics);
            } else if (state == 9 && !transitioning) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (mode == 0) {
                    graphics.setColor(16763904);
                    int textY = 160 - GameCanvas.font.getHeight() / 2;
                    GameCanvas.drawString(graphics, GameCanvas.texts[32], 120, textY, 17);
                }
            } else {
                graphics.setClip(0, 0, 240, 288);
                if (viewWidth < 240 || viewHeight < 288) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 288);
                }
                drawMap(graphics);
                int size = activeSprites.size();
                // Bodies are drawn in a separate pass before overlays, so no body covers another
                // unit's overlay. The selected unit is skipped in both passes and drawn last,
                // above the path.
                for (int index = size - 1; index >= 0; index--) {
                    Unit unit = (Unit) activeSprites.elementAt(index);
                    if (unit.state == Unit.STATE_CAPTURED) {
                        markerDrawable.draw(graphics, cameraX + unit.pixelX, cameraY + unit.pixelY);
                    } else if (unit != activePiece) {
                        unit.drawBody(graphics, cameraX, cameraY);
                    }
                }
                for (int index = size - 1; index >= 0; index--) {
                    Unit unit = (Unit) activeSprites.elementAt(index);
                    if (unit.state != Unit.STATE_CAPTURED && unit != activePiece) {
                        unit.drawOverlay(graphics, cameraX, cameraY);
                    }
                }
                if (movePath != null) {
                    // Each step draws a yellow segment toward its neighbours on the path.
                    graphics.setColor(16776960);
                    // A half segment runs from 2 pixels short of the centre to the tile edge, so
                    // the halves of adjacent nodes meet and overlap at each centre. Nodes that are
                    // not orthogonal neighbours leave a gap.
                    int segment = 14;
                    int margin = 24 - segment;
                    int steps = movePath.size();
                    for (int step = 0; step < steps; step++) {
                        // Each path node holds its column at index 0 and its row at index 1.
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
                            arrowFrame.paintAt(graphics, centerX, centerY, 3);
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
                if (activePiece != null) {
                    activePiece.drawBody(graphics, cameraX, cameraY);
                    activePiece.drawOverlay(graphics, cameraX, cameraY);
                }
                if (autoScroll) {
                    audio.paintAt(graphics, cameraX + 12, cameraY + 12, 3);
                }
                int effectCount = effectList.size();
                for (int index = 0; index < effectCount; index++) {
                    Sprite effect = (Sprite) effectList.elementAt(index);
                    effect.paint(graphics, cameraX, cameraY + effect.offsetY);
                }
                drawHud(graphics);
                // The forecast panel is hidden while the target is disabled.
                if (state == 4 && pieces[targetIndex].state != Unit.STATE_DISABLED) {
                    int panelY = 0;
                    // When the cursor row's map y is at most 120, the panel moves to just above
                    // the HUD so it does not cover the upper rows.
                    if (cursorRow * 24 <= 120) {
                        panelY = 288 - iconSprite.frameHeight - 24 + 2;
                    }
                    drawBattleForecast(graphics, activePiece, pieces[targetIndex], panelY);
                }
            }
        }
        // The transition is drawn over everything else, and the HUD is marked for redrawing once
        // it ends.
        if (transitionIn || fadeOut) {
            drawTransition(graphics, bulletCount, transitionIn ? 0 : 1);
            changed = true;
        }
    }

    public void drawSplash(Graphics graphics) {
        if (GameScreen.gateKey6 != ConfigTable.gateKeys[6]) {
            return;
        }
        // Any exception while drawing is swallowed, leaving the frame as already painted.
        try {
            if (splashImage != null) {
                // Anchor 3 is HCENTER|VCENTER, which centres the image on the 240x320 screen.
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
        // The two overlapping rects cut the corners by one pixel, and the next pair by a further
        // pixel.
        graphics.fillRect(x + 1, y + 2, width - 2, height - 4);
        graphics.fillRect(x + 2, y + 1, width - 4, height - 2);
        graphics.setColor(1122850);
        graphics.fillRect(x + 2, y + 3, width - 4, height - 6);
        graphics.fillRect(x + 3, y + 2, width - 6, height - 4);
        graphics.setColor(stripeColor);
        // Stripes fall on every second pixel row inside a 3-pixel border. A height of 32 gives 13
        // stripes.
        for (int lineY = y + 3; lineY < y + height - 3; lineY += 2) {
            graphics.fillRect(x + 3, lineY, width - 6, 1);
        }
    }

    public void drawBox(Graphics graphics, int x, int y, int width, int height) {
        if (GameScreen.gateKey5 != ConfigTable.gateKeys[5]) {
            return;
        }
        for (int layer = 0; layer < 3; layer++) {
            int inset = layer + 1;
            graphics.setColor(GameCanvas.palette[12 + layer]);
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
        changed = false;
        drawPanel(graphics, 0, top, 209, 32, 2241331);
        drawPanel(graphics, 208, top, 32, 32, 2241331);
        drawPanel(graphics, 0, top + 32 - 15, 15, 15, 2241331);
        drawPanel(graphics, 194, top + 32 - 15, 15, 15, 2241331);
        // teamColors is 1-based, while the sprite frames start at 0.
        teamSprite.paintFrame(graphics, colorTypes[currentPlayer] - 1, 201, top + 8 + 1, 3);
        int textY = 304;
        if (mode == 1) {
            // This is the team's unit count minus countUnits(10, -1, team), shown against
            // unitLimit.
            String count = new StringBuffer().append(countPieces(-1, -1, currentPlayer) - countPieces(10, -1, currentPlayer)).append("/").append(secondSlot)
                    .toString();
            int countX = 185;
            GameCanvas.drawString(graphics, count, countX, textY, 10);
            int iconX = countX - (GameCanvas.stringWidth(count) + 1);
            hudIconSprite.paintFrame(graphics, 0, iconX, textY, 10);
        }
        hudIconSprite.paintFrame(graphics, 1, 23, textY, 6);
        // Funds are shown only for teams whose teamControl is 1. Every other team shows "---".
        String funds = flags2[currentPlayer] == 1 ? new StringBuffer().append("").append(bestScores[currentPlayer]).toString() : "---";
        GameCanvas.drawString(graphics, funds, 23 + hudIconSprite.frameWidth + 1, textY, 6);
        graphics.setClip(0, 0, 240, 320);
        // Softkey icons are drawn only on the player's own turn.
        if (isAutoPlayAllowed()) {
            if (animating2) {
                drawSoftkeyIcon(graphics, 2048, 1, true);
            }
            if (animationDone) {
                drawSoftkeyIcon(graphics, 1024, 0, true);
            }
            if (inputState == 1 && (flags2[currentPlayer] == 0 || state == 0) && state != 9) {
                drawSoftkeyIcon(graphics, 1024, 3, true);
            }
        }
        int tileX = 212;
        int tileY = top + 4;
        tileDrawables[getCellType(cursorCol2, cursorRow)].draw(graphics, tileX, tileY);
        GameCanvas.drawSmallString(graphics, new StringBuffer().append(".").append(GameCanvas.dataTable[62 + cellStyle(cursorCol2, cursorRow)]).toString(), tileX + 24, tileY + 24,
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
                // The last column takes all remaining width, less a 1-pixel margin and the 2-pixel
                // gap.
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
                graphics.setColor(GameCanvas.palette[8 + colorTypes[unit.team] - 1]);
                graphics.fillRect(textX, boxY + 1, 3, 7);
                textX += 4;
                int bonus = 0;
                String text;
                if (column == 0) {
                    // A defender that cannot strike the attacker's tile shows "0-0", with no bonus
                    // icon.
                    if (side != 0 && !defender.canAttackAt(attacker.tileX, attacker.tileY)) {
                        text = "0-0";
                    } else {
                        bonus = unit.attackBonusAgainst(opponent);
                        text = new StringBuffer().append(unit.attackMin + bonus).append("-").append(unit.attackMax + bonus).toString();
                    }
                } else if (column == 1) {
                    bonus = unit.defenseBonus();
                    text = new StringBuffer().append("").append(unit.defense + bonus).toString();
                } else {
                    text = new StringBuffer().append("").append(unit.health).toString();
                }
                GameCanvas.drawSmallString(graphics, text, textX, boxY + 1, 0);
                int textWidth = GameCanvas.smallStringWidth(text);
                // Frame 1 marks a positive bonus and frame 0 a negative one. No icon appears when
                // the bonus is 0.
                if (bonus > 0) {
                    iconSprite.paintFrame(graphics, 1, textX + 1 + textWidth, boxY + 4, 6);
                } else if (bonus < 0) {
                    iconSprite.paintFrame(graphics, 0, textX + 1 + textWidth, boxY + 4, 6);
                }
                // Status icons are placed from the box's right edge leftward. Bit 2 appears only
                // in the attack column, and bit 1 in the attack and defence columns.
                int flagX = x + boxWidth - 2;
                if (column == 0 && (unit.statusFlags & 2) != 0) {
                    statusSprite.paintFrame(graphics, 1, flagX, boxY + 4, 10);
                    flagX -= statusSprite.frameWidth;
                }
                if ((column == 0 || column == 1) && (unit.statusFlags & 1) != 0) {
                    statusSprite.paintFrame(graphics, 0, flagX, boxY + 4, 10);
                }
                // The attacker's row comes first, with the defender's row 11 pixels below it.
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
        iconSprite.paintFrame(graphics, frame, x, y, 3);
    }

    public Unit findPieceAt(int x, int y, byte mode)
    {
        if (GameScreen.gateKey5 != ConfigTable.gateKeys[5])
            return null;
        int size = activeSprites.size();
        for (int i = 0; i < size; i++) {
            Unit au = (Unit) activeSprites.elementAt(i);
            int unitX;
            int unitY;
            // A moving unit counts at its destination, so the tile it is entering already reads as
            // occupied.
            if (au.state == Unit.STATE_MOVING) {
                unitX = au.targetX;
                unitY = au.targetY;
            } else {
                unitX = au.tileX;
                unitY = au.tileY;
            }
            if (x == unitX && y == unitY) {
                // MODE_ANY never returns a captured unit, and MODE_BUILDING returns only captured
                // ones. Any other mode always gives null. The first match in list order wins.
                if (mode == Unit.MODE_ANY) {
                    if (au.state != Unit.STATE_CAPTURED) {
                        return au;
                    }
                } else if (mode == Unit.MODE_BUILDING && au.state == Unit.STATE_CAPTURED) {
                    return au;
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
        // on them. Non-negative values index dataTable from 3 with no bounds check.
        if (cellTypes[blockX][blockY] < 0) {
            return 8;
        }
        return GameCanvas.dataTable[3 + cellTypes[blockX][blockY]];
    }
}
