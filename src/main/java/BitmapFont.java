import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Game text drawn with a platform font; '|' breaks lines and has no width. */
public final class BitmapFont {

	/**
	 * Pixels per text line, and the step between lines in drawString and textHeight.
	 */
	public int lineHeight;
	/**
	 * Set only when drawString stops early: the index where the undrawn text begins.
	 */
	public int prefixLength;
	/**
	 * When set, lines outside the clip are skipped rather than ending the draw, and no overflow is
	 * reported.
	 */
	public boolean clipToGraphics;

	private Font font;
	private int color;
	// Drawn one pixel around each glyph so the text reads on light and dark backgrounds alike.
	private int outlineColor;

	// The name is unused (no glyph art). Flag 1 (the text fonts) is white, flag 0 (digits) black.
	public BitmapFont(String iName, int iFlag) {
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, iFlag == 1 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
		this.lineHeight = this.font.getHeight();
		setColor(iFlag == 1 ? 0xffffff : 0x000000);
	}

	// The same font in palette[1] (palette[0] for a one-entry palette); without a palette the
	// base colour is kept.
	public BitmapFont(BitmapFont iBase, int[] iPalette) {
		this.font = iBase.font;
		this.lineHeight = iBase.lineHeight;
		int c = iBase.color;
		if (iPalette != null && iPalette.length > 0) {
			c = iPalette[iPalette.length > 1 ? 1 : 0];
		}
		setColor(c);
	}

	private void setColor(int iColor) {
		// Alpha bits are dropped, so the shifts below see only RGB.
		this.color = iColor & 0xffffff;
		int r = this.color >> 16 & 0xff;
		int gr = this.color >> 8 & 0xff;
		int b = this.color & 0xff;
		// Brightness from 0 to 255 with weights 299/587/114. For example, pure red gives 255 * 299
		// / 1000 = 76, so its outline is white.
		this.outlineColor = (r * 299 + gr * 587 + b * 114) / 1000 >= 128 ? 0x000000 : 0xffffff;
	}

	/**
	 * Draws the text, line by line; the horizontal anchor applies to each line and the vertical
	 * one to the whole block. Unless clipToGraphics is set, drawing stops at the first line after
	 * the first that would end below the clip: prefixLength is then that line's first index and
	 * true is returned.
	 */
	public final boolean drawString(Graphics g, String s, int iX, int iY, int iAnchor) {
		if (s == null) {
			return false;
		}
		// The seven Graphics anchor flags fit in the low seven bits.
		int anchor = iAnchor & 0x7f;
		int lines = countLines(s);
		if ((anchor & Graphics.VCENTER) != 0) {
			// For example, three lines of 20 px with VCENTER move the top up 30 px.
			iY -= (lines * this.lineHeight) >> 1;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			// BASELINE is treated like BOTTOM: the block ends at iY.
			iY -= lines * this.lineHeight;
		}
		int clipTop = g.getClipY();
		int clipBottom = clipTop + g.getClipHeight();
		Font oldFont = g.getFont();
		int oldColor = g.getColor();
		g.setFont(this.font);

		boolean overflow = false;
		int start = 0;
		int y = iY;
		for (int line = 0; line < lines; line++) {
			int end = s.indexOf('|', start);
			if (end < 0) {
				end = s.length();
			}
			if (this.clipToGraphics) {
				if (y >= clipBottom) {
					break;
				}
				if (y + this.lineHeight > clipTop) {
					drawLine(g, s, start, end - start, iX, y, anchor);
				}
			} else {
				// The first line is always drawn, so paging on prefixLength always moves on.
				if (line > 0 && y + this.lineHeight > clipBottom) {
					this.prefixLength = start;
					overflow = true;
					break;
				}
				drawLine(g, s, start, end - start, iX, y, anchor);
			}
			// Skips the '|'. After the last line start passes the end, and the loop stops by
			// count.
			start = end + 1;
			y += this.lineHeight;
		}

		// Restores the font and colour that drawLine changed.
		g.setFont(oldFont);
		g.setColor(oldColor);
		return overflow;
	}

