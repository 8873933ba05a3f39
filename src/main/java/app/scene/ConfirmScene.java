/*
 * Draws the running scene and, in premium mode, a HUD button that is created on the first premium
 * entry. ItemData.update runs on each tick, and leaving clears the input keys.
 */
package app.scene;

import app.GameCanvas;
import app.input.Input;
import app.sound.SoundManager;
import com.game.dialog.ItemData;
import com.app.map.HudSprite;
import platform.ui.graphics.Graphics;

/**
 * The premium button only sets ItemData.exitRequested; this scene never calls GameCanvas.gotoScreen itself.
 */
public final class ConfirmScene implements Screen {

	public HudSprite confirmButton;

	@Override
	public final void onTouch(int x, int y, byte state) {
		if (GameCanvas.premium && confirmButton != null
				&& confirmButton.contains(x, y, state)) {
			if (state == 1) {
				ItemData.exitRequested = true;
				return;
			}
		}
	}

	@Override
	public final void onDraw(Graphics g) {
		GameCanvas.drawScene(g);
		if (GameCanvas.premium && confirmButton != null) {
			confirmButton.draw(g);
		}
	}

	@Override
	public final void onUpdate() {
		ItemData.update();
	}

	@Override
	public final void onExit() {
		Input.clearKeys();
	}

	@Override
	public final void onEnter() {
		// The button is built once and kept across entries. If premium is off at entry,
		// confirmButton stays null, and both onTouch and onDraw then skip it.
		if (confirmButton == null && GameCanvas.premium) {
			confirmButton = new HudSprite(18, 11, (byte) 0);
			confirmButton.setPressSound(SoundManager.SFX_BUTTON);
		}
	}
}
