package com.engine.gfx.map;

/** Map-wide effect switches set by animation and track events. */
public final class MapEffects {

	/** The map effect is on (events 11/12 switch it). */
	public static boolean effectEnabled;

	/** A one-shot map effect was requested (event 13); the map clears it once shown. */
	public static boolean effectTriggered;
}