	private void drawLine(Graphics g, String s, int iStart, int iLength, int iX, int iY, int iAnchor) {
		// An empty line, as between two adjacent '|', draws nothing but still takes a line's
		// height.
		if (iLength <= 0) {
			return;
		}
		int x = iX;
		if ((iAnchor & Graphics.HCENTER) != 0) {
			x -= this.font.substringWidth(s, iStart, iLength) >> 1;
		} else if ((iAnchor & Graphics.RIGHT) != 0) {
			x -= this.font.substringWidth(s, iStart, iLength);
		}
		// The horizontal anchor is already applied to x, so every pass draws from the top-left.
		int anchor = Graphics.TOP | Graphics.LEFT;
		// Four one-pixel offsets in the outline colour go first, then the text on top.
		g.setColor(this.outlineColor);
		g.drawSubstring(s, iStart, iLength, x - 1, iY, anchor);
		g.drawSubstring(s, iStart, iLength, x + 1, iY, anchor);
		g.drawSubstring(s, iStart, iLength, x, iY - 1, anchor);
		g.drawSubstring(s, iStart, iLength, x, iY + 1, anchor);
		g.setColor(this.color);
		g.drawSubstring(s, iStart, iLength, x, iY, anchor);
	}

	private static int countLines(String s) {
		int lines = 1;
		// One more line than there are '|', so an empty string is one line.
		for (int i = s.indexOf('|'); i >= 0; i = s.indexOf('|', i + 1)) {
			lines++;
		}
		return lines;
	}

	// Width of the text as one line; '|' counts as nothing.
	public final int stringWidth(String s) {
		if (s == null) {
			return 0;
		}
		if (s.indexOf('|') < 0) {
			return this.font.stringWidth(s);
		}
		int width = 0;
		int start = 0;
		int end;
		while ((end = s.indexOf('|', start)) >= 0) {
			width += this.font.substringWidth(s, start, end - start);
			start = end + 1;
		}
		// Adds the part after the last '|'.
		return width + this.font.substringWidth(s, start, s.length() - start);
	}

	// Width of the widest line.
	public final int measure(String s) {
		if (s == null) {
			return 0;
		}
		int widest = 0;
		int start = 0;
		while (true) {
			int end = s.indexOf('|', start);
			if (end < 0) {
				end = s.length();
			}
			widest = Math.max(widest, this.font.substringWidth(s, start, end - start));
			// This is the last line. A trailing '|' yields an empty last line of width 0.
			if (end >= s.length()) {
				return widest;
			}
			start = end + 1;
		}
	}

	/**
	 * Counts lines like countLines, so it suits wrap's output. An empty array is one line high.
	 */
	public final int textHeight(char[] text) {
		if (text == null) {
			return 0;
		}
		int lines = 1;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == '|') {
				lines++;
			}
		}
		return lines * this.lineHeight;
	}

	/**
	 * Turns spaces into '|' so that each line fits maxWidth; a word wider than maxWidth stays on
	 * a line of its own. Existing '|' are kept, and the length does not change.
	 */
	public final char[] wrap(String text, int maxWidth) {
		if (text == null) {
			return new char[0];
		}
		char[] chars = text.toCharArray();
		int lineStart = 0;
		int lastSpace = -1;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == '|') {
				// An existing break starts a new line and forgets earlier spaces.
				lineStart = i + 1;
				lastSpace = -1;
			} else if (c == ' ') {
				lastSpace = i;
			} else if (lastSpace >= lineStart
					&& this.font.charsWidth(chars, lineStart, i + 1 - lineStart) > maxWidth) {
				chars[lastSpace] = '|';
				lineStart = lastSpace + 1;
				lastSpace = -1;
			}
		}
		return chars;
	}
}
