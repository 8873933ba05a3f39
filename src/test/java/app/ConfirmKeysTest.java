/*
 * Walks the back and confirm keys through the screen after loading, the title and its quit
 * question, and ends when the activity is finishing.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mr.anhei.MMSMS.small.Diablo3_MMSMS_Small;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfirmKeysTest {

	@Test
	public void theMusicQuestionTakesNoAndBackOnTheTitleAsksToQuit() throws Exception {
		Play play = new Play();
		play.start();
		play.step("wait 75");
		assertEquals(24, GameCanvas.currentScreen);
		play.step("key back");
		play.step("wait 1");
		// The back key on screen 24 leads to the title, screen 2.
		assertEquals(2, GameCanvas.currentScreen);
		play.step("tap 320 326");
		// The wait of 40 frames lets the title settle before the next key.
		play.step("wait 40");

		play.step("key back");
		play.step("wait 1");
		// On the title, back opens screen 25, and a second back returns to the title.
		assertEquals(25, GameCanvas.currentScreen);
		play.step("key back");
		play.step("wait 1");
		assertEquals(2, GameCanvas.currentScreen);

		play.step("wait 40");
		play.step("key back");
		play.step("wait 1");
		play.step("key dpad_center");
		play.step("wait 1");
		// Confirming the quit question finishes the activity that is kept in instance.
		assertTrue(Diablo3_MMSMS_Small.instance.isFinishing());
	}
}
