import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text layout helper that measures, wraps and draws text using the default device font.
 */
public class TextLayout {
	/**
	 * The height of the text.
	 */
	public int lineHeight;
	Font font;
	/**
	 * A text to wrap or layout.
	 */
	public String text;
	private Image image;
	private byte[] advances;
	private short[] offsets;
	private int breakIndex;
	private int hyphenWidth;

	public TextLayout () {
		font = Font.getDefaultFont();
		breakIndex = -1;
	}

	/**
	 * Initialize the text layout.
	 * @param advances Character advances.
	 * @param text Text to lay out.
	 */
	public void setText (byte[] advances, String text) {
		this.advances = advances;
		this.text = text;

		int len = text.length();
		offsets = new short[len];
		int x = 0;
		// Offsets are running sums of advances, e.g. {5,6,7} gives {0,5,11}. advances must be at
		// least as long as text.
		for (int i = 0; i < len; i++) {
			offsets[i] = (short) x;
			// After index breakIndex - 1 the sums restart at 0, for a second row. The default of
			// -1 never matches.
			if (i == breakIndex - 1)
				x = 0;
			else
				x += advances[i];
		}

		// Cache width of the hyphen.
		hyphenWidth = charWidth(charCode('-'));
	}

	/**
	 * Set the glyph strip that drawChar draws from, and update the line height from the font.
	 * @param image Glyph strip.
	 */
	public final void setImage (Image image) {
		this.image = image;
		this.lineHeight = font.getHeight();
	}

	/**
	 * Draw a character from the font.
	 * @param ch Character to draw.
	 * @param x X coordinate.
	 * @param y Y coordinate.
	 * @param g Graphics context.
	 */
	public final void drawChar (int ch, int x, int y, Graphics g) {
		g.setClip(x, y, charWidth(ch), lineHeight);
		// Characters from breakIndex on lie on that second row.
		if (breakIndex > 0 && ch >= breakIndex)
			y -= lineHeight;
		// ch indexes offsets, so it must be below the text length.
		g.drawImage(image, x - offsets[ch], y, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Draw a string.
	 * @param text Text to draw.
	 * @param x X coordinate.
	 * @param y Y coordinate.
	 * @param clip True to save and restore the clip rectangle.
	 * @param g Graphics context.
	 */
	public void drawString (String text, int x, int y, boolean clip, Graphics g) {
		int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;
		if (clip) {
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
		}
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
		if (clip)
			g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private final int measureString (String text) {
		return font.stringWidth(text);
	}

	/**
	 * Return the width of a string.
	 * @param text String.
	 * @return Pixel width
	 */
	public final int getWidth (String text) {
		return measureString(text);
	}

	/**
	 * Word-wrap a piece of text.
	 * @param text Text to wrap.
	 * @param maxWidth Maximum width in pixels.
	 * @return List of lines as array of Strings.
	 */
	public String[] wrap (String text, int maxWidth) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		char ch;
		int lastSpace = 0, lastHyphen = 0, i = 0, width = 0;
		int len = text.length();
		
		// Running to i == len gives one more width check after the last character is added.
		while (i <= len) {
			if (width > maxWidth) {
				if (lastSpace > 0) {
					// line holds only the current line, which began at text index i - line.length(). So
					// line.length() - i + lastSpace is the length up to the last space, excluding it.
					// Example: line has 8 chars at i=18 with lastSpace=15, so 5 chars are kept and
					// wrapping resumes at index 16.
					lines.addElement(line.toString().substring(0, line.length() - i + lastSpace).trim());
					i = lastSpace + 1;
				} else if (lastHyphen > 0) {
					// The line ends just before the '~', and '-' is appended in its place.
					lines.addElement(new StringBuffer(line.toString().substring(0, line.length() - i + lastHyphen).trim()).append('-').toString());
					i = lastHyphen + 1;
				} else if (line.length() > 1) {
					// With no space or '~' seen, the overflowing character is dropped from this
					// line and i steps back so it starts the next one.
					lines.addElement(line.toString().substring(0, line.length() - 1).trim());
					i--;
				} else
					// A lone character wider than maxWidth gets a line of its own.
					lines.addElement(line.toString());
				line.delete(0, line.length());
				lastSpace = 0;
				lastHyphen = 0;
				width = 0;
				continue;
			}
			
			if (i < len) {
				ch = text.charAt(i);
				if (ch == '\n') {
					lines.addElement(line.toString().trim());
					line.delete(0, line.length());
					lastSpace = 0;
					lastHyphen = 0;
					width = 0;
				} else {
					if (ch == '~') {
						// '~' marks a hyphenation point and is measured as a hyphen.
						lastHyphen = i;
						width += hyphenWidth;
						line.append(ch);
					} else {
						line.append(ch);
						width += measureChar(charCode(ch));
						
						if (ch == ' ')
							lastSpace = i;
					}
				}
				i++;
			} else
				i++;
		}
		
		if (line.length() > 0)
			lines.addElement(line.toString().trim());
		
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	
	/**
	 * Truncate a String if it cannot fit into the specified pixel width, adding suffix string instead.
	 * @param text Text to truncate if necessary.
	 * @param maxWidth Maximum width in pixels.
	 * @param suffix String to add when the original is truncated.
	 * @param sufWidth Width of the suffix string in pixels.
	 * @return The original text, or the truncated text with the suffix appended.
	 */
	public String truncate (String text, int maxWidth, String suffix, int sufWidth) {
		int fullWidth = measureString(text);
		if (fullWidth > maxWidth) {
			StringBuffer buf = new StringBuffer(text);
			
			int i = text.length();
			char ch;
			int width = fullWidth;
			
			// Walks back from the end, subtracting each character's width from the full string
			// width. If nothing fits, every character is deleted and no suffix is added.
			while (--i >= 0) {
				ch = text.charAt(i);
				width -= measureChar(charCode(ch));
				buf.deleteCharAt(i);
				
				if (width + sufWidth <= maxWidth) {
					buf.append(suffix);
					break;
				}
			}
			
			return buf.toString();
		} else {
			return text;
		}
	}

	/**
	 * Return the character code used for measuring.
	 * @param c Character.
	 * @return Character code.
	 */
	public final int charCode (char c) {
		return c;
	}

	/**
	 * Return width of a character.
	 * @param c Character code.
	 * @return Width in pixels.
	 */
	public final int charWidth (int c) {
		return font.charWidth((char) c);
	}
	
	private final int measureChar (int c) {
		return font.charWidth((char) c);
	}
}
