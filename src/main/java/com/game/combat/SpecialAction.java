/*
 * Runs the player's state-22 tick through the same runScript that monsters use.
 */
package com.game.combat;

import app.player.Player;

/** The player's scripted special action (state 22), run by the same runner as the monsters'. */
public final class SpecialAction {

	/** One tick of the player's running action script. */
	public static void trigger(Player player) {
		com.game.action.BuffManager.runScript(player);
	}
}
