/*
 * Maps effect indexes to actor template ids, starting as the identity.
 */
package com.game.effect;

/** Actor template ids of the effects and projectiles that monsters fire, by effect index. */
public final class EffectTable {

	/** Template id per effect index: the level data slot of the same number unless a level sets its own. */
	public static int[] ids = new int[256];

	static {
		// Each of the 256 entries starts equal to its own index: index 3 holds 3.
		for (int i = 0; i < ids.length; i++) {
			ids[i] = i;
		}
	}
}
