/*
 * Turns a skill slot's HUD variant into a skill id by subtracting FIRST_SLOT; group is not read.
 */
package com.app.map;

/** Maps the skill panel's HUD slots to skill ids. */
public final class SkillSprite {

	/** The first HUD variant of the skill slots in their group (5). */
	private static final int FIRST_SLOT = 2;

	/**
	 * The skill id shown by the slot at HUD (group, variant): the skill slots are variants 2 to 13
	 * of group 5, one per skill in skill id order (the panel places them in a tree, not in that order).
	 */
	public static int skillId(int group, int variant) {
		// Variant 2 gives skill 0 and variant 13 gives skill 11.
		return variant - FIRST_SLOT;
	}
}
