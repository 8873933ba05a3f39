/*
 * Holds the two soft-key labels of the prompts, index 0 for the left key and 1 for the right.
 */
package app.config;

/** Fixed texts: the soft-key labels of the prompts (left "yes", right "no"). */
public final class Messages {

	public static String[] texts = { "是", "否" };
}
