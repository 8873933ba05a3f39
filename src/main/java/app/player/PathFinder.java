/*
 * Picks a single step direction from the sprite's current position on each call, so a walk calls
 * it again after every step until it gets -1. An axis whose offset is under 4 px counts as
 * reached.
 */
package app.player;

/** Steers scripted walks: the next of the eight step directions toward a target. */
final class PathFinder {

	/**
	 * The step (0 up, then clockwise to 7 up-left, as Sprite.DIR_DX/DIR_DY) that brings the
	 * sprite closer to (targetX, targetY), both 8-bit fixed point like posX; -1 once the sprite is
	 * within one step (4 px) of the target on both axes.
	 */
	static byte nextStep(Sprite sprite, int targetX, int targetY) {
		int dx = (targetX - sprite.posX) >> 8;
		int dy = (targetY - sprite.posY) >> 8;
		boolean moveX = Math.abs(dx) >= 4;
		boolean moveY = Math.abs(dy) >= 4;
		if (!moveX && !moveY) {
			return -1;
		}
		if (!moveX) {
			return (byte) (dy < 0 ? 0 : 4);
		}
		if (!moveY) {
			return (byte) (dx > 0 ? 2 : 6);
		}
		// Diagonal only while the shorter axis is at least half the longer one.
		if (Math.abs(dx) >= 2 * Math.abs(dy)) {
			return (byte) (dx > 0 ? 2 : 6);
		}
		if (Math.abs(dy) >= 2 * Math.abs(dx)) {
			return (byte) (dy < 0 ? 0 : 4);
		}
		// Example: dx 20, dy 8 stops at the first test with 2 (right); dx 20, dy 12 passes both
		// tests and gets 3 (down-right).
		if (dx > 0) {
			return (byte) (dy < 0 ? 1 : 3);
		}
		return (byte) (dy < 0 ? 7 : 5);
	}
}
