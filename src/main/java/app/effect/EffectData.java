package app.effect;

/** Parameters of the screen effects that the settings preview. */
public final class EffectData {

	/** The zoom scales of one critical-hit pulse (the same curve the hits use). */
	public static float[] pulseScales = {1.1F, 1.2F, 1.17F, 1.14F, 1.11F, 1.08F, 1.05F, 1.02F};
}
