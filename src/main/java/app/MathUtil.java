/*
 * Gives random ints in an inclusive range from its own Random, which GameUtil.setSeed never
 * touches; randomUpTo with a limit at or below 0 returns 0.
 */
package app;

import java.util.Random;

/** Random numbers for the item rolls. */
public final class MathUtil {

	private static final Random random = new Random();

	/** A random int from min to max, both included. */
	public static int randomRange(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + random.nextInt(max - min + 1);
	}

	/** A random int from 0 to limit, both included. */
	public static int randomUpTo(int limit) {
		return randomRange(0, limit);
	}
}
