/*
 * Keeps the scene running through GameCanvas.updateFrame on each update and draws it. In premium
 * mode it also shows a HUD button, created once on the first premium entry, and a state-1 touch on
 * that button sets exitRequested and key state 4096.
 */
package app.scene;

import app.GameCanvas;
import app.sound.SoundManager;
import com.game.dialog.ItemData;
import com.app.map.HudSprite;
import platform.ui.graphics.Graphics;

public final class PromptScene implements Screen {

	int timer;

	public HudSprite okButton;

	public PromptScene() {
		timer = 0;
	}

	@Override
	public final void onTouch(int x, int y, byte state) {
		if (GameCanvas.premium && okButton != null
				&& okButton.contains(x, y, state)) {
			if (state == 1) {
				ItemData.exitRequested = true;
				GameCanvas.setKeyState(4096);
				return;
			}
		}
	}

	@Override
	public final void onDraw(Graphics g) {
		GameCanvas.drawScene(g);
		if (GameCanvas.premium && okButton != null) {
			okButton.draw(g);
		}
	}

	@Override
	public final void onUpdate() {
		GameCanvas.updateFrame();
	}

	@Override
	public final void onExit() {
	}

	@Override
	public final void onEnter() {
		if (okButton == null && GameCanvas.premium) {
			okButton = new HudSprite(18, 11, (byte) 0);
			okButton.setPressSound(SoundManager.SFX_BUTTON);
		}
	}
}
