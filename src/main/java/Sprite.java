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
    private byte[] sequence;
    private byte mode;
    public int repeatCount;
    public boolean running;
    public boolean finishOnEnd;
    private int timer;
    public int duration;
    public int originX;
    public int originY;
    public int speed;
    private String text;

    public Sprite(int i, byte b) throws Exception {
        this();
        this.mode = (byte) 0;
        this.repeatCount = -1;
        this.running = true;
        load(i, b);
    }

    public Sprite(int i) throws Exception {
        this();
        this.mode = (byte) 0;
        this.repeatCount = -1;
        this.running = true;
        load(i, i - 1);
    }

    private Sprite() {
    }

    private void load(int i, int i2) throws Exception {
        InputStream stream = GameCanvas.openResource(i);
        byte read = (byte) stream.read();
        this.cellWidth = (byte) stream.read();
        this.cellHeight = (byte) stream.read();
        this.frames = new Drawable[read];
        Drawable frame = new Drawable(i2);
        int i3 = frame.width / this.cellWidth;
        int i4 = frame.height / this.cellHeight;
        int i5 = 0;
        for (int i6 = 0; i6 < i4; i6++) {
            for (int i7 = 0; i7 < i3; i7++) {
                this.frames[i5] = new Drawable(frame, i7, i6, this.cellWidth, this.cellHeight);
                i5++;
            }
        }
        stream.close();
        this.sequence = new byte[read];
        for (byte b = 0; b < read; b = (byte) (b + 1)) {
            this.sequence[b] = b;
        }
    }

    public Sprite(Sprite animation) {
        this();
        this.mode = (byte) 0;
        this.repeatCount = -1;
        this.running = true;
        if (animation != null) {
            copyFrom(animation);
        }
    }

    public void copyFrom(Sprite animation) {
        this.frames = animation.frames;
        this.sequence = animation.sequence;
        this.frameIndex = animation.frameIndex;
        this.offsetX = animation.offsetX;
        this.offsetY = animation.offsetY;
        this.bounceOffset = animation.bounceOffset;
        this.cellWidth = animation.cellWidth;
        this.cellHeight = animation.cellHeight;
        this.duration = animation.duration;
    }

    public Sprite(int i, int i2) {
        this();
        this.mode = (byte) 0;
        this.repeatCount = -1;
        this.running = true;
        this.cellWidth = i;
        this.cellHeight = i2;
    }

    public void setFrame(int i) {
        if (i < this.sequence.length) {
            this.frameIndex = (byte) i;
        }
    }

    public void setPosition(int i, int i2) {
        this.offsetX = (short) i;
        this.offsetY = (short) i2;
    }

    public void nextFrame() {
        this.frameIndex++;
        if (this.frameIndex >= this.sequence.length) {
            this.frameIndex = 0;
        }
    }

    public void setFrames(byte[] bArr) {
        this.sequence = bArr;
        this.frameIndex = 0;
        this.timer = 0;
    }

    public void paintFrame(Graphics graphics, int i, int i2, int i3, int i4) {
        this.frames[i].draw(graphics, this.offsetX + i2, this.offsetY + i3, i4);
    }

    public void draw(Graphics graphics, int i, int i2, int i3) {
        paintFrame(graphics, this.sequence[this.frameIndex], i, i2, i3);
    }

    public void draw(Graphics graphics, int i, int i2) {
        if (this.text != null) {
            GameCanvas.drawAlignedText(graphics, this.text, this.offsetX + i, this.offsetY + i2, 33);
        } else {
            this.frames[this.sequence[this.frameIndex]].draw(graphics, this.offsetX + i, this.offsetY + i2);
        }
    }

    public static Sprite createText(String str, int i, int i2) {
        Sprite animation = new Sprite(GameCanvas.textWidth(str), GameCanvas.bitmapFont.cellHeight);
        animation.text = str;
        animation.originX = i;
        animation.speed = i2;
        animation.mode = (byte) 1;
        return animation;
    }

    public static Sprite create(Sprite animation, int i, int i2, int i3, int i4, int i5, byte b) {
        Sprite animation2 = animation != null ? new Sprite(animation) : new Sprite(0, 0);
        animation2.mode = b;
        animation2.repeatCount = i4;
        animation2.duration = i5;
        animation2.originX = i;
        animation2.originY = i2;
        animation2.speed = i3;
        animation2.finishOnEnd = true;
        return animation2;
    }

    public void update() {
        if (this.running) {
            this.timer += 50;
            switch (this.mode) {
                case 1:
                    // floating text: drifts sideways and bounces until it settles, then fades after a delay
                    if (this.repeatCount == -1) {
                        setPosition(this.offsetX + this.originX, this.offsetY);
                        this.bounceOffset += this.speed;
                        if (this.bounceOffset >= 0) {
                            this.bounceOffset = 0;
                            this.speed = (-this.speed) / 2;
                            if (this.speed == 0) {
                                this.repeatCount = 1;
                                this.timer = 0;
                                return;
                            }
                            return;
                        }
                        this.speed++;
                        return;
                    }
                    if (this.timer >= 400) {
                        this.running = false;
                        return;
                    }
                    return;
                default:
                    setPosition(this.offsetX + this.originX, this.offsetY + this.originY);
                    this.bounceOffset += this.speed;
                    if (this.repeatCount == 0 || this.timer < this.duration) {
                        return;
                    }
                    nextFrame();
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
