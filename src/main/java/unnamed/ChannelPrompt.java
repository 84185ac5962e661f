package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMidlet;

/**
 * Confirmation that opens the channel URL and exits; the right soft key returns to the game
 * context.
 */
public final class ChannelPrompt extends Canvas implements Runnable {
	private MainMidlet midlet;
	private Image backImage;
	private Thread repainter; // The repaint thread while shown, null once hidden

	// Constructor, initializes the MIDlet and loads the background image
	public ChannelPrompt(MainMidlet midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true);
		// The repaint thread starts before the image loads, so paint may run while backImage is
		// still null.
		(this.repainter = new Thread(this)).start();

		try {
			this.backImage = Image.createImage("/back.png"); // Load the back image from resources
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight); // Fill the background with black
		g.setColor(16777215);

		g.drawImage(this.backImage, 0, 0, 0); // Draw the back image
		g.setFont(GameConfig.font); // Set the font for the text

		// Draw the text prompts
		g.drawString("你确定要访问游戏", GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - GameConfig.fontHeight, Graphics.HCENTER | Graphics.TOP);
		g.drawString("频道并退出游戏吗?", GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) + GameConfig.fontHeight, Graphics.HCENTER | Graphics.TOP);

		// Draw the navigation options
		g.drawString("确定", 0, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("返回", GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// Handles pointer (touch) press events
	public final void pointerPressed(int x, int y) {
		// Check if the pointer press is within the left button region (确定 - OK)
		if (x > 0 && x < GameConfig.chineseCharWidth * 2 && y < GameConfig.screenHeight
				&& y > GameConfig.screenHeight - GameConfig.fontHeight) {
			try {
				this.midlet.platformRequest(this.readChannelUrl()); // Open the channel
				// Only reached when platformRequest returns without throwing; on failure the game
				// stays open.
				this.midlet.notifyDestroyed(); // Exit the game
			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Check if the pointer press is within the right button region (返回 - Back)
		if (x < GameConfig.screenWidth && x > GameConfig.screenWidth - GameConfig.chineseCharWidth * 2
				&& y < GameConfig.screenHeight && y > GameConfig.screenHeight - GameConfig.fontHeight) {
			this.midlet.display.setCurrent(this.midlet.context); // Return to the previous context
		}
	}

	// Handles key press events
	public final void keyPressed(int keyCode) {
		// Check if the left soft key is pressed
		if (keyCode == -6) {
			try {
				this.midlet.platformRequest(this.readChannelUrl()); // Open the channel
				this.midlet.notifyDestroyed(); // Exit the game
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Check if the right soft key is pressed
		if (keyCode == -7) {
			this.midlet.display.setCurrent(this.midlet.context); // Return to the previous context
		}
	}

	// Retrieves the URL for the channel from resources
	private String readChannelUrl() {
		// Used as is when resource /u is missing or unreadable; otherwise the UTF string from /u
		// is appended.
		String channelUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
		DataInputStream dataInputStream = null;

		try {
			InputStream inputStream = this.getClass().getResourceAsStream("/u"); // Open the channel URL resource
			if (inputStream != null) {
				dataInputStream = new DataInputStream(inputStream);
				String suffix = dataInputStream.readUTF(); // Read the UTF string from the stream
				channelUrl = channelUrl + suffix; // Append the read string to the base URL
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the DataInputStream also closes the underlying stream; if /u is absent
			// nothing was opened.
			if (dataInputStream != null) {
				try {
					dataInputStream.close(); // Close the input stream to free resources
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return channelUrl; // Return the full channel URL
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
				Thread.sleep(40L); // Sleep for 40 milliseconds before repainting
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			this.repaint(); // Continuously repaint the canvas
		}
	}
}
