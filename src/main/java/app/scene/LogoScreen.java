package app.scene;

import app.GameCanvas;
import app.GameUtil;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class LogoScreen implements Screen {

private static Image logoImage;

private static int logoFrames;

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
	public final void onDraw(Graphics g) {
		// The whole 640x360 area is filled with g's current color before the centred logo is
		// drawn.
		g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
		g.drawImage(logoImage, GameCanvas.WIDTH/2, GameCanvas.HEIGHT/2, 3);
	}

	/** Updates screen state and handles logic. */
	@Override
	public final void onUpdate() {
		
		logoFrames++;
		
		// Leaves for screen 22 on the 11th update. onEnter resets the count, so each entry shows
		// the logo again.
		if(logoFrames > 10){
			GameCanvas.gotoScreen(22);
		}
	}

	/** Releases resources when leaving the screen. */
	@Override
	public final void onExit() {
		logoImage = null;
	}

	/** Initializes resources and sets up the screen state. */
	@Override
	public final void onEnter() {
		logoImage = GameUtil.loadImage("logo");
		logoFrames = 0;
	}

}
