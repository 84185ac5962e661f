package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameContext;
import unnamed.StartScreen;

/**
 * Only the start screen and main canvas are built here; startApp chooses between them on every
 * start or resume.
 */
public class MainMidlet extends MIDlet {
	public Display display;
	public GameContext context;
	private StartScreen startScreen;

	public MainMidlet() {
		// Get the display for the mobile device
		display = Display.getDisplay(this);
		// Initialize the game context
		context = new GameContext(this);
		// Create the start screen
		startScreen = new StartScreen(this, context);
	}

	// Called when the app is destroyed
	protected void destroyApp(boolean arg0) {
	}

	// Called when the app is paused
	protected void pauseApp() {
	}

	/**
	 * Cleared once by hideStartScreen and never set back, so later resumes go straight to the main
	 * canvas.
	 */
	private boolean showStartScreen = true;

	// Called when the app starts
	protected void startApp() {
		// Show the start screen or the main canvas
		if (showStartScreen) {
			display.setCurrent(startScreen);
		} else {
			display.setCurrent(context);
		}
	}

	// Hide the start screen
	public final void hideStartScreen(boolean flag) {
		// Set flag to hide the start screen
		showStartScreen = false;
	}
}
