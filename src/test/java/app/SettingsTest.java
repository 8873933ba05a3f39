/*
 * Checks that the settings survive a full restart of the app: choices made on the title's settings
 * page, and the in-game music switch, must come back after the activity is destroyed and booted
 * again. The values are read from GameCanvas's static fields and, for the switches, from pixels of
 * the redrawn page.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/** No settings or saves kept from the other test, which turns music and vibration off. */
	@Before
	public void noSaves() {
		new SaveTest().noSaves();
		GameCanvas.musicOn = true;
		GameCanvas.vibrationOn = true;
	}

	@Test
	public void choicesAreKeptForTheNextStart() throws Exception {
		Play play = TitleTest.boot();
		// The title button at 125 218 opens page 21, as TitleTest shows, and that page holds the
		// switches and volume bar tapped next.
		play.step("tap 125 218");
		play.step("wait 10");
		play.step("tap 221 148"); // music off
		play.step("tap 221 260"); // vibration off
		play.step("tap 420 148"); // music volume 40 %
		play.step("tap 603 24");
		assertEquals(2, GameCanvas.currentScreen);
		// Destroying the activity means the second boot can only learn these choices from what was
		// saved.
		play.controller.pause().stop().destroy();

		play = TitleTest.boot("back"); // the music question's answer sets the music
		play.step("tap 125 218");
		play.step("wait 10");
		assertFalse(GameCanvas.musicOn);
		assertFalse(GameCanvas.vibrationOn);
		assertEquals(0.4f, GameCanvas.soundManager.musicVolume, 0.001f);
		// Sample points are given in the 640x360 layout and scaled to the shot, so on a 1280x720
		// shot the music switch is sampled at 380, 280.
		Bitmap page = play.shot();
		// both switches show their off side (grey), not the green on side
		int music = page.getPixel(page.getWidth() * 190 / 640, page.getHeight() * 140 / 360);
		int vibrate = page.getPixel(page.getWidth() * 190 / 640, page.getHeight() * 252 / 360);
		assertEquals(0xFF707070, music);
		assertEquals(0xFF707070, vibrate);
		play.step("tap 603 24");
		assertEquals(2, GameCanvas.currentScreen);
	}

	@Test
	public void theInGameMusicSwitchStopsTheMusicAndIsKeptForTheNextStart() throws Exception {
		Play play = MenuTest.menu();
		play.step("tap 520 24"); // the system page
		assertTrue(SoundTest.music().isPlaying());
		MenuTest.tap(play, (com.app.map.Sprite) MenuTest.field(app.screen2.WindowManager.currentScreen, "musicToggle"));
		assertNull(SoundTest.music());
		play.step("tap 603 24");
		GameCanvas.musicOn = true; // only the kept choice turns it off again
		play.step("restart");
		play.step("wait 80");
		assertFalse(GameCanvas.musicOn);
	}
}
