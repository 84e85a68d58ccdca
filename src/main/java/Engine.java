/*
 * Runs the MIDlet's canvas: the thread shows a splash image, loads tables and starts the game,
 * then a fixed-rate loop updates and repaints whichever screen state selects. It turns raw keys
 * into game action bit flags with held, pressed-once and long-press tracking, keeps the resource
 * pack other classes read and release, and plays music through prefetched players, deferring it
 * while paused or hidden. It also draws bitmap text and symbol strips, and stores language and
 * sound flags in small record stores. loadResources must run before initFont, Frame construction
 * or openResource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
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

public class Engine extends Canvas implements Runnable, CommandListener {
    /**
     * 0 until loading ends, 1 for the menu object, 2 for Widget.activeMenu; activate, update and
     * renderState dispatch on it.
     */
    public int state;
    public TacticsGame menu;
    private int heldKeys = 0;
    /**
     * Bits set on press and cleared only by consumePressed, so each press is reported once.
     */
    private int pressedKeys;
    private int lastKey = 0;
    public long lastKeyTime;
    /**
     * Indexed by character code minus 43 in drawSymbols to choose a symbol frame; -1 entries draw
     * nothing.
     */
    private static byte[] keyToGameAction = new byte[] { 12, -1, 10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    /**
     * Key code injected by commandAction; the next consumePressed releases it, and further
     * commands are ignored until then.
     */
    private int pendingKey;
    private boolean running = false;
    /**
     * Music id waiting for musicDelay active frames to pass in run; -1 when none.
     */
    private static int pendingMusic = -1;
    private static int pendingLoops;
    private static int musicDelay;
    /**
     * Set on hide during menu screenState 1; paint then shows the resume text and only KEY_STAR
     * clears it.
     */
    private static boolean paused = false;
    public static Random random = new Random();
    public static Animation symbolFont;
    public static short[] trigTable = null;
    public static final Font font = Font.getFont(0, 1, 8);
    public static final int fontHeight = 8;
    public static final int lineHeight = fontHeight + 3;
    private static BitmapFont textFont;
    public static byte[][] resources;
    private Player currentPlayer;
    private Player[] players;
    public static String[] strings;
    public String[] langNames;
    private static int currentMusic = -1;
    private static int currentLoops;
    public int truncateWidth;
    public boolean[] soundEnabled;
    public static Display display;
    private Command okCommand;
    private Command cancelCommand;
    private boolean loaded;
    public String language;
    public static byte[] table;
    public static int[] indexTable;
    private void activate() {
    if (state == 1) {
        menu.resetInput();
    } else if (state == 2) {
        Widget.activeMenu.reset();
    }
}

    private void update() throws Exception {
    if (state == 1) {
        menu.update();
    } else if (state == 2) {
        Widget.activeMenu.update();
    }
}

    private void renderState(Graphics g) {
    if (state == 1) {
        menu.paint(g);
    } else if (state == 2) {
        Widget.activeMenu.paint(g);
    }
}
    /**
     * max must exceed min or the remainder divides by zero. Example: min 2, max 5 gives 2, 3 or 4.
     */
    public static int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    /**
     * The store name is name followed by id, so "settings" and 2 give "settings2"; only record 1
     * is read.
     */
    public byte[] readRecord(String name, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(new StringBuffer().append(name).append(id).toString(), false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    public void writeRecord(String name, int id, byte[] data) throws Exception {
        String recordName = new StringBuffer().append(name).append(id).toString();
        try {
            // Deleting first leaves the reopened store normally empty, so the data becomes record
            // 1, the one readRecord reads; a failed delete is ignored.
            RecordStore.deleteRecordStore(recordName);
        } catch(Exception e) {
            
        }
        RecordStore rs = RecordStore.openRecordStore(recordName, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /**
     * Clearing input keeps keys held while hidden from sticking; in state 0 there is no screen to
     * reset yet.
     */
    public void showNotify() {
        clearInput();
        if (state != 0) {
            activate();
        }
    }

    public void hideNotify() {
        clearInput();
        if (state != 0 && menu.screenState == 1) {
            paused = true;
        }
        // Only track 0 is kept for restart; stopMusic does not rewind it, so it continues from
        // where it stopped once run restarts it.
        if (currentPlayer != null && currentMusic == 0) {
            pendingMusic = currentMusic;
            pendingLoops = currentLoops;
            stopMusic();
        }
    }

    /**
     * Alignment counts one cell width for every character of s.
     */
    public static void drawAlignedSymbols(Graphics g, String s, int x, int y, int align) {
        if ((align & Graphics.RIGHT) != 0) {
            x -= symbolsWidth(s);
        } else if ((align & Graphics.HCENTER) != 0) {
            x -= symbolsWidth(s) / 2;
        }
        if ((align & Graphics.BOTTOM) != 0) {
            y -= symbolFont.cellHeight;
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= symbolFont.cellHeight / 2;
        }
        drawSymbols(g, s, x, y);
    }

    public static void drawSymbols(Graphics g, String s, int x, int y) {
        for (int i = 0, n = s.length(); i < n; i++) {
            char ch = s.charAt(i);
            // Only codes 43 to 57 can map to frames; other characters and -1 entries are skipped
            // without moving x.
            if (ch >= 43 && ch <= 57) {
                byte frame = keyToGameAction[ch - 43];
                if (frame != -1) {
                    symbolFont.setFrame(frame);
                    symbolFont.draw(g, x, y);
                    x += symbolFont.cellWidth;
                }
            }
        }
    }

    public static int symbolsWidth(String s) {
        return symbolFont.cellWidth * s.length();
    }

    /**
     * Vertical alignment uses the fixed fontHeight of 8, not the bitmap font's row height, and
     * glyphs not fully inside the current clip are left out.
     */
    public static void drawText(Graphics g, String text, int x, int y, int align) {
        // 1. 计算文本宽度
        int w = textFont.stringWidth(text);
        
        // 2. 水平对齐处理
        if ((align & Graphics.RIGHT) != 0) {
            x -= w;                    // 文本右对齐
        } else if ((align & Graphics.HCENTER) != 0) {
            x -= w >> 1;               // 文本水平居中
        }                              // 默认左对齐（x坐标不变）
        
        // 3. 垂直对齐处理
        if ((align & Graphics.BOTTOM) != 0) {
            y -= fontHeight;           // 文本底部对齐
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= fontHeight >> 1;      // 文本垂直居中
        }                              // 默认顶部对齐
        
        // 4. 调用字体引擎绘制文本
        textFont.drawString(text, x, y, true, g);
    }
        /**
         * The parameter named y gives the horizontal start, moved right one pixel first, and the
         * one named x gives the row. Segments are 2 pixels with 1-pixel gaps and must end within
         * length: y = 10, length = 9 draws at 11, 14 and 17.
         */
        public void drawDashedLine(Graphics g, int y, int x, int length, int color) {
        g.setColor(color);
        int endX = ++y + length - 1;
        for(int w = y; w + 2 <= endX; w += 3) {
            g.fillRect(w, x, 2, 1);
        }

    }

    /**
     * The bar covers rows y - 4 to y - 1: black outline, white inside barWidth - 2 wide, and a
     * fill of percent of that width, never under 1 pixel. Example: barWidth 50, percent 50 fills
     * 24.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int barWidth, int percent, int innerColor) {
        int barHeight = 4;                          
        int borderWidth = barWidth - 2;             
        int borderY = y - 4 + (barHeight - 4) / 2;    
        
                g.setColor(0x000000);
        g.fillRect(x, borderY, barWidth, barHeight);

        g.setColor(0xFFFFFF);
        g.fillRect(x + 1, borderY + 1, borderWidth, barHeight - 2);

        g.setColor(innerColor);
        int fillWidth = percent * borderWidth / 100;
        if (fillWidth == 0) {
            fillWidth = 1;
        }

        g.fillRect(x + 1, borderY + 1, fillWidth, barHeight - 2);

    }
    /**
     * The widget must be set before setState, because activate resets Widget.activeMenu in state
     * 2.
     */
    public void setScene(Widget scene) {
        Widget.activeMenu = scene;
        setState(2);
    }

    public void setState(int i) {
        clearInput();
        state = i;
        activate();
    }

    public void refresh() {
        // serviceRepaints waits for paint, so each loop iteration has drawn before it sleeps.
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        g.setFont(font); 
        if (!loaded && menu.titleImage != null) {
            menu.paintTitle(g);
        }
        if (!paused) {
            renderState(g);
        } else {
            // Pause screen: a 128 by 127 black area with two lines centered vertically.
            g.setColor(0x0);
            g.fillRect(0, 0, 128, 127); 

            g.setColor(0xffcc00);      
            int textHeight = Widget.LINE_HEIGHT * 2;       
            int y = (127 - textHeight) >> 1;               
            
            drawText(g, strings[12], 64, y, Graphics.HCENTER | Graphics.TOP);
            drawText(g, strings[13], 64, y + Widget.LINE_HEIGHT, Graphics.HCENTER | Graphics.TOP);
}    
}
            
    /**
     * Returns one bit per action; number keys share bits with directions, so 2 and UP both give 1,
     * 5 and FIRE give 16. -6 and -7 are the codes commandAction injects for its OK and cancel
     * commands; anything unmapped gives 0x1000.
     */
    public int getGameAction(int key) {
    // 将按键映射为游戏自身的动作位标志
    switch (key) {
        case -7: return 2048;
        case -6: return 1024;
        case KEY_NUM0: return 32;
        case KEY_NUM1: return 64;
        case KEY_NUM2: return 1;
        case KEY_NUM3: return 128;
        case KEY_NUM4: return 4;
        case KEY_NUM5: return 16;
        case KEY_NUM6: return 8;
        case KEY_NUM7: return 256;
        case KEY_NUM8: return 2;
        case KEY_NUM9: return 512;
    }
    switch (super.getGameAction(key)) {
        case UP: return 1;
        case DOWN: return 2;
        case LEFT: return 4;
        case RIGHT: return 8;
        case FIRE: return 16;
    }
    return 0x1000;
}

    public void keyPressed(int key) {
        // Resuming delays pending music by 60 active frames, about 3.9 s at 65 ms each.
        if (paused) {
            if (key == KEY_STAR) {
                paused = false;
                musicDelay = 60;
            }
    }else {
        pressKey(getGameAction(key));
}}

    public boolean anyHeld() {
        return heldKeys != 0;
}
         
    public void clearInput() {
        lastKey = 0;
        heldKeys = 0;
        pressedKeys = 0;
        pendingKey = 0;
        // 清除所有输入状态
}
  
    /**
     * Commands produce no key release, so an injected key is released here.
     */
    public boolean consumePressed(int state) {
        boolean result = (pressedKeys & state) != 0;

        pressedKeys &= (~state);
        // 清除状态位（防止重复触发）
        if (pendingKey != 0) {
            keyReleased(pendingKey);
            pendingKey = 0;
        }
        // 处理延迟的释放事件

        return result;
}

    public boolean isHeldKey(int state) {
        return (heldKeys & state) != 0;
    }
    
    public void keyReleased(int key) {
    releaseKey(getGameAction(key));
}
    
    public boolean isLongPressed(int state) {
        // True only when exactly this flag was pressed last and has been held at least 400 ms.
        return (lastKey == state) && (System.currentTimeMillis() - lastKeyTime >= 400L);
    }

    public void pressKey(int action) {
        lastKey = action;
        lastKeyTime = System.currentTimeMillis();
        heldKeys |= action;
        pressedKeys |= action;
    } 
       
    public void releaseKey(int action) {
        if (action == lastKey) {
            lastKey = 0;
        }
        heldKeys &= ~action;
    }
    
        /**
         * The loop ends on the next check; the form's Exit command matches commandAction's EXIT
         * test.
         */
        public void showError(Exception e) {
        running = false;
        Form errorForm = new Form("Fatal error!");
        errorForm.append(e.toString());
        errorForm.addCommand(new Command("Exit", Command.EXIT, 1));
        errorForm.setCommandListener(this);
        display.setCurrent(errorForm);
    }
    
        public void stop() {
        running = false;
    }
        
        public void releasePlayers() {
        stopMusic();
        
        // One pass matches the single-entry array from allocatePlayers.
        for(int i = 0; i < 1; ++i) {
            try {
                players[i].deallocate();
            } catch(Exception e) {
            }
        }

    }
        
        /**
         * Resource 34 holds a byte, the glyph count, a byte, one advance per glyph, an int and a
         * byte, then the character list; resource 33 is the glyph image.
         */
        public void initFont() throws Exception {
        textFont = new BitmapFont(); 
        DataInputStream in = new DataInputStream(this.openResource(34));
        in.readByte();
        int glyphCount = in.readInt();
        in.readByte();
        byte[] advances = new byte[glyphCount];
        
        for(int i = 0; i < glyphCount; ++i) {
            advances[i] = in.readByte();
        }
        
        in.readInt();
        in.readByte();
        String chars = in.readUTF();
        textFont.load(advances, chars); 
        textFont.setImage(Image.createImage(resources[33], 0, resources[33].length));
    }
    
public void run() {
    try {
        // 1. 显示启动图片
        this.menu.currentStage = -1;
        while(this.menu.currentStage < 0) {
            try {
                this.menu.titleImage = null;
                this.menu.titleImage = Image.createImage(
                    new StringBuffer().append("/s").append(this.menu.currentStage)
                        .append(".png").toString()
                );
                
                this.refresh();
                Thread.sleep(2000);  // 显示2秒
            } catch(Exception e) {
                // 忽略加载失败
            }
            this.menu.currentStage++;
        }
        
        // 2. 加载下一张启动图片
        try {
            this.menu.titleImage = null;
            this.menu.titleImage = Image.createImage(
                new StringBuffer().append("/s").append(this.menu.currentStage).append(".png").toString()
            );
        } catch(Exception e) {
            // 忽略
        }
    
        // loaded stops paint from drawing the title; state 1 is set before startGame and the loop.
        loadTables();
        this.loaded = true;
        this.refresh();
        state = 1;
        running = true;
        this.menu.startGame(); 
        
		while(running) {
			long frameStart = System.currentTimeMillis();
				if (this.isShown() && !paused) {
					// Once the delay has run out, playMusic is retried every active frame until
					// isMusicFinished sees the player started.
					if (pendingMusic >= 0 && --musicDelay <= 0) {
						this.playMusic(pendingMusic, pendingLoops);
						if (isMusicFinished()) {
						pendingMusic = -1;
}}				this.update();			this.refresh(); }
		// Sleep fills the rest of 65 ms with a 10 ms floor: 40 ms of work sleeps 25 ms, 70 ms
		// sleeps 10 ms.
		int sleepTime = 65 - (int)(System.currentTimeMillis() - frameStart);
		if (sleepTime < 10) {sleepTime = 10;}if (sleepTime > 0) {
			try {
				Thread.sleep(sleepTime);
					} catch (Exception e) {}}}this.stopMusic();
					// Reached after stop or showError ends the loop.
					if (Midlet.instance != null) {
						Midlet.instance.notifyDestroyed();Midlet.instance.destroyApp(true);}
	} catch (Exception e) {showError(e);}}

    /**
     * True while the current player is STARTED, which tells run the pending request has begun.
     */
    private boolean isMusicFinished() {
    return currentPlayer != null && currentPlayer.getState() == Player.STARTED;
}
    
     public void allocatePlayers() {
        players = new Player[1];
    }
     
    public void loadPlayer(int i) {
        try {
            // Player 0 is decoded as MIDI and others as WAV; realize and prefetch acquire
            // resources before start, and a failure leaves the slot null.
            InputStream in = this.openResource(71 + i);
            players[i] = Manager.createPlayer(in, i == 0 ? "audio/midi" : "audio/x-wav");
            players[i].realize();
            players[i].prefetch();
        } catch (Exception e) {}
}
                   
    public void stopMusic() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                // Track 0 keeps its position so a later start continues it; other tracks rewind.
                if (currentMusic != 0) {
                    currentPlayer.setMediaTime(0L);
                }
            }
        } catch (Exception e) {}
        currentPlayer = null;
        currentMusic = -1;
    }
       
    public void playMusic(int musicId, int loops) {
        // Skipped only when track 0 is both current and requested, so it keeps playing.
        if (currentMusic != 0 || currentMusic != musicId) {
            this.stopMusic();
            if (this.isMusicEnabled(musicId)) {
                // A loop count of 0 becomes -1, which the media API treats as endless looping.
                if (loops == 0) {
                    loops = -1;
                }

                if (paused) {
                    pendingMusic = musicId;
                    pendingLoops = loops;
                } else {
                    try {
                        currentPlayer = players[musicId];
                        currentPlayer.setLoopCount(loops);
                        currentPlayer.start();
                    } catch (Exception e) {
                    }

                    // Recorded even if start threw, so stopMusic and hideNotify still treat this
                    // track as current.
                    currentMusic = musicId;
                    currentLoops = loops;
                }
            }

        }
    }

    private boolean isMusicEnabled(int musicId) {
        // Ids 1 and above never play; 0 follows soundEnabled[0], negative ids soundEnabled[1].
        if (musicId >= 1) {
            return false;
        } else if (musicId == 0) {
            return soundEnabled[0];
        } else {
            return soundEnabled[1];
        }
    }
        
    /**
     * "/1.pak" holds a signed 16-bit count, that many signed 16-bit sizes, then each entry's bytes
     * in order, so one entry holds at most 32767 bytes.
     */
    public void loadResources() throws Exception {
        if (resources != null) {
            return;
        }
        
        DataInputStream in = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/1.pak"));
        
        // 第1步：读取资源数量
        short count = in.readShort();
        
        // 第2步：读取每个资源的大小
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            sizes[i] = in.readShort();
        }
        
        // 第3步：创建资源数组
        resources = new byte[count][];
        
        for (int i = 0; i < count; i++) {
            resources[i] = new byte[sizes[i]];
            in.readFully(resources[i]);
        }
        
        in.close();
    }
    
    public static InputStream openResource(int id) throws Exception {
        return new ByteArrayInputStream(resources[id]);
    }
    
    /**
     * Opening an entry after it is released fails.
     */
    public static void releaseResource(int id) {
        resources[id] = null;
    }
        
    public void commandAction(Command cmd, Displayable d) {
        // Type 7 is Command.EXIT.
        if (cmd.getCommandType() == 7) { 
            Midlet.instance.notifyDestroyed();
        }
        if (pendingKey != 0) {
            return;
        } else {
            if (cmd == this.okCommand) {
                pendingKey = -6;
            } else if (cmd == this.cancelCommand) {
                pendingKey = -7;
            }
            this.keyPressed(pendingKey);
        }
    }
        
    public String[] wrapText(String text, int maxWidth) {
        return textFont.wrap(text, maxWidth);
    }
    
     public static int textWidth(String s) {
        return textFont.stringWidth(s);
    }
         
    public String truncateText(String text, int width) {
        // truncateWidth is the room kept for the "..." suffix.
        return textFont.truncate(text, width, "...", truncateWidth);
}
    
    public void loadSettings() throws Exception {
		// A missing "settings2" store leaves language as it was.
		langNames = readStringTable("/lang");  
         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("settings", 2)));
            language = in.readUTF();in.close();
        } catch(Exception e) {
        }}
	
	public void saveSettings() {
    try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeUTF(language);
        writeRecord("settings", 2, bos.toByteArray());
        dos.close();
    } catch (Exception e) {
    }
}

    public void loadSoundSettings() {
        try {
            // Bit i of the single stored byte sets soundEnabled[i], so byte 2 gives false, true;
            // any failure keeps the defaults.
            byte[] data = readRecord("settings", 0);
            for(int i = 0; i < 2; ++i) {
                soundEnabled[i] = (data[0] & 1 << i) != 0;
            }
        } catch(Exception e) {
        }
    }

    public void saveSoundSettings() {
        try {
        byte[] data = new byte[1];
            for(int i = 0; i < 2; ++i) {
                if (soundEnabled[i]) {
                    data[0] = (byte)(data[0] | 1 << i);
                }
            }
            writeRecord("settings", 0, data);
        } catch(Exception ex) {
        }
    }
     public void loadStrings() throws Exception {
        String path = "/common";
        
        // Without a language the file is "/common.dat"; "EN" would read "/commonen.dat".
        if (language != null) {
            path = new StringBuffer().append(path).append(language.toLowerCase()).toString();
        }

        strings = readStringTable(path);  
        this.menu.soundLabels = new String[]{strings[15]};  
        this.menu.menuLabels = this.menu.getLabels(58, 6);
        this.menu.menuItems = this.menu.getLabels(78, 2);
        this.menu.unitNames = this.menu.getLabels(80, 3);
    }
    
    /**
     * Layout: a skipped byte, an int count, another skipped byte, then count modified UTF-8
     * strings, the same header as the font resource.
     */
    public String[] readStringTable(String resourcePath) throws Exception {
        DataInputStream in = new DataInputStream(
            Midlet.instance.getClass().getResourceAsStream(resourcePath + ".dat")
        );
        
        in.readByte();
        int count = in.readInt();
        in.readByte();
        
        String[] strings = new String[count];
        
        for (int i = 0; i < count; i++) {
            strings[i] = in.readUTF();
        }
        
        in.close();
        return strings;
    }
    
    /**
     * "/a" holds an int length and that many bytes for table, then an int count and that many ints
     * for indexTable.
     */
    private void loadTables() throws Exception {
    DataInputStream in = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/a"));
    
    int tableSize = in.readInt();
    this.table = new byte[tableSize];
    this.readFully(in, this.table, 0, tableSize);
    
    int indexSize = in.readInt();
    indexTable = new int[indexSize];
    
    for (int i = 0; i < indexSize; i++) {
        indexTable[i] = in.readInt();
    }
    
    in.close();
}
    
    /**
     * read may return fewer bytes than asked, so it repeats until len bytes arrive or the stream
     * ends.
     */
    private void readFully(DataInputStream in, byte[] data, int off, int len) throws Exception {
    int bytesRead;
    do {
        bytesRead = in.read(data, off, len - off);
        off += bytesRead;
    } while (bytesRead != -1 && off < len);
}
    
    /**
     * Each entry is diff / 57, that value is subtracted from accum, and accum / 57 is added to
     * diff: entry 0 is 0, entry 1 is 1024 / 57 = 17. Entries 180 and 270 are then set directly.
     */
    public void initTrig() {
        trigTable = new short[360];
        int prevAngle = 57;
        int accum = 1024 * prevAngle;
        int diff = 0;

        for(int i = 0; i < 360; ++i) {
            int angle = diff / prevAngle;
            trigTable[i] = (short)angle;
            accum -= angle;
            diff += accum / prevAngle;
        }

        trigTable[180] = 0;
        trigTable[270] = -1024;
    }

    /**
     * Angles must be non-negative, since % keeps a negative sign; cos reads 90 entries further on,
     * wrapping at 360.
     */
    public static short sin(int angle) {
        int a = angle % 360;
        return trigTable[a];
    }

    public static short cos(int angle) {
        int a = (angle + 90) % 360;
        return trigTable[a];
    }
    
        public Engine(MIDlet midlet) {
        // Both sound flags start on until loadSoundSettings reads stored ones; the two blank
        // commands are the ones commandAction turns into keys -6 and -7.
        soundEnabled = new boolean[]{true, true};
        okCommand = new Command(" ", Command.OK, 0);
        cancelCommand = new Command(" ", Command.HELP, 1);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        menu = new TacticsGame(this);
        state = 0;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
    }
}
