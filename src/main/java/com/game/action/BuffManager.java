/*
 * Runs an actor's action script, one tick at a time, using its stats slots as state. startScript
 * stores the script id and marks it running. Each runScript call then spends the delay, starts the
 * script in ScriptManager, waits while it runs, and finally hands the actor back to its saved
 * state.
 */
package com.game.action;

import app.player.Sprite;
import com.engine.script.ScriptManager;

/**
 * The action script of an actor (state 22): after the start delay in stats[28] the level script
 * stats[27] plays through ScriptManager; when it has ended, stats[31] (-1 while it runs) is set to
 * 0 and the actor returns to the state saved in stats[32]. Kept apart from
 * com.game.buff.BuffManager.
 */
public final class BuffManager {

	/** Readies script scriptId for the sprite; the caller then puts it into state 22. */
	public static void startScript(Sprite sprite, int scriptId) {
		sprite.stats[27] = scriptId;
		sprite.stats[31] = -1;
	}

	/** One tick of the sprite's action script. */
	public static void runScript(Sprite sprite) {
		// While the delay lasts, each call only counts it down: a delay of 3 spends three ticks
		// here.
		if (sprite.stats[28] > 0) {
			sprite.stats[28]--;
			return;
		}
		if (ScriptManager.current != sprite) {
			// Starting the script takes a whole tick; the running check comes on the next call.
			ScriptManager.start(sprite, sprite.stats[27]);
			return;
		}
		if (ScriptManager.running) {
			return;
		}
		sprite.stats[31] = 0;
		// current is cleared so that another actor's script can start.
		ScriptManager.current = null;
		// A saved state of 22 would enter the script again, so it becomes 0.
		sprite.jumpTo(sprite.stats[32] == 22 ? 0 : sprite.stats[32]);
	}
}
