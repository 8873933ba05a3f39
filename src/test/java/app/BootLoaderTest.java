package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.game.flyer.FlyerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootLoaderTest {

	@Test
	public void everyLoaderStepRunsThenTheMusicQuestionLeadsToTheTitle() throws Exception {
		Play play = new Play();
		play.start();
		play.step("wait 75");
		assertEquals(24, GameCanvas.currentScreen);
		play.step("key dpad_center");
		play.step("wait 1");
		assertEquals(2, GameCanvas.currentScreen);
		// step 8 reads flyer.bin to its last section, step 13 builds the quick slots, step 15 the session clock
		assertNotNull(FlyerData.flyerEffects);
		assertEquals(4, GameCanvas.quickKeys.length);
		assertNotEquals(0, GameCanvas.instance.startTime);
	}
}
