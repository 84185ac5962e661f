package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseScene implements Screen {
	protected int keyState = 0; // Track the state of key press

	/**
	 * Returns null when the resource cannot be read, so callers must check before drawing or
	 * measuring.
	 */
	public static Image loadImage(String path) {
		Image image = null;

		try {
			image = Image.createImage(path); // Create an image from the specified path
		} catch (IOException e) {
			e.printStackTrace(); // Print stack trace if an exception occurs
		}

		return image;
	}

	// Maps a key code to an action bit
	public static int keyToAction(int keyCode) {
		switch (keyCode) {
		case -7: // Right soft key
			return 4096;
		case -6: // Left soft key
			return 2048;
		case -5: // Fire
		case '5':
			return 262144;
		case -4: // Right
		case '6':
			return 8;
		case -3: // Left
		case '4':
			return 4;
		case -2: // Down
		case '8':
			return 2;
		case -1: // Up
		case '2':
			return 1;
		case '#':
			return 1024;
		case '*':
			return 512;
		case '0':
			return 16;
		case '1':
			return 32;
		case '3':
			return 64;
		case '7':
			return 128;
		case '9':
			return 256;
		// Zero leaves keyState unchanged when ORed in or masked out.
		default: // Unmapped key codes
			return 0;
		}
	}

	/**
	 * The packed argument is ignored here; sprites built from two paths always get packed = false.
	 */
	public static Sprite createSprite(String path, String altPath, boolean packed) {
		Sprite sprite = new Sprite(path, altPath); // Create a new Sprite object with the given paths
		sprite.packed = false; // Set the packed flag for the sprite

		return sprite; // Return the created Sprite object
	}

	/**
	 * Unlike the path overload, this one stores the packed value it is given.
	 */
	public static Sprite createSprite(String path, Image res, boolean packed) {
		Sprite sprite = new Sprite(path, res); // Create a new Sprite object with the given path and image
		sprite.packed = packed; // Set the packed flag for the sprite

		return sprite; // Return the created Sprite object
	}

	public void update() {
	}

	public void keyPressed(int key) {
	}

	public void keyReleased(int key) {
	}

	public void tick() {
	}

	public void paint(Graphics g) {
	}
}
