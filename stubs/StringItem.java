// Stand-in for the in-app browser's UI library: a widget that shows text wrapped to a width.
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StringItem extends BrowserWidget {

	private final String text;

	private final int wrapWidth;

	/** The wrapped lines and the font they were wrapped for */
	private Vector lines = null;
	private Font linesFont = null;

	public StringItem(String text, int width) {
		this.text = text;
		this.wrapWidth = width;
	}

	/** The set font, else the page text font of the display mode */
	private Font textFont() {
		return this.font != null ? this.font : BrowserDisplay.getInstance().getTextFont();
	}

	/** The text broken at line feeds and where a line would get wider than the width */
	private Vector lines() {
		Font f = textFont();
		if (this.lines == null || f.getSize() != this.linesFont.getSize() || f.getStyle() != this.linesFont.getStyle()
				|| f.getFace() != this.linesFont.getFace()) {
			Vector result = new Vector();
			int start = 0;
			int lineWidth = 0;
			for (int i = 0; i < this.text.length(); i++) {
				char c = this.text.charAt(i);
				if (c == '\n') {
					result.addElement(this.text.substring(start, i));
					start = i + 1;
					lineWidth = 0;
					continue;
				}
				int charWidth = f.charWidth(c);
				if (lineWidth + charWidth > this.wrapWidth && i > start) {
					result.addElement(this.text.substring(start, i));
					start = i;
					lineWidth = 0;
				}
				lineWidth += charWidth;
			}
			result.addElement(this.text.substring(start));
			this.lines = result;
			this.linesFont = f;
		}
		return this.lines;
	}

	public int getTextHeight() {
		return lines().size() * textFont().getHeight();
	}

	public int[] getDefaultSize() {
		return new int[] { this.wrapWidth, getTextHeight() };
	}

	/** Draws only the lines inside the clip; each line is placed across by the horizontal alignment */
	public void paint(Graphics g) {
		Font f = textFont();
		Vector lines = lines();
		int lineHeight = f.getHeight();
		int anchor = getHorizontalAnchor();
		int x = anchor == 1 ? this.width / 2 : anchor == 2 ? this.width : 0;
		int align = anchor == 1 ? Graphics.HCENTER : anchor == 2 ? Graphics.RIGHT : Graphics.LEFT;
		int first = Math.max(0, g.getClipY() / lineHeight);
		int last = Math.min(lines.size(), (g.getClipY() + g.getClipHeight()) / lineHeight + 1);
		g.setFont(f);
		g.setColor(this.fgColor);
		for (int i = first; i < last; i++) {
			g.drawString((String) lines.elementAt(i), x, i * lineHeight, align | Graphics.TOP);
		}
	}
}
