/*
 * From the title, opens screen 9 and screen 10 and leaves each by the back key or by the tap at
 * 603, 24. Paging is checked both by one large swipe and by a drag of many small moves.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import app.scene.HelpScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpAboutTest {

	@Test
	public void helpPagesSwipeAndBothPagesClose() throws Exception {
		Play play = TitleTest.boot();
		// The tap opens screen 9 with no wait between.
		play.step("tap 515 162");
		assertEquals(9, GameCanvas.currentScreen);
		play.step("wait 5");
		Bitmap first = play.shot();
		// a quick swipe to the left: one move of more than 50 pixels turns one page
		play.touch(MotionEvent.ACTION_DOWN, 500, 180);
		play.touch(MotionEvent.ACTION_MOVE, 400, 180);
		play.touch(MotionEvent.ACTION_UP, 400, 180);
		play.step("wait 20");
		// A single 100 px move, more than 50, turns from page 0 to page 1.
		assertEquals(1, HelpScreen.pageStage.currentPage);
		// a swipe's many small moves (the drag step sends eight in one frame) turn one page too
		play.step("drag 500 180 100 180");
		play.step("wait 20");
		assertEquals(2, HelpScreen.pageStage.currentPage);
		// The middle pixel after two page turns must differ from the first page's.
		assertNotEquals(first.getPixel(first.getWidth() / 2, first.getHeight() / 2),
				play.shot().getPixel(first.getWidth() / 2, first.getHeight() / 2));
		play.step("tap 603 24");
		// The tap at 603, 24 closes the help pages straight back to the title.
		assertEquals(2, GameCanvas.currentScreen);

		play.step("wait 40");
		play.step("tap 515 218");
		// The other title button opens screen 10, which closes by the back key here and by the
		// same corner tap below.
		assertEquals(10, GameCanvas.currentScreen);
		play.step("wait 20");
		play.step("key back");
		play.step("wait 1");
		assertEquals(2, GameCanvas.currentScreen);
		play.step("wait 40");
		play.step("tap 515 218");
		play.step("wait 20");
		play.step("tap 603 24");
		assertEquals(2, GameCanvas.currentScreen);
	}
}
