/*
 * Animates either a cut-up sprite sheet or a line of text, advanced by update, where each call
 * counts as 50 ms. Loading reads a frame count and cell size from a data resource, slices the
 * image resource into cells through Drawable, and sets the play order to sheet order; setSequence
 * can later replace that order. Copies made from a template share its frames and sequence arrays.
 * Drawing maps frameIndex through the sequence to a frame and adds the sprite's position to the
 * caller's point; text sprites draw their string instead.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    public Drawable[] frames;
    public int frameIndex = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public int cellWidth;
    public int cellHeight;
    public int bounceOffset;
    /**
     * Play order: each entry indexes frames, while frameIndex is a position in this array, not in
     * frames.
     */
    private byte[] sequence;
    /**
     * Mode 1 is the bouncing text behaviour in update; every other value animates frames and moves
     * by stepX and stepY.
     */
    private byte mode;
    /**
     * -1 loops forever (in mode 1 it means still bouncing), 0 holds the current frame, and n above
     * 0 plays n passes, then stops on the last entry.
     */
    public int repeatCount;
    public boolean running;
    public boolean finishOnEnd;
    /**
     * Milliseconds since the last frame step, raised by 50 on each update call.
     */
    private int timer;
    public int frameDelay;
    public int stepX;
    public int stepY;
    public int bounceSpeed;
    private String text;

    public Sprite(int dataRes, byte imageRes) throws Exception {
        this();
        this.mode = 0;
        this.repeatCount = -1;
        this.running = true;
        load(dataRes, imageRes);
    }

    public Sprite(int dataRes) throws Exception {
        this();
        this.mode = 0;
        this.repeatCount = -1;
        this.running = true;
        // The image resource id is taken to be the one just before the data resource.
        load(dataRes, dataRes - 1);
    }

    private Sprite() {
    }

    private void load(int dataRes, int imageRes) throws Exception {
        InputStream stream = GameCanvas.openResource(dataRes);
        // The three header bytes are cast to byte, so values above 127 come out negative.
        byte frameCount = (byte) stream.read();
        this.cellWidth = (byte) stream.read();
        this.cellHeight = (byte) stream.read();
        this.frames = new Drawable[frameCount];
        Drawable sheet = new Drawable(imageRes);
        int cols = sheet.width / this.cellWidth;
        int rows = sheet.height / this.cellHeight;
        int frame = 0;
        // Cells are numbered row by row: on a 64-wide sheet with 16-wide cells, column 1 of row 2
        // is frame 9.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                this.frames[frame] = new Drawable(sheet, col, row, this.cellWidth, this.cellHeight);
                frame++;
            }
        }
        stream.close();
        this.sequence = new byte[frameCount];
        for (byte b = 0; b < frameCount; b = (byte) (b + 1)) {
            this.sequence[b] = b;
        }
    }

    public Sprite(Sprite source) {
        this();
        this.mode = 0;
        this.repeatCount = -1;
        this.running = true;
        if (source != null) {
            copyFrom(source);
        }
    }

    /**
     * Copies only references to the frames and sequence arrays, plus the position and timing
     * fields; mode, text, steps, bounce speed, repeats and timer keep this sprite's values.
     */
    public void copyFrom(Sprite source) {
        this.frames = source.frames;
        this.sequence = source.sequence;
        this.frameIndex = source.frameIndex;
        this.offsetX = source.offsetX;
        this.offsetY = source.offsetY;
        this.bounceOffset = source.bounceOffset;
        this.cellWidth = source.cellWidth;
        this.cellHeight = source.cellHeight;
        this.frameDelay = source.frameDelay;
    }

    public Sprite(int width, int height) {
        this();
        this.mode = 0;
        this.repeatCount = -1;
        this.running = true;
        this.cellWidth = width;
        this.cellHeight = height;
    }

    public void setFrame(int index) {
        // Indexes at or past the sequence length are ignored.
        if (index < this.sequence.length) {
            this.frameIndex = (byte) index;
        }
    }

    public void setPosition(int x, int y) {
        this.offsetX = (short) x;
        this.offsetY = (short) y;
    }

    public void nextFrame() {
        this.frameIndex++;
        if (this.frameIndex >= this.sequence.length) {
            this.frameIndex = 0;
        }
    }

    public void setSequence(byte[] order) {
        // Playback restarts from the new order's first entry with a fresh timer.
        this.sequence = order;
        this.frameIndex = 0;
        this.timer = 0;
    }

    /**
     * frame indexes frames directly, bypassing the sequence.
     */
    public void paintFrame(Graphics graphics, int frame, int x, int y, int anchor) {
        this.frames[frame].draw(graphics, this.offsetX + x, this.offsetY + y, anchor);
    }

    public void draw(Graphics graphics, int x, int y, int anchor) {
        paintFrame(graphics, this.sequence[this.frameIndex], x, y, anchor);
    }

    public void draw(Graphics graphics, int x, int y) {
        if (this.text != null) {
            GameCanvas.drawAlignedText(graphics, this.text, this.offsetX + x, this.offsetY + y, 33);
        } else {
            this.frames[this.sequence[this.frameIndex]].draw(graphics, this.offsetX + x, this.offsetY + y);
        }
    }

    public static Sprite createText(String str, int stepX, int bounceSpeed) {
        Sprite sprite = new Sprite(GameCanvas.textWidth(str), GameCanvas.numberFont.cellHeight);
        sprite.text = str;
        sprite.stepX = stepX;
        sprite.bounceSpeed = bounceSpeed;
        sprite.mode = 1;
        return sprite;
    }

    public static Sprite create(Sprite template, int stepX, int stepY, int bounceSpeed, int repeats, int frameDelay, byte newMode) {
        Sprite sprite = template != null ? new Sprite(template) : new Sprite(0, 0);
        sprite.mode = newMode;
        sprite.repeatCount = repeats;
        sprite.frameDelay = frameDelay;
        sprite.stepX = stepX;
        sprite.stepY = stepY;
        sprite.bounceSpeed = bounceSpeed;
        // This makes the sprite stop running once its repeats are used up.
        sprite.finishOnEnd = true;
        return sprite;
    }

    public void update() {
        if (this.running) {
            this.timer += 50;
            switch (this.mode) {
                case 1:
                    // floating text: drifts sideways and bounces until it settles, then fades after a delay
                    if (this.repeatCount == -1) {
                        setPosition(this.offsetX + this.stepX, this.offsetY);
                        this.bounceOffset += this.bounceSpeed;
                        // Example: from offset 0 at speed -4, the offset runs -4, -7, -9, -10,
                        // -10, -9, -7, -4, 0 as the speed rises by one each call. Reaching 0 sends
                        // it back at -4/2 = -2, and so on until halving gives 0.
                        if (this.bounceOffset >= 0) {
                            this.bounceOffset = 0;
                            this.bounceSpeed = (-this.bounceSpeed) / 2;
                            if (this.bounceSpeed == 0) {
                                // repeatCount 1 marks the settled phase; with the timer reset, the
                                // text stops running on the eighth call after this one, when the
                                // timer reaches 400.
                                this.repeatCount = 1;
                                this.timer = 0;
                                return;
                            }
                            return;
                        }
                        this.bounceSpeed++;
                        return;
                    }
                    if (this.timer >= 400) {
                        this.running = false;
                        return;
                    }
                    return;
                default:
                    setPosition(this.offsetX + this.stepX, this.offsetY + this.stepY);
                    this.bounceOffset += this.bounceSpeed;
                    // Movement happens before this check, so the sprite keeps moving while its
                    // frame is held or waiting on frameDelay.
                    if (this.repeatCount == 0 || this.timer < this.frameDelay) {
                        return;
                    }
                    nextFrame();
                    // Example: with repeats 2 over a 3-entry sequence, the sprite shows 0, 1, 2,
                    // 0, 1, 2 and then stops on entry 2. With frameDelay 100, each step takes two
                    // calls.
                    if (this.frameIndex == 0 && this.repeatCount > 0) {
                        this.repeatCount--;
                        if (this.repeatCount <= 0) {
                            setFrame(this.sequence.length - 1);
                            if (this.finishOnEnd) {
                                this.running = false;
                            }
                        }
                    }
                    this.timer = 0;
                    return;
            }
        }
    }
}
