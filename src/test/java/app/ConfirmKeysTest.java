package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
	public void backOnTheTitleAsksToQuitAndTheMusicQuestionIsKept() throws Exception {
		Play play = TitleTest.boot();
		play.step("key back");
		play.step("wait 1");
		assertEquals(25, GameCanvas.currentScreen);
		play.step("key back");
		play.step("wait 1");
		assertEquals(2, GameCanvas.currentScreen);

		GameCanvas.gotoScreen(24);
		play.step("key back");
		play.step("wait 1");
		assertEquals(2, GameCanvas.currentScreen);
		assertFalse(GameCanvas.musicOn);
		assertFalse(GameCanvas.soundManager.musicEnabled);

		play.step("wait 40");
		play.step("key back");
		play.step("wait 1");
		play.step("key dpad_center");
		play.step("wait 1");
		assertTrue(Diablo3_MMSMS_Small.instance.isFinishing());
	}
}
