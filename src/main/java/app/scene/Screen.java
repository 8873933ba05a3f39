package app.scene;

import platform.ui.graphics.Graphics;

/**
 * Defines the interface for screen handling within the game.
 * <p>
 * Screens represent distinct states of the game UI or logic. Implementing
 * this interface allows the engine to delegate rendering, logic, and input
 * events under a shared lifecycle.
 * </p>
 */
public interface Screen {
	
    /**
     * Handles a touch event.
     *
     * @param x      x coordinate of touch
     * @param y      y coordinate of touch
     * @param action touch action code
     */
	void onTouch(int x, int y, byte action);
    /** Renders the current screen contents. */
	void onDraw(Graphics g);
	
    /** Updates screen state and handles logic. */
	void onUpdate();
	
    /** Releases resources when leaving the screen. */
	void onExit();
	
    /** Initializes resources and sets up the screen state. */
	void onEnter();
	
}
