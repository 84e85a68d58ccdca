/*
 * Renders text from a bitmap strip image whose glyphs are packed side by side, measures it, wraps
 * it to a width and shortens it with a suffix. load must run before setImage or any drawing: it
 * takes per-glyph advances and the character list, and precomputes each glyph's x position in the
 * image. Every character goes through glyphIndex to a position in chars, which then indexes
 * advances and offsets. Drawn and measured glyphs are spaced by their advance plus one pixel,
 * while image positions use the bare advance. Character code 126 is a zero-width marker that wrap
 * treats as an optional hyphen point.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    private Image image;
    private byte[] advances;
    private short[] offsets;
    /**
     * Glyphs per image row; glyphs at this index or later sit in a second row of equal height,
     * which is why setImage halves the image height.
     */
    private int glyphsPerRow = 40;
    /**
     * Width of the '-' glyph, which wrap adds for each 126 marker so a possible hyphen has room.
     */
    private int dashWidth;
    public String chars;
    public int height;

    /**
     * Offsets are running sums of bare advances, restarting at 0 for the first glyph of the second
     * row. Example: advances 3, 5, 4 give offsets 0, 3, 8; with glyphsPerRow 40, glyph 40 starts at 0.
     */
    public void load(byte[] data, String chars) {
        this.advances = data;
        this.chars = chars;
        int length = chars.length();
        offsets = new short[length];
        int pos = 0;
        for (int i = 0; i < length; i++) {
            offsets[i] = (short) pos;
            if (i == glyphsPerRow - 1) {
                pos = 0;
            } else {
                pos += advances[i];
            }
        }
        dashWidth = advance(glyphIndex('-'));
    }

    public final void setImage(Image image) {
        this.image = image;
        this.height = image.getHeight();
        if (glyphsPerRow > 0) {
            this.height /= 2;
        }
    }

    /**
     * Clips to the glyph's cell and draws the whole strip shifted left by its offset, so only this
     * glyph shows; second-row glyphs also shift the strip up one row. The clip is left set to this
     * cell.
     */
    public final void drawChar(int index, int x, int y, Graphics g) {
        g.setClip(x, y, advance(index), height);
        int ty = y;
        if (glyphsPerRow > 0 && index >= glyphsPerRow) {
            ty -= height;
        }
        g.drawImage(image, x - offsets[index], ty, Graphics.LEFT | Graphics.TOP);
    }

    public void drawString(String text, int x, int y, boolean clip, Graphics g) {
        int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
        if (clip) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
        }
        int len = text.length();
        int curX = x;
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            // Marker 126 is neither drawn nor advances the pen.
            if (ch == 126) continue;
            int index = glyphIndex(ch);
            int w = paddedAdvance(index);
            // A glyph is drawn only when its whole cell lies inside the caller's clip; partly
            // visible glyphs are skipped but still advance the pen.
            if (!clip || (curX >= clipX && curX + w - 1 <= clipX + clipW && y >= clipY && y + height <= clipY + clipH)) {
                drawChar(index, curX, y, g);
            }
            curX += w;
        }
        // drawChar replaced the clip for each glyph, so the saved one is restored; with clip false
        // it stays at the last glyph's cell.
        if (clip) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Markers count zero and unknown characters measure as a space. Example: advances 3 and 5 give
     * 4 + 6 = 10.
     */
    private final int computeWidth(String text) {
        int w = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            w += paddedAdvance(glyphIndex(text.charAt(i)));
        }
        return w;
    }

    public final int stringWidth(String text) {
        return computeWidth(text);
    }

    /**
     * When the accumulated width exceeds maxWidth, the line is cut at the last space, which is
     * dropped, else at the last 126 marker with '-' appended, else before the last added
     * character; scanning resumes after the cut. A newline always ends the line, and markers stay
     * in the returned text for drawString to skip.
     */
    public String[] wrap(String text, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lastSpace = 0, lastDash = 0, curWidth = 0;
        int len = text.length();
        int i = 0;
        while (i <= len) {  // 使用 <= 以处理末尾字符
            if (curWidth > maxWidth) {
                if (lastSpace > 0) {
                    // The line holds text from the line start up to i - 1, so removing i -
                    // lastSpace characters keeps what precedes the space. Example: line "ab cd"
                    // from index 0, i = 5, lastSpace = 2 keeps "ab" and resumes at 3.
                    lines.addElement(line.toString().substring(0, line.length() - i + lastSpace).trim());
                    i = lastSpace + 1;
                } else if (lastDash > 0) {
                    lines.addElement(line.toString().substring(0, line.length() - i + lastDash).trim() + '-');
                    i = lastDash + 1;
                } else if (line.length() > 1) {
                    // No break point: the last appended character is dropped and i steps back so
                    // it starts the next line.
                    i--;
                    lines.addElement(line.toString().substring(0, line.length() - 1).trim());
                } else {
                    // A lone character wider than maxWidth gets a line of its own.
                    lines.addElement(line.toString());
                }
                line.delete(0, line.length());
                lastSpace = 0;
                lastDash = 0;
                curWidth = 0;
            } else {
                if (i < len) {
                    char ch = text.charAt(i);
                    if (ch == 10) {
                        lines.addElement(line.toString().trim());
                        line.delete(0, line.length());
                        lastSpace = 0;
                        lastDash = 0;
                        curWidth = 0;
                    } else {
                        if (ch == 126) {
                            lastDash = i;
                            curWidth += dashWidth;
                            line.append(ch);
                        } else {
                            line.append(ch);
                            curWidth += paddedAdvance(glyphIndex(ch));
                            if (ch == 32) {
                                lastSpace = i;
                            }
                        }
                    }
                    i++;
                } else {
                    i++;
                }
            }
        }
        if (line.length() > 0) {
            lines.addElement(line.toString().trim());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Walks back from the end deleting each character and subtracting its padded width, until the
     * remainder plus padding fits maxWidth; suffix is appended there. padding is the room kept for
     * the suffix.
     */
    public String truncate(String text, int maxWidth, String suffix, int padding) {
        int width = computeWidth(text);
        if (width > maxWidth) {
            StringBuffer buf = new StringBuffer(text);
            for (int i = text.length() - 1; i >= 0; i--) {
                width -= paddedAdvance(glyphIndex(text.charAt(i)));
                buf.deleteCharAt(i);
                if (width + padding <= maxWidth) {
                    buf.append(suffix);
                    break;
                }
            }
            return buf.toString();
        }
        return text;
    }

    /**
     * Returns -1 for marker 126, which advance and paddedAdvance measure as zero; characters
     * absent from chars use the space glyph.
     */
    public final int glyphIndex(char ch) {
        if (ch == 126) return -1;
        int index = chars.indexOf(ch);
        if (index == -1) {
            index = chars.indexOf(' ');
        }
        return index;
    }

    public final int advance(int index) {
        return index >= 0 ? advances[index] : 0;
    }

    private final int paddedAdvance(int index) {
        return index >= 0 ? advances[index] + 1 : 0;
    }
}
