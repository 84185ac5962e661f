package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.MainMidlet;

/**
 * Asks whether to play music, then shows the game.
 */
public final class StartScreen extends Canvas {
	private MainMidlet midlet;
	private GameContext context;

	public StartScreen(MainMidlet midlet, GameContext context) {
		this.midlet = midlet;
		this.context = context;
		this.setFullScreenMode(true); // Enables full-screen mode
	}

	protected final void paint(Graphics g) {
		g.setColor(0); // Black color
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(16777215); // White color
		g.setFont(GameConfig.font);
		// Centred horizontally, with its top at mid-height.
		g.drawString("是否开启音乐", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString("是", 0, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.LEFT); // "Yes" at the left
		g.drawString("否", GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT); // "No" at the right
	}

	public final void keyPressed(int key) {
		// Left soft key answers yes, right soft key no.
		if (key == -6 || key == -7) {
			// Stores the answer, lets the midlet drop this screen, then shows the context, whose
			// loop is already running.
			this.context.setMusic(key == -6);
			this.midlet.hideStartScreen(key == -6);
			// Showing the context calls its showNotify, which clears hidden.
			this.midlet.display.setCurrent(this.context);
		}
	}
}
