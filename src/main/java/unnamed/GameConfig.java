package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds shared font metrics and the screen size used by the prompt canvases; the Screen methods do
 * nothing.
 */
public final class GameConfig implements Screen {
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); // Define the font for the game
	public static final int fontHeight = font.getHeight(); // Height of the font
	/**
	 * Used to size the two-character soft key hit boxes in the prompt screens.
	 */
	public static final int chineseCharWidth = font.charWidth('好'); // Width of a Chinese character

	/**
	 * Fixed values, not read from the device; touch regions and layout assume this size.
	 */
	public static int screenWidth = 240; // Width of the screen
	public static int screenHeight = 320; // Height of the screen

	public final void update() {
	}

	public final void keyPressed(int keyCode) {
	}

	public final void keyReleased(int keyCode) {
	}

	public final void tick() {
	}

	public final void paint(Graphics g) {
	}
}
