package app.scene;

import app.GameCanvas;
import app.GameUtil;
import app.config.Messages;
import app.input.Input;

import platform.ui.graphics.Graphics;

/**
 * Displays the sound confirmation prompt.
 * <p>
 * Presents a message asking the player whether music should be enabled.
 * Either answer sets the music and continues to screen 2.
 * </p>
 */
public final class SoundConfirmScreen implements Screen {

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
		g.setColor(0x000000);
		GameCanvas.clearScreen(g, 0);
		// x 640/2 centres both lines horizontally. The second line sits 18 pixels below the first.
		GameUtil.drawText(g, "是否开启音乐?", 640/2, 180, 33, 0xFFE45F, 0x444444);
		GameUtil.drawText(g, "(关闭音乐可以提高游戏速度)", 640/2, 180 + 18, 33, 0xFFE45F, 0x444444);

		// The two answer labels go at the bottom-left and bottom-right corners.
		GameUtil.drawText(g, Messages.texts[0], 0, 360, 36, 0xFFE45F, 0x444444);
		GameUtil.drawText(g, Messages.texts[1], 640, 360, 40, 0xFFE45F, 0x444444);

	}

	/** Updates screen state and handles logic. */
	@Override
	public final void onUpdate() {
		// 0x5000 is checked first. Both answers set the music and lead to screen 2.
		if(Input.isPressed(0x00005000)){ //yes
			GameCanvas.soundManager.setMusicEnabled(GameCanvas.musicOn = true);
			GameCanvas.gotoScreen(2);
		}else if(Input.isPressed(0x00002000)){ // no
			GameCanvas.soundManager.setMusicEnabled(GameCanvas.musicOn = false);
			GameCanvas.gotoScreen(2);
		}	
	}

	/** Releases resources when leaving the screen. */
	@Override
	public final void onExit() {}

	/** Initializes resources and sets up the screen state. */
	@Override
	public final void onEnter() {}

}
