package app.scene;

import app.GameCanvas;
import app.GameUtil;
import app.input.Input;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

import com.app.map.FrameSprite;

/**
 * Menu with no touch handling: it is driven only by the key masks in onUpdate and drawn over the
 * current backdrop.
 */
public final class MainMenuScreen implements Screen {

	private static Image backgroundImage;
	
	private static FrameSprite backgroundSprite;

	/**
	 * Handles a touch event.
	 *
	 * @param x
	 *            x coordinate of touch
	 * @param y
	 *            y coordinate of touch
	 * @param action
	 *            touch action code
	 */
	@Override
	public final void onTouch(int x, int y, byte action) {}

	/** Renders the current screen contents. */
	@Override
	public final void onDraw(Graphics g){
		GameCanvas.clearScreen(g, 0);
		g.drawImage(backgroundImage, 320, 180, 3);
		GameUtil.fillRect(g, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, 0xAA000000);
		backgroundSprite.draw(g);
	}

	/** Updates screen state and handles logic. */
	@Override
	public final void onUpdate() {
		// 20480 is 0x5000 and 8192 is 0x2000, the same masks SoundConfirmScreen uses for yes and
		// no. The first mask wins when both are pressed.
		if(Input.isPressed(20480)){
			GameCanvas.menuOpen = false;
			// This clears the menu flag, saves and closes the app.
			GameCanvas.persistAll();
		}else
		if(Input.isPressed(8192)){
			GameCanvas.gotoScreen(GameCanvas.previousScreen);
		}
	}

	/** Releases resources when leaving the screen. */
	@Override
	public final void onExit() {
		// This assumes onEnter ran first, because the sprite is disposed without a null check.
		backgroundSprite.release();
		backgroundSprite = null;
		backgroundImage = null;
	}

	/** Initializes resources and sets up the screen state. */
	@Override
	public final void onEnter() {
		backgroundImage = GameUtil.loadImage("mainmenu");
		backgroundSprite = new FrameSprite(28, 1);
		// Input is cleared on entry, after the images and sprite are loaded.
		Input.clear();
	}

}
