/*
 * Checks sound and vibration against Robolectric's shadows: the title music follows the volume and
 * music settings, the vibration switch buzzes, activity pause and resume stop and restart the
 * track, and a new track ends the old player. music() reads SoundManager's private mediaPlayer by
 * reflection; it gives null once music is switched off, which tells off apart from paused.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import app.sound.SoundManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {

	static MediaPlayer music() throws Exception {
		Field field = SoundManager.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(GameCanvas.soundManager);
	}

	@Test
	public void titleMusicFollowsTheSettingsAndTheToggleVibrates() throws Exception {
		Play play = TitleTest.boot();
		assertTrue(music().isPlaying());
		assertEquals(SoundManager.BGM_MAIN_MENU, GameCanvas.soundManager.playingId);
		play.step("tap 125 218");
		play.step("wait 10");
		play.step("tap 420 148");
		assertEquals(0.4f, GameCanvas.soundManager.musicVolume, 0.001f);
		play.step("tap 480 204");
		assertEquals(0.6f, GameCanvas.soundManager.effectVolume, 0.001f);
		play.step("tap 221 148");
		assertNull(music());
		play.step("tap 221 148");
		assertTrue(music().isPlaying());

		Vibrator vibrator = (Vibrator) play.controller.get().getSystemService(Context.VIBRATOR_SERVICE);
		play.step("tap 221 260"); // vibration off: no buzz
		assertFalse(shadowOf(vibrator).isVibrating());
		play.step("tap 221 260"); // on again: a 300 ms buzz
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(300, shadowOf(vibrator).getMilliseconds());

		// A paused activity keeps its player, so music() is still non-null here, only not playing.
		play.controller.pause();
		assertFalse(music().isPlaying());
		play.controller.resume();
		assertTrue(music().isPlaying());

		// The title's player is kept before play(BGM_1) so its state can be read afterwards; END
		// means it was released.
		MediaPlayer title = music(); // another track lets the title's player go
		GameCanvas.soundManager.play(SoundManager.BGM_1);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(title).getState());
	}

	@Test
	public void noToTheMusicQuestionTurnsTheMusicOff() throws Exception {
		// Answering no leaves the app on the title (screen 2) without ever creating a player.
		TitleTest.boot("back");
		assertEquals(2, GameCanvas.currentScreen);
		assertFalse(GameCanvas.musicOn);
		assertNull(music());
	}
}
