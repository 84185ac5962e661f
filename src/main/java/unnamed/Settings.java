package unnamed;

/**
 * Flags shared between scenes.
 */
public final class Settings {
	/**
	 * When set, the main menu applies the music setting again on every paint.
	 */
	public static boolean refreshMusic = false;
}
