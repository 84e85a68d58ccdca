/*
 * Runs a full-screen Nokia MIDP game on one thread that owns the main loop, key input, drawing
 * helpers, sound playback, record-store settings and resource loading. run() shows splash images,
 * loads the data blob, switches to state 1 and then ticks and repaints roughly every 65 ms. The
 * int state picks who gets update and paint calls: state 1 goes to gameScreen and state 2 to
 * Panel.focusedPanel. Key events become bit masks in keyState and pressedKeys, which the game
 * polls. loadResources must run before openResource, loadFont and loadSound, and allocPlayers
 * before loadSound.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas
  implements Runnable, CommandListener
{
  public static short[] sinTable;
  private static byte[] charIndexMap;
  public static Display display;
  private boolean running;
  /**
   * Bit mask of game actions held down right now, set in onKeyDown and cleared per bit in onKeyUp.
   */
  private int keyState;
  /**
   * Bit mask of presses not yet consumed; only consumeKeyPress and clearKeys clear it, so a quick
   * tap stays visible after release.
   */
  private int pressedKeys;
  /**
   * Action of the most recent press, kept for isLongPress until that key is released.
   */
  private int lastKey;
  public long lastKeyTime;
  public int state;
  public static Sprite numberFont;
  private static BitmapFont textRenderer;
  public static Random random;
  /**
   * Index 0 turns music (sound 0) on or off and index 1 turns all other sounds on or off; both
   * start on.
   */
  public boolean[] soundEnabled;
  public static String[] strings;
  /**
   * Sound to start again from the main loop once pendingDelay frames have passed; -1 means none.
   */
  private static int pendingSound;
  private static int pendingLoops;
  private static int pendingDelay;
  private static boolean paused;
  private Player[] players;
  private Player currentPlayer;
  /**
   * Index of the sound now playing, or -1 after stopSound.
   */
  private static int currentSound;
  private static int currentLoops;
  /**
   * Blocks from /1.pak by index; freeResource nulls one, after which openResource on that index
   * fails.
   */
  public static byte[][] resources;
  public static byte[] dataBlob;
  public static int[] dataValues;
  /**
   * False until loadDataBlob finishes; paint draws the splash background only while this is false.
   */
  private boolean loaded;
  public String language;
  public String[] langStrings;
  public GameScreen gameScreen;
  public static final Font defaultFont;
  public int ellipsisWidth;
  public static final int lineHeight;
  public static final int rowHeight;

  // Compared against IntegrityTable; on a mismatch the methods below do nothing
  public static int integrityKey14 = 43008;
  public static int integrityKey15 = 58846;
  public static int integrityKey16 = 14324;
  public static int integrityKey17 = 22557;

  public GameCanvas(MIDlet midlet)
  {
    // Defaults used when no stored sound settings exist, because loadSoundSettings ignores a
    // missing record.
    soundEnabled = new boolean[] { true, true };

    running = false;
    keyState = 0;
    lastKey = 0;
    setFullScreenMode(true);
    gameScreen = new GameScreen(this);
    state = 0;
    display = Display.getDisplay(midlet);
    display.setCurrent(this);
  }

  /**
   * Result lies in [min, max) for a non-negative random value; max equal to min divides by zero,
   * e.g. randomRange(3, 7) gives 3 plus a value from 0 to 3.
   */
  public static int randomRange(int min, int max)
  {
    if (integrityKey14 != IntegrityTable.values[14])
      return 0;
    return min + Math.abs(random.nextInt()) % (max - min);
  }

  public static int randomInt() {
    if (integrityKey15 != IntegrityTable.values[15])
      return 0;
    return random.nextInt();
  }
  /**
   * The store name is name followed by id, e.g. "settings2"; opening with create set to false
   * throws when the store does not exist, and callers catch that.
   */
  public byte[] loadRecord(String name, int id) throws Exception {
    if (integrityKey14 != IntegrityTable.values[14])
      return null;
    RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(name).append(id).toString(), false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    return record;
  }
  public void saveRecord(String name, int id, byte[] data) throws Exception {
    if (integrityKey14 != IntegrityTable.values[14])
      return;
    String recordName = new StringBuffer().append(name).append(id).toString();
    // The store is deleted first, so it is normally reopened empty and the data becomes record 1;
    // setRecord only runs if the old store could not be deleted.
    try {
      RecordStore.deleteRecordStore(recordName);
    } catch (Exception e) {
    }
    RecordStore store = RecordStore.openRecordStore(recordName, true);
    if (store.getNumRecords() == 0)
    {
      store.addRecord(data, 0, data.length);
    }
    else
    {
      store.setRecord(1, data, 0, data.length);
    }

    store.closeRecordStore();
  }
  public static void setArgbColor(Graphics graphics, int color) {
    if (integrityKey14 != IntegrityTable.values[14])
      return;
    // Unlike Graphics.setColor, this keeps the alpha byte, so later fills can be translucent.
    DirectUtils.getDirectGraphics(graphics).setARGBColor(color);
  }

  /**
   * Runs on each state change and on showNotify: the game screen is flagged for a full redraw, or
   * the focused panel is activated.
   */
  private void activateState()
  {
    if (integrityKey15 != IntegrityTable.values[15])
      return;
    if (state == 1)
      gameScreen.markRedraw();
    else if (state == 2)
      Panel.focusedPanel.activate();
  }

  private void tickState() throws Exception
  {
    if (integrityKey15 != IntegrityTable.values[15])
      return;
    if (state == 1)
      gameScreen.update();
    else if (state == 2)
      Panel.focusedPanel.update();
  }

  private void renderState(Graphics graphics)
  {
    if (integrityKey14 != IntegrityTable.values[14])
      return;
    if (state == 1)
      gameScreen.paint(graphics);
    else if (state == 2)
      Panel.focusedPanel.paint(graphics);
  }

  public void showNotify()
  {
    if (integrityKey14 != IntegrityTable.values[14])
      return;
    clearKeys();
    if (state != 0)
      activateState();
  }

  public void hideNotify()
  {
    if (integrityKey15 != IntegrityTable.values[15])
      return;
    clearKeys();

    // Pauses only when a game is running and gameScreen.screenMode equals 1; other phases resume at
    // once when shown again.
    if ((state != 0) && (gameScreen.screenMode == 1))
    {
      paused = true;
    }
    // Only looping music (sound 0) is saved for replay; short effects that are cut off are lost.
    if ((currentPlayer != null) && (currentSound == 0))
    {
      pendingSound = currentSound;
      pendingLoops = currentLoops;
      stopSound();
    }
  }
  /**
   * The flags use the Graphics anchor bits: 0x8 RIGHT, 0x1 HCENTER, 0x20 BOTTOM and 0x2 VCENTER;
   * for any other value the text starts at x, y.
   */
  public static void drawAlignedText(Graphics graphics, String text, int x, int y, int flags) {
    if (integrityKey14 != IntegrityTable.values[14])
      return;
    if ((flags & 0x8) != 0)
      x -= textWidth(text);
    else if ((flags & 0x1) != 0)
      x -= textWidth(text) / 2;
    if ((flags & 0x20) != 0)
      y -= numberFont.cellHeight;
    else if ((flags & 0x2) != 0)
      y -= numberFont.cellHeight / 2;
    drawBitmapText(graphics, text, x, y);
  }
  public static void drawBitmapText(Graphics graphics, String text, int x, int y) {
    if (integrityKey17 != IntegrityTable.values[17])
      return;
    int length = text.length();
    for (int index = 0; index < length; index++) {
      char ch = text.charAt(index);
      // Only characters from '+' to '9' have glyphs; charIndexMap holds their frame numbers, and
      // -1 entries or characters outside that range are skipped without moving x.
      if ((ch >= '+') && (ch <= '9')) {
        byte glyph = charIndexMap[(ch - '+')];
        if (glyph != -1) {
          numberFont.setFrame(glyph);
          numberFont.draw(graphics, x, y);
          x += numberFont.cellWidth;
        }
      }
    }
  }

  /**
   * The font is monospaced, so width is frame width times length, e.g. 5 characters at 6 px give
   * 30; skipped characters still count.
   */
  public static int textWidth(String text) {
    if (integrityKey14 != IntegrityTable.values[14])
      return 0;
    return numberFont.cellWidth * text.length();
  }

  public static void drawText(Graphics graphics, String text, int x, int y, int flags)
  {
    if (integrityKey15 != IntegrityTable.values[15])
      return;
    // Same anchoring as drawAlignedText, but measured and drawn with the proportional BitmapFont
    // and lineHeight.
    int width = textRenderer.stringWidth(text);
    if ((flags & 0x8) != 0)
      x -= width;
    else if ((flags & 0x1) != 0)
      x -= width >> 1;
    if ((flags & 0x20) != 0)
      y -= lineHeight;
    else if ((flags & 0x2) != 0)
      y -= lineHeight >> 1;
    textRenderer.drawString(text, x, y, true, graphics);
  }
  /**
   * Draws 2-pixel dashes every 3 pixels from x+1 while a dash fits before x+length-1; for x=0 and
   * length=10 the dashes cover 1-2, 4-5 and 7-8.
   */
  public void drawDashedLine(Graphics graphics, int x, int y, int length, int color) {
    if (integrityKey16 != IntegrityTable.values[16])
      return;
    graphics.setColor(color);
    x++;
    int end = x + length - 1;
    for (; x + 2 <= end; x += 3)
      graphics.fillRect(x, y, 2, 1);
  }
  /**
   * Draws a 4-pixel-high bar whose bottom edge is y: a black frame, a white 2-pixel track, and a
   * fill of percent*(width-2)/100, never less than 1 pixel; width 52 at 50 percent fills 25
   * pixels.
   */
  public static void drawProgressBar(Graphics graphics, int x, int y, int width, int percent, int color) {
    if (integrityKey17 != IntegrityTable.values[17])
      return;
    graphics.setColor(0);
    graphics.fillRect(x, y - 4, width, 4);
    graphics.setColor(16777215);
    graphics.fillRect(x + 1, y - 4 + 1, width - 2, 2);
    graphics.setColor(color);
    int filledWidth = percent * (width - 2) / 100;
    if (filledWidth == 0)
      filledWidth = 1;
    graphics.fillRect(x + 1, y - 4 + 1, filledWidth, 2);
  }

  /**
   * The panel must be stored before setState(2), because activateState activates Panel.focusedPanel
   * right away.
   */
  public void showPanel(Panel panel) {
    if (integrityKey14 != IntegrityTable.values[14])
      return;
    Panel.focusedPanel = panel;
    setState(2);
  }

  public void setState(int newState) {
    if (integrityKey15 != IntegrityTable.values[15])
      return;
    // Keys are cleared so a press meant for the old screen does not reach the new one.
    clearKeys();
    state = newState;
    activateState();
  }

  public void flushFrame()
  {
    if (integrityKey17 != IntegrityTable.values[17])
      return;
    repaint();
    // serviceRepaints blocks until paint has run, so each loop tick finishes its frame before the
    // sleep.
    serviceRepaints();
  }

  public void paint(Graphics graphics)
  {
    if (integrityKey17 != IntegrityTable.values[17])
      return;
    graphics.setFont(defaultFont);
    if ((!loaded) && (gameScreen.splashImage != null))
      gameScreen.drawSplash(graphics);
    if (!paused) {
      renderState(graphics);
    } else {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 352, 416);
      graphics.setColor(16763904);
      // Shift binds looser than subtraction, so this is (416 - 2*ROW_H) / 2, which centres the
      // two lines vertically; 17 is HCENTER|TOP.
      int y = 416 - Panel.ROW_H * 2 >> 1;
      drawText(graphics, strings[12], 176, y, 17);
      drawText(graphics, strings[13], 176, y + Panel.ROW_H, 17);
    }
  }

  /**
   * Maps raw key codes to one-bit actions so several can be held at once in keyState; digit keys
   * are checked first by their character codes, then the Nokia soft keys -6 and -7.
   */
  public int getGameAction(int keyCode)
  {
    if (integrityKey17 != IntegrityTable.values[17])
      return 0;
    switch (keyCode)
    {
    case 50:
      return 1;
    case 56:
      return 2;
    case 52:
      return 4;
    case 54:
      return 8;
    case 53:
      return 16;
    case 48:
      return 32;
    case -6:
      return 1024;
    case -7:
      return 2048;
    case 49:
      return 64;
    case 51:
      return 128;
    case 55:
      return 256;
    case 57:
      return 512;
    }
    // Other keys fall back to the device mapping of UP, DOWN, LEFT, RIGHT and FIRE onto the same
    // bits as 2, 8, 4, 6 and 5; anything else becomes 4096.
    switch (super.getGameAction(keyCode))
    {
    case 1:
      return 1;
    case 6:
      return 2;
    case 2:
      return 4;
    case 5:
      return 8;
    case 8:
      return 16;
    }
    return 4096;
  }

  public void keyPressed(int keyCode)
  {
    if (integrityKey14 != IntegrityTable.values[14])
      return;
    // While paused, every key except '*' is dropped; '*' resumes and gives a pending sound 60
    // frames before it restarts.
    if (paused)
    {
      if (keyCode == 42)
      {
        paused = false;
        pendingDelay = 60;
      }
      return;
    }
    onKeyDown(getGameAction(keyCode));
  }

  public boolean hasKeyHeld() {
    if (integrityKey16 != IntegrityTable.values[16])
      return false;
    return keyState != 0;
  }

  public void clearKeys()
  {
    if (integrityKey14 != IntegrityTable.values[14])
      return;
    lastKey = 0;
    keyState = (pressedKeys = 0);
  }

  /**
   * Reports a press once: the bit is cleared on read, so the next call returns false until the key
   * is pressed again.
   */
  public boolean consumeKeyPress(int key) {
    if (integrityKey15 != IntegrityTable.values[15])
      return false;
    boolean pressed = (pressedKeys & key) != 0;
    // XOR with all ones is bitwise NOT, so only this key's bit is cleared.
    pressedKeys &= (key ^ 0xFFFFFFFF);
    return pressed;
  }

  public boolean isKeyDown(int key) {
    if (integrityKey17 != IntegrityTable.values[17])
      return false;
    return (keyState & key) != 0;
  }

  public void keyReleased(int keyCode) {
    if (integrityKey16 != IntegrityTable.values[16])
      return;
    onKeyUp(getGameAction(keyCode));
  }

  public boolean isLongPress(int key) {
    if (integrityKey16 != IntegrityTable.values[16])
      return false;
    // True once the last key pressed is still held 400 ms or more after its press; onKeyUp sets
    // lastKey to 0 on release.
    return (lastKey == key) && (System.currentTimeMillis() - lastKeyTime >= 400L);
  }

  public void onKeyDown(int gameAction) {
    if (integrityKey14 != IntegrityTable.values[14])
      return;
    lastKey = gameAction;
    lastKeyTime = System.currentTimeMillis();
    keyState |= gameAction;
    pressedKeys |= gameAction;
  }

  public void onKeyUp(int key) {
    if (integrityKey16 != IntegrityTable.values[16])
      return;
    // lastKey is cleared only when the released key is the latest one, so an older key's release
    // does not end a newer long press.
    if (key == lastKey)
      lastKey = 0;
    keyState &= (key ^ 0xFFFFFFFF);
  }

  public void showError(Exception e) {
    if (integrityKey17 != IntegrityTable.values[17])
      return;
    // Stops the main loop so it exits after its current frame, while the form stays up until Exit
    // is chosen.
    running = false;
    Form form = new Form("Fatal error!");
    form.append(e.toString());
    form.addCommand(new Command("Exit", 7, 1));
    form.setCommandListener(this);
    display.setCurrent(form);
  }

  public void stop() {
    if (integrityKey17 != IntegrityTable.values[17])
      return;
    running = false;
  }

  public void releaseSounds() {
    if (integrityKey14 != IntegrityTable.values[14])
      return;
    stopSound();
    // Every one of the 7 slots is tried; empty or failing slots throw inside the try and are
    // skipped.
    for (int index = 0; index < 7; index++)
      try { players[index].deallocate(); }
      catch (Exception ignored) {
      }
  }

  public void loadFont() throws Exception {
    if (integrityKey17 != IntegrityTable.values[17])
      return;
    textRenderer = new BitmapFont();

    // Resource 35 holds a byte, a count, a byte, count glyph bytes, an int, a byte and a UTF name;
    // the lone fields are read and dropped, and resource 34 is the glyph image.
    DataInputStream stream = new DataInputStream(openResource(35));
    stream.readByte();
    int count = stream.readInt();
    stream.readByte();
    byte[] advances = new byte[count];
    for (int index = 0; index < count; index++)
      advances[index] = stream.readByte();

    stream.readInt();
    stream.readByte();

    String chars = stream.readUTF();

    textRenderer.load(advances, chars);

    textRenderer.setImage(Image.createImage(resources[34], 0, resources[34].length));
  }

  public void run()
  {
    if (integrityKey16 != IntegrityTable.values[16])
      return;
    try
    {
      // The splash loop runs its body once with index -1, then image /s0.png is loaded and stays
      // as the background until loading is done; missing images are ignored.
      gameScreen.loadingDrawCount = -1;
      while (gameScreen.loadingDrawCount < 0) {
        try {
          gameScreen.splashImage = null;
          gameScreen.splashImage = Image.createImage(new StringBuffer().append("/s").append(gameScreen.loadingDrawCount).append(".png").toString());
          flushFrame();
          Thread.sleep(2000L);
        } 
        catch (Exception ignored) {
        }
        gameScreen.loadingDrawCount++;
      }
      try {
        gameScreen.splashImage = null;
        gameScreen.splashImage = Image.createImage(new StringBuffer().append("/s").append(gameScreen.loadingDrawCount).append(".png").toString());
      } 
      catch (Exception ignored) {
      }
      loadDataBlob();
      loaded = true;
      flushFrame();
      state = 1;
      running = true;
      gameScreen.init();
      // Each frame first restarts any pending sound, then updates and repaints, but only while the
      // canvas is shown and not paused.
      while (running) {
        long frameStart = System.currentTimeMillis();
        if ((isShown()) && (!paused)) {
          if (pendingSound >= 0) {
            pendingDelay -= 1;
            if (pendingDelay <= 0) {
              playSound(pendingSound, pendingLoops);
              // isSoundPlaying is true once the player is in the STARTED state (400), so the
              // pending sound is dropped once it is playing; if it failed to start, it is retried
              // every frame.
              if (isSoundPlaying())
                pendingSound = -1;
            }
          }
          tickState();
          flushFrame();
        }
        // Aims for 65 ms per frame with at least 10 ms of sleep: a 40 ms frame sleeps 25 ms, a 60
        // ms frame sleeps 10.
        int sleep = 65 - (int)(System.currentTimeMillis() - frameStart);
        if (sleep < 10)
          sleep = 10;
        if (sleep > 0)
          try {
            Thread.sleep(sleep);
          } catch (Exception ignored) {
          }
      }
      // Reached only after stop() or showError cleared running; the MIDlet is then told to close.
      stopSound();
      if (Midlet.instance != null) {
        Midlet.instance.notifyDestroyed();
        Midlet.instance.destroyApp(true);
      }
    }
    catch (Exception e)
    {
      showError(e);
    }
  }

  private boolean isSoundPlaying()
  {
    if (integrityKey15 != IntegrityTable.values[15])
      return false;
    return (currentPlayer != null) && (currentPlayer.getState() == 400);
  }

  public void allocPlayers()
  {
    if (integrityKey14 != IntegrityTable.values[14])
      return;
    players = new Player[7];
  }

  public void loadSound(int index) {
    if (integrityKey15 != IntegrityTable.values[15])
      return;
    try {
      InputStream stream = openResource(74 + index);
      // Sound resources start at index 74; slot 0 is MIDI music and the rest are WAV effects, and
      // a failed load leaves the slot empty.
      players[index] = Manager.createPlayer(stream, index == 0 ? "audio/midi" : "audio/x-wav");
      players[index].realize();
      players[index].prefetch();
    } catch (Exception ignored) {
    }
  }

  public void stopSound() {
    if (integrityKey17 != IntegrityTable.values[17])
      return;
    try
    {
      if (currentPlayer != null)
      {
        currentPlayer.stop();
        // Rewinding means the next start of the same player plays from the beginning.
        currentPlayer.setMediaTime(0L);
      }
    } catch (Exception ignored) {
    }
    currentPlayer = null;
    currentSound = -1;
  }

  public void playSound(int sound, int loops) {
    if (integrityKey17 != IntegrityTable.values[17])
      return;
    // Music already playing is not restarted, so calling playSound(0, ...) every frame keeps it
    // going.
    if ((currentSound == 0) && (currentSound == sound))
      return;
    stopSound();
    if (isSoundEnabled(sound)) {
      // A loop count of 0 becomes -1, which the Player API treats as looping forever.
      if (loops == 0)
        loops = -1;
      // While paused the request is only stored and the main loop plays it after unpausing.
      if (paused) {
        pendingSound = sound;
        pendingLoops = loops;
      } else {
        try {
          currentPlayer = players[sound];
          currentPlayer.setLoopCount(loops);
          currentPlayer.start();
        }
        catch (Exception ignored) {
        }
        currentSound = sound;
        currentLoops = loops;
      }
    }
  }

  private boolean isSoundEnabled(int sound)
  {
    if (integrityKey14 != IntegrityTable.values[14])
      return false;
    // Indexes 7 and up have no player slot and are treated as disabled.
    if (sound >= 7)
      return false;
    if (sound == 0)
      return soundEnabled[0];
    return soundEnabled[1];
  }

  public void loadResources() throws Exception {
    if (integrityKey17 != IntegrityTable.values[17])
      return;
    // Runs only once; later calls keep the blocks already loaded.
    if (resources != null) {
      return;
    }
    // /1.pak starts with a short count, then count short sizes, then each block's bytes in the
    // same order.
    DataInputStream stream = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/1.pak"));
    short count = stream.readShort();
    int[] sizes = new int[count];
    for (int index = 0; index < count; index++)
      sizes[index] = stream.readShort();
    resources = new byte[count][];
    for (int index = 0; index < count; index++)
    {
      resources[index] = new byte[sizes[index]];
      stream.readFully(resources[index]);
    }
    stream.close();
  }

  public static InputStream openResource(int index) throws Exception
  {
    if (integrityKey14 != IntegrityTable.values[14])
      return null;
    return new ByteArrayInputStream(resources[index]);
  }

  public static void freeResource(int index) {
    if (integrityKey14 != IntegrityTable.values[14])
      return;
    resources[index] = null;
  }

  public void commandAction(Command command, Displayable displayable) {
    if (integrityKey16 != IntegrityTable.values[16])
      return;
    if (command.getCommandType() == 7)
      Midlet.instance.notifyDestroyed();
  }

  public String[] splitText(String text, int width) {
    if (integrityKey16 != IntegrityTable.values[16])
      return null;
    return textRenderer.wrap(text, width);
  }

  public static int measureText(String text) {
    if (integrityKey16 != IntegrityTable.values[16])
      return 0;
    return textRenderer.stringWidth(text);
  }

  public String truncateText(String text, int width) {
    if (integrityKey15 != IntegrityTable.values[15])
      return null;
    return textRenderer.truncate(text, width, "...", ellipsisWidth);
  }

  public void loadLanguage() throws Exception {
    if (integrityKey15 != IntegrityTable.values[15])
      return;
    // The language code comes from record store "settings2"; when it is missing, language stays
    // null and loadStrings uses the base table.
    langStrings = readStringTable("/lang");
    try {
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(loadRecord("settings", 2)));
      language = stream.readUTF();
      stream.close();
    } catch (Exception ignored) {
    }
  }

  public void saveLanguage() {
    if (integrityKey15 != IntegrityTable.values[15])
      return;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(language);
      saveRecord("settings", 2, bytes.toByteArray());
      // The stream is closed after saving; the bytes were already taken by toByteArray.
      out.close();
    } catch (Exception ignored) {
    }
  }

  public void loadSoundSettings() {
    if (integrityKey16 != IntegrityTable.values[16])
      return;
    try {
      byte[] record = loadRecord("settings", 0);
      // Bit 0 of the stored byte is the music flag and bit 1 the effects flag, matching
      // saveSoundSettings.
      for (int index = 0; index < 2; index++)
        soundEnabled[index] = ((record[0] & 1 << index) != 0);
    } catch (Exception ignored) {
    }
  }

  public void saveSoundSettings() {
    if (integrityKey15 != IntegrityTable.values[15])
      return;
    try {
      byte[] flags = new byte[1];
      for (int index = 0; index < 2; index++)
        if (soundEnabled[index])
          flags[0] = (byte)(flags[0] | 1 << index);
      saveRecord("settings", 0, flags);
    }
    catch (Exception ignored)
    {
    }
  }

  public void loadStrings() throws Exception {
    if (integrityKey17 != IntegrityTable.values[17])
      return;
    // With language "EN" the table read is "/commonen.dat"; readStringTable adds the extension.
    String path = "/common";
    if (language != null)
      path = new StringBuffer().append(path).append(language.toLowerCase()).toString();
    strings = readStringTable(path);
    // Option labels and the gameScreen string groups come from fixed indexes, so the table for every
    // language must keep the same order.
    gameScreen.optionLabels = new String[] { strings[15], strings[16] };
    gameScreen.labels = gameScreen.loadStrings(58, 6);
    gameScreen.hints = gameScreen.loadStrings(78, 2);
    gameScreen.captions = gameScreen.loadStrings(80, 3);
  }

  public String[] readStringTable(String name) throws Exception {
    if (integrityKey15 != IntegrityTable.values[15])
      return null;
    // Format: a byte, an int count, a byte, then count UTF strings; the lone bytes are read and
    // dropped.
    DataInputStream stream = new DataInputStream(Midlet.instance.getClass().getResourceAsStream(new StringBuffer().append(name).append(".dat").toString()));
    stream.readByte();
    int count = stream.readInt();
    stream.readByte();
    String[] result = new String[count];
    for (int index = 0; index < count; index++)
      result[index] = stream.readUTF();
    stream.close();
    return result;
  }

  private void loadDataBlob() throws Exception {
    if (integrityKey16 != IntegrityTable.values[16])
      return;
    // /a holds an int size, that many bytes, an int count, then count int offsets into the blob.
    DataInputStream stream = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/a"));
    int size = stream.readInt();
    dataBlob = new byte[size];
    readFully(stream, dataBlob, 0, size);
    int count = stream.readInt();
    dataValues = new int[count];
    for (int index = 0; index < count; index++)
      dataValues[index] = stream.readInt();
    stream.close();
  }

  private void readFully(DataInputStream stream, byte[] buffer, int offset, int length) throws Exception {
    if (integrityKey14 != IntegrityTable.values[14])
      return;
    int read;
    do {
      // Keeps reading until the buffer is full or the stream ends, since one read may return fewer
      // bytes than asked.
      read = stream.read(buffer, offset, length - offset);
      offset += read;
    }while ((read != -1) && (offset < length));
  }

  public void buildSinTable() {
    if (integrityKey15 != IntegrityTable.values[15])
      return;
    // Builds 1024-scaled sines for whole degrees with an integer difference recurrence: accum/57
    // gives the sine and fixed tracks the cosine; at index 1 accum is 1024, so the entry is
    // 1024/57 = 17.
    sinTable = new short[360];
    int radius = 57;
    int fixed = 1024 * radius;
    int accum = 0;
    for (int index = 0; index < 360; index++) {
      int step = accum / radius;
      sinTable[index] = (short)step;
      fixed -= step;
      accum += fixed / radius;
    }
    // Truncation in the recurrence drifts, so entries 180 and 270 are set to their exact values.
    sinTable[180] = 0;
    sinTable[270] = -1024;
  }

  public static short sin(int angle) {
    if (integrityKey14 != IntegrityTable.values[14])
      return 0;
    // Angles must be non-negative, since a negative remainder would be an invalid array index; 370
    // maps to entry 10.
    int index = angle % 360;
    return sinTable[index];
  }
  public static short cos(int angle) {
    if (integrityKey17 != IntegrityTable.values[17])
      return 0;
    // Cosine reads the sine table 90 degrees ahead, e.g. cos(0) reads entry 90.
    int index = (angle + 90) % 360;
    return sinTable[index];
  }

  static
  {
    charIndexMap = new byte[] { 12, -1, 10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

    random = new Random();

    pendingSound = -1;paused = false;currentSound = -1;
    // System face, bold style, small size.
    defaultFont = Font.getFont(0, 1, 8);

    lineHeight = 11;
    // A row is one text line plus 4 pixels of spacing.
    rowHeight = lineHeight + 4;
  }
}
