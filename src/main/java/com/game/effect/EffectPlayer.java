/*
 * Turns a template id into a live actor by calling Sprite.spawn, then makes that actor deal the
 * given damage for the shooter.
 */
package com.game.effect;

import app.player.Sprite;

/** Fires effects and projectiles: a new actor from a template, owned by the shooter. */
public final class EffectPlayer {

	/**
	 * Spawns actor template id at (x, y) in pixels facing dir; the new actor deals damage on
	 * behalf of owner. Returns the actor, or null when none is free or id is no level data slot.
	 */
	public static Sprite play(int id, int x, int y, int dir, short damage, Sprite owner) {
		// The id is checked against GameCanvas.actorIndex before spawning.
		if (id < 0 || id >= app.GameCanvas.actorIndex.length) {
			return null;
		}
		// Pixels become the 1/256-pixel units used for positions: x 100 is passed as 25600. The
		// actor is mirrored when the owner faces left.
		Sprite effect = Sprite.spawn(id, x << 8, y << 8, owner.facingSign() < 0);
		if (effect != null) {
			effect.attackSource = owner;
			// A hit reads its damage from stats[5] and credits attackSource.
			effect.stats[5] = damage;
			effect.direction = dir;
		}
		return effect;
	}
}
