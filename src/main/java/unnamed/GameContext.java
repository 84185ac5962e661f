package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.MainMidlet;

/**
 * The game's full-screen canvas: runs the current scene about 12 times a second and hands it the
 * keys.
 */
public final class GameContext extends Canvas implements Runnable {
	public MainMidlet midlet;
	public Screen scene;
	public int stage = 0; // Stage the game canvas loads, 0 to 5
	public boolean musicOn = false;
	/**
	 * Set while another screen is shown; the loop idles until this canvas is shown again.
	 */
	public boolean hidden = false;

	public GameContext(MainMidlet midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true);
		this.scene = this.createMenu(); // Starts at the main menu
		// The loop starts at construction and never returns; it runs on its own thread.
		new Thread(this).start();
	}

	public final Screen createScene() {
		return new GameCanvas(this);
	}

	public final Screen createMenu() {
		return new MenuScreen(this);
	}

	/**
	 * Only stores the setting; the game has no sound resource to play.
	 */
	public final void setMusic(boolean on) {
		this.musicOn = on;
	}

	// Paints the help text
	public final void drawPanel(Graphics g) {
		// A new box on every paint, so the text has no blink state and uses the font already set
		// on g.
		DialogBox help = new DialogBox();
		help.setText("游戏帮助\n方向键或2468 移动\n5或确定键 攻击,连按出连招\n1 飞踢\n3 7 9 技能\n* # 特殊招式\n左软键 游戏菜单\n右软键 暂停");
		help.setPosition(20, 30);
		help.paint(g);
	}

	protected final void paint(Graphics g) {
		this.scene.paint(g);
	}

	protected final void keyPressed(int keyCode) {
		this.scene.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		this.scene.keyReleased(keyCode);
	}

	/**
	 * Lets the loop run scenes again once this canvas is current.
	 */
	protected final void showNotify() {
		this.hidden = false;
	}

	public final void run() {
		while (true) {
			if (!this.hidden) {
				// Update, then tick, then paint; the tests turn the loop by hand in this same
				// order.
				this.scene.update();
				this.scene.tick();
				this.repaint();
				this.serviceRepaints(); // waits for the paint before the next turn
			}

			try {
				// 80 ms between turns, plus the turn's own time, gives about 12 turns a second.
				Thread.sleep(80L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
}
