package com.game.action;

import app.player.Sprite;
import com.engine.script.ScriptManager;

/**
 * The runner of an actor's action script (state 22). The caller saves the start delay in
 * stats[28] and the state to return to in stats[32]; stats[27] holds the script id and
 * stats[31] is -1 while the script runs. Kept apart from com.game.buff.BuffManager.
 */
public final class BuffManager {

	/** Starts script scriptId for the sprite; the caller then puts it into state 22. */
	public static void startScript(Sprite sprite, int scriptId) {
		sprite.stats[27] = scriptId;
		sprite.stats[31] = -1;
		ScriptManager.running = true;
		ScriptManager.current = sprite;
		ScriptManager.lastScript = scriptId;
	}

	/**
	 * One tick of the running script: it waits the start delay in stats[28], then ends, marks
	 * stats[31] done and returns the sprite to the state saved in stats[32].
	 */
	public static void runScript(Sprite sprite) {
		if (sprite.stats[28] > 0) {
			sprite.stats[28]--;
			return;
		}
		sprite.stats[31] = 0;
		ScriptManager.running = false;
		if (ScriptManager.current == sprite) {
			ScriptManager.current = null;
		}
		sprite.jumpTo(sprite.stats[32] == 22 ? 0 : sprite.stats[32]);
	}
}
