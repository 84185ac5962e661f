package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

/**
 * Two-page exit flow: page 0 asks whether to quit, page 1 offers the channel link or a plain exit.
 */
public final class ExitScreen extends Canvas implements Runnable {
	private MainMidlet midlet;
	/**
	 * Only moves from 0 to 1; there is no way back to page 0 except creating a new screen.
	 */
	private int page = 0; // Page control (0 for exit confirmation, 1 for additional options)
	private Image backImage;
	private Thread repainter; // The repaint thread while shown, null once hidden

	public ExitScreen(MainMidlet midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true); // Enables full-screen mode
		(this.repainter = new Thread(this)).start(); // Starts the thread for repainting the canvas

		try {
			this.backImage = Image.createImage("/back.png"); // Load the back image
		} catch (IOException e) {
			e.printStackTrace(); // Prints stack trace if an IOException occurs
		}
	}

	protected final void paint(Graphics g) {
		// Clears the screen with a black background
		g.setColor(0); // Black color
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

		// Sets text color to white
		g.setColor(16777215); // White color
		// Set the font for the text
		g.setFont(GameConfig.font);

		if (this.page == 0) { // First page: exit confirmation
			g.drawString("是否退出", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP); // Draws text in the center
			g.drawString("是", 0, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.LEFT); // Draws "Yes" at the left
			g.drawString("否", GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT); // Draws "No" at the right
		} else { // Subsequent pages or options
			// Background image only on page 1; it stays null if /back.png failed to load.
			g.drawImage(this.backImage, 0, 0, 0); // Draws the background image
			g.drawString("更多精彩游戏", GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - GameConfig.fontHeight - 2, Graphics.HCENTER | Graphics.TOP); // Draws text above center
			g.drawString("尽在游戏频道", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP); // Draws text in the center
			g.drawString("portal.example", GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) + GameConfig.fontHeight + 2, Graphics.HCENTER | Graphics.TOP); // Draws text below center
			g.drawString("确定", 0, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.LEFT); // Draws "OK" (Confirm) at the left
			g.drawString("退出", GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT); // Draws "Exit" at the right
		}
	}

	public final void pointerPressed(int x, int y) {
		if (this.page == 0) { // First page: handle exit confirmation
			// Left hit box sits two Chinese character widths in from the left edge and one font
			// line above the bottom, under the label anchored there.
			if (x > 0 && x < GameConfig.chineseCharWidth * 2 && y < GameConfig.screenHeight
					&& y > GameConfig.screenHeight - GameConfig.fontHeight) {
				// No return after this, but the right region cannot overlap the left one on a
				// 240-wide screen, so only one branch fires.
				this.page = 1; // Handle "Yes" click (x from 0 to 2 * chinese character width, y within bottom area)
			}

			if (x < GameConfig.screenWidth && x > GameConfig.screenWidth - GameConfig.chineseCharWidth * 2
					&& y < GameConfig.screenHeight && y > GameConfig.screenHeight - GameConfig.fontHeight) {
				this.midlet.display.setCurrent(this.midlet.context); // Handle "No" click (x from screen width to 2 * chinese character width, y within bottom area)
				return;
			}
		} else { // Subsequent pages: handle additional option clicks
			if (x > 0 && x < GameConfig.chineseCharWidth * 2 && y < GameConfig.screenHeight
					&& y > GameConfig.screenHeight - GameConfig.fontHeight) {
				try {
					this.midlet.platformRequest(this.readChannelUrl()); // Handle platform request
					// Skipped if platformRequest throws, leaving the user on page 1.
					this.midlet.notifyDestroyed(); // Notify MIDlet to destroy
				} catch (Exception e) {
					e.printStackTrace(); // Prints stack trace if an Exception occurs
				}
			}

			if (x < GameConfig.screenWidth && x > GameConfig.screenWidth - GameConfig.chineseCharWidth * 2
					&& y < GameConfig.screenHeight && y > GameConfig.screenHeight - GameConfig.fontHeight) {
				// Exits without opening the channel.
				this.midlet.notifyDestroyed(); // Notify MIDlet to destroy
			}
		}
	}

	public final void keyPressed(int key) {
		if (this.page == 0) { // First page: handle key actions
			// Left soft key acts like tapping the left label on each page.
			if (key == -6) { // Key for "Yes"
				this.page = 1; // Switch to the second page
			}

			if (key == -7) { // Key for "No"
				this.midlet.display.setCurrent(this.midlet.context); // Return to the main screen
				return;
			}
		} else { // Subsequent pages: handle additional key actions
			if (key == -6) { // Key for "OK"
				try {
					this.midlet.platformRequest(this.readChannelUrl()); // Handle platform request
					this.midlet.notifyDestroyed(); // Notify MIDlet to destroy
				} catch (Exception e) {
					e.printStackTrace(); // Prints stack trace if an Exception occurs
				}
			}

			if (key == -7) { // Key for "Exit"
				this.midlet.notifyDestroyed(); // Notify MIDlet to destroy
			}
		}
	}

	/**
	 * Same lookup as in ChannelPrompt: base URL plus an optional UTF suffix from resource /u.
	 */
	private String readChannelUrl() {
		String channelUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
		DataInputStream dataInputStream = null;

		try {
			// Attempt to get the input stream for the "/u" resource
			InputStream inputStream = this.getClass().getResourceAsStream("/u");
			if (inputStream != null) {
				dataInputStream = new DataInputStream(inputStream);
				// Read the UTF string from the resource
				String suffix = dataInputStream.readUTF();
				// Append the read string to the base URL
				channelUrl = channelUrl + suffix;
			}
		} catch (IOException e) {
			e.printStackTrace(); // Prints stack trace if an IOException occurs
		} finally {
			// Ensure the input stream is closed
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException e) {
					e.printStackTrace(); // Prints stack trace if an IOException occurs
				}
			}
		}

		return channelUrl;
	}

	// Starts the repaint thread again when shown after being hidden
	protected final void showNotify() {
		if (this.repainter == null) {
			(this.repainter = new Thread(this)).start();
		}
	}

	protected final void hideNotify() {
		this.repainter = null; // Ends the repaint thread
	}

	public final void run() {
		// Repaints about 25 times a second until the screen is hidden.
		while (this.repainter == Thread.currentThread()) {
			try {
				Thread.sleep(40L); // Sleep for 40 milliseconds
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			this.repaint(); // Repaints the canvas
		}
	}
}
