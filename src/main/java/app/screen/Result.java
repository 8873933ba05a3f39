package app.screen;

/** The outcome of the level just finished: the data id of the boss whose defeat ends it. */
public final class Result {

	/** The boss's data id, set when its exit sequence starts. */
	public static int rewardId;
}
