/*
 * Implements one on-screen widget whose look and key handling depend on the byte `kind`: a
 * rotating icon ring, a cyclic horizontal unit strip, text and menu lists, a label spinner, unit
 * detail sheets, a scrolling cell grid, an icon tab bar, and a container that pages child panels
 * vertically. A panel is first built by the constructor and one of the set, init or create
 * methods, which fill labels, sizes and `kind`. After that, update() runs once per tick: it reads
 * keys through game.engine, moves selection and scroll animations, and reports choices through
 * game.handleAction. paint() redraws only when `dirty` was raised since the last paint. The static
 * `game` must be set before any panel is built, and every method returns early, doing nothing,
 * when its guard field differs from the matching Checksums entry.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Panel
{
    /**
     * Copied once from GameCanvas.lineHeight when the class initialises, so later changes to
     * lineHeight are not seen here. It is used as the height of the experience bar. ROW_H is the
     * list row pitch: the canvas row height plus 5 pixels of padding.
     */
    private static final int CHAR_HEIGHT = GameCanvas.lineHeight;
    public static final int ROW_H = GameCanvas.rowHeight + 2 + 3;

    /**
     * Index 0 gates the action keys (masks 1024 and 16) that set `confirmed` and the first
     * soft-key arrow. Index 1 gates key 2048, which runs dispatchAction and reports action type 1.
     * Both start true for kinds 0 and 3.
     */
    private boolean[] buttonEnabled = {false, false};
    /**
     * Created lazily by addChild. Only the container kind 12 walks it for focus, input and paging.
     */
    private Vector children;
    /**
     * Per-item angle in degrees for the ring. The step fields below split 360 evenly between
     * items, and halfStep caps angleStep while the ring spins open.
     */
    public short[] angles;
    public int radius;
    public int maxRadius;
    public int angleStep;
    public int halfStep;
    public int anglePerItem;
    /**
     * Horizontal centre of the ring inside the panel, and half of the panel's width.
     */
    public int centerX;
    public int rotation;
    /**
     * Transient angle added on top of `rotation` so a one-item turn eases in; it halves toward
     * zero each tick. slideOffset is halved each tick while state is 3.
     */
    public int spinOffset;
    public int slideOffset;
    /**
     * Although named as widths, these five entries are compared against child y positions, so they
     * act as the heights of vertical pages. currentPage is the page currently shown.
     */
    public int pageCount;
    public int currentPage;
    public int[] pageHeights;
    public int fixedHeight;
    /**
     * Scroll origin of the cell grid. gridVisibleCols is the number of cells visible across and
     * gridVisibleRows the number visible down, matching how setGrid sizes them.
     */
    private int gridFirstRow;
    private int gridFirstCol;
    private int gridVisibleRows;
    private int gridVisibleCols;
    public Panel parent;
    private int gridTotalRows;
    private int gridTotalCols;
    /**
     * Raised by any change that needs a repaint; paintBody clears it and skips the whole draw
     * while it is false.
     */
    private boolean dirty;
    public boolean selectable;
    private int fixedTextX;
    private byte gridCells[][];
    private int iconColumnWidth;
    /**
     * Index of the first visible row (or slot), used with visibleRows to pick what paintBody
     * draws.
     */
    private int scrollTop;
    public boolean scrollable;
    public boolean[] checked;
    private boolean checkable;
    public boolean hudLayout;
    public int mode;
    public boolean compact;
    public int width;
    public int frameCounter;
    public int selectedIndex;
    public short frameDelay;
    public int blinkPhase;
    /**
     * Pixel offset that starts at plus or minus one row after a scroll and eases back to zero,
     * giving the sliding motion.
     */
    public int scrollOffset;
    public int posX;
    private int posY;
    private Drawable[] icons;
    public Vector gridOverlays;
    public String[] labels;
    private int[] labelWidths;
    private byte iconId;
    private boolean screenRepaintPending;
    /**
     * Current x of a marquee label; it steps down one pixel per paint and is reset once the second
     * copy reaches the left edge.
     */
    private int textScroll;
    private int visibleRows;
    public int height;
    public Panel titleBar;
    /**
     * Pixel pitch of one row; for kind 5 it is the width of one horizontal slot instead.
     */
    private int rowStep;
    private int itemCount;
    public static GameScreen game;
    private String titleLines[];
    public byte kind;
    public int delayTimer;
    public boolean animating;
    public int focusIndex;
    public int marginX;
    public boolean locked;
    public boolean framed;
    public boolean hasIcon;
    /**
     * Only the panel stored here draws soft-key arrows and may trigger a full-screen repaint in
     * paintBody.
     */
    public static Panel focusedPanel;
    /**
     * Advanced every other active tick while no spin runs. Its low two bits drive the colour and
     * pulse of paintCornerMarks.
     */
    private int markPhase;
    public int drawX;
    public String displayLabels[];
    public int drawY;
    private int tickCounter;
    /**
     * 1 takes input, 2 skips both input and paint, 3 runs the slide-in, and 0 runs the ring's
     * opening animation before switching to 1.
     */
    private byte state;
    public Unit detailItem;
    public Unit[] entries;
    /**
     * When not -1, the value is passed to GameScreen.blendColor as the starting colour of the
     * six-stripe gradient behind a compact row.
     */
    public int highlightColor = -1;
    // Integrity values compared against Checksums.values before each method runs
    public static int guard8;
    public static int guard9;
    public static int guard10;
    public static int guard11;
    public static int guard12;
    public static int guard13;

    /**
     * The six guard values are fixed here once. Any method whose guard does not match its
     * Checksums entry returns at once, giving null, 0 or false where it has a result, without
     * throwing.
     */
    static 
    {
        guard8 = 5028;
        guard9 = 3394;
        guard10 = 28103;
        guard11 = 18343;
        guard12 = 37166;
        guard13 = 64326;
    }

    /**
     * Sets common defaults, then per-kind settings. For kind 5 the arithmetic works like this:
     * width 352 leaves 334 pixels, 334/37 gives 9 slots (capped at the team size), rowStep is
     * 334/9 = 37, and the leftover (334 - 333)/2 = 0 becomes the margin. Because rowStep divides
     * by visibleRows, the Unit.forTeam team must not be empty. Kind 7 reads the unit at the
     * game cursor, so one must be there.
     */
    public Panel(byte panelKind, boolean flip)
    {
        state = 1;
        frameDelay = 3;
        dirty = false;
        screenRepaintPending = false;
        iconId = -1;
        delayTimer = -1;
        animating = true;
        scrollable = false;
        focusIndex = -1;
        fixedTextX = -1;
        kind = panelKind;
        hudLayout = flip;
        if(kind == 12)
        {
            fixedHeight = 361;
            animating = true;
        } else
        if(kind == 0 || kind == 3)
        {
            buttonEnabled[0] = true;
            buttonEnabled[1] = true;
        } else
        if(kind == 5)
        {
            animating = false;
            selectable = true;
            width = 352;
            height = 44;
            entries = Unit.forTeam(game.currentPlayer);
            itemCount = entries.length;
            int available = width - 18;
            visibleRows = available / 37;
            if(visibleRows > itemCount)
                visibleRows = itemCount;
            rowStep = available / visibleRows;
            marginX = (available - rowStep * visibleRows) / 2;
            hasIcon = true;
            state = 1;
        } else
        if(kind == 8 || kind == 7)
        {
            animating = false;
            if(kind == 7)
            {
                // Height starts at 0 here, so the kind 7 sheet ends up one text line plus 5 pixels
                // tall for its extra experience row.
                height += 5 + GameCanvas.lineHeight;
                detailItem = game.findPieceAt(game.cursorCol, game.cursorRow, Unit.MODE_ANY);
                selectedIndex = detailItem.type;
            }
            width = 352;
        } else
        if(kind == 10)
        {
            frameDelay = 8;
            buttonEnabled[0] = true;
        }
        // Set last so the very first paint after construction draws the panel.
        dirty = true;
    }

    /**
     * Forces a full redraw: it clears any spin and marks this panel and its titleBar dirty. For
     * mode 1, or for a child of the board widget, it also queues the screen repaint that paintBody
     * performs. A container activates every child but clears their queued repaint, so only the
     * container repaints the screen once. handleInput calls this when focus moves to another page.
     */
    public void activate()
    {
        if(guard11 != Checksums.values[11])
            return;
        spinOffset = 0;
        dirty = true;
        if(mode == 1 || parent == game.mainMenu)
        {
            screenRepaintPending = true;
            game.markRedraw();
        }
        if(titleBar != null)
            titleBar.dirty = true;
        if(kind == 12)
        {
            for(int i = 0; i < children.size(); i++)
            {
                Panel child = (Panel)children.elementAt(i);
                child.activate();
                child.screenRepaintPending = false;
            }
        }
    }

    /**
     * Index must be 0 or 1, the only slots in buttonEnabled.
     */
    public void setEnabled(byte index, boolean enabled)
    {
        if(guard13 != Checksums.values[13])
            return;
        buttonEnabled[index] = enabled;
    }

    /**
     * Mode 0 makes dispatchAction do nothing and hides the second soft key.
     */
    public void resetMode()
    {
        if(guard8 != Checksums.values[8])
            return;
        mode = 0;
        buttonEnabled[1] = false;
    }

    /**
     * Mode 2 makes the back key (via dispatchAction) switch the canvas to `panel` through
     * showPanel.
     */
    public void setBackTarget(Panel panel)
    {
        if(guard9 != Checksums.values[9])
            return;
        mode = 2;
        parent = panel;
        buttonEnabled[1] = true;
    }

    /**
     * Mode 1 makes the back key return the canvas to state 1.
     */
    public void bindCancel()
    {
        if(guard10 != Checksums.values[10])
            return;
        mode = 1;
        buttonEnabled[1] = true;
    }

    /**
     * Runs from the back-key path in handleInput, and also when a non-negative delayTimer has
     * counted down, so a message can close itself.
     */
    private void dispatchAction()
    {
        if(guard11 != Checksums.values[11])
            return;
        if(mode == 1)
            game.engine.setState(1);
        else
        if(mode == 2)
            game.engine.showPanel(parent);
    }

    /**
     * Copies the flags so later toggles in handleInput do not write into the caller's array. It
     * also turns on the check column that kind 3 lists draw at each row's right.
     */
    public void setChecked(boolean values[])
    {
        if(guard13 != Checksums.values[13])
            return;
        checkable = true;
        checked = new boolean[values.length];
        for(int i = 0; i < values.length; i++)
            checked[i] = values[i];

    }

    /**
     * Builds a one-line kind 1 title bar and keeps it as titleBar, which paintBody draws before
     * this panel. Its width is what remains of 322 after half the credits label and the sprite
     * inset. A label wider than that starts its marquee at the text's left edge.
     */
    public Panel setTitle(String text)
    {
        if(guard13 != Checksums.values[13])
            return null;
        titleBar = new Panel((byte)1, false);
        titleBar.kind = 1;
        titleBar.scrollable = false;
        titleBar.labels = new String[1];
        titleBar.labels[0] = text;
        titleBar.selectedIndex = 0;
        titleBar.width = 322 - game.titleBarEndCap.width / 2 - game.cornerCaps.cellWidth;
        titleBar.labelWidths = new int[titleBar.labels.length];
        titleBar.labelWidths[0] = GameCanvas.measureText(text);
        if(titleBar.labelWidths[0] > titleBar.width)
            titleBar.textScroll = 28 + game.cornerCaps.cellWidth;
        return titleBar;
    }

    /**
     * Like setTitle, but the bar is scrollable, so handleInput lets keys 4 and 8 cycle
     * through `items`. The array is kept as given, not copied. `index` must be a valid position,
     * because labelWidths[index] is read at once.
     */
    public Panel setScrollableTitle(String items[], int index)
    {
        if(guard13 != Checksums.values[13])
            return null;
        titleBar = new Panel((byte)1, false);
        titleBar.kind = 1;
        titleBar.scrollable = true;
        titleBar.labels = items;
        titleBar.itemCount = items.length;
        titleBar.selectedIndex = index;
        titleBar.width = 322 - game.titleBarEndCap.width / 2 - game.cornerCaps.cellWidth;
        titleBar.labelWidths = new int[titleBar.labels.length];
        for(int i = 0; i < titleBar.labels.length; i++)
            titleBar.labelWidths[i] = GameCanvas.measureText(titleBar.labels[i]);

        if(titleBar.labelWidths[index] > titleBar.width)
            titleBar.textScroll = 28 + game.cornerCaps.cellWidth;
        return titleBar;
    }

    /**
     * Adds a child and assigns it to a page. The page heights are created once: 376 each, or for
     * the message box 361 for the first and 291 for the rest. The loop subtracts page heights from
     * the child's top until it lands inside a page. If the child would cross that page's end, the
     * page is cut short at the child's top so the child opens the next page. Example: heights 376
     * and posY 360 with height 30 gives 360 + 30 > 376, so page 0 becomes 360 and pageCount 1.
     */
    public void addChild(Panel panel, int x, int y, int anchor)
    {
        if(guard10 != Checksums.values[10])
            return;
        if(children == null)
            children = new Vector();
        if(pageHeights == null)
        {
            pageHeights = new int[5];
            for(int page = 0; page < 5; page++)
                if(this == game.skirmishSetup)
                {
                    pageHeights[page] = 361;
                    if(page > 0)
                        pageHeights[page] -= 70;
                } else
                {
                    pageHeights[page] = 376;
                }

        }
        panel.setPosition(x, y, anchor);
        int offset = panel.posY;
        for(int page = 0; page < 5; page++)
            if(offset >= pageHeights[page])
            {
                offset -= pageHeights[page];
            } else
            {
                if(offset + panel.height > pageHeights[page])
                {
                    pageHeights[page] = offset;
                    if(page + 1 > pageCount)
                        pageCount = page + 1;
                }
                break;
            }

        // Children lose their own soft keys; the container's handleInput takes the keys and
        // reports actions for them.
        panel.setEnabled((byte)0, false);
        panel.setEnabled((byte)1, false);
        children.addElement(panel);
        panel.parent = this;
    }

    /**
     * Turns the panel into the kind 10 grid. The first index of `cells` runs across and the second
     * down, each cell 16 pixels, plus 20 pixels of border. Example: 30 by 20 cells with maxWidth
     * 352 gives 30*16 + 20 = 500, so gridVisibleCols = (352 - 20)/16 = 20 and width 340. Setting
     * frameDelay 8 with `animating` makes the unit overlay blink slowly.
     */
    public void setGrid(int maxWidth, int maxHeight, byte cells[][], Vector overlays)
    {
        if(guard11 != Checksums.values[11])
            return;
        gridCells = cells;
        gridOverlays = overlays;
        frameDelay = 8;
        buttonEnabled[0] = false;
        animating = true;
        gridTotalCols = cells.length;
        gridTotalRows = cells[0].length;
        width = gridTotalCols * 16 + 18 + 2;
        height = gridTotalRows * 16 + 18 + 2;
        if(width > maxWidth)
        {
            gridVisibleCols = (maxWidth - 18 - 2) / 16;
            width = 16 * gridVisibleCols + 18 + 2;
        } else
        {
            gridVisibleCols = gridTotalCols;
        }
        if(height > maxHeight)
        {
            gridVisibleRows = (maxHeight - 18 - 2) / 16;
            height = 16 * gridVisibleRows + 18 + 2;
        } else
        {
            gridVisibleRows = gridTotalRows;
        }
        kind = 10;
    }

    /**
     * The anchor bits follow the Graphics constants: HCENTER 1, RIGHT 8, VCENTER 2, BOTTOM 32; any
     * other bits leave the point at the top-left. Example: width 100, x 176 and anchor 3 give posX
     * 126. drawX and drawY are reset so drawing follows the new position.
     */
    public void setPosition(int x, int y, int anchor)
    {
        if(guard11 != Checksums.values[11])
            return;
        posX = x;
        posY = y;
        if((anchor & 1) != 0)
            posX -= width >> 1;
        else
        if((anchor & 8) != 0)
            posX -= width;
        if((anchor & 2) != 0)
            posY -= height >> 1;
        else
        if((anchor & 32) != 0)
            posY -= height;
        drawX = posX;
        drawY = posY;
    }

    /**
     * Makes a bottom-of-screen message box: text wrapped at 333 pixels, a height of four rows plus
     * 9, placed so its bottom meets the 416-pixel screen edge. layoutLines sets kind 2, so kind 9
     * has to be set after that call.
     */
    public void setMessage(String text, byte icon)
    {
        if(guard11 != Checksums.values[11])
            return;
        iconId = icon;
        labels = game.engine.splitText(text, 333);
        int boxHeight = GameCanvas.rowHeight * 4 + 9;
        layoutLines(null, labels, 352, boxHeight);
        scrollable = false;
        kind = 9;
        setPosition(0, 416 - boxHeight, 0);
    }

    /**
     * Shared layout for text lists. h <= 0 lays rows out against the full 416-pixel screen, and h
     * < 0 then shrinks height to the title plus visible rows. Otherwise the spare pixels centre
     * the rows through marginX. Example with a ROW_H of 20 and h 100: (100 - 2)/20 gives 4 rows
     * and marginX (100 - 80)/2 = 10. resetState has to run before computeVisibleRows, because that
     * method can only set `scrollable`, never clear it.
     */
    private void layoutLines(String title, String lines[], int w, int h)
    {
        if(guard11 != Checksums.values[11])
            return;
        width = w;
        height = h;
        itemCount = lines.length;
        resetState();
        if(title != null)
            titleLines = game.engine.splitText(title, w);
        labels = lines;
        rowStep = ROW_H;
        int available;
        if(h <= 0)
            available = 416;
        else
            available = h;
        if(title != null)
            available -= titleLines.length * rowStep;
        computeVisibleRows(available, labels.length, rowStep);
        if(h < 0)
        {
            height = 0;
            if(titleLines != null)
                height = titleLines.length * rowStep;
            height += visibleRows * rowStep;
        } else
        {
            marginX = (available - visibleRows * rowStep) / 2;
        }
        kind = 2;
        state = 1;
    }

    private void resetState()
    {
        if(guard10 != Checksums.values[10])
            return;
        animating = false;
        selectedIndex = 0;
        scrollTop = 0;
        scrollOffset = 0;
        scrollable = false;
        visibleRows = 0;
    }

    /**
     * Two pixels are kept for the border. compact forces one row. `scrollable` is raised only when
     * fewer rows fit than there are items; for example 98/20 = 4 rows for 10 items.
     */
    private void computeVisibleRows(int available, int count, int step)
    {
        if(guard12 != Checksums.values[12])
            return;
        visibleRows = (available - 2) / step;
        if(compact)
            visibleRows = 1;
        if(visibleRows > count)
            visibleRows = count;
        else
        if(visibleRows < count)
            scrollable = true;
    }

    /**
     * Wraps `text` at width w and lays the lines out as a kind 2 list under an optional title.
     */
    public void setWrappedText(String title, String text, int w, int h)
    {
        if(guard10 != Checksums.values[10])
            return;
        labels = game.engine.splitText(text, w);
        layoutLines(title, labels, w, h);
    }

    /**
     * Lays the text out at full width first. Only when it needs scrolling is it re-wrapped at 337,
     * leaving room for the vertical bar paintScrollbar draws at x 341. The rows get h minus 4 (and
     * 3 more with an icon), and the panel keeps h minus those 3 with an icon.
     */
    public void setScrollText(String text, int h)
    {
        if(guard11 != Checksums.values[11])
            return;
        labels = game.engine.splitText(text, 348);
        if(hasIcon)
            h -= 3;
        int innerHeight = h - 4;
        layoutLines(null, labels, 350, innerHeight);
        if(scrollable)
        {
            labels = game.engine.splitText(text, 337);
            layoutLines(null, labels, 337, innerHeight);
        }
        height = h;
        kind = 6;
    }

    /**
     * Builds the kind 11 tab bar. The reserved strip is 12 pixels plus 23 per icon plus the cursor
     * image. Width is the widest label plus that strip, capped at 352. Example: 3 icons and a
     * 20-pixel cursor reserve 101, so a 150-pixel label gives width 251. textScroll 11 is the left
     * edge the marquee restarts from.
     */
    public void setIconList(String items[], Drawable itemIcons[], int y)
    {
        if(guard13 != Checksums.values[13])
            return;
        labels = items;
        icons = itemIcons;
        itemCount = labels.length;
        iconColumnWidth = 12 + itemCount * 23;
        iconColumnWidth += game.cursorSprite.width;
        width = 0;
        labelWidths = new int[itemCount];
        for(int i = 0; i < itemCount; i++)
        {
            labelWidths[i] = GameCanvas.measureText(labels[i]);
            int rowWidth = labelWidths[i] + iconColumnWidth;
            if(rowWidth > width)
            {
                width = rowWidth;
                if(width > 352)
                    width = 352;
            }
        }

        textScroll = 11;
        setPosition(0, y, 20);
        game.changed = true;
        kind = 11;
        state = 1;
    }

    /**
     * Builds the kind 4 spinner, wide enough for the widest label plus 8 and both arrow insets,
     * but never narrower than minWidth. A negative h means one text row.
     */
    public void setOptions(String items[], int minWidth, int h)
    {
        if(guard11 != Checksums.values[11])
            return;
        labels = items;
        itemCount = labels.length;
        selectable = true;
        animating = false;
        height = h;
        int widest = 0;
        for(int i = 0; i < labels.length; i++)
        {
            int textWidth = GameCanvas.measureText(labels[i]);
            if(textWidth > widest)
                widest = textWidth;
        }

        width = widest + 8 + game.arrowSprite.cellWidth * 2;
        if(width < minWidth)
            width = minWidth;
        if(height < 0)
            height = GameCanvas.rowHeight;
        kind = 4;
        state = 1;
    }

    /**
     * Builds the kind 3 menu. Rows step rowStep + 3 and the height is capped at maxHeight. Example
     * with a ROW_H of 20 and 5 items: 23*5 + 8 = 123, capped to 100, giving (100 - 2)/23 = 4
     * visible rows and a centring margin of (100 - 92)/2 = 4. Style 4 left-aligns text at x 16,
     * caps the width, and truncates the stored displayLabels. The full label is still shown, as a
     * marquee, on the selected row.
     */
    public void setItems(String items[], int x, int y, int maxWidth, int maxHeight, int anchor, 
            int style)
    {
        if(guard13 != Checksums.values[13])
            return;
        labels = items;
        itemCount = labels.length;
        height = maxHeight;
        resetState();
        labelWidths = new int[labels.length];
        displayLabels = new String[labels.length];
        int widest = 0;
        for(int i = 0; i < labels.length; i++)
        {
            labelWidths[i] = GameCanvas.measureText(labels[i]);
            if(labelWidths[i] > widest)
                widest = labelWidths[i];
            if(style == 4 && labelWidths[i] > maxWidth - 32)
                displayLabels[i] = game.engine.truncateText(labels[i], maxWidth - 32);
            else
                displayLabels[i] = labels[i];
        }

        width = widest + 8;
        if(width < maxWidth)
            width = maxWidth;
        if(style == 4)
        {
            fixedTextX = 16;
            textScroll = fixedTextX;
            if(width > maxWidth)
                width = maxWidth;
        }
        rowStep = ROW_H;
        height = (rowStep + 3) * labels.length + 8;
        if(height > maxHeight)
            height = maxHeight;
        int step = rowStep + 3;
        computeVisibleRows(height, labels.length, step);
        marginX = (height - visibleRows * step) / 2;
        kind = 3;
        state = 1;
        setPosition(x, y, anchor);
    }

    /**
     * Call after the layout has set visibleRows. An index past the visible rows scrolls the list
     * so it becomes the last visible row; for example, 4 rows and index 6 give scrollTop 3,
     * showing rows 3 to 6.
     */
    public void setSelected(int index)
    {
        if(guard8 != Checksums.values[8])
            return;
        if(index < 0 || index > itemCount)
            selectedIndex = 0;
        else
            selectedIndex = index;
        if(index > visibleRows - 1)
            scrollTop = (index - visibleRows) + 1;
    }

    /**
     * Fills six labels from the string table starting at offset 72 and spreads them 60 degrees
     * apart, so halfStep is 30. The >>10 in paintBody implies GameCanvas.sin is scaled by 1024; on
     * that basis sin(30) is 512, limit is 40960/512 + 20 = 100, centerX becomes 100 and maxRadius
     * 80. Radius starts at 0 and state 3 begins the slide, then the opening spin in handleInput.
     */
    public void initCarousel()
    {
        if(guard11 != Checksums.values[11])
            return;
        labels = new String[6];
        labelWidths = new int[labels.length];
        int stringIndex = 72;
        for(int i = 0; i < 6; i++)
        {
            labels[i] = GameCanvas.strings[GameCanvas.dataValues[stringIndex]];
            labelWidths[i] = GameCanvas.measureText(labels[i]);
            stringIndex++;
        }

        itemCount = labels.length;
        icons = game.buttons;
        angles = new short[itemCount];
        anglePerItem = 360 / itemCount;
        halfStep = anglePerItem / 2;
        angleStep = halfStep;
        for(int i = 0; i < itemCount; i++)
            angles[i] = (short)(anglePerItem * i);

        int limit = 40960 / GameCanvas.sin(anglePerItem / 2) + 20;
        centerX = 166;
        if(centerX > limit)
            centerX = limit;
        maxRadius = centerX - 20;
        radius = 0;
        width = centerX * 2;
        height = 337;
        state = 3;
        setPosition(176, 207, 3);
    }

    /**
     * Steps through children from focusIndex, wrapping at both ends, until it finds a selectable
     * one. Example: 5 children, focus 4, step 1 wraps to 0. Moving forward with no current focus
     * returns -1 at the end instead of wrapping. Once focus is set, at least one child must be
     * selectable for the loop to stop.
     */
    private int nextSelectable(int step)
    {
        if(guard13 != Checksums.values[13])
            return 0;
        int index = focusIndex;
        int start = focusIndex;
        int count = children.size();
        do
        {
            index += step;
            if(index < 0)
                index = count - 1;
            else
            if(index >= children.size())
            {
                if(start < 0)
                    return -1;
                index = 0;
            }
        } while(!((Panel)children.elementAt(index)).selectable);
        return index;
    }

    /**
     * Per-tick entry point; the top-level panel is always treated as active.
     */
    public void update()
        throws Exception
    {
        if(guard10 != Checksums.values[10])
            return;
        handleInput(true);
    }

    /**
     * `active` is false for unfocused container children: they skip all key handling but still run
     * their blink and opening animations at the end.
     */
    private void handleInput(boolean active)
        throws Exception
    {
        if(guard9 != Checksums.values[9])
            return;
        if(state == 2)
            return;
        // A scrollable title bar reads the same up and down keys, so it cycles along with whatever
        // this panel does with them.
        if(titleBar != null && titleBar.scrollable)
            titleBar.handleInput(true);
        // The slide halves each tick, for example 40, 20, 10, 5, 2, 1, 0, and then hands over to
        // the opening animation in state 0.
        if(state == 3)
        {
            if(slideOffset != 0)
                slideOffset >>= 1;
            else
                state = 0;
            dirty = true;
            return;
        }
        if(active && state == 1)
        {
            boolean confirmed = false;
            // The key-16 press is consumed even when buttonEnabled[0] is off, so firePressed can
            // still toggle a check box below.
            boolean firePressed = game.engine.consumeKeyPress(16);
            if(buttonEnabled[0] && (game.engine.consumeKeyPress(1024) || firePressed))
            {
                confirmed = true;
                // Releasing both keys stops the same press from confirming again on the next tick.
                game.engine.onKeyUp(1024);
                game.engine.onKeyUp(16);
            }
            if(kind == 0 || kind == 5 || kind == 3 || kind == 2 || kind == 6)
            {
                // Corner marks keep pulsing while idle, but freeze while a ring spin is still
                // easing out.
                if(spinOffset == 0 && (tickCounter++ & 1) == 0)
                    markPhase++;
                dirty = true;
            }
            if(kind == 12)
            {
                // Focus only moves when the container is not locked and already has a focused
                // child. After moving, the same page walk as in addChild finds the page of the
                // newly focused child's top.
                if(!locked && focusIndex >= 0 && (game.engine.isKeyDown(1) || game.engine.isKeyDown(2)))
                {
                    ((Panel)children.elementAt(focusIndex)).dirty = true;
                    if(game.engine.consumeKeyPress(1))
                        focusIndex = nextSelectable(-1);
                    if(game.engine.consumeKeyPress(2))
                        focusIndex = nextSelectable(1);
                    Panel focused = (Panel)children.elementAt(focusIndex);
                    focused.dirty = true;
                    int offset = focused.posY;
                    for(int page = 0; page < 5; page++)
                        if(offset >= pageHeights[page])
                        {
                            offset -= pageHeights[page];
                        } else
                        {
                            // Crossing into another page repaints everything and changes which
                            // children paintBody draws.
                            if(currentPage != page)
                            {
                                activate();
                                currentPage = page;
                            }
                            break;
                        }

                    dirty = true;
                    if(titleBar != null)
                        titleBar.dirty = true;
                }
                // The container reports its focused child's index with an empty label and stops
                // processing for this tick.
                if(confirmed)
                {
                    game.handleAction(this, focusIndex, "", (byte)0);
                    return;
                }
                for(int i = 0; i < children.size(); i++)
                {
                    Panel child = (Panel)children.elementAt(i);
                    // Normally only the focused child gets key input. Compact children, and all
                    // children of a locked container, are always fed input as active.
                    if(!locked && !child.compact)
                        child.handleInput(i == focusIndex);
                    else
                        child.handleInput(true);
                }

                dirty = true;
            } else
            if(kind == 0)
            {
                if(state == 1)
                {
                    dirty = true;
                    // A turn changes rotation by one item and puts the opposite amount into
                    // spinOffset, so the drawn ring starts where it was and eases on. rotation is
                    // wrapped only when it drops below zero; paintBody reduces it modulo 360.
                    if(game.engine.consumeKeyPress(4))
                    {
                        spinOffset -= anglePerItem;
                        rotation += anglePerItem;
                        selectedIndex--;
                        if(selectedIndex < 0)
                            selectedIndex = itemCount - 1;
                    } else
                    if(game.engine.consumeKeyPress(8))
                    {
                        spinOffset += anglePerItem;
                        rotation -= anglePerItem;
                        if(rotation < 0)
                            rotation += 360;
                        selectedIndex++;
                        if(selectedIndex >= itemCount)
                            selectedIndex = 0;
                    }
                    // The ease halves the offset toward zero, for example -60, -30, -15, -8, -4,
                    // -2, -1, 0, where -1/2 rounds to 0 and ends it. Long presses only repeat a
                    // turn once the previous ease has settled.
                    if(spinOffset != 0)
                    {
                        int delta = -spinOffset / 2;
                        if(delta == 0)
                            spinOffset = 0;
                        else
                            spinOffset += delta;
                    } else
                    if(game.engine.isLongPress(4))
                    {
                        spinOffset -= anglePerItem;
                        rotation += anglePerItem;
                        selectedIndex--;
                        if(selectedIndex < 0)
                            selectedIndex = itemCount - 1;
                    } else
                    if(game.engine.isLongPress(8))
                    {
                        spinOffset += anglePerItem;
                        rotation -= anglePerItem;
                        if(rotation < 0)
                            rotation += 360;
                        selectedIndex++;
                        if(selectedIndex >= itemCount)
                            selectedIndex = 0;
                    }
                    if(confirmed)
                    {
                        game.handleAction(this, selectedIndex, labels[selectedIndex], (byte)0);
                        return;
                    }
                }
            } else
            if(kind == 5)
            {
                // Offsets smaller than 2 pixels snap to zero; larger ones lose half per tick.
                if(scrollOffset != 0)
                {
                    if(Math.abs(scrollOffset) < 2)
                        scrollOffset = 0;
                    else
                        scrollOffset -= scrollOffset / 2;
                    dirty = true;
                }
                if(confirmed)
                {
                    game.handleAction(this, selectedIndex, labels[selectedIndex], (byte)0);
                    return;
                }
                // The strip is cyclic, so selectedIndex may sit numerically below scrollTop after
                // a wrap. Adding itemCount restores order before comparing. Example moving up:
                // scrollTop 8, selected 8 becomes 7 < 8, so scrollTop becomes 7 and the strip
                // slides in from the left.
                if(game.engine.consumeKeyPress(4))
                {
                    if(selectedIndex < scrollTop)
                        selectedIndex += itemCount;
                    selectedIndex--;
                    if(selectedIndex < scrollTop)
                    {
                        if(selectedIndex < 0)
                            selectedIndex += itemCount;
                        scrollTop = selectedIndex;
                        scrollOffset = -rowStep;
                    }
                    selectedIndex %= itemCount;
                    // Moves report action type 2 for the previous item and 3 for the next, with no
                    // label.
                    game.handleAction(this, selectedIndex, null, (byte)2);
                    dirty = true;
                } else
                if(game.engine.consumeKeyPress(8))
                {
                    // Example moving down: 10 units, 4 slots, scrollTop 8 showing 8, 9, 0, 1 and
                    // selected 1. The selection becomes 11 then 12, which reaches 8 + 4, so
                    // scrollTop becomes 9 and the selection becomes 12 % 10 = 2.
                    if(selectedIndex < scrollTop)
                        selectedIndex += itemCount;
                    selectedIndex++;
                    if(selectedIndex >= scrollTop + visibleRows)
                    {
                        scrollOffset = rowStep;
                        scrollTop = (scrollTop + 1) % itemCount;
                    }
                    selectedIndex %= itemCount;
                    game.handleAction(this, selectedIndex, null, (byte)3);
                    dirty = true;
                }
            } else
            if(kind == 11 || kind == 4 || kind == 1 && scrollable)
            {
                // Any move restarts the marquee at the text's left edge. The tab bar (kind 11)
                // changes tabs without reporting the move.
                if(game.engine.consumeKeyPress(4))
                {
                    if(kind == 1)
                        textScroll = 28 + game.cornerCaps.cellWidth;
                    else
                        textScroll = 11;
                    selectedIndex--;
                    if(selectedIndex < 0)
                        selectedIndex = itemCount - 1;
                    if(kind != 11)
                        game.handleAction(this, selectedIndex, null, (byte)2);
                    dirty = true;
                } else
                if(game.engine.consumeKeyPress(8))
                {
                    if(kind == 1)
                        textScroll = 28 + game.cornerCaps.cellWidth;
                    else
                        textScroll = 11;
                    selectedIndex++;
                    if(selectedIndex >= itemCount)
                        selectedIndex = 0;
                    if(kind != 11)
                        game.handleAction(this, selectedIndex, null, (byte)3);
                    dirty = true;
                } else
                if(confirmed)
                {
                    game.handleAction(this, selectedIndex, labels[selectedIndex], (byte)0);
                    return;
                }
            } else
            if(kind == 2 || kind == 9 || kind == 3 || kind == 6)
            {
                // A non-negative delayTimer counts down 50 per tick; after it reaches zero,
                // dispatchAction is called.
                if(delayTimer != -1)
                    if(delayTimer > 0)
                        delayTimer -= 50;
                    else
                        dispatchAction();
                // Scroll offsets ease back by a third of a row plus one pixel per tick; with
                // rowStep 20 that is 7 per tick: 20, 13, 6, 0.
                if(scrollOffset > 0)
                {
                    scrollOffset -= rowStep / 3 + 1;
                    if(scrollOffset < 0)
                        scrollOffset = 0;
                    dirty = true;
                } else
                if(scrollOffset < 0)
                {
                    scrollOffset += rowStep / 3 + 1;
                    if(scrollOffset > 0)
                        scrollOffset = 0;
                    dirty = true;
                }
                // Keys are only read once the previous scroll has settled, so presses made
                // mid-slide wait in the canvas.
                if(scrollOffset == 0)
                {
                    // In check lists the key-16 press alone is enough to flip the current row and
                    // report it as a type 0 action.
                    if(kind == 3 && checkable && (firePressed || confirmed))
                    {
                        checked[selectedIndex] = !checked[selectedIndex];
                        game.handleAction(this, selectedIndex, labels[selectedIndex], (byte)0);
                    }
                    if((kind == 3 || kind == 2) && confirmed)
                    {
                        game.handleAction(this, selectedIndex, labels[selectedIndex], (byte)0);
                        return;
                    }
                    // Kind 3 moves the selection; going up from the first row wraps to the last
                    // and scrolls it into view. Plain text lists only scroll by one row. The
                    // message box (kind 9) ignores this key.
                    if(kind != 9 && game.engine.consumeKeyPress(1))
                    {
                        if(kind == 3)
                        {
                            textScroll = fixedTextX;
                            selectedIndex--;
                            if(selectedIndex < 0)
                            {
                                selectedIndex = itemCount - 1;
                                scrollTop = itemCount - visibleRows;
                                if(kind == 5)
                                    scrollTop = selectedIndex;
                            } else
                            if(selectedIndex < scrollTop)
                            {
                                scrollOffset = -rowStep;
                                scrollTop--;
                            }
                            game.handleAction(this, selectedIndex, null, (byte)2);
                            dirty = true;
                            if(titleBar != null)
                                titleBar.dirty = true;
                        } else
                        if(scrollTop > 0)
                        {
                            scrollOffset = -rowStep;
                            scrollTop--;
                            dirty = true;
                        }
                        // Clearing keys drops any other presses queued during this tick so a
                        // single press moves only one row.
                        game.engine.clearKeys();
                    }
                    // In a message box, key 2048 pages too, and once the last lines are visible it
                    // reports action 0 so the box can close. This consumes 2048 before the
                    // back-key check below sees it.
                    if(game.engine.consumeKeyPress(2) || kind == 9 && game.engine.consumeKeyPress(2048))
                    {
                        if(kind == 3)
                        {
                            textScroll = fixedTextX;
                            selectedIndex++;
                            if(selectedIndex >= itemCount)
                            {
                                selectedIndex = 0;
                                scrollTop = 0;
                            } else
                            if(selectedIndex >= scrollTop + visibleRows)
                            {
                                scrollOffset = rowStep;
                                scrollTop++;
                            }
                            game.handleAction(this, selectedIndex, null, (byte)3);
                            dirty = true;
                            if(titleBar != null)
                                titleBar.dirty = true;
                        } else
                        if(scrollTop + visibleRows < labels.length)
                        {
                            scrollOffset = rowStep;
                            scrollTop++;
                            dirty = true;
                        } else
                        if(kind == 9)
                        {
                            game.handleAction(this, 0, null, (byte)0);
                            return;
                        }
                        game.engine.clearKeys();
                    }
                }
            } else
            if(kind == 10)
            {
                // Keys 1 and 2 move gridFirstRow, which scrolls the grid vertically in paintBody;
                // keys 4 and 8 move gridFirstCol, which scrolls it horizontally. Each stays within
                // the cell counts.
                if(game.engine.consumeKeyPress(1))
                {
                    if(gridFirstRow > 0)
                    {
                        gridFirstRow--;
                        dirty = true;
                    }
                } else
                if(game.engine.consumeKeyPress(2) && gridFirstRow + gridVisibleRows < gridTotalRows)
                {
                    gridFirstRow++;
                    dirty = true;
                }
                if(game.engine.consumeKeyPress(4))
                {
                    if(gridFirstCol > 0)
                    {
                        gridFirstCol--;
                        dirty = true;
                    }
                } else
                if(game.engine.consumeKeyPress(8) && gridFirstCol + gridVisibleCols < gridTotalCols)
                {
                    gridFirstCol++;
                    dirty = true;
                }
                if(confirmed)
                    game.handleAction(this, -1, null, (byte)0);
            }
            // Runs after the kind-specific handling. It first follows the mode binding through
            // dispatchAction, then reports type 1 with the current label, or with -1 when the
            // panel has none.
            if(state == 1 && buttonEnabled[1] && game.engine.consumeKeyPress(2048))
            {
                game.engine.onKeyUp(2048);
                game.engine.clearKeys();
                dispatchAction();
                if(labels != null)
                    game.handleAction(this, selectedIndex, labels[selectedIndex], (byte)1);
                else
                    game.handleAction(this, -1, null, (byte)1);
                game.changed = true;
                return;
            }
        }
        // blinkPhase flips between 0 and 2 every frameDelay ticks; the grid overlay and its arrows
        // show only in phase 0.
        if(animating)
        {
            frameCounter++;
            if(frameCounter >= frameDelay)
            {
                if(blinkPhase == 0)
                    blinkPhase = 2;
                else
                    blinkPhase = 0;
                frameCounter = 0;
                dirty = true;
            }
        }
        if(state == 0)
        {
            // Radius grows by a fifth of its target per tick, for example 16 per tick toward 80,
            // so it is full after five ticks.
            if(radius < maxRadius)
            {
                int growth = maxRadius / 5;
                if(growth < 1)
                    growth = 1;
                radius += growth;
                if(radius > maxRadius)
                    radius = maxRadius;
            } else
            {
                // Once the radius is full, each tick moves the ring half of the remaining way to
                // 360, between 1 and halfStep degrees. Example from angles[0] = 150 with halfStep
                // 30: 30-degree steps up to 300, then 330, 345, 352, 356, 358, 359, and 360 wraps
                // to 0 to finish.
                angleStep = Math.abs(360 - angles[0]) / 2;
                if(angleStep < 1)
                    angleStep = 1;
                else
                if(angleStep > halfStep)
                    angleStep = halfStep;
            }
            for(int i = 0; i < angles.length; i++)
                angles[i] = (short)((angles[i] + angleStep) % 360);

            // Holding any key skips the rest of the opening and snaps every item to its resting
            // angle.
            if(game.engine.hasKeyHeld() || radius >= maxRadius && angles[0] == 0)
            {
                radius = maxRadius;
                for(int i = 0; i < angles.length; i++)
                    angles[i] = (short)(anglePerItem * i);

                state = 1;
                game.engine.clearKeys();
            }
            dirty = true;
        }
    }

    /**
     * Two overlapping fills leave each one-pixel corner unpainted, giving a rounded look. Heights
     * of 2 or less get a plain fill.
     */
    public static void fillFrame(Graphics g, int x, int y, int w, int h)
    {
        if(guard9 != Checksums.values[9])
            return;
        if(h <= 2)
        {
            g.fillRect(x, y, w, h);
        } else
        {
            g.fillRect(x, y + 1, w, h - 2);
            g.fillRect(x + 1, y, w - 2, h);
        }
    }

    /**
     * Top-level paint with no offset and no focus highlight; containers call paintBody on children
     * directly.
     */
    public void paint(Graphics g)
    {
        if(guard11 != Checksums.values[11])
            return;
        paintBody(g, 0, 0, false);
    }

    /**
     * Draws only when dirty. The flag is cleared before drawing so that code raising it during the
     * draw (marquees) schedules the next frame. The order is: screen repaint if queued, titleBar,
     * full-screen kind 0 and 9 parts in screen coordinates, then the panel translated to its
     * origin, the kind-specific body, and finally the soft-key arrows back in screen coordinates.
     */
    private void paintBody(Graphics g, int offsetX, int offsetY, boolean highlighted)
    {
        if(guard12 != Checksums.values[12])
            return;
        if(state == 2)
            return;
        if(!dirty)
            return;
        dirty = false;
        // Only the focused panel, in canvas state 2, repaints the whole screen, and only when
        // activate queued it. The queue is cleared either way.
        if(game.engine.state == 2 && focusedPanel == this && screenRepaintPending)
            game.paint(g);
        screenRepaintPending = false;
        g.setClip(0, 0, 352, 416);
        if(titleBar != null)
            titleBar.paint(g);
        // The ring's screen clears everything. During the slide the background and level label are
        // shifted up by slideOffset while the cursor is not.
        if(kind == 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, 352, 416);
            if(state == 3)
                g.translate(0, -slideOffset);
            game.drawTextFrame(g, 0, 382, 0);
            game.levelLabel.draw(g, 176, 208, 3);
            if(state == 3)
                g.translate(0, slideOffset);
            game.highlightSprite.draw(g, 0, 0);
            if(labels[selectedIndex] != null && state != 3)
            {
                g.setColor(0xffcc00);
                // Labels narrower than 292 are centred at x 176 (anchor 17, TOP|HCENTER); wider
                // ones are right-aligned to x 322 (anchor 24, TOP|RIGHT).
                if(labelWidths[selectedIndex] < 292)
                    GameCanvas.drawText(g, labels[selectedIndex], 176, 15, 17);
                else
                    GameCanvas.drawText(g, labels[selectedIndex], 322, 15, 24);
            }
            game.drawSoftkeyBar(g);
        }
        int w = width;
        int h = height;
        // A menu attached to the board widget gets a frame at the screen's right, sized to the
        // menu plus the turn label.
        if(kind == 3 && this == game.mainMenu)
            paintFrame(g, 320 - w, 6, w + 26, h + 3 + 1 + 1 + 1 + (game.frameCorner.height + 2), 0);
        int originX = drawX + offsetX;
        int originY = drawY + offsetY;
        // The message box is painted in screen coordinates at the bottom of the screen. A second,
        // clipped button draw 10 pixels lower forms its inner body.
        if(kind == 9)
        {
            int top = 416 - h;
            g.setClip(0, top, 342, h);
            GameScreen.drawPanel(g, 0, top, 352, h + 2, 0x663322);
            g.setClip(0, top + 10, 352, h - 10);
            GameScreen.drawPanel(g, 0, (top + 10) - 2, 352, (h - 10) + 2, 0x663322);
            g.setClip(0, 0, 352, 416);
            game.exitLabel.draw(g, 352 - game.exitLabel.width, top, 20);
            // A subtitle taller than the box is centred and clipped; a shorter one is drawn at the
            // top-left.
            if(game.messageLeftEdge.height > h - 6)
            {
                g.setClip(0, top + 3, 352, h - 6);
                game.messageLeftEdge.draw(g, 3, 416 - (h >> 1), 6);
                g.setClip(0, 0, 352, 416);
            } else
            {
                game.messageLeftEdge.draw(g, 3, top + 3);
            }
            game.arrowSprite.paintFrame(g, 0, 341, 396, 20);
            game.arrowSprite.paintFrame(g, 0, 341, 405, 20);
            // iconId picks the dialogBg frame above the box. For ids 1 and 3 the name label is
            // drawn through Nokia's DirectGraphics with a manipulation flag instead of a plain
            // draw.
            if(iconId != -1)
            {
                int iconX = 3;
                int iconGap = 2;
                if(iconId != 1 && iconId != 3)
                    game.portraitBackdrop.draw(g, 0, top - iconGap, 36);
                else
                    DirectUtils.getDirectGraphics(g).drawImage(game.portraitBackdrop.image, 0, top - iconGap, 36, 8192);
                game.dialogBg.paintFrame(g, iconId, iconX, top - iconGap - iconX, 36);
                game.tipLabel.draw(g, game.portraitBackdrop.width / 2, top - 1, 3);
            }
        }
        // Everything up to the matching translate after the switch is drawn relative to the
        // panel's origin, including the container offset passed in.
        g.translate(originX, originY);
        // Set by the container for its focused child. The spinner's highlight is inset past its
        // arrow sprites.
        if(highlighted)
        {
            g.setColor(0x333344);
            if(kind == 4)
            {
                int inset = game.arrowSprite.cellWidth + 1;
                fillFrame(g, inset, 1, w - (inset << 1), h - 2);
            } else
            {
                fillFrame(g, 0, 0, w, h);
            }
        }
        // Items sit on a circle around (centerX, 168). Angle 0 puts an item straight above the
        // centre at y 168 - radius, and angles grow clockwise. Drawing in reverse order leaves
        // item 0 on top. The pulsing border appears only once spinning has settled.
        if(kind == 0 && state != 3)
        {
            int base = rotation + spinOffset;
            for(int item = angles.length - 1; item >= 0; item--)
            {
                int angle = (angles[item] + base) % 360;
                if(angle < 0)
                    angle += 360;
                int itemX = centerX + (GameCanvas.sin(angle) * radius >> 10);
                int itemY = 168 - (GameCanvas.cos(angle) * radius >> 10);
                if(state == 1 && item == selectedIndex && spinOffset == 0)
                    paintCornerMarks(g, itemX, itemY, 46, 46, true);
                if(labels[item] != null && icons != null && icons[item] != null)
                    icons[item].draw(g, itemX, itemY, 3);
            }

        }
        switch(kind)
        {
        // The title bar covers the whole screen with its own background and side panels.
        case 1:
            g.setColor(0);
            g.fillRect(0, 0, 352, 416);
            game.drawTextFrame(g, 33, 349, 1);
            paintTitleBar(g);
            game.drawSoftkeyBar(g);
            break;

        case 2:
        case 3:
        case 6:
        case 9:
        {
            // Framed lists get a bordered box 6 pixels larger on each side. Unframed menus, and
            // non-compact text lists not on the board, get a plain fill.
            if(framed)
            {
                int frameH = h + 12;
                if(titleLines != null)
                    frameH += 2;
                paintFrame(g, -6, -6, w + 12, frameH, 6);
            } else
            if((kind == 3 || kind == 2 && !compact) && this != game.mainMenu)
            {
                g.setColor(0x191c23);
                g.fillRect(0, 0, w, h);
            }
            // Scroll text (kind 6) sits on a footer band with the level label, and an optional tip
            // label at the lower right.
            if(kind == 6)
            {
                paintFooter(g, 0, h);
                if(game.levelLabel.height < h)
                    game.levelLabel.draw(g, 4, h / 2 - 2, 6);
                if(hasIcon)
                    game.tipLabel.draw(g, 288, h - 2, 24);
            }
            // A compact single-row entry shows a six-stripe colour fade when highlightColor is
            // set, and a focus box when it sits just before its container's focused child.
            if(kind == 2 && compact)
            {
                if(highlightColor != -1)
                {
                    int stripeWidth = w / 6;
                    int stripe = 0;
                    int stripeX = 0;
                    while(stripe < 6)
                    {
                        g.setColor(GameScreen.blendColor(highlightColor, 0x191c23, stripe, 6));
                        g.fillRect(stripeX, -4, stripeWidth, h + 8);
                        stripe++;
                        stripeX += stripeWidth;
                    }
                }
                if(isNearFocus())
                {
                    g.setColor(0x333333);
                    g.fillRect(1, 0, 296, h);
                    paintCornerMarks(g, 149, h >> 1, 298, h + 2, false);
                }
            }
            g.setClip(0, 0, w, h);
            int clipTop = 0;
            int y = 0;
            // Title lines are centred, a dashed divider goes under them, and the row clip then
            // starts below the title so scrolling rows never cover it.
            if(titleLines != null)
            {
                g.setColor(0xffcc00);
                for(int line = 0; line < titleLines.length; line++)
                {
                    GameCanvas.drawText(g, titleLines[line], 0 + w / 2, y + 3, 17);
                    y += rowStep;
                }

                game.engine.drawDashedLine(g, 0, y - 2, w - 1, 0x538f06);
                clipTop = y;
            }
            int listTop = y;
            // While a scroll eases, one extra row is drawn on the side being scrolled away from.
            // After scrolling down, the old top row is drawn one step higher so it slides out of
            // view.
            int first = scrollTop;
            int last = scrollTop + visibleRows;
            if(scrollOffset > 0)
            {
                first--;
                y -= rowStep;
            } else
            if(scrollOffset < 0)
                last++;
            // marginX serves as the vertical centring margin computed by the layout methods.
            int rowY = y + (scrollOffset + marginX);
            if(kind == 6)
                clipTop += 2;
            g.setClip(0, clipTop, w, h - clipTop);
            int rowWidth = w;
            for(int row = first; row < last; row++)
            {
                // part of the row outside the list area; not used further
                int overflow = 0;
                if(rowY < listTop)
                    overflow = listTop - rowY;
                else
                if(rowY + rowStep > h - marginX)
                    overflow = rowY + rowStep - h + marginX;
                int textX;
                int anchor;
                int lineX;
                int lineWidth;
                // A fixed label offset, set only by setItems style 4, left-aligns text at that x
                // (anchor 20). Otherwise text is centred (anchor 17) with 2-pixel line margins.
                if(fixedTextX >= 0)
                {
                    textX = fixedTextX;
                    anchor = 20;
                    lineX = textX;
                    lineWidth = rowWidth - textX * 2;
                } else
                {
                    textX = rowWidth / 2;
                    anchor = 17;
                    lineX = 2;
                    lineWidth = rowWidth - lineX * 2;
                }
                int textY;
                // A compact row centres its single line vertically in the panel instead of
                // following rowY.
                if(kind == 2 && compact)
                    textY = h - GameCanvas.lineHeight >> 1;
                else
                    textY = rowY + 3;
                if(kind == 6)
                    textX += 2;
                // Menu rows use a pitch of rowStep + 3, matching setItems. The selected row gets a
                // darker band, its full label and a corner border.
                if(kind == 3)
                {
                    if(row == selectedIndex)
                    {
                        g.setColor(0x333344);
                        g.fillRect(0, rowY, rowWidth, rowStep);
                    }
                    if(checkable)
                    {
                        lineWidth -= 9;
                        // Frame 0 marks a checked row and frame 1 an unchecked one, drawn near the
                        // right edge; the dashed line is shortened to make room.
                        game.checkBoxSprite.paintFrame(g, checked[row] ? 0 : 1, rowWidth - textX, rowY + (rowStep >> 1), 10);
                    }
                    game.engine.drawDashedLine(g, lineX, (rowY + rowStep) - 2, lineWidth, 0x538f06);
                    if(row == selectedIndex && scrollOffset == 0)
                    {
                        g.setColor(0xffcc00);
                        // The marquee draws the label twice, 10 pixels apart, and moves left one
                        // pixel per paint. It resets when the second copy reaches textX. Example:
                        // width 200 and textX 16 reset once textScroll + 210 <= 16. Kind 3 is
                        // marked dirty every tick in handleInput, which keeps it moving.
                        if(fixedTextX >= 0 && labelWidths[row] > lineWidth)
                        {
                            textScroll--;
                            GameCanvas.drawText(g, labels[row], textScroll, textY, anchor);
                            GameCanvas.drawText(g, labels[row], textScroll + labelWidths[row] + 10, textY, anchor);
                            if(textScroll + labelWidths[row] + 10 <= textX)
                                textScroll = textX;
                        } else
                        {
                            GameCanvas.drawText(g, labels[row], textX, textY, anchor);
                        }
                        paintCornerMarks(g, rowWidth / 2, rowY + rowStep / 2, rowWidth + 2, rowStep + 2, false);
                    } else
                    {
                        // Unselected rows use displayLabels, which style 4 may have truncated to
                        // fit.
                        g.setColor(0xffcc00);
                        GameCanvas.drawText(g, displayLabels[row], textX, textY, anchor);
                    }
                    rowY += rowStep + 3;
                } else
                {
                    g.setColor(0xffcc00);
                    GameCanvas.drawText(g, labels[row], textX, textY, anchor);
                    rowY += rowStep;
                }
            }

            // Plain text lists get corner marks 8 pixels outside their edges.
            if(kind == 2 && !framed && !compact)
                paintCornerMarks(g, w >> 1, h >> 1, w + 16, h + 16, false);
            if(scrollable)
                paintScrollbar(g);
            break;
        }

        // Spinner: the current label centred between a left arrow (frame 3) and a right arrow
        // (frame 2).
        case 4:
        {
            int arrowY = (h - 9) / 2;
            GameCanvas.drawText(g, labels[selectedIndex], w / 2, (h - GameCanvas.lineHeight) / 2, 17);
            game.arrowSprite.paintFrame(g, 3, 0, arrowY, 20);
            game.arrowSprite.paintFrame(g, 2, w - 9, arrowY, 20);
            break;
        }

        // Unit strip: slots run left to right, rowStep pixels wide, starting 11 pixels in and
        // shifted by scrollOffset while sliding. Indexes wrap modulo itemCount; for example 10
        // units, scrollTop 9 and 4 slots show 9, 0, 1 and 2.
        case 5:
        {
            paintFooter(g, 1, h - 1 - 3);
            game.tipLabel.draw(g, 307 - game.tipLabel.width, h - 1 - 3 - 1, 20);
            int slotY = 18;
            int slotX = 9 + scrollOffset + 2;
            int first = scrollTop;
            int last = scrollTop + visibleRows;
            if(scrollOffset > 0)
            {
                first--;
                slotX -= rowStep;
            } else
            if(scrollOffset < 0)
                last++;
            for(int slot = first; slot < last; slot++)
            {
                int index = slot % itemCount;
                if(index < 0)
                    index += itemCount;
                int centerSlotX = slotX + rowStep / 2;
                game.slotSprite.draw(g, centerSlotX, slotY, 3);
                Unit unit = entries[index];
                game.unitSprites[unit.type].draw(g, centerSlotX, slotY, 3);
                if(index == selectedIndex)
                    paintCornerMarks(g, centerSlotX, slotY, 34, 33, false);
                slotX += rowStep;
            }

            game.arrowSprite.paintFrame(g, 3, 0, slotY, 6);
            game.arrowSprite.paintFrame(g, 2, w - 9, slotY, 6);
            break;
        }

        // Unit sheet. It has a 38-pixel header with the unit's sprite and truncated name; kind 7
        // adds an experience row, and both end with a stat block and a value line.
        case 7:
        case 8:
        {
            g.setColor(0x112222);
            g.fillRect(0, 0, 352, 376);
            paintFooter(g, 0, 38);
            int iconWidth = GameCanvas.numberFont.cellWidth;
            int y = 0;
            // Type index 9 uses the team sprite for the unit's team; other types use the shared
            // cell sprites.
            if(detailItem.type == 9)
                game.markers[detailItem.subType].draw(g, 18, 18, 3);
            else
                game.unitSprites[detailItem.type].draw(g, 18, 18, 3);
            g.setColor(0xffcc00);
            String s = game.engine.truncateText(detailItem.getName(), 314);
            GameCanvas.drawText(g, s, 36, 18 - GameCanvas.lineHeight / 2, 20);
            y += 38;
            if(kind == 7)
            {
                paintFooter(g, y, 22);
                int textY = y - 2 + 12;
                int labelX = 2;
                int barY = y + (20 - CHAR_HEIGHT) / 2;
                g.setColor(0xffcc00);
                GameCanvas.drawText(g, GameCanvas.strings[79], labelX, barY, 20);
                int labelWidth = GameCanvas.measureText(GameCanvas.strings[79]);
                int barX = labelX + (labelWidth + 2);
                int barWidth = 350 - labelWidth - 2 - 13 - 2 - iconWidth - 2;
                game.drawBox(g, barX, barY, barWidth, CHAR_HEIGHT);
                g.setColor(0x538f06);
                // The bar fill is proportional to experience over getUpgradeCost(), at least 1 pixel.
                // Example: barWidth 200, experience 5 of 10 gives 100. The cost must not be zero.
                int fill = (barWidth * detailItem.experience) / detailItem.getUpgradeCost();
                if(fill <= 0)
                    fill = 1;
                g.fillRect(barX + 1, barY + 1, fill, CHAR_HEIGHT - 2);
                game.statIconSprite.paintFrame(g, 2, 350 - iconWidth, textY, 10);
                GameCanvas.drawAlignedText(g, String.valueOf(detailItem.level), 350, textY, 10);
                y += 22;
            }
            paintFooter(g, y, 56);
            y++;
            for(int row = 0; row < 2; row++)
            {
                int frameY = y + 1 + 12 - 8;
                int cellX = 3;
                for(int col = 0; col < 2; col++)
                {
                    // Of the 2 by 2 grid only three cells are drawn: attack and defense, range,
                    // and a per-type value from dataBlob. Each cell is 174 pixels apart.
                    if(row == 0 || col == 0)
                    {
                        int frameX = cellX + 13 + 2;
                        game.drawBox(g, frameX, frameY, 157, 16);
                        int stat = row * 2 + col;
                        if(stat == 0 || stat == 1)
                            game.statIconSprite.paintFrame(g, stat, frameX - 2, y + 1, 24);
                        int bonus = 0;
                        if(stat == 0)
                        {
                            // Only kind 7 adds situational bonuses; kind 8 shows base numbers. The
                            // first cell reads attack plus bonus, a dash, then defense plus bonus,
                            // for example "5-3".
                            if(kind == 7)
                                bonus = detailItem.getAttackBonus((Unit)null);
                            s = (detailItem.attackMin + bonus) + "-" + (detailItem.attackMax + bonus);
                        } else
                        if(stat == 1)
                        {
                            if(kind == 7)
                                bonus = detailItem.getDefenseBonus();
                            s = String.valueOf(detailItem.defense + bonus);
                        } else
                        if(stat == 2)
                        {
                            game.actionIcons[5].draw(g, frameX - 2, frameY + 8, 10);
                            s = String.valueOf(GameCanvas.dataBlob[98 + detailItem.type]);
                        }
                        GameCanvas.drawAlignedText(g, s, cellX + 24 + 1, y + 12, 6);
                        // A non-zero bonus adds a marker at the cell's right: frame 1 when
                        // positive, frame 0 when negative.
                        if(bonus > 0)
                            game.arrowSprite.paintFrame(g, 1, frameX + 157 - 12 - 1, y + 12, 10);
                        else
                        if(bonus < 0)
                            game.arrowSprite.paintFrame(g, 0, frameX + 157 - 12 - 1, y + 12, 10);
                        cellX += 174;
                    }
                }

                y += 24;
            }

            // The last line goes back up 12 pixels. Kind 8 shows a per-type number from
            // GameCanvas.dataValues with a marker; kind 7 shows the unit's energy.
            y -= 12;
            String value;
            if(kind == 8)
            {
                value = String.valueOf(GameCanvas.dataValues[15 + detailItem.type]);
                game.hudIconSprite.paintFrame(g, 1, 350 - GameCanvas.measureText(value) - 2, y, 10);
            } else
            {
                value = String.valueOf(detailItem.energy);
            }
            GameCanvas.drawText(g, value, 350, y, 10);
            break;
        }

        // Grid: cells start at (10, 10), first index across and second down. The sprite index
        // comes from dataBlob at 3 plus the cell value: 9 is shown as 8, and negative values as 8.
        // Values from 44 pick a variant from (value - 44) % 3, with 2 folded to 1, plus two per
        // team. Example: value 49 for team 1 gives variant 1 and sprite 8 + 1 + 2 = 11.
        case 10:
        {
            g.setColor(0x191c23);
            g.fillRect(0, 0, w, h);
            int rowEnd = gridVisibleRows + gridFirstRow;
            int colEnd = gridVisibleCols + gridFirstCol;
            int cellY = 10;
            for(int row = gridFirstRow; row < rowEnd; row++)
            {
                int cellX = 10;
                for(int col = gridFirstCol; col < colEnd; col++)
                {
                    byte team = game.getSideOf(col, row, gridCells);
                    int sprite = GameCanvas.dataBlob[3 + gridCells[col][row]];
                    if(sprite == 9)
                        sprite = 8;
                    if(gridCells[col][row] >= 44)
                    {
                        int variant = (gridCells[col][row] - 44) % 3;
                        if(variant == 2)
                            variant = 1;
                        sprite = 8 + variant + team * 2;
                    }
                    if(gridCells[col][row] < 0)
                        sprite = 8;
                    game.mapCellImages[sprite].draw(g, cellX, cellY);
                    cellX += 16;
                }

                cellY += 16;
            }

            // Units inside the visible window are drawn, shifted by the scroll origin, only in
            // blink phase 0, so they flash over the cells.
            if(gridOverlays != null && blinkPhase == 0)
            {
                int baseX = -gridFirstCol * 16 + 9 + 1;
                int baseY = -gridFirstRow * 16 + 9 + 1;
                int count = game.activeSprites.size();
                for(int i = 0; i < count; i++)
                {
                    Unit unit = (Unit)game.activeSprites.elementAt(i);
                    if(unit.tileX >= gridFirstCol && unit.tileX < colEnd && unit.tileY >= gridFirstRow && unit.tileY < rowEnd)
                        game.teamSprite.paintFrame(g, game.teamColors[unit.team] - 1, unit.tileX * 16 + baseX, unit.tileY * 16 + baseY, 0);
                }

            }
            // Scroll arrows also show only in phase 0, and each appears only where more cells lie
            // in that direction.
            if(blinkPhase != 0)
                break;
            if(gridFirstRow > 0)
                game.arrowSprite.paintFrame(g, 1, w / 2, 0, 17);
            if(gridFirstRow + gridVisibleRows < gridTotalRows)
                game.arrowSprite.paintFrame(g, 0, w / 2, h, 33);
            if(gridFirstCol > 0)
                game.arrowSprite.paintFrame(g, 3, 0, h / 2, 6);
            if(gridFirstCol + gridVisibleCols < gridTotalCols)
                game.arrowSprite.paintFrame(g, 2, w, h / 2, 10);
            break;
        }

        // Tab bar: the bar height is forced odd, and its bottom sits at y 26. Example: row height
        // 14 gives 20, trimmed to 19, so barY is 7. The selected label scrolls inside a clip when
        // it would overlap the icons. Icons are laid right to left, 23 pixels apart, with the
        // selected tab using frame 1.
        case 11:
        {
            int barHeight = 4 + GameCanvas.rowHeight + 2;
            if(barHeight % 2 == 0)
                barHeight--;
            int barY = 26 - barHeight;
            GameScreen.drawPanel(g, 0, barY, w - (game.cursorSprite.width - 3), barHeight, 0x223333);
            game.cursorSprite.draw(g, w - game.cursorSprite.width, (barY + barHeight) - game.cursorSprite.height, 20);
            if(hasIcon)
                game.tipLabel.draw(g, 0 + w - game.cursorSprite.width / 2, barY + barHeight - 3, 24);
            int textY = barY + 1 + 3;
            g.setColor(0xffcc00);
            if(labelWidths[selectedIndex] + iconColumnWidth > w)
            {
                g.setClip(11, textY, w - iconColumnWidth, ROW_H);
                textScroll--;
                GameCanvas.drawText(g, labels[selectedIndex], textScroll, textY, 20);
                GameCanvas.drawText(g, labels[selectedIndex], textScroll + labelWidths[selectedIndex] + 10, textY, 20);
                if(textScroll + labelWidths[selectedIndex] + 10 <= 11)
                    textScroll = 11;
                g.setClip(0, 0, 352, 416);
            } else
            {
                GameCanvas.drawText(g, labels[selectedIndex], 11, textY, 20);
            }
            int iconX = w - 23 - game.cursorSprite.width / 2;
            for(int i = itemCount - 1; i >= 0; i--)
            {
                game.tabSprite.paintFrame(g, i == selectedIndex ? 1 : 0, iconX, 0, 20);
                icons[i].draw(g, iconX + 11, 11, 3);
                iconX -= 23;
            }

            // Kept dirty so the marquee keeps moving on every paint.
            dirty = true;
            break;
        }

        // Sums page heights to find where the shown page starts and ends. Pages after the first
        // are shifted so their start lands at y 70. Example: heights 360 and 376 with currentPage 1
        // give a range of 360 to 736 and a shift of -290. Only children whose top is in range are
        // painted, each forced dirty.
        case 12:
        {
            int pageStart = 0;
            int shift = 0;
            int pageEnd = pageHeights[0];
            for(int page = 1; page <= currentPage; page++)
            {
                pageStart = pageEnd;
                pageEnd += pageHeights[page];
            }

            if(currentPage > 0)
                shift = -pageStart + 70;
            boolean showScrollbar = true;
            for(int i = 0; i < children.size(); i++)
            {
                Panel child = (Panel)children.elementAt(i);
                // A detail sheet among the children hides the container scrollbar.
                if(child.kind == 7 || child.kind == 8)
                    showScrollbar = false;
                if(child.posY >= pageStart && child.posY < pageEnd)
                {
                    child.dirty = true;
                    child.paintBody(g, 0, shift, i == focusIndex);
                }
            }

            if(showScrollbar)
                paintScrollbar(g);
            break;
        }

        default:
            break;
        }
        // Undoes the origin translation and resets the clip, so the soft-key arrows and side panel
        // are drawn in screen coordinates.
        g.translate(-originX, -originY);
        g.setClip(0, 0, 352, 416);
        if(kind == 3 && this == game.mainMenu)
            game.rightEdgeOrnament.draw(g, 352, 0, 24);
        // Arrows show only for the focused interactive panel in canvas state 2, one per enabled
        // button.
        if(game.engine.state == 2 && focusedPanel == this && state == 1)
        {
            if(buttonEnabled[0])
                game.drawSoftkeyIcon(g, 1024, 0, hudLayout);
            if(buttonEnabled[1])
                game.drawSoftkeyIcon(g, 2048, 1, hudLayout);
        }
    }

    /**
     * Draws a filled box with an inner outline in two clipped passes that skip a square at the
     * bottom-left, frameCorner.width in size. frameCorner is then drawn into that square, offset by r.
     * A flipped panel that is not the board also gets the side panel under its right edge, when
     * half the space below 376 leaves room.
     */
    private void paintFrame(Graphics graphics, int x, int y, int w, int h, int r)
    {
        if(guard10 != Checksums.values[10])
            return;
        int cornerSize = game.frameCorner.width;
        int inset = r * 2;
        for(int pass = 0; pass < 2; pass++)
        {
            if(pass == 0)
                graphics.setClip(x, y, w, (h - cornerSize) + inset);
            else
                graphics.setClip((x + cornerSize) - inset, y + h - cornerSize, (w - cornerSize) + inset, cornerSize);
            graphics.setColor(0x112222);
            graphics.fillRect(x, y, w, h);
            graphics.setColor(0x888899);
            graphics.drawRect(x + 3, y + 3, w - 6 - 1, h - 6 - 1);
        }

        graphics.setClip(x, (y + h - cornerSize) + inset, cornerSize - inset, cornerSize - inset);
        game.frameCorner.draw(graphics, x - r, (y + h + r) - game.frameCorner.height, 20);
        if(hudLayout && this != game.mainMenu && game.rightEdgeOrnament.height < (376 - h) / 2)
        {
            graphics.setClip(x, y, w, h + game.rightEdgeOrnament.height);
            game.rightEdgeOrnament.draw(graphics, x + w, y + h, 24);
        }
    }

    /**
     * Decides whether a compact child gets the focus box. Normally the one or two children just
     * before the focused child qualify; in the last four positions only the one directly before it
     * does. Example: 10 children and focus 3 mark 1 and 2, while focus 7 marks only 6.
     */
    private boolean isNearFocus()
    {
        if(guard8 != Checksums.values[8])
            return false;
        int index = parent.children.indexOf(this);
        int focus = parent.focusIndex;
        if(focus >= parent.children.size() - 4)
            return index == focus - 1;
        else
            return index < focus && focus <= index + 2;
    }

    private void paintScrollbar(Graphics g)
    {
        if(guard13 != Checksums.values[13])
            return;
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        // Draws in screen coordinates whatever translation the caller has, and restores that
        // translation at the end.
        g.translate(-translateX, -translateY);
        g.setClip(0, 0, 352, 416);
        int trackLength = 1;
        int thumbOffset;
        if(this != game.loadSlotPanel && this != game.saveSlotPanel)
        {
            // The thumb moves over 147 pixels in proportion to the selection, scroll position or
            // focus. Example: a menu of 11 items with index 5 gives 147*5/10 = 73. The help dialog
            // and the mark prompt follow the cell chooser's selection instead.
            if(kind == 3)
                thumbOffset = (147 * selectedIndex) / (itemCount - 1);
            else
            if(kind == 2)
                thumbOffset = (147 * scrollTop) / (itemCount - visibleRows);
            else
            if(kind == 6)
            {
                // Scroll text uses a vertical track 28 pixels shorter than the panel, and the
                // thumb travels 9 pixels less than the track. Example: height 100 gives a 72-pixel
                // track and 63 pixels of travel.
                trackLength = height - 28;
                thumbOffset = ((trackLength - 9) * scrollTop) / (itemCount - visibleRows);
            } else
            {
                thumbOffset = (147 * focusIndex) / children.size();
            }
        } else
        {
            thumbOffset = (147 * game.slotList.selectedIndex) / (game.slotList.itemCount - 1);
        }
        if(kind == 6)
        {
            int barX = 341;
            game.arrowSprite.paintFrame(g, 1, barX, posY + 2 + 2, 20);
            game.arrowSprite.paintFrame(g, 0, barX, posY + height - 2 - 2 - 9, 20);
            int trackY = posY + 2 + 2 + 9 + 1;
            g.setColor(0x838a9e);
            g.fillRect(barX + 4, trackY, 1, trackLength);
            game.arrowSprite.paintFrame(g, 5, barX, trackY + thumbOffset, 20);
        } else
        {
            g.setColor(0x191c23);
            g.fillRect(88, 45, 176, 9);
            game.arrowSprite.paintFrame(g, 1, 88, 45, 20);
            game.arrowSprite.paintFrame(g, 0, 255, 45, 20);
            g.setColor(0x838a9e);
            g.fillRect(98, 49, 156, trackLength);
            game.arrowSprite.paintFrame(g, 4, 98 + thumbOffset, 45, 20);
        }
        g.translate(translateX, translateY);
    }

    /**
     * Colours the mark by blending toward the background in four steps of markPhase. With pulse,
     * the box grows by twice the phase, for example phase 5 gives 1 and adds 2 pixels each way.
     * The caller's clip is saved first and restored at the end because each corner replaces it.
     */
    private void paintCornerMarks(Graphics g, int x, int y, int w, int h, boolean pulse)
    {
        if(guard13 != Checksums.values[13])
            return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setColor(GameScreen.blendColor(0x838a9e, 0x191c23, markPhase & 3, 3));
        for(int corner = 0; corner < 4; corner++)
        {
            int boxWidth = w;
            int boxHeight = h;
            if(pulse)
            {
                boxWidth += (markPhase & 3) << 1;
                boxHeight += (markPhase & 3) << 1;
            }
            int cornerX = x - (boxWidth >> 1);
            int cornerY = y - (boxHeight >> 1);
            if(corner == 1 || corner == 2)
                cornerX += boxWidth;
            if(corner == 2 || corner == 3)
                cornerY += boxHeight;
            // only the corners of the rectangle are drawn
            g.setClip(cornerX - 9, cornerY - 9, 18, 18);
            g.drawRect(x - (boxWidth >> 1), y - (boxHeight >> 1), boxWidth - 1, boxHeight - 1);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Full-width dark band with a two-tone dashed line along its last two pixel rows.
     */
    private void paintFooter(Graphics g, int y, int h)
    {
        if(guard9 != Checksums.values[9])
            return;
        g.setColor(0x112222);
        g.fillRect(0, y, 352, h);
        game.engine.drawDashedLine(g, 0, (y + h) - 2, 352, 0x888899);
        game.engine.drawDashedLine(g, 0, y + h - 1, 352, 0x444455);
    }

    /**
     * Fixed title box from x 28 to the right edge with sprite caps. A label wider than `width`
     * scrolls as a marquee starting at the text's left edge and keeps the panel dirty; otherwise
     * it is centred at x 189. A scrollable bar shows left and right arrows at the top right.
     */
    private void paintTitleBar(Graphics g)
    {
        if(guard12 != Checksums.values[12])
            return;
        g.setColor(0x191c23);
        g.fillRect(28, 1, 322, 26);
        g.setColor(0x838a9e);
        g.drawRect(28, 1, 321, 25);
        game.cornerCaps.paintFrame(g, 1, 28, 27, 36);
        game.cornerCaps.paintFrame(g, 0, 350, 1, 24);
        g.setColor(0x525b67);
        g.fillRect(117, 27, 176, 1);
        g.setColor(0xffcc00);
        if(labelWidths[selectedIndex] > width)
        {
            int textLeft = 28 + game.cornerCaps.cellWidth;
            g.setClip(textLeft, 9, width, ROW_H);
            textScroll--;
            GameCanvas.drawText(g, labels[selectedIndex], textScroll, 9, 20);
            GameCanvas.drawText(g, labels[selectedIndex], textScroll + labelWidths[selectedIndex] + 10, 9, 20);
            if(textScroll + labelWidths[selectedIndex] + 10 <= textLeft)
                textScroll = textLeft;
            dirty = true;
            g.setClip(0, 0, 352, 416);
        } else
        {
            GameCanvas.drawText(g, labels[selectedIndex], 189, 9, 17);
        }
        game.titleBarEndCap.draw(g, 352, 28, 40);
        game.rightEdgeOrnament.draw(g, 352, 28, 24);
        if(scrollable)
        {
            int arrowX = 346;
            game.arrowSprite.paintFrame(g, 2, arrowX, 3, 24);
            int leftArrowX = arrowX - game.arrowSprite.cellWidth;
            game.arrowSprite.paintFrame(g, 3, leftArrowX, 3, 24);
        }
    }
}
