/*
 * Checks the first frame after launch, a black corner around a centre of another colour, and that
 * 12 wait steps later the app has moved on to screen 22.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void opensOnTheLogoThenLeavesFor22() throws Exception {
		Play play = new Play();
		play.start();
		Bitmap frame = play.shot();
		int centre = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
		assertNotEquals(frame.getPixel(2, 2), centre);
		assertEquals(0xFF000000, frame.getPixel(2, 2));
		play.step("wait 12");
		assertEquals(22, GameCanvas.currentScreen);
	}
}
