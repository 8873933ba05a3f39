package com.engine.script;

import java.util.Hashtable;

import app.player.Sprite;

/**
 * The level's script state: which actors carry a script, whether one runs, the counters of
 * scripted walks, and the flags that scripts and actors raise for each other.
 */
public final class ScriptManager {

	/** True while a script runs; actors then leave their normal state machine alone. */
	public static boolean running;

	/** Scripted cast actions (state 121) still to finish before the level resumes; -1 none. */
	public static int walkCount = -1;

	/** Scripted walks (state 122) still to finish before the level resumes; -1 none. */
	public static int moveCount = -1;

	/** Script flags: 1 a patrol saw the player, 2 a scripted walk arrived, 3 a route ended. */
	public static int[] flags = new int[8];

	/** The actors with a script, by script id. */
	public static Hashtable actors = new Hashtable();

	/** The script id started last, -1 none. */
	public static int lastScript = -1;

	/** The actor whose script started last. */
	public static Sprite current;

	/** Records an actor that carries a script, so that it can run once again. */
	public static void register(Sprite sprite) {
		if (sprite.scriptId >= 0) {
			sprite.scriptDone = false;
			actors.put(Integer.valueOf(sprite.scriptId), sprite);
		}
	}

	/** Starts the actor's script: it runs once per reset of the actor. */
	public static void trigger(Sprite sprite) {
		sprite.scriptDone = true;
		current = sprite;
		lastScript = sprite.scriptId;
	}

	/** Forgets every actor and flag, for a new level. */
	public static void clear() {
		actors.clear();
		running = false;
		walkCount = -1;
		moveCount = -1;
		lastScript = -1;
		current = null;
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
	}
}
