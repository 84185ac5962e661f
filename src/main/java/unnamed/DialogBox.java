package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * White text wrapped at the screen's right edge, by default inside the dialog frame at the
 * screen's foot, with a blinking continue mark.
 */
public final class DialogBox {
	private String text = "";
	private int x = 8;
	private int y = 266;
	/**
	 * Stepped by advance and restarted by setText; the continue mark shows in the second half of
	 * each cycle of 10.
	 */
	private int blink = 0;

	public final void setText(String text) {
		this.text = text;
		this.blink = 0;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void advance() {
		this.blink = (this.blink + 1) % 10;
	}

	public final void paint(Graphics g) {
		Font font = g.getFont();
		int lineY = this.y;
		int start = 0;
		int width = 0;

		g.setColor(16777215);
		// Runs one step past the end with a made-up newline so that the last line is drawn too.
		for (int i = 0; i <= this.text.length(); ++i) {
			char c = i < this.text.length() ? this.text.charAt(i) : '\n';
			width += font.charWidth(c);
			// Wraps once the width including this character would pass the right edge; that
			// character starts the next line.
			if (c == '\n' || width > GameConfig.screenWidth - this.x) {
				g.drawString(this.text.substring(start, i), this.x, lineY, 0);
				lineY += font.getHeight();
				start = c == '\n' ? i + 1 : i;
				width = c == '\n' ? 0 : font.charWidth(c);
			}
		}

		if (this.blink >= 5) {
			// Fixed place on the screen, so setPosition does not move the mark.
			g.fillTriangle(224, 308, 234, 308, 229, 314);
		}
	}
}
