/*
 * Keeps a single shared copy of the attack box, which setAttackBox overwrites in place.
 */
package com.game.combat;

/** The attack box of the player's current swing, in world pixels (left, top, right, bottom). */
public final class HitZone {

	/** The last registered attack box. */
	public static final short[] attackBox = new short[4];

	/** Registers the current attack box (copied). */
	public static void setAttackBox(short[] box) {
		// Only the first 4 values are copied, so a longer box is cut short and a shorter one
		// throws.
		System.arraycopy(box, 0, attackBox, 0, 4);
	}
}
