/**
 * Settings.
 */
public class Config {
	/** Opened by the main menu's "more games" entry through MIDlet.platformRequest. */
	public static String moreGamesUrl = "http://localhost/";
}
