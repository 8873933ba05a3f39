/*
 * Reads single columns of an item's stat row for tooltips; each getter names one column and
 * delegates to stat, which turns missing data into 0.
 */
package com.app.item;

import com.game.buff.Equipment;

/**
 * The stats that item tooltips show, read from an item's stat row. The columns are those that
 * equipping adds to the wearer (SkillSlots): 1 hp, 3 mp, 4 attack, 5 defence, 6 dodge,
 * 7 critical (tenths of a percent), 10 hit.
 */
public final class ItemStats {

	/**
	 * A null row or a column past its end gives 0: with a 5-entry row, getDodge (column 6) returns
	 * 0 instead of throwing.
	 */
	private static int stat(Equipment item, int column) {
		short[] stats = item.getStats();
		return stats != null && column < stats.length ? stats[column] : 0;
	}

	/** The wearer level the item needs. */
	public static int getLevel(Equipment item) {
		return item.getHitRate();
	}

	public static int getHp(Equipment item) {
		return stat(item, 1);
	}

	public static int getMp(Equipment item) {
		return stat(item, 3);
	}

	public static int getAttack(Equipment item) {
		return stat(item, 4);
	}

	public static int getDefense(Equipment item) {
		return stat(item, 5);
	}

	public static int getDodge(Equipment item) {
		return stat(item, 6);
	}

	public static int getCritical(Equipment item) {
		return stat(item, 7);
	}

	public static int getHit(Equipment item) {
		return stat(item, 10);
	}
}
