/*
 * One class implements every menu, list, text box, info panel, grid view and carousel in the UI,
 * and the type byte chooses which setup fields, input branch and paint branch apply. Callers build
 * a widget with the constructor or a setup method such as setListItems, setWrappedText, setGrid or
 * initCarousel, which fill in labels and sizes; setPosition must come after the final width and
 * height are set. On each tick, update() runs processInput, which reads keys through host.host,
 * animates slides, blinks and spins, sets dirty and reports choices to host.onMenuResult. paint()
 * redraws only when dirty, inside the 128 by 127 area, and a type 12 container forwards both input
 * and painting to its children one page at a time. Every widget shares the static host and
 * activeMenu, and each may own a tooltip widget that it updates and paints along with itself.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Widget {
   /**
    * Shared by all widgets: every setup, input and paint path reaches sprites, menus and key state
    * through this static, so it must be assigned before any Widget is built (the type 5 and type 7
    * constructors already dereference it).
    */
   public static TacticsGame host;
   /**
    * paintContent compares this against the widget being painted: only the widget stored here
    * repaints the host behind itself and draws the key hints, and only while displayMode is 2.
    */
   public static Widget activeMenu;

   /**
    * Row height for text lists, set in the static block to the font height plus four pixels.
    */
   public static final int LINE_HEIGHT;
   /**
    * Selects the widget kind, and with it the branch taken in processInput and paintContent; setup
    * methods overwrite it, for example setGrid sets 10, setListItems sets 3 and setMessage sets 9.
    */
   public byte type;
   /**
    * Lifecycle value: 2 makes processInput and paintContent return at once; 3 is the slide-in,
    * which halves slideY each update and then becomes 0; 0 runs the carousel opening animation
    * until it settles at 1; 1 accepts keys.
    */
   private byte state;
   private byte iconId;
   public int left;
   private int top;
   public int slideY;
   /**
    * Paint origin, copied from left and top by setPosition; paintContent translates the Graphics
    * by this plus the offset passed in by a container.
    */
   public int drawX;
   public int drawY;
   public int width;
   public int height;
   public int selected;
   /**
    * Offset of a row slide still in progress. A positive value follows a forward step and a
    * negative one a backward step. processInput eases it to 0, and while it is non-zero
    * paintContent draws one extra row so the slide looks continuous.
    */
   public int scrollPixels;
   /**
    * Two action flags. Index 0 lets key 1024 or 16 confirm and shows the first hint. Index 1 lets
    * key 2048 run dispatchAction and report code 1, and shows the second hint.
    */
   private boolean[] enabled;
   /**
    * Chooses what dispatchAction does: 1 calls changeState(1), 2 activates the widget held in
    * parent, and any other value does nothing.
    */
   public int pendingMode;
   /**
    * -1 turns the delayed action off. Otherwise types 2, 3, 6 and 9 lower it by 50 per update and
    * call dispatchAction once it is no longer positive.
    */
   public int actionDelay;
   private boolean checkable;
   /**
    * Per-row check marks of a checkable type 3 list, indexed like labels; setChecked copies the
    * caller's array, so toggling a mark does not write back into it.
    */
   public boolean[] checked;
   /**
    * Repaint request. paintContent draws nothing unless this is set and clears it first, so every
    * visible change in processInput sets it, and marquee painting sets it again to keep animating.
    */
   private boolean dirty;
   public boolean animated;
   /**
    * Flipped between 0 and 2 every blinkInterval updates while animated is set; the grid view
    * draws units and scroll arrows only in phase 0, which makes them blink.
    */
   public int blinkPhase;
   private int blinkCounter;
   /**
    * Advanced every second update for types 0, 2, 3, 5 and 6 while not spinning. Its low two bits
    * pick the selection-box colour and, for pulsing boxes, grow the box by 0, 2, 4 or 6 pixels.
    */
   private int pulseStep;
   public short blinkInterval;
   public int blinkTicks;
   /**
    * Start colour of the six-stripe background of a compact type 2 widget; -1 leaves the stripes
    * out.
    */
   public int gradientIndex;
   public boolean scrollable;
   /**
    * Secondary widget owned by this one. processInput forwards to it when it is scrollable, and
    * paintContent paints it before this widget's own content.
    */
   public Widget tooltip;
   /**
    * addChild sets this to the containing widget, and selectTarget sets it to the widget
    * dispatchAction should activate; whichever call comes last wins.
    */
   public Widget parent;
   /**
    * Set by reset. On the next paint of the active menu in displayMode 2, the host is repainted
    * underneath first and then the flag is cleared.
    */
   private boolean activated;
   /**
    * Index into children of the focused child of a type 12 container, or -1 for none;
    * findNextFocus moves it, and confirm reports it to onMenuResult.
    */
   public int focusIndex;
   public boolean focusable;
   private Vector children;
   /**
    * Page holding the focused child; paint draws only the children whose top falls within this
    * page.
    */
   public int selectedColumn;
   public int columnCount;
   /**
    * Heights of up to five vertical pages of a type 12 container, filled by addChild; a child
    * whose top lies past the sum of the earlier entries belongs to a later page.
    */
   public int[] columnWidths;
   public int bannerWidth;
   /**
    * When set, a type 12 container ignores focus keys and lets every child handle input as active.
    */
   public boolean fixed;
   private static final int BAR_HEIGHT;
   private int itemCount;
   private int itemHeight;
   /**
    * Index of the top visible row; for type 5 it is kept modulo itemCount because that strip wraps
    * around.
    */
   private int firstVisible;
   private int visibleCount;
   /**
    * Grid scroll offsets: colScroll counts skipped cells along the second grid index (drawn as y),
    * and rowScroll counts skipped cells along the first (drawn as x), matching paint's grid[x][y].
    */
   private int colScroll;
   private int rowScroll;
   private byte[][] grid;
   private int cols;
   private int rows;
   private int visibleCols;
   private int visibleRows;
   public Vector gridObjects;
   public String[] labels;

   /**
    * Cached pixel widths of labels, so paint can decide whether to marquee a label without
    * measuring it every frame.
    */
   private int[] labelWidths;
   /**
    * Text shown on rows that are not selected: truncated copies in mode 4, otherwise the labels
    * themselves.
    */
   public String[] wrappedLabels;
   public Unit[] tiles;
   public Unit currentTile;
   private String[] wrappedText;
   private Frame[] sprites;
   private int contentWidth;
   /**
    * Left text inset for type 3 rows. The default -1 centres row text; 0 or more left-aligns it at
    * that x, which is also where the marquee restarts.
    */
   private int fixedLabelWidth;
   /**
    * Marquee x, lowered by one on each paint of an over-wide label; its restart value depends on
    * the type (the fixed inset, 9, or 8 plus the arrow cell width).
    */
   private int scrollX;
   /**
    * Lists use this as a vertical margin: paint adds it to the first row's y so the visible rows
    * are centred in the leftover height. Type 5 computes it horizontally instead.
    */
   public int marginX;
   public boolean bordered;
   public boolean compact;
   public boolean iconVisible;
   public boolean showHints;
   /**
    * Current angle in degrees of each carousel item; the opening animation rotates them all, and
    * they are reset to multiples of segmentAngle once it settles.
    */
   public short[] angles;
   /**
    * Ring radius actually drawn. It grows toward targetRadius during opening, while radius is half
    * the widget width and the x of the ring centre.
    */
   public int currentRadius;
   public int targetRadius;
   public int radius;
   public int angleStep;
   public int halfAngle;
   public int segmentAngle;
   public int angleOffset;
   /**
    * Carousel angle still to cover. paint adds it to angleOffset so items glide, and processInput
    * halves it each update until it reaches 0.
    */
   public int spinVelocity;
   /**
    * Twelve fill colours for grid cells, indexed through a byteData lookup of the tile value, or
    * by 8 for negative tiles.
    */
   private int[] palette;

   /**
    * Sets shared defaults, then does per-type setup: types 0 and 3 enable both actions, 5 builds
    * the tile strip, 7 and 8 become 128-wide info panels, 10 enables confirm with slower blinking,
    * and 12 sets bannerWidth.
    */
   public Widget(byte type, boolean showHints) {
      this.enabled = new boolean[]{false, false};
      this.palette = new int[]{10053188, 3364113, 4465169, 14531464, 10066193, 3364181, 10048802, 7829367, 11180441, 4504507, 2236945, 16777215};
      this.gradientIndex = -1;
      this.state = 1;
      this.blinkInterval = 3;
      this.dirty = false;
      this.activated = false;
      this.iconId = -1;
      this.actionDelay = -1;
      this.animated = true;
      this.scrollable = false;
      this.focusIndex = -1;
      this.fixedLabelWidth = -1;
      this.type = type;
      this.showHints = showHints;
      // Types not named in this chain (1, 2, 4, 6, 9, 11) keep only the shared defaults; their
      // setup methods fill in the rest.
      if (type == 12) {
         this.bannerWidth = 101;
         this.animated = true;
      } else if (type != 0 && type != 3) {
         if (type == 5) {
            this.animated = false;
            this.focusable = true;
            this.width = 128;
            this.height = 24;
            this.tiles = Unit.createAll(host.currentPlayer);
            this.itemCount = this.tiles.length;
            // The strip has 118 pixels of room. 118 / 21 gives 5 slots (fewer if there are fewer
            // tiles), each 118 / 5 = 23 pixels wide, and the 3 spare pixels give marginX 1.
            int available = this.width - 10;
            this.visibleCount = available / 21;
            if (this.visibleCount > this.itemCount) {
               this.visibleCount = this.itemCount;
            }

            this.itemHeight = available / this.visibleCount;
            this.marginX = (available - this.itemHeight * this.visibleCount) / 2;
            this.iconVisible = true;
            this.state = 1;
         } else if (type != 8 && type != 7) {
            if (type == 10) {
               this.blinkInterval = 8;
               this.enabled[0] = true;
            }
         } else {
            this.animated = false;
            if (type == 7) {
               // Adds room for the experience row drawn only for type 7. The tile under the host
               // cursor is looked up and dereferenced at once, so it has to exist.
               this.height += 3 + Engine.glyphHeight;
               this.currentTile = host.findUnit(host.cursorCol, host.cursorRow, Unit.TARGET_ENEMY);
               this.selected = this.currentTile.type;
            }

            // Type 8 leaves currentTile unset, and paintContent reads it, so the public field must
            // be assigned before the first paint.
            this.width = 128;
         }
      } else {
         // Types 0 and 3 start with both action keys enabled.
         this.enabled[0] = true;
         this.enabled[1] = true;
      }

      // Marks the new widget for its first paint.
      this.dirty = true;
   }

   /**
    * Used when a widget is focused again or reopened: it stops spinning and asks for a repaint.
    * For pending mode 1 or children of menuPanel it also sets activated, so the host repaints
    * behind it and input is reset. A type 12 container resets every child and then clears their
    * activated flags, so only the container triggers the host repaint.
    */
   public void reset() {
      this.spinVelocity = 0;
      this.dirty = true;
      if (this.pendingMode == 1 || this.parent == host.menuPanel) {
         this.activated = true;
         host.resetInput();
      }

      if (this.tooltip != null) {
         this.tooltip.dirty = true;
      }

      if (this.type == 12) {
         for(int i = 0; i < this.children.size(); ++i) {
            Widget child = (Widget)this.children.elementAt(i);
            child.reset();
            child.activated = false;
         }
      }

   }

   public void setEnabled(byte index, boolean value) {
      this.enabled[index] = value;
   }

   public void clearSelection() {
      this.pendingMode = 0;
      this.enabled[1] = false;
   }

   /**
    * Stores the widget to switch to and enables key 2048, which then reaches dispatchAction; this
    * overwrites the parent link that addChild uses.
    */
   public void selectTarget(Widget target) {
      this.pendingMode = 2;
      this.parent = target;
      this.enabled[1] = true;
   }

   public void selectSelf() {
      this.pendingMode = 1;
      this.enabled[1] = true;
   }

   /**
    * Runs the pending action through host.host. It is called from the key 2048 path and from the
    * actionDelay countdown.
    */
   private void dispatchAction() {
      if (this.pendingMode == 1) {
         host.host.changeState(1);
      } else if (this.pendingMode == 2) {
         host.host.setActiveWidget(this.parent);
      }

   }

   /**
    * Turns on check boxes for a type 3 list. values needs an entry for every label, because paint
    * and the toggle index checked by row.
    */
   public void setChecked(boolean[] values) {
      this.checkable = true;
      this.checked = new boolean[values.length];

      for(int i = 0; i < values.length; ++i) {
         this.checked[i] = values[i];
      }

   }

   /**
    * Builds a type 1 title bar with one label and stores it as tooltip. Its width leaves room for
    * half the left arrow sprite and one arrow cell. If the text is wider, scrollX starts at the
    * same left edge drawTitleBar uses, so the marquee begins there.
    */
   public Widget createTooltip(String text) {
      this.tooltip = new Widget((byte)1, false);
      this.tooltip.type = 1;
      this.tooltip.scrollable = false;
      this.tooltip.labels = new String[1];
      this.tooltip.labels[0] = text;
      this.tooltip.selected = 0;
      this.tooltip.width = 118 - host.arrowLeft.frameWidth / 2 - host.moveArrow.cellWidth;
      this.tooltip.labelWidths = new int[this.tooltip.labels.length];
      this.tooltip.labelWidths[0] = Engine.textWidth(text);
      if (this.tooltip.labelWidths[0] > this.tooltip.width) {
         this.tooltip.scrollX = 8 + host.moveArrow.cellWidth;
      }

      return this.tooltip;
   }

   /**
    * Like createTooltip, but cycling: scrollable makes this widget's processInput forward to the
    * tooltip, whose branch steps selected with keys 4 and 8 and reports codes 2 and 3. selected
    * must be a valid index, because its width is read at once.
    */
   public Widget createOptionMenu(String[] options, int selected) {
      this.tooltip = new Widget((byte)1, false);
      this.tooltip.type = 1;
      this.tooltip.scrollable = true;
      this.tooltip.labels = options;
      this.tooltip.itemCount = options.length;
      this.tooltip.selected = selected;
      this.tooltip.width = 118 - host.arrowLeft.frameWidth / 2 - host.moveArrow.cellWidth;
      this.tooltip.labelWidths = new int[this.tooltip.labels.length];

      for(int i = 0; i < this.tooltip.labels.length; ++i) {
         this.tooltip.labelWidths[i] = Engine.textWidth(this.tooltip.labels[i]);
      }

      if (this.tooltip.labelWidths[selected] > this.tooltip.width) {
         this.tooltip.scrollX = 8 + host.moveArrow.cellWidth;
      }

      return this.tooltip;
   }

   /**
    * Adds a child to a type 12 container and assigns it to a page. columnWidths is created on
    * first use with five entries of 103, or for setupMenu 101 followed by four of 66. The child is
    * placed with setPosition, so its size must already be final, and its own action keys are
    * turned off because the container handles confirm.
    */
   public void addChild(Widget child, int x, int y, int anchor) {
      if (this.children == null) {
         this.children = new Vector();
      }

      if (this.columnWidths == null) {
         this.columnWidths = new int[5];

         for(int column = 0; column < 5; ++column) {
            if (this == host.setupMenu) {
               this.columnWidths[column] = 101;
               if (column > 0) {
                  this.columnWidths[column] -= 35;
               }
            } else {
               this.columnWidths[column] = 103;
            }
         }
      }

      child.setPosition(x, y, anchor);
      int offset = child.top;
      int column = 0;

      // Walks the pages, subtracting each height, until the child's top lands inside one. If the
      // child would cross that page's bottom, the page is cut to end at the child's top, which
      // pushes the child onto the next page: top 95 with height 20 against 103 makes
      // columnWidths[0] 95 and columnCount 1. A top beyond all five pages leaves the table
      // unchanged.
      while(column < 5) {
         if (offset >= this.columnWidths[column]) {
            offset -= this.columnWidths[column];
            ++column;
            continue;
         }

         if (offset + child.height > this.columnWidths[column]) {
            this.columnWidths[column] = offset;
            if (column + 1 > this.columnCount) {
               this.columnCount = column + 1;
            }
         }
         break;
      }

      child.setEnabled((byte)0, false);
      child.setEnabled((byte)1, false);
      this.children.addElement(child);
      child.parent = this;
   }

   /**
    * Turns the widget into a scrollable grid view. The first grid index gives rows and is drawn as
    * x; the second gives cols and is drawn as y. Each cell is 8 pixels, plus a 10-pixel margin and
    * a 2-pixel border. A 20 by 15 grid needs width 172; with maxWidth 128, (128 - 12) / 8 = 14
    * cells fit and the width becomes 124.
    */
   public void setGrid(int maxWidth, int maxHeight, byte[][] grid, Vector gridObjects) {
      this.grid = grid;
      this.gridObjects = gridObjects;
      this.blinkInterval = 8;
      this.enabled[0] = false;
      this.animated = true;
      this.rows = grid.length;
      this.cols = grid[0].length;
      this.width = this.rows * 8 + 10 + 2;
      this.height = this.cols * 8 + 10 + 2;
      if (this.width > maxWidth) {
         this.visibleRows = (maxWidth - 10 - 2) / 8;
         this.width = 8 * this.visibleRows + 10 + 2;
      } else {
         this.visibleRows = this.rows;
      }

      if (this.height > maxHeight) {
         this.visibleCols = (maxHeight - 10 - 2) / 8;
         this.height = 8 * this.visibleCols + 10 + 2;
      } else {
         this.visibleCols = this.cols;
      }

      this.type = 10;
   }

   /**
    * Anchor bits follow the lcdui Graphics constants: 1 centres horizontally, 8 aligns right, 2
    * centres vertically and 32 aligns to the bottom; any other value leaves x and y as the
    * top-left. For anchor 3 at (64, 64) with size 74 by 78, the top-left becomes (27, 25).
    */
   public void setPosition(int x, int y, int anchor) {
      this.left = x;
      this.top = y;
      if ((anchor & 1) != 0) {
         this.left -= this.width >> 1;
      } else if ((anchor & 8) != 0) {
         this.left -= this.width;
      }

      if ((anchor & 2) != 0) {
         this.top -= this.height >> 1;
      } else if ((anchor & 32) != 0) {
         this.top -= this.height;
      }

      this.drawX = this.left;
      this.drawY = this.top;
   }

   /**
    * Builds a type 9 message box: text wrapped at 118 pixels, in a box four font lines plus 3
    * pixels high that sits flush with the bottom of the 127-pixel area. An iconId other than -1
    * makes paint draw an icon above the box.
    */
   public void setMessage(String message, byte iconId) {
      this.iconId = iconId;
      this.labels = host.host.wrapText(message, 118);
      int boxHeight = Engine.fontHeight * 4 + 3;
      this.layoutContent((String)null, this.labels, 128, boxHeight);
      this.scrollable = false;
      this.type = 9;
      this.setPosition(0, 127 - boxHeight, 0);
   }

   /**
    * Shared layout for text setups: stores size and lines, resets scroll state and fits
    * LINE_HEIGHT rows into the height. A height of 0 or less lays out against 127 pixels. A
    * negative height then shrinks the widget to the title plus the visible rows, while a positive
    * one keeps the height and centres the rows through marginX. The title is truncated to one line
    * and reduces the room for rows.
    */
   private void layoutContent(String title, String[] lines, int width, int height) {
      this.width = width;
      this.height = height;
      this.itemCount = lines.length;
      this.resetState();
      if (title != null) {
         this.wrappedText = new String[]{host.host.truncate(title, width)};
      }

      this.labels = lines;
      this.itemHeight = LINE_HEIGHT;
      int available = height <= 0 ? 127 : height;
      if (title != null) {
         available -= this.wrappedText.length * this.itemHeight;
      }

      this.computeVisible(available, this.labels.length, this.itemHeight);
      if (height < 0) {
         this.height = 0;
         if (this.wrappedText != null) {
            this.height = this.wrappedText.length * this.itemHeight;
         }

         this.height += this.visibleCount * this.itemHeight;
      } else {
         // With height 100, no title and LINE_HEIGHT 12: (100 - 2) / 12 = 8 visible rows, and
         // marginX is (100 - 96) / 2 = 2.
         this.marginX = (available - this.visibleCount * this.itemHeight) / 2;
      }

      this.type = 2;
      this.state = 1;
   }

   /**
    * Clears selection and scrolling before a new layout; computeVisible may set scrollable again
    * afterwards.
    */
   private void resetState() {
      this.animated = false;
      this.selected = 0;
      this.firstVisible = 0;
      this.scrollPixels = 0;
      this.scrollable = false;
      this.visibleCount = 0;
   }

   /**
    * Counts the rows that fit after 2 pixels of border; compact forces a single row. This only
    * ever turns scrollable on, so callers clear it first. 100 pixels at 14 per row gives 7: with 5
    * items it is capped at 5, with 10 it stays 7 and the widget becomes scrollable.
    */
   private void computeVisible(int available, int count, int rowHeight) {
      this.visibleCount = (available - 2) / rowHeight;
      if (this.compact) {
         this.visibleCount = 1;
      }

      if (this.visibleCount > count) {
         this.visibleCount = count;
      } else if (this.visibleCount < count) {
         this.scrollable = true;
      }

   }

   /**
    * Wraps the message to the given width; layoutContent then truncates the title and sets the
    * type to 2.
    */
   public void setTitledMessage(String title, String message, int width, int height) {
      this.labels = host.host.wrapText(message, width);
      this.layoutContent(title, this.labels, width, height);
   }

   /**
    * Lays out a type 6 text panel. It first wraps for the full width; if that does not fit, it
    * wraps again at 120 pixels so the lines clear the vertical scrollbar at x 122. The final
    * height is the requested one, less 2 when the hint icon shows, and the rows were fitted into 2
    * pixels less than that.
    */
   public void setWrappedText(String text, int height) {
      this.labels = host.host.wrapText(text, 126);
      if (this.iconVisible) {
         height -= 2;
      }

      int available = height - 2;
      this.layoutContent((String)null, this.labels, 127, available);
      if (this.scrollable) {
         this.labels = host.host.wrapText(text, 120);
         this.layoutContent((String)null, this.labels, 120, available);
      }

      this.height = height;
      this.type = 6;
   }

   /**
    * Type 11 icon bar. contentWidth reserves 10 pixels, 18 per sprite and the cursor sprite's
    * width; the total width is the widest label plus that, capped at 128. scrollX 9 is where label
    * text starts and where the marquee restarts, and anchor 20 places the bar's top-left at (0,
    * y).
    */
   public void setSpriteList(String[] names, Frame[] sprites, int y) {
      this.labels = names;
      this.sprites = sprites;
      this.itemCount = this.labels.length;
      this.contentWidth = 10 + this.itemCount * 18;
      this.contentWidth += host.cursorSprite.frameWidth;
      this.width = 0;
      this.labelWidths = new int[this.itemCount];

      for(int i = 0; i < this.itemCount; ++i) {
         this.labelWidths[i] = Engine.textWidth(this.labels[i]);
         int needed = this.labelWidths[i] + this.contentWidth;
         if (needed > this.width) {
            this.width = needed;
            if (this.width > 128) {
               this.width = 128;
            }
         }
      }

      this.scrollX = 9;
      this.setPosition(0, y, 20);
      host.repaintNeeded = true;
      this.type = 11;
      this.state = 1;
   }

   /**
    * Type 4 one-line selector: the width fits the longest label plus 4 pixels and two arrow cells,
    * and never goes below minWidth; a negative height becomes one font height.
    */
   public void setCompactItems(String[] items, int minWidth, int height) {
      this.labels = items;
      this.itemCount = this.labels.length;
      this.focusable = true;
      this.animated = false;
      this.height = height;
      int maxWidth = 0;

      for(int i = 0; i < this.labels.length; ++i) {
         int textWidth = Engine.textWidth(this.labels[i]);
         if (textWidth > maxWidth) {
            maxWidth = textWidth;
         }
      }

      this.width = maxWidth + 4 + host.moveIcon.cellWidth * 2;
      if (this.width < minWidth) {
         this.width = minWidth;
      }

      if (this.height < 0) {
         this.height = Engine.fontHeight;
      }

      this.type = 4;
      this.state = 1;
   }

   /**
    * Type 3 list. Mode 4 left-aligns text 4 pixels in, caps the width at the given width and keeps
    * truncated copies for unselected rows. Other modes centre the text and widen the list to the
    * longest label plus 8. The height is LINE_HEIGHT + 1 per item plus 8, capped at the given
    * height, and the spare height is split above and below through marginX.
    */
   public void setListItems(String[] items, int x, int y, int width, int height, int anchor, int mode) {
      this.labels = items;
      this.itemCount = this.labels.length;
      this.height = height;
      this.resetState();
      this.labelWidths = new int[this.labels.length];
      this.wrappedLabels = new String[this.labels.length];
      int maxWidth = 0;

      for(int i = 0; i < this.labels.length; ++i) {
         this.labelWidths[i] = Engine.textWidth(this.labels[i]);
         if (this.labelWidths[i] > maxWidth) {
            maxWidth = this.labelWidths[i];
         }

         if (mode == 4 && this.labelWidths[i] > width - 8) {
            this.wrappedLabels[i] = host.host.truncate(this.labels[i], width - 8);
         } else {
            this.wrappedLabels[i] = this.labels[i];
         }
      }

      this.width = maxWidth + 8;
      if (this.width < width) {
         this.width = width;
      }

      if (mode == 4) {
         this.fixedLabelWidth = 4;
         this.scrollX = this.fixedLabelWidth;
         if (this.width > width) {
            this.width = width;
         }
      }

      this.itemHeight = LINE_HEIGHT;
      // For 5 items with LINE_HEIGHT 12: 13 * 5 + 8 = 73; computeVisible then gives (73 - 2) / 13
      // = 5 rows, and marginX is (73 - 65) / 2 = 4.
      this.height = (this.itemHeight + 1) * this.labels.length + 8;
      if (this.height > height) {
         this.height = height;
      }

      int rowHeight = this.itemHeight + 1;
      this.computeVisible(this.height, this.labels.length, rowHeight);
      this.marginX = (this.height - this.visibleCount * rowHeight) / 2;
      this.type = 3;
      this.state = 1;
      this.setPosition(x, y, anchor);
   }

   /**
    * Indices out of range fall back to 0. An index beyond the first page scrolls the list so that
    * it becomes the last visible row: with visibleCount 5, index 7 gives firstVisible 3.
    */
   public void setSelected(int index) {
      if (index >= 0 && index <= this.itemCount) {
         this.selected = index;
      } else {
         this.selected = 0;
      }

      if (index > this.visibleCount - 1) {
         this.firstVisible = index - this.visibleCount + 1;
      }

   }

   /**
    * Builds the six-item carousel read by the type 0 input and paint code. Labels come from six
    * consecutive string ids starting at intData[72], sprites from host.unitSprites, and the items
    * sit every 60 degrees. State 3 means the next updates run the slide-in and then the opening
    * animation.
    */
   public void initCarousel() {
      this.labels = new String[6];
      this.labelWidths = new int[this.labels.length];
      int textIndex = 72;

      for(int i = 0; i < 6; ++i) {
         this.labels[i] = Engine.strings[Engine.intData[textIndex]];
         this.labelWidths[i] = Engine.textWidth(this.labels[i]);
         ++textIndex;
      }

      this.itemCount = this.labels.length;
      this.sprites = host.unitSprites;
      this.angles = new short[this.itemCount];
      this.segmentAngle = 360 / this.itemCount;
      this.halfAngle = this.segmentAngle / 2;
      this.angleStep = this.halfAngle;

      for(int i = 0; i < this.itemCount; ++i) {
         this.angles[i] = (short)(this.segmentAngle * i);
      }

      // 18432 is 18 << 10, matching the >> 10 fixed-point step that paint applies to Engine.cos
      // and sin; the ring radius is limited by this value plus 9, and by 37.
      int maxRadius = 18432 / Engine.cos(this.segmentAngle / 2) + 9;
      this.radius = 37;
      if (this.radius > maxRadius) {
         this.radius = maxRadius;
      }

      // The ring is drawn at targetRadius, 9 pixels inside radius, within a box 2 * radius wide
      // that anchor 3 centres on (64, 64).
      this.targetRadius = this.radius - 9;
      this.currentRadius = 0;
      this.width = this.radius * 2;
      this.height = 78;
      this.state = 3;
      this.setPosition(64, 64, 3);
   }

   // Steps through the children in the given direction until a focusable one is found.
   private int findNextFocus(int direction) {
      int index = this.focusIndex;
      int start = this.focusIndex;
      int size = this.children.size();

      do {
         index += direction;
         if (index < 0) {
            index = size - 1;
         } else if (index >= this.children.size()) {
            // With no focus to start from, a forward search that runs off the end returns -1
            // instead of wrapping, because no focusable child was found.
            if (start < 0) {
               return -1;
            }

            index = 0;
         }
      } while(!((Widget)this.children.elementAt(index)).focusable);

      return index;
   }

   /**
    * Per-tick entry point. The top-level widget always handles input as active, while containers
    * pass false to children that are not focused.
    */
   public void update() throws Exception {
      this.processInput(true);
   }

   /**
    * Handles one tick. It forwards to a scrollable tooltip and advances the slide-in. In state 1
    * it reads keys by type and reports through host.onMenuResult: code 0 for confirm, 1 for key
    * 2048, 2 for a step back and 3 for a step forward. It then runs the blink timer and the
    * carousel opening animation. When active is false, key handling is skipped but the animations
    * still run.
    */
   private void processInput(boolean active) throws Exception {
      if (this.state == 2) {
         return;
      }

      if (this.tooltip != null && this.tooltip.scrollable) {
         this.tooltip.processInput(true);
      }

      if (this.state == 3) {
         if (this.slideY != 0) {
            this.slideY >>= 1;
         } else {
            this.state = 0;
         }

         this.dirty = true;
         return;
      }

      if (active && this.state == 1) {
         // Confirm counts only when enabled[0] is set; both keys are cleared so the same press is
         // not seen again.
         boolean confirmed = false;
         boolean firePressed = host.host.isKeyPressed(16);
         if (this.enabled[0] && (host.host.isKeyPressed(1024) || firePressed)) {
            confirmed = true;
            host.host.clearKey(1024);
            host.host.clearKey(16);
         }

         // The pulse advances on every second tick; blinkCounter is incremented inside the
         // condition, so it counts every tick.
         if (this.type == 0 || this.type == 5 || this.type == 3 || this.type == 2 || this.type == 6) {
            if (this.spinVelocity == 0 && (this.blinkCounter++ & 1) == 0) {
               ++this.pulseStep;
            }

            this.dirty = true;
         }

         if (this.type == 12) {
            // Focus moves only while key 1 or 2 is held and a child is focused; both the old and
            // the new child are marked dirty so each repaints its highlight.
            if (!this.fixed && this.focusIndex >= 0 && (host.host.isKeyHeld(1) || host.host.isKeyHeld(2))) {
               ((Widget)this.children.elementAt(this.focusIndex)).dirty = true;
               if (host.host.isKeyPressed(1)) {
                  this.focusIndex = this.findNextFocus(-1);
               }

               if (host.host.isKeyPressed(2)) {
                  this.focusIndex = this.findNextFocus(1);
               }

               Widget focused = (Widget)this.children.elementAt(this.focusIndex);
               focused.dirty = true;
               // Finds the page of the focused child the same way addChild does; moving to another
               // page calls reset, so the container and all its children redraw.
               int offset = focused.top;
               int column = 0;

               while(column < 5) {
                  if (offset >= this.columnWidths[column]) {
                     offset -= this.columnWidths[column];
                     ++column;
                     continue;
                  }

                  if (this.selectedColumn != column) {
                     this.reset();
                     this.selectedColumn = column;
                  }
                  break;
               }

               this.dirty = true;
               if (this.tooltip != null) {
                  this.tooltip.dirty = true;
               }
            }

            if (confirmed) {
               host.onMenuResult(this, this.focusIndex, "", (byte)0);
               return;
            }

            // Only the focused child reacts to keys, unless the container is fixed or the child is
            // compact; children that are not focused still animate.
            for(int i = 0; i < this.children.size(); ++i) {
               Widget child = (Widget)this.children.elementAt(i);
               if (!this.fixed && !child.compact) {
                  child.processInput(i == this.focusIndex);
               } else {
                  child.processInput(true);
               }
            }

            this.dirty = true;
         } else if (this.type == 0) {
            if (this.state == 1) {
               this.dirty = true;
               // Keys 4 and 8 step the carousel. angleOffset jumps a whole segment while
               // spinVelocity takes the opposite amount, so the drawn rotation does not change
               // this tick and then eases over as spinVelocity decays. selected wraps at both
               // ends.
               if (host.host.isKeyPressed(4)) {
                  this.spinVelocity -= this.segmentAngle;
                  this.angleOffset += this.segmentAngle;
                  --this.selected;
                  if (this.selected < 0) {
                     this.selected = this.itemCount - 1;
                  }
               } else if (host.host.isKeyPressed(8)) {
                  this.spinVelocity += this.segmentAngle;
                  this.angleOffset -= this.segmentAngle;
                  if (this.angleOffset < 0) {
                     this.angleOffset += 360;
                  }

                  ++this.selected;
                  if (this.selected >= this.itemCount) {
                     this.selected = 0;
                  }
               }

               // spinVelocity halves toward 0 each tick, rounding toward 0: 60, 30, 15, 8, 4, 2,
               // 1, 0. Key repeat is accepted only after the previous spin has finished.
               if (this.spinVelocity != 0) {
                  int step = -this.spinVelocity / 2;
                  if (step == 0) {
                     this.spinVelocity = 0;
                  } else {
                     this.spinVelocity += step;
                  }
               } else if (host.host.isKeyRepeated(4)) {
                  this.spinVelocity -= this.segmentAngle;
                  this.angleOffset += this.segmentAngle;
                  --this.selected;
                  if (this.selected < 0) {
                     this.selected = this.itemCount - 1;
                  }
               } else if (host.host.isKeyRepeated(8)) {
                  this.spinVelocity += this.segmentAngle;
                  this.angleOffset -= this.segmentAngle;
                  if (this.angleOffset < 0) {
                     this.angleOffset += 360;
                  }

                  ++this.selected;
                  if (this.selected >= this.itemCount) {
                     this.selected = 0;
                  }
               }

               if (confirmed) {
                  host.onMenuResult(this, this.selected, this.labels[this.selected], (byte)0);
                  return;
               }
            }
         } else if (this.type != 11 && this.type != 4 && (this.type != 1 || !this.scrollable)) {
            if (this.type == 5) {
               // The strip slide eases by half per tick and snaps to 0 below 2 pixels: 23, 12, 6,
               // 3, 2, 1, 0.
               if (this.scrollPixels != 0) {
                  if (Math.abs(this.scrollPixels) < 2) {
                     this.scrollPixels = 0;
                  } else {
                     this.scrollPixels -= this.scrollPixels / 2;
                  }

                  this.dirty = true;
               }

               if (confirmed) {
                  host.onMenuResult(this, this.selected, this.labels[this.selected], (byte)0);
                  return;
               }

               // The strip is a ring. When selected has wrapped below firstVisible, it is raised
               // by itemCount so both values are compared on one unwrapped scale, then reduced
               // again with %. With 8 tiles, 5 visible, firstVisible 6 and selected 2, key 8 gives
               // 10 and then 11, which reaches 6 + 5, so the strip scrolls to firstVisible 7 and
               // selected becomes 3.
               if (host.host.isKeyPressed(4)) {
                  if (this.selected < this.firstVisible) {
                     this.selected += this.itemCount;
                  }

                  --this.selected;
                  if (this.selected < this.firstVisible) {
                     if (this.selected < 0) {
                        this.selected += this.itemCount;
                     }

                     this.firstVisible = this.selected;
                     this.scrollPixels = -this.itemHeight;
                  }

                  this.selected %= this.itemCount;
                  host.onMenuResult(this, this.selected, (String)null, (byte)2);
                  this.dirty = true;
               } else if (host.host.isKeyPressed(8)) {
                  if (this.selected < this.firstVisible) {
                     this.selected += this.itemCount;
                  }

                  ++this.selected;
                  if (this.selected >= this.firstVisible + this.visibleCount) {
                     this.scrollPixels = this.itemHeight;
                     this.firstVisible = (this.firstVisible + 1) % this.itemCount;
                  }

                  this.selected %= this.itemCount;
                  host.onMenuResult(this, this.selected, (String)null, (byte)3);
                  this.dirty = true;
               }
            } else if (this.type != 2 && this.type != 9 && this.type != 3 && this.type != 6) {
               if (this.type == 10) {
                  // Keys 1 and 2 scroll vertically, and keys 4 and 8 horizontally, one cell at a
                  // time and never past the grid edge; confirm reports -1 with no label.
                  if (host.host.isKeyPressed(1)) {
                     if (this.colScroll > 0) {
                        --this.colScroll;
                        this.dirty = true;
                     }
                  } else if (host.host.isKeyPressed(2) && this.colScroll + this.visibleCols < this.cols) {
                     ++this.colScroll;
                     this.dirty = true;
                  }

                  if (host.host.isKeyPressed(4)) {
                     if (this.rowScroll > 0) {
                        --this.rowScroll;
                        this.dirty = true;
                     }
                  } else if (host.host.isKeyPressed(8) && this.rowScroll + this.visibleRows < this.rows) {
                     ++this.rowScroll;
                     this.dirty = true;
                  }

                  if (confirmed) {
                     host.onMenuResult(this, -1, (String)null, (byte)0);
                  }
               }
            } else {
               if (this.actionDelay != -1) {
                  if (this.actionDelay > 0) {
                     this.actionDelay -= 50;
                  } else {
                     this.dispatchAction();
                  }
               }

               // Row slides move itemHeight / 3 + 1 pixels per tick and stop at 0: for itemHeight
               // 12 the offset goes 12, 7, 2, 0.
               if (this.scrollPixels > 0) {
                  this.scrollPixels -= this.itemHeight / 3 + 1;
                  if (this.scrollPixels < 0) {
                     this.scrollPixels = 0;
                  }

                  this.dirty = true;
               } else if (this.scrollPixels < 0) {
                  this.scrollPixels += this.itemHeight / 3 + 1;
                  if (this.scrollPixels > 0) {
                     this.scrollPixels = 0;
                  }

                  this.dirty = true;
               }

               // Keys are handled only once a slide has finished, so a new step never starts in
               // the middle of an animation.
               if (this.scrollPixels == 0) {
                  // A checkable list toggles the selected row's mark on fire or confirm and
                  // reports it with code 0.
                  if (this.type == 3 && this.checkable && (firePressed || confirmed)) {
                     this.checked[this.selected] = !this.checked[this.selected];
                     host.onMenuResult(this, this.selected, this.labels[this.selected], (byte)0);
                  }

                  if ((this.type == 3 || this.type == 2) && confirmed) {
                     host.onMenuResult(this, this.selected, this.labels[this.selected], (byte)0);
                     return;
                  }

                  // Key 1: type 3 moves the selection up, wrapping from the top to the last item
                  // with the last page shown. Other types except 9 only scroll the view up one
                  // row. resetKeys then drops the remaining key state for this tick.
                  if (this.type != 9 && host.host.isKeyPressed(1)) {
                     if (this.type == 3) {
                        this.scrollX = this.fixedLabelWidth;
                        --this.selected;
                        if (this.selected < 0) {
                           this.selected = this.itemCount - 1;
                           this.firstVisible = this.itemCount - this.visibleCount;
                           if (this.type == 5) {
                              this.firstVisible = this.selected;
                           }
                        } else if (this.selected < this.firstVisible) {
                           this.scrollPixels = -this.itemHeight;
                           --this.firstVisible;
                        }

                        host.onMenuResult(this, this.selected, (String)null, (byte)2);
                        this.dirty = true;
                        if (this.tooltip != null) {
                           this.tooltip.dirty = true;
                        }
                     } else if (this.firstVisible > 0) {
                        this.scrollPixels = -this.itemHeight;
                        --this.firstVisible;
                        this.dirty = true;
                     }

                     host.host.resetKeys();
                  }

                  // Key 2, or key 2048 in a message box: type 3 moves the selection down and wraps
                  // to the top. Other types scroll down while rows remain, and a message box with
                  // nothing left to scroll reports code 0 and ends the tick.
                  if (host.host.isKeyPressed(2) || this.type == 9 && host.host.isKeyPressed(2048)) {
                     if (this.type == 3) {
                        this.scrollX = this.fixedLabelWidth;
                        ++this.selected;
                        if (this.selected >= this.itemCount) {
                           this.selected = 0;
                           this.firstVisible = 0;
                        } else if (this.selected >= this.firstVisible + this.visibleCount) {
                           this.scrollPixels = this.itemHeight;
                           ++this.firstVisible;
                        }

                        host.onMenuResult(this, this.selected, (String)null, (byte)3);
                        this.dirty = true;
                        if (this.tooltip != null) {
                           this.tooltip.dirty = true;
                        }
                     } else if (this.firstVisible + this.visibleCount < this.labels.length) {
                        this.scrollPixels = this.itemHeight;
                        ++this.firstVisible;
                        this.dirty = true;
                     } else if (this.type == 9) {
                        host.onMenuResult(this, 0, (String)null, (byte)0);
                        return;
                     }

                     host.host.resetKeys();
                  }
               }
            }
         } else if (host.host.isKeyPressed(4)) {
            if (this.type == 1) {
               this.scrollX = 8 + host.moveArrow.cellWidth;
            } else {
               this.scrollX = 9;
            }

            --this.selected;
            if (this.selected < 0) {
               this.selected = this.itemCount - 1;
            }

            if (this.type != 11) {
               host.onMenuResult(this, this.selected, (String)null, (byte)2);
            }

            this.dirty = true;
         } else if (host.host.isKeyPressed(8)) {
            if (this.type == 1) {
               this.scrollX = 8 + host.moveArrow.cellWidth;
            } else {
               this.scrollX = 9;
            }

            ++this.selected;
            if (this.selected >= this.itemCount) {
               this.selected = 0;
            }

            if (this.type != 11) {
               host.onMenuResult(this, this.selected, (String)null, (byte)3);
            }

            this.dirty = true;
         } else if (confirmed) {
            host.onMenuResult(this, this.selected, this.labels[this.selected], (byte)0);
            return;
         }

         // Key 2048 counts only when enabled[1] is set. It runs the pending action, then reports
         // code 1 with the current label, or -1 and null when there are no labels; both paths end
         // the tick.
         if (this.state == 1 && this.enabled[1] && host.host.isKeyPressed(2048)) {
            host.host.clearKey(2048);
            host.host.resetKeys();
            this.dispatchAction();
            if (this.labels != null) {
               host.onMenuResult(this, this.selected, this.labels[this.selected], (byte)1);
            } else {
               host.onMenuResult(this, -1, (String)null, (byte)1);
            }

            host.repaintNeeded = true;
            return;
         }
      }

      // Blink timer: every blinkInterval updates (3 by default, 8 for the grid and type 10) the
      // phase flips between 0 and 2.
      if (this.animated && ++this.blinkTicks >= this.blinkInterval) {
         if (this.blinkPhase == 0) {
            this.blinkPhase = 2;
         } else {
            this.blinkPhase = 0;
         }

         this.blinkTicks = 0;
         this.dirty = true;
      }

      // Carousel opening, reached only after the slide-in. All angles advance by angleStep every
      // tick. The ring first grows by a fifth of targetRadius per tick (at least 1); after that
      // angleStep becomes half the distance from angles[0] to 360, kept between 1 and halfAngle,
      // so 300 moves on by 30, then 15, 7, 4 and so on. Any key, or angles[0] reaching 0 at full
      // radius, snaps the items to their rest angles and enables input.
      if (this.state == 0) {
         if (this.currentRadius < this.targetRadius) {
            int growth = this.targetRadius / 5;
            if (growth < 1) {
               growth = 1;
            }

            this.currentRadius += growth;
            if (this.currentRadius > this.targetRadius) {
               this.currentRadius = this.targetRadius;
            }
         } else {
            this.angleStep = Math.abs(360 - this.angles[0]) / 2;
            if (this.angleStep < 1) {
               this.angleStep = 1;
            } else if (this.angleStep > this.halfAngle) {
               this.angleStep = this.halfAngle;
            }
         }

         for(int i = 0; i < this.angles.length; ++i) {
            this.angles[i] = (short)((this.angles[i] + this.angleStep) % 360);
         }

         if (host.host.anyKeyPressed() || this.currentRadius >= this.targetRadius && this.angles[0] == 0) {
            this.currentRadius = this.targetRadius;

            for(int i = 0; i < this.angles.length; ++i) {
               this.angles[i] = (short)(this.segmentAngle * i);
            }

            this.state = 1;
            host.host.resetKeys();
         }

         this.dirty = true;
      }
   }

   /**
    * Fills a rectangle without its four corner pixels by overlapping one fill that is a pixel
    * shorter at each end with one that is a pixel narrower at each side; at height 2 or less it is
    * a plain rectangle.
    */
   public static void fillRoundRect(Graphics graphics, int x, int y, int width, int height) {
      if (height <= 2) {
         graphics.fillRect(x, y, width, height);
      } else {
         graphics.fillRect(x, y + 1, width, height - 2);
         graphics.fillRect(x + 1, y, width - 2, height);
      }

   }

   /**
    * Top-level paint at no offset and without a focus highlight; it draws only when dirty.
    */
   public void paint(Graphics graphics) {
      this.paintContent(graphics, 0, 0, false);
   }

   /**
    * Draws in layers. The tooltip comes first, then the type 0 backdrop, the menuPanel frame and
    * the type 9 box in screen coordinates. It then translates to the widget origin for the
    * per-type body, translates back and adds key hints when this is activeMenu. Containers call it
    * on their children with a page shift and a focus flag.
    */
   private void paintContent(Graphics graphics, int offsetX, int offsetY, boolean focused) {
      if (this.state == 2) {
         return;
      }

      if (!this.dirty) {
         return;
      }

      this.dirty = false;
      // An activated widget repaints the host screen behind itself once, and the flag is then
      // cleared.
      if (host.host.displayMode == 2 && activeMenu == this && this.activated) {
         host.paint(graphics);
      }

      this.activated = false;
      graphics.setClip(0, 0, 128, 127);
      if (this.tooltip != null) {
         this.tooltip.paint(graphics);
      }

      if (this.type == 0) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 127);
         if (this.state == 3) {
            // While sliding in, the panel and arrow are drawn shifted up by slideY, which
            // processInput halves every tick.
            graphics.translate(0, -this.slideY);
         }

         host.paintPanel(graphics, 0, 108, 0);
         host.arrowRight.drawSequence(graphics, 64, 63, 3);
         if (this.state == 3) {
            graphics.translate(0, this.slideY);
         }

         host.panelSprite.draw(graphics, 0, 0);
         if (this.labels[this.selected] != null && this.state != 3) {
            graphics.setColor(16763904);
            // Labels narrower than 92 pixels are centred at x 64; wider ones are right-aligned at
            // x 110 (anchor 24).
            if (this.labelWidths[this.selected] < 92) {
               Engine.drawText(graphics, this.labels[this.selected], 64, 8, 17);
            } else {
               Engine.drawText(graphics, this.labels[this.selected], 110, 8, 24);
            }
         }

         host.paintButtons(graphics);
      }

      int width = this.width;
      int height = this.height;
      // For host.menuPanel, a frame is drawn in screen coordinates from 107 - width to x 125,
      // behind the rows painted later.
      if (this.type == 3 && this == host.menuPanel) {
         this.drawFrame(graphics, 107 - width, 3, width + 18, height + 2 + 1 + 1 + 1 + (host.titleSprite.finishOnEnd / 2 + 1), 0);
      }

      int originX = this.drawX + offsetX;
      int originY = this.drawY + offsetY;
      // Message box along the bottom edge in screen coordinates: an outer frame and an inner frame
      // 10 pixels lower. The cancel icon is either played inside a clip or drawn whole, depending
      // on whether it is taller than the box interior. With an iconId, an fx sprite is drawn above
      // the box.
      if (this.type == 9) {
         int boxTop = 127 - height;
         graphics.setClip(0, boxTop, 118, height);
         TacticsGame.paintFrame(graphics, 0, boxTop, 128, height + 2, 6697762);
         graphics.setClip(0, boxTop + 10, 128, height - 10);
         TacticsGame.paintFrame(graphics, 0, boxTop + 10 - 2, 128, height - 10 + 2, 6697762);
         graphics.setClip(0, 0, 128, 127);
         host.arrowDown.drawSequence(graphics, 128 - host.arrowDown.frameWidth, boxTop, 20);
         if (host.cancelIcon.finishOnEnd > height - 6) {
            graphics.setClip(0, boxTop + 3, 128, height - 6);
            host.cancelIcon.drawSequence(graphics, 3, 127 - (height >> 1), 6);
            graphics.setClip(0, 0, 128, 127);
         } else {
            host.cancelIcon.draw(graphics, 3, boxTop + 3);
         }

         host.moveIcon.drawFrame(graphics, 0, 122, 116, 20);
         host.moveIcon.drawFrame(graphics, 0, 122, 121, 20);
         if (this.iconId != -1) {
            int iconMargin = 3;
            int iconGap = 2;
            host.arrowUp.drawSequence(graphics, 0, boxTop - iconGap, 36);
            host.fxSprite.drawFrame(graphics, this.iconId, iconMargin, boxTop - iconGap - iconMargin, 36);
            host.hintSprite.drawSequence(graphics, 84, boxTop - 1, 3);
         }
      }

      graphics.translate(originX, originY);
      // Focus highlight requested by a container; type 4 keeps the fill between its two arrow
      // cells.
      if (focused) {
         graphics.setColor(3355460);
         if (this.type == 4) {
            int inset = host.moveIcon.cellWidth + 1;
            fillRoundRect(graphics, inset, 1, width - (inset << 1), height - 2);
         } else {
            fillRoundRect(graphics, 0, 0, width, height);
         }
      }

      if (this.type == 0 && this.state != 3) {
         // Each item's angle is its base angle plus angleOffset and the decaying spinVelocity,
         // folded into 0 to 359; sine is subtracted because screen y grows downward. Items are
         // drawn from last to first, so lower indices end up on top.
         int rotation = this.angleOffset + this.spinVelocity;

         for(int i = this.angles.length - 1; i >= 0; --i) {
            int angle = (this.angles[i] + rotation) % 360;
            if (angle < 0) {
               angle += 360;
            }

            int itemX = this.radius + (Engine.cos(angle) * this.currentRadius >> 10);
            int itemY = 39 - (Engine.sin(angle) * this.currentRadius >> 10);
            // The selection box pulses only when the carousel accepts input and is not spinning.
            if (this.state == 1 && i == this.selected && this.spinVelocity == 0) {
               this.drawSelectionBox(graphics, itemX, itemY, 20, 20, true);
            }

            if (this.labels[i] != null && this.sprites != null && this.sprites[i] != null) {
               this.sprites[i].draw(graphics, itemX, itemY, 3);
            }
         }
      }

      switch(this.type) {
      case 1:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 127);
         host.paintPanel(graphics, 19, 89, 1);
         this.drawTitleBar(graphics);
         host.paintButtons(graphics);
         break;
      case 2:
      case 3:
      case 6:
      // Types 2, 3, 6 and 9 share the row renderer: an optional frame or background, optional
      // title lines with a divider, then the rows clipped below the title.
      case 9: {
         if (this.bordered) {
            int frameHeight = height + 10;
            if (this.wrappedText != null) {
               frameHeight += 2;
            }

            this.drawFrame(graphics, -5, -5, width + 10, frameHeight, 1);
         } else if ((this.type == 3 || this.type == 2 && !this.compact) && this != host.menuPanel) {
            graphics.setColor(1645603);
            graphics.fillRect(0, 0, width, height);
         }

         if (this.type == 6) {
            this.drawHeader(graphics, 0, height);
            // The arrow sequence is drawn only when its height fits inside the panel.
            if (host.arrowRight.finishOnEnd < height) {
               host.arrowRight.drawSequence(graphics, 2, height / 2 - 1, 6);
            }

            if (this.iconVisible) {
               host.hintSprite.drawSequence(graphics, 96, height - 2, 24);
            }
         }

         // Compact type 2 widgets sit inside a container. The stripes blend the gradientIndex
         // colour toward the base colour over six steps, and a grey band with a selection box
         // marks whichever child isAdjacentToFocus picks.
         if (this.type == 2 && this.compact) {
            if (this.gradientIndex != -1) {
               int stripeWidth = width / 6;
               int stripe = 0;
               int stripeX = 0;

               while(stripe < 6) {
                  graphics.setColor(TacticsGame.blendColor(this.gradientIndex, 1645603, stripe, 6));
                  graphics.fillRect(stripeX, -2, stripeWidth, height + 4);
                  ++stripe;
                  stripeX += stripeWidth;
               }
            }

            if (this.isAdjacentToFocus()) {
               graphics.setColor(3355443);
               graphics.fillRect(1, 0, 106, height);
               this.drawSelectionBox(graphics, 54, height >> 1, 108, height + 2, false);
            }
         }

         graphics.setClip(0, 0, width, height);
         int clipTop = 0;
         int textY = 0;
         if (this.wrappedText != null) {
            graphics.setColor(16763904);

            for(int i = 0; i < this.wrappedText.length; ++i) {
               Engine.drawText(graphics, this.wrappedText[i], 0 + width / 2, textY + 2, 17);
               textY += this.itemHeight;
            }

            host.host.drawDivider(graphics, 0, textY - 2, width - 1, 5476102);
            clipTop = textY;
         }

         int listTop = textY;
         // During a slide one extra row is drawn: for a forward slide, the row before
         // firstVisible, shifted up one itemHeight; for a backward slide, one row past the last.
         // rowY then adds the slide offset and the vertical margin.
         int first = this.firstVisible;
         int last = this.firstVisible + this.visibleCount;
         if (this.scrollPixels > 0) {
            --first;
            textY -= this.itemHeight;
         } else if (this.scrollPixels < 0) {
            ++last;
         }

         int rowY = textY + (this.scrollPixels + this.marginX);
         if (this.type == 6) {
            ++clipTop;
         }

         graphics.setClip(0, clipTop, width, height - clipTop);
         int rowWidth = width;

         for(int row = first; row < last; ++row) {
            // overflow of the row beyond the list area; computed but not used
            int overflow = 0;
            if (rowY < listTop) {
               overflow = listTop - rowY;
            } else if (rowY + this.itemHeight > height - this.marginX) {
               overflow = rowY + this.itemHeight - height + this.marginX;
            }

            int textX;
            int anchor;
            int lineX;
            int lineWidth;
            // A fixed inset left-aligns text (anchor 20), with the divider inset by the same
            // amount on both sides; otherwise text is centred (anchor 17) and the divider spans
            // the row less 2 pixels on each side.
            if (this.fixedLabelWidth >= 0) {
               textX = this.fixedLabelWidth;
               anchor = 20;
               lineX = textX;
               lineWidth = rowWidth - textX * 2;
            } else {
               textX = rowWidth / 2;
               anchor = 17;
               lineX = 2;
               lineWidth = rowWidth - lineX * 2;
            }

            int textTop;
            if (this.type == 2 && this.compact) {
               // A compact single line is centred vertically within the whole widget instead of
               // following rowY.
               textTop = height - Engine.glyphHeight >> 1;
            } else {
               textTop = rowY + 2;
            }

            if (this.type == 6) {
               ++textX;
            }

            if (this.type == 3) {
               if (row == this.selected) {
                  graphics.setColor(3355460);
                  graphics.fillRect(0, rowY, rowWidth, this.itemHeight);
               }

               if (this.checkable) {
                  lineWidth -= 9;
                  // Checkable lists reserve 9 pixels on the right for an attackIcon frame: frame 0
                  // when checked, 1 when not.
                  host.attackIcon.drawFrame(graphics, this.checked[row] ? 0 : 1, rowWidth - textX, rowY + (this.itemHeight >> 1), 10);
               }

               host.host.drawDivider(graphics, lineX, rowY + this.itemHeight - 2, lineWidth, 5476102);
               // Only the selected row, once no slide is running, gets the full label with marquee
               // and the selection box; all other rows draw wrappedLabels.
               if (row == this.selected && this.scrollPixels == 0) {
                  graphics.setColor(16763904);
                  if (this.fixedLabelWidth >= 0 && this.labelWidths[row] > lineWidth) {
                     // long labels scroll as a marquee
                     --this.scrollX;
                     Engine.drawText(graphics, this.labels[row], this.scrollX, textTop, anchor);
                     Engine.drawText(graphics, this.labels[row], this.scrollX + this.labelWidths[row] + 10, textTop, anchor);
                     // The label is drawn twice, 10 pixels apart; when the second copy reaches
                     // textX, scrollX jumps back there, so the loop looks continuous. For a
                     // 100-pixel label and textX 4 this happens at scrollX -106.
                     if (this.scrollX + this.labelWidths[row] + 10 <= textX) {
                        this.scrollX = textX;
                     }
                  } else {
                     Engine.drawText(graphics, this.labels[row], textX, textTop, anchor);
                  }

                  this.drawSelectionBox(graphics, rowWidth / 2, rowY + this.itemHeight / 2, rowWidth + 2, this.itemHeight + 2, false);
               } else {
                  graphics.setColor(16763904);
                  Engine.drawText(graphics, this.wrappedLabels[row], textX, textTop, anchor);
               }

               rowY += this.itemHeight + 1;
            } else {
               graphics.setColor(16763904);
               Engine.drawText(graphics, this.labels[row], textX, textTop, anchor);
               rowY += this.itemHeight;
            }
         }

         if (this.type == 2 && !this.bordered && !this.compact) {
            this.drawSelectionBox(graphics, width >> 1, height >> 1, width + 8, height + 8, false);
         }

         // The scrollbar is drawn in screen coordinates; drawScrollbar undoes the translation
         // itself.
         if (this.scrollable) {
            this.drawScrollbar(graphics);
         }
         break;
      }
      case 4: {
         int arrowY = (height - 5) / 2;
         // Shows only the selected label, centred, with moveIcon frames 3 and 2 at the left and
         // right edges as arrows.
         Engine.drawText(graphics, this.labels[this.selected], width / 2, (height - Engine.glyphHeight) / 2, 17);
         host.moveIcon.drawFrame(graphics, 3, 0, arrowY, 20);
         host.moveIcon.drawFrame(graphics, 2, width - 5, arrowY, 20);
         break;
      }
      case 5: {
         // Tile strip: tiles are itemHeight apart, starting 6 pixels in plus the slide offset.
         // Indices wrap modulo itemCount, so the extra tile drawn before index 0 during a slide is
         // the last tile.
         this.drawHeader(graphics, 1, height - 1 - 2);
         host.hintSprite.drawSequence(graphics, 101 - host.hintSprite.frameWidth, height - 1 - 2 - 1, 20);
         int iconY = 10;
         int itemX = 5 + this.scrollPixels + 1;
         int first = this.firstVisible;
         int last = this.firstVisible + this.visibleCount;
         if (this.scrollPixels > 0) {
            --first;
            itemX -= this.itemHeight;
         } else if (this.scrollPixels < 0) {
            ++last;
         }

         for(int i = first; i < last; ++i) {
            int index = i % this.itemCount;
            if (index < 0) {
               index += this.itemCount;
            }

            int centerX = itemX + this.itemHeight / 2;
            Unit tile = this.tiles[index];
            host.terrainSprites[tile.type].drawSequence(graphics, centerX, iconY, 3);
            if (index == this.selected) {
               this.drawSelectionBox(graphics, centerX, iconY, 18, 18, false);
            }

            itemX += this.itemHeight;
         }

         host.moveIcon.drawFrame(graphics, 3, 0, iconY, 6);
         host.moveIcon.drawFrame(graphics, 2, width - 5, iconY, 6);
         break;
      }
      case 7:
      case 8: {
         graphics.setColor(1122850);
         graphics.fillRect(0, 0, 128, 103);
         this.drawHeader(graphics, 0, 19);
         int numberWidth = Engine.numberSprite.cellWidth;
         int y = 0;
         // A tile of type 9 is drawn with teamSprites chosen by its variant; every other type uses
         // the terrain sprite of its type.
         if (this.currentTile.type == 9) {
            host.teamSprites[this.currentTile.variant].drawSequence(graphics, 9, 9, 3);
         } else {
            host.terrainSprites[this.currentTile.type].drawSequence(graphics, 9, 9, 3);
         }

         graphics.setColor(16763904);
         String text = host.host.truncate(this.currentTile.getName(), 109);
         Engine.drawText(graphics, text, 18, 9 - Engine.glyphHeight / 2, 20);
         y += 19;
         if (this.type == 7) {
            this.drawHeader(graphics, y, 15);
            int rankY = y + 0 + 7;
            int labelX = 1;
            int barY = y + (14 - BAR_HEIGHT) / 2;
            graphics.setColor(16763904);
            Engine.drawText(graphics, Engine.strings[79], labelX, barY, 20);
            int labelWidth = Engine.textWidth(Engine.strings[79]);
            int barX = labelX + (labelWidth + 1);
            int barWidth = 127 - labelWidth - 1 - 11 - 1 - numberWidth - 1;
            host.drawBox(graphics, barX, barY, barWidth, BAR_HEIGHT);
            graphics.setColor(5476102);
            // The experience bar fill is proportional to experience over getUpgradeCost, with at
            // least 1 pixel: a 60-pixel bar with experience 3 of 10 fills 18.
            int filled = barWidth * this.currentTile.experience / this.currentTile.getUpgradeCost();
            if (filled <= 0) {
               filled = 1;
            }

            graphics.fillRect(barX + 1, barY + 1, filled, BAR_HEIGHT - 2);
            host.counterIcons.drawFrame(graphics, 2, 127 - numberWidth, rankY, 10);
            Engine.drawNumber(graphics, String.valueOf(this.currentTile.rank), 127, rankY, 10);
            y += 15;
         }

         this.drawHeader(graphics, y, 32);
         ++y;

         // The condition lets row 0 draw two cells and row 1 only its first, giving three stats
         // (0, 1, 2) placed 62 pixels apart. Type 7 adds bonuses from getScore and getDefenseValue
         // to the first two, and the sign of the bonus picks moveIcon frame 1 or 0 next to the
         // value.
         for(int row = 0; row < 2; ++row) {
            int boxY = y + 1 + 7 - 5;
            int cellX = 2;

            for(int column = 0; column < 2; ++column) {
               if (row == 0 || column == 0) {
                  int boxX = cellX + 11 + 1;
                  host.drawBox(graphics, boxX, boxY, 49, 10);
                  int stat = row * 2 + column;
                  if (stat == 0 || stat == 1) {
                     host.counterIcons.drawFrame(graphics, stat, boxX - 1, y + 1, 24);
                  }

                  int bonus = 0;
                  if (stat == 0) {
                     if (this.type == 7) {
                        bonus = this.currentTile.getScore((Unit)null);
                     }

                     text = new StringBuffer().append(this.currentTile.attack + bonus).append("-").append(this.currentTile.armor + bonus).toString();
                  } else if (stat == 1) {
                     if (this.type == 7) {
                        bonus = this.currentTile.getDefenseValue();
                     }

                     text = String.valueOf(this.currentTile.hitPoints + bonus);
                  } else if (stat == 2) {
                     host.tileSprites[5].drawSequence(graphics, boxX - 1, boxY + 5, 10);
                     text = String.valueOf(Engine.byteData[87 + this.currentTile.type]);
                  }

                  Engine.drawNumber(graphics, text, cellX + 14 + 1, y + 7, 6);
                  if (bonus > 0) {
                     host.moveIcon.drawFrame(graphics, 1, boxX + 49 - 7 - 1, y + 7, 10);
                  } else if (bonus < 0) {
                     host.moveIcon.drawFrame(graphics, 0, boxX + 49 - 7 - 1, y + 7, 10);
                  }

                  cellX += 62;
               }
            }

            y += 14;
         }

         // The last value sits 7 pixels higher, at the right edge: for type 8 an intData entry for
         // the tile type, next to a gold icon; otherwise the tile's strength.
         y -= 7;
         String value;
         if (this.type == 8) {
            value = String.valueOf(Engine.intData[15 + this.currentTile.type]);
            host.goldIcons.drawFrame(graphics, 1, 127 - Engine.textWidth(value) - 1, y, 10);
         } else {
            value = String.valueOf(this.currentTile.strength);
         }

         Engine.drawText(graphics, value, 127, y, 10);
         break;
      }
      case 10: {
         graphics.setColor(1645603);
         graphics.fillRect(0, 0, width, height);
         // Only the visible window is drawn, 8 pixels per cell starting at (6, 6). grid[x][y]
         // picks a palette entry through byteData, negative cells use entry 8, and a positive
         // getTileIndex marker adds a 6 by 6 inner square coloured from intData.
         int endY = this.visibleCols + this.colScroll;
         int endX = this.visibleRows + this.rowScroll;
         int cellY = 6;

         for(int y = this.colScroll; y < endY; ++y) {
            int cellX = 6;

            for(int x = this.rowScroll; x < endX; ++x) {
               byte marker = host.getTileIndex(x, y, this.grid);
               byte tile = this.grid[x][y];
               byte colorIndex;
               if (tile < 0) {
                  colorIndex = 8;
               } else {
                  colorIndex = Engine.byteData[3 + tile];
               }

               graphics.setColor(this.palette[colorIndex]);
               graphics.fillRect(cellX, cellY, 8, 8);
               if (marker > 0) {
                  graphics.setColor(Engine.intData[8 + marker - 1]);
                  graphics.fillRect(cellX + 1, cellY + 1, 6, 6);
               }

               cellX += 8;
            }

            cellY += 8;
         }

         // Units inside the window are drawn only in blink phase 0, each with the hudSprite frame
         // of its owner's team; the scroll arrows after this also appear only in that phase.
         if (this.gridObjects != null && this.blinkPhase == 0) {
            int baseX = -this.rowScroll * 8 + 5 + 1;
            int baseY = -this.colScroll * 8 + 5 + 1;
            int size = host.units.size();

            for(int i = 0; i < size; ++i) {
               Unit unit = (Unit)host.units.elementAt(i);
               if (unit.tileX >= this.rowScroll && unit.tileX < endX && unit.tileY >= this.colScroll && unit.tileY < endY) {
                  host.hudSprite.drawFrame(graphics, host.playerTeam[unit.owner] - 1, unit.tileX * 8 + baseX, unit.tileY * 8 + baseY, 0);
               }
            }
         }

         if (this.blinkPhase != 0) {
            break;
         }

         if (this.colScroll > 0) {
            host.moveIcon.drawFrame(graphics, 1, width / 2, 0, 17);
         }

         if (this.colScroll + this.visibleCols < this.cols) {
            host.moveIcon.drawFrame(graphics, 0, width / 2, height, 33);
         }

         if (this.rowScroll > 0) {
            host.moveIcon.drawFrame(graphics, 3, 0, height / 2, 6);
         }

         if (this.rowScroll + this.visibleRows < this.rows) {
            host.moveIcon.drawFrame(graphics, 2, width, height / 2, 10);
         }
         break;
      }
      case 11: {
         // The bar height is made odd: a sum of 14 becomes 13, while 13 stays.
         int barHeight = 3 + Engine.fontHeight + 2;
         if (barHeight % 2 == 0) {
            --barHeight;
         }

         int barTop = 20 - barHeight;
         TacticsGame.paintFrame(graphics, 0, barTop, width - (host.cursorSprite.frameWidth - 3), barHeight, 2241331);
         host.cursorSprite.drawSequence(graphics, width - host.cursorSprite.frameWidth, barTop + barHeight - host.cursorSprite.finishOnEnd, 20);
         if (this.iconVisible) {
            host.hintSprite.drawSequence(graphics, 0 + width - host.cursorSprite.frameWidth / 2, barTop + barHeight - 2, 24);
         }

         int textTop = barTop + 1 + 2;
         graphics.setColor(16763904);
         // Labels wider than the room left of the icons scroll as a marquee inside a clip starting
         // at x 9; dirty is set at the end of this case, so the bar keeps redrawing.
         if (this.labelWidths[this.selected] + this.contentWidth > width) {
            graphics.setClip(9, textTop, width - this.contentWidth, LINE_HEIGHT);
            --this.scrollX;
            Engine.drawText(graphics, this.labels[this.selected], this.scrollX, textTop, 20);
            Engine.drawText(graphics, this.labels[this.selected], this.scrollX + this.labelWidths[this.selected] + 10, textTop, 20);
            if (this.scrollX + this.labelWidths[this.selected] + 10 <= 9) {
               this.scrollX = 9;
            }

            graphics.setClip(0, 0, 128, 127);
         } else {
            Engine.drawText(graphics, this.labels[this.selected], 9, textTop, 20);
         }

         int iconX = width - 18 - host.cursorSprite.frameWidth / 2;

         // Icons are placed from right to left, 18 pixels apart, starting 18 plus half a cursor
         // width from the right edge; the selected icon gets hpBar frame 1.
         for(int i = this.itemCount - 1; i >= 0; --i) {
            host.hpBar.drawFrame(graphics, i == this.selected ? 1 : 0, iconX, 0, 20);
            this.sprites[i].draw(graphics, iconX + 9, 9, 3);
            iconX -= 18;
         }

         this.dirty = true;
         break;
      }
      case 12: {
         // Adds up columnWidths to selectedColumn to find the page's top and bottom; on later
         // pages children are shifted up so the page starts at y 35. With widths 95 and 103 on
         // page 1, the range is 95 to 198 and shiftY is -60, so a child at top 95 draws at 35.
         int columnStart = 0;
         int shiftY = 0;
         int columnEnd = this.columnWidths[0];

         for(int column = 1; column <= this.selectedColumn; ++column) {
            columnStart = columnEnd;
            columnEnd += this.columnWidths[column];
         }

         if (this.selectedColumn > 0) {
            shiftY = -columnStart + 35;
         }

         boolean showScrollbar = true;

         for(int i = 0; i < this.children.size(); ++i) {
            Widget child = (Widget)this.children.elementAt(i);
            // Any type 7 or type 8 child hides the container's scrollbar.
            if (child.type == 7 || child.type == 8) {
               showScrollbar = false;
            }

            if (child.top >= columnStart && child.top < columnEnd) {
               child.dirty = true;
               // Each child on the page is forced dirty and painted with the page shift,
               // highlighted when it is the focused index.
               child.paintContent(graphics, 0, shiftY, i == this.focusIndex);
            }
         }

         if (showScrollbar) {
            this.drawScrollbar(graphics);
         }
         break;
      }
      default:
         break;
      }

      graphics.translate(-originX, -originY);
      graphics.setClip(0, 0, 128, 127);
      // Hints appear only for the active menu while it accepts input, one for each enabled action
      // key.
      if (host.host.displayMode == 2 && activeMenu == this && this.state == 1) {
         if (this.enabled[0]) {
            host.paintHint(graphics, 1024, 0, this.showHints);
         }

         if (this.enabled[1]) {
            host.paintHint(graphics, 2048, 1, this.showHints);
         }
      }
   }

   /**
    * Fills a dark panel with an outline inset by 2 pixels, leaving out a bottom-left square the
    * size of titleSprite: pass 0 clips to the area above it, pass 1 to the strip right of it.
    * titleSprite then fills that corner in its own clip; offset shifts the sprite and shrinks the
    * corner square by twice its value.
    */
   private void drawFrame(Graphics graphics, int x, int y, int width, int height, int offset) {
      int cornerSize = host.titleSprite.frameWidth;
      int shift = offset * 2;

      for(int pass = 0; pass < 2; ++pass) {
         if (pass == 0) {
            graphics.setClip(x, y, width, height - cornerSize + shift);
         } else {
            graphics.setClip(x + cornerSize - shift, y + height - cornerSize, width - cornerSize + shift, cornerSize);
         }

         graphics.setColor(1122850);
         graphics.fillRect(x, y, width, height);
         graphics.setColor(8947865);
         graphics.drawRect(x + 2, y + 2, width - 4 - 1, height - 4 - 1);
      }

      graphics.setClip(x, y + height - cornerSize + shift, cornerSize - shift, cornerSize - shift);
      host.titleSprite.drawSequence(graphics, x - offset, y + height + offset - host.titleSprite.finishOnEnd, 20);
   }

   /**
    * When focus is on one of the last four children, only the child just before it matches;
    * otherwise the two children before it match. With 10 children, focus 3 matches indices 1 and
    * 2, and focus 7 only index 6.
    */
   private boolean isAdjacentToFocus() {
      int index = this.parent.children.indexOf(this);
      int focus = this.parent.focusIndex;
      if (focus >= this.parent.children.size() - 4) {
         return index == focus - 1;
      } else {
         return index < focus && focus <= index + 2;
      }
   }

   /**
    * Undoes the current translation to draw in screen coordinates, then restores it. The thumb
    * position is scaled into 47 pixels: type 3 follows selected (2 of 5 items gives 47 * 2 / 4 =
    * 23), type 2 follows firstVisible, containers follow focusIndex, and the load and save menus
    * follow slotList. Type 6 draws a vertical bar at x 122 along its own top and height; all other
    * types share a horizontal bar at y 26 from x 32 to 96.
    */
   private void drawScrollbar(Graphics graphics) {
      int translateX = graphics.getTranslateX();
      int translateY = graphics.getTranslateY();
      graphics.translate(-translateX, -translateY);
      graphics.setClip(0, 0, 128, 127);
      int trackLength = 1;
      int thumbOffset;
      if (this != host.loadMenu && this != host.saveMenuPanel) {
         if (this.type == 3) {
            thumbOffset = 47 * this.selected / (this.itemCount - 1);
         } else if (this.type == 2) {
            thumbOffset = 47 * this.firstVisible / (this.itemCount - this.visibleCount);
         } else if (this.type == 6) {
            trackLength = this.height - 18;
            thumbOffset = (trackLength - 5) * this.firstVisible / (this.itemCount - this.visibleCount);
         } else {
            thumbOffset = 47 * this.focusIndex / this.children.size();
         }
      } else {
         thumbOffset = 47 * host.slotList.selected / (host.slotList.itemCount - 1);
      }

      if (this.type == 6) {
         int barX = 122;
         host.moveIcon.drawFrame(graphics, 1, barX, this.top + 2 + 1, 20);
         host.moveIcon.drawFrame(graphics, 0, barX, this.top + this.height - 2 - 1 - 5, 20);
         int trackTop = this.top + 2 + 1 + 5 + 1;
         graphics.setColor(8620702);
         graphics.fillRect(barX + 2, trackTop, 1, trackLength);
         host.moveIcon.drawFrame(graphics, 5, barX, trackTop + thumbOffset, 20);
      } else {
         graphics.setColor(1645603);
         graphics.fillRect(32, 26, 64, 5);
         host.moveIcon.drawFrame(graphics, 1, 32, 26, 20);
         host.moveIcon.drawFrame(graphics, 0, 91, 26, 20);
         graphics.setColor(8620702);
         graphics.fillRect(38, 28, 52, trackLength);
         host.moveIcon.drawFrame(graphics, 4, 38 + thumbOffset, 26, 20);
      }

      graphics.translate(translateX, translateY);
   }

   /**
    * Saves the clip, draws the box, then restores the clip. The colour blends between two values
    * by pulseStep & 3 out of 3, and pulsing boxes grow by 2 pixels per step.
    */
   private void drawSelectionBox(Graphics graphics, int centerX, int centerY, int width, int height, boolean pulsing) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setColor(TacticsGame.blendColor(8620702, 1645603, this.pulseStep & 3, 3));

      // only the four corners of the rectangle are drawn
      for(int corner = 0; corner < 4; ++corner) {
         int boxWidth = width;
         int boxHeight = height;
         if (pulsing) {
            boxWidth += (this.pulseStep & 3) << 1;
            boxHeight += (this.pulseStep & 3) << 1;
         }

         int cornerX = centerX - (boxWidth >> 1);
         int cornerY = centerY - (boxHeight >> 1);
         if (corner == 1 || corner == 2) {
            cornerX += boxWidth;
         }

         if (corner == 2 || corner == 3) {
            cornerY += boxHeight;
         }

         // Each pass clips to an 8 by 8 square around one corner and draws the whole rectangle, so
         // only arms of up to 4 pixels around each corner show.
         graphics.setClip(cornerX - 4, cornerY - 4, 8, 8);
         graphics.drawRect(centerX - (boxWidth >> 1), centerY - (boxHeight >> 1), boxWidth - 1, boxHeight - 1);
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * A full-width 128-pixel band with a divider on its last row, used as the background of each
    * section in the info and text panels.
    */
   private void drawHeader(Graphics graphics, int y, int height) {
      graphics.setColor(1122850);
      graphics.fillRect(0, y, 128, height);
      host.host.drawDivider(graphics, 0, y + height - 1, 128, 8947865);
   }

   /**
    * Type 1 title bar: a fixed box at (8, 1) with arrow frames at its ends. The selected label is
    * either centred at x 67 or scrolled as a marquee in a clip starting after the left arrow cell,
    * and the marquee keeps the widget dirty so it keeps animating. Scrollable bars add left and
    * right arrows near x 122.
    */
   private void drawTitleBar(Graphics graphics) {
      graphics.setColor(1645603);
      graphics.fillRect(8, 1, 118, 14);
      graphics.setColor(8620702);
      graphics.drawRect(8, 1, 117, 13);
      host.moveArrow.drawFrame(graphics, 1, 8, 15, 36);
      host.moveArrow.drawFrame(graphics, 0, 126, 1, 24);
      graphics.setColor(5397351);
      graphics.fillRect(42, 15, 64, 1);
      graphics.setColor(16763904);
      if (this.labelWidths[this.selected] > this.width) {
         int textLeft = 8 + host.moveArrow.cellWidth;
         graphics.setClip(textLeft, 4, this.width, LINE_HEIGHT);
         --this.scrollX;
         Engine.drawText(graphics, this.labels[this.selected], this.scrollX, 4, 20);
         Engine.drawText(graphics, this.labels[this.selected], this.scrollX + this.labelWidths[this.selected] + 10, 4, 20);
         if (this.scrollX + this.labelWidths[this.selected] + 10 <= textLeft) {
            this.scrollX = textLeft;
         }

         this.dirty = true;
         graphics.setClip(0, 0, 128, 127);
      } else {
         Engine.drawText(graphics, this.labels[this.selected], 67, 4, 17);
      }

      host.arrowLeft.drawSequence(graphics, 128, 16, 40);
      if (this.scrollable) {
         int arrowX = 122;
         host.moveIcon.drawFrame(graphics, 2, arrowX, 3, 24);
         int leftArrowX = arrowX - host.moveIcon.cellWidth;
         host.moveIcon.drawFrame(graphics, 3, leftArrowX, 3, 24);
      }

   }

   static {
      // Runs when Widget is first used and reads Engine's font metrics, so those must be ready
      // before any Widget is touched.
      LINE_HEIGHT = Engine.fontHeight + 2 + 2;
      BAR_HEIGHT = Engine.glyphHeight;
   }
}
