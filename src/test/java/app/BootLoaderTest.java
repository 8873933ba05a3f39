/*
 * Boots the game through Play, which steps frames and keys, and checks the results of loading. The
 * first test goes from the screen shown after loading to the title and checks data made during
 * loading. The other two draw text into 16x16 bitmaps through drawn and compare the pixels.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.game.flyer.FlyerData;

import java.util.function.Consumer;

import platform.ui.graphics.Graphics;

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
		// After 75 frames the loader is done and screen 24 is showing.
		play.step("wait 75");
		assertEquals(24, GameCanvas.currentScreen);
		play.step("key dpad_center");
		// One frame lets the key take effect before the screen is checked.
		play.step("wait 1");
		assertEquals(2, GameCanvas.currentScreen);
		// step 8 reads flyer.bin to its last section, step 13 builds the quick slots, step 15 the session clock
		assertNotNull(FlyerData.flyerEffects);
		assertEquals(4, GameCanvas.quickKeys.length);
		assertNotEquals(0, GameCanvas.instance.startTime);
	}

	@Test
	public void theLoadedFontsDrawEachCharacterInItsOwnShape() throws Exception {
		Play play = new Play();
		play.start();
		play.step("wait 75");
		// a placeholder font draws every character the same (a box, a block)
		assertFalse(drawn(g -> GameCanvas.font.drawText(g, "金", 0, 0)).sameAs(drawn(g -> GameCanvas.font.drawText(g, "币", 0, 0))));
		assertFalse(drawn(g -> GameCanvas.font.drawText(g, "G", 0, 0)).sameAs(drawn(g -> GameCanvas.font.drawText(g, "o", 0, 0))));
		assertFalse(drawn(g -> GameCanvas.numberFont.drawString(g, "1", 0, 0, 0)).sameAs(drawn(g -> GameCanvas.numberFont.drawString(g, "2", 0, 0, 0))));
	}

	@Test
	public void plainAndGradientTextLeaveTheFontsColours() throws Exception {
		Play play = new Play();
		play.start();
		play.step("wait 75");
		com.game.text.BitmapFont font = GameCanvas.font;
		font.setColor(0x00ff00);
		font.setOutlineColor(0x0000ff);
		// Style 1 uses the outline colour set just above.
		Bitmap outlined = drawn(g -> font.drawTextAligned(g, "G", 0, 0, 0, (byte) 1));
		Bitmap plain = drawn(g -> font.drawText(g, "G", 0, 0));
		// The same outlined draw, repeated, must give the same pixels.
		assertTrue(outlined.sameAs(drawn(g -> font.drawTextAligned(g, "G", 0, 0, 0, (byte) 1))));
		drawn(g -> font.drawTextAligned(g, "G", 0, 0, 0, (byte) 2)); // the gradient
		// The plain G must still match its earlier pixels after the gradient draw, showing that
		// the gradient did not leave the font's colours changed.
		assertTrue(plain.sameAs(drawn(g -> font.drawText(g, "G", 0, 0))));
	}

	static Bitmap drawn(Consumer<Graphics> draw) {
		// Each call gets a new bitmap, so two drawings never share pixels.
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		draw.accept(new Graphics(new Canvas(bitmap)));
		return bitmap;
	}
}
