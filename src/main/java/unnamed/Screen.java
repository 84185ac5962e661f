package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene that the game context runs and hands its keys to.
 */
public interface Screen {
	/**
	 * Each turn the context calls update, then tick, then paint; keys arrive on the event thread.
	 */
	void update();

	void keyPressed(int keyCode);

	void keyReleased(int keyCode);

	void tick();

	void paint(Graphics g);
}
