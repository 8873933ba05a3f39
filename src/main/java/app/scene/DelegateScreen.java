package app.scene;

import app.GameCanvas;
import app.GameUtil;
import app.input.Input;
import app.screen2.WindowManager;

import platform.ui.graphics.Graphics;

/**
 * Passes touch, draw and lifecycle calls to one static WindowManager, which switches to the given
 * level on entry.
 */
public final class DelegateScreen implements Screen {

	int level = 0;

	public static WindowManager engine;

	public DelegateScreen(int level){
		// The manager is created only here, and onExit sets it to null, so a new DelegateScreen
		// must be constructed before each onEnter.
		if(engine == null){
			engine = new WindowManager();
		}
		this.level = level;
		int previous = GameCanvas.previousScreen;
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
		engine.dispatchTouch(x, y, action);
	}

	/** Renders the current screen contents. */
	@Override
	public final void onDraw(Graphics g) {
		int previous = GameCanvas.previousScreen;
		// A page draws its backdrop only: the frame is cleared first, so nothing of the last frame stays around it.
		GameCanvas.clearScreen(g, 0);
		engine.drawScreen(g);
		// For levels below 102, GameUtil.releaseAll runs after every draw.
		if(level < 102){
			int keyMask = Input.keyState;
			GameUtil.releaseAll();
		}
	}

	/** Updates screen state and handles logic. */
	@Override
	public final void onUpdate() {
		engine.updateScreen();
	}

	/** Releases resources when leaving the screen. */
	@Override
	public final void onExit() {
		engine.releaseCurrentScreen();
		engine = null;
	}

	/** Initializes resources and sets up the screen state. */
	@Override
	public final void onEnter() {
		engine.switchScreen(level);
		int previous = GameCanvas.previousScreen;
	}

}
