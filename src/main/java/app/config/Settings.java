package app.config;

/** Fixed game rules. */
public final class Settings {

	/** The hero level (stats[19]) from which the status panel's confirm may leave the level. */
	public static int requiredLevel = 10;
}
