package app.scene;

import app.GameCanvas;
import app.GameUtil;
import app.screen2.WindowManager;

import platform.ui.graphics.Graphics;

/**
 * Passes touch, draw and lifecycle calls to one static WindowManager, which switches to the given
 * screen on entry.
 */
public final class DelegateScreen implements Screen {

	int screenId = 0;

	public static WindowManager windowManager;

	public DelegateScreen(int screenId){
		// The manager is created only here, and onExit sets it to null, so a new DelegateScreen
		// must be constructed before each onEnter.
		if(windowManager == null){
			windowManager = new WindowManager();
		}
		this.screenId = screenId;
	}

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
	public final void onTouch(int x, int y, byte action) {
		windowManager.dispatchTouch(x, y, action);
	}

	/** Renders the current screen contents. */
	@Override
	public final void onDraw(Graphics g) {
		// A page draws its backdrop only: the frame is cleared first, so nothing of the last frame stays around it.
		GameCanvas.clearScreen(g, 0);
		windowManager.drawScreen(g);
		// For screen ids below 102, GameUtil.releaseAll runs after every draw.
		if(screenId < 102){
			GameUtil.releaseAll();
		}
	}

	/** Updates screen state and handles logic. */
	@Override
	public final void onUpdate() {
		windowManager.updateScreen();
	}

	/** Releases resources when leaving the screen. */
	@Override
	public final void onExit() {
		windowManager.releaseCurrentScreen();
		windowManager = null;
	}

	/** Initializes resources and sets up the screen state. */
	@Override
	public final void onEnter() {
		windowManager.switchScreen(screenId);
	}

}
