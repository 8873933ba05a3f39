/*
 * Boots the app to its title and checks the title's buttons; the two boot helpers are also used by
 * the settings and sound tests. boot sets the static music and vibration flags back on and clears
 * SoundManager.instance before starting, answers the music question with a key and taps the band
 * at 320 326 that covers the buttons. The test checks that each page button opens its page and
 * closes back to screen 2, and that exit asks first: dialog answer 2 keeps the activity, answer 0
 * finishes it.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.scene.LoadingScene;
import app.sound.SoundManager;

import com.mr.anhei.MMSMS.small.Diablo3_MMSMS_Small;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleTest {

	/** A fresh start of the app, up to the title's buttons (the music question answered, the tap band first when it shows). */
	static Play boot() throws Exception {
		return boot("dpad_center");
	}

	/** Boots to the title, answering the music question with the key answer (dpad_center yes, back no). */
	static Play boot(String answer) throws Exception {
		LoadingScene.enabled = true;
		GameCanvas.musicOn = true;
		GameCanvas.vibrationOn = true;
		SoundManager.instance = null;
		Play play = new Play();
		play.start();
		play.step("wait 75");
		play.step("key " + answer); // the music question
		play.step("wait 1");
		play.step("tap 320 326");
		play.step("wait 40");
		return play;
	}

	@Test
	public void buttonsOpenTheirPagesAndExitAsks() throws Exception {
		Play play = new Play();
		LoadingScene.enabled = true;
		play.start();
		play.step("wait 75");
		play.step("key dpad_center");
		play.step("wait 1");
		play.step("tap 125 218");
		assertEquals(2, GameCanvas.currentScreen); // the band covers the buttons until tapped
		Bitmap band = play.shot();
		play.step("tap 320 326");
		play.step("wait 40");
		// The pixel at the middle of row 326, scaled from the 360-high layout, must differ once
		// the band is tapped, showing that it is gone.
		assertNotEquals(band.getPixel(band.getWidth() / 2, band.getHeight() * 326 / 360),
				play.shot().getPixel(band.getWidth() / 2, band.getHeight() * 326 / 360));
		String[][] pages = { { "125 218", "21" }, { "515 162", "9" }, { "515 218", "10" } };
		for (String[] page : pages) {
			play.step("tap " + page[0]);
			assertEquals(Integer.parseInt(page[1]), GameCanvas.currentScreen);
			play.step("wait 20");
			play.step("tap 603 24");
			assertEquals(2, GameCanvas.currentScreen);
			play.step("wait 40");
		}
		play.step("tap 515 274");
		play.step("dialog 2");
		assertEquals(2, GameCanvas.currentScreen);
		assertFalse(Diablo3_MMSMS_Small.instance.isFinishing());
		play.step("tap 515 274");
		play.step("dialog 0");
		assertTrue(Diablo3_MMSMS_Small.instance.isFinishing());
		// Even while the activity finishes, the title still answers taps: 125 162 opens screen 16.
		play.step("tap 125 162");
		assertEquals(16, GameCanvas.currentScreen);
	}
}
