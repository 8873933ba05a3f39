/*
 * Maps defeat sounds to SoundManager effect ids and plays them through GameCanvas.soundManager;
 * play does nothing until the loading thread has set that manager.
 */
package app;

import app.sound.SoundManager;

/** The death sounds of defeated actors, played through the game's sound manager. */
public final class SoundPlayer {

	/** A common monster falls. */
	public static final int DEATH = SoundManager.SFX_HIT_BREAK;

	/** An elite or leader falls. */
	public static final int ELITE_DEATH = SoundManager.SFX_ENEMY_DEFEND;

	/** Plays one sound effect, when the sound manager is up. */
	public static void play(int id) {
		if (GameCanvas.soundManager != null) {
			GameCanvas.soundManager.play(id);
		}
	}
}
