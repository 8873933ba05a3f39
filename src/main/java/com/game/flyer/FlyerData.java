package com.game.flyer;

/** The flyer (projectile) tables read from flyer.bin at boot. */
public final class FlyerData {

	/** Per group, rows of 4 shorts. */
	public static short[][][] flyerRoutes;

	/** Per group, rows of 14 shorts (field 4 an angle 0..359). */
	public static short[][][] flyerStats;

	/** Per group, rows of 5 shorts. */
	public static short[][][] flyerSteps;

	/** Per entry, a list of signed byte values (null when empty). */
	public static short[][] flyerMasks;

	/** Per group, rows of 5 shorts (the first 3 stored). */
	public static short[][][] flyerEffects;
}
