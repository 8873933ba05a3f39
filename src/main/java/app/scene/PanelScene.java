/*
 * Dialog screen over the live scene, with an optional premium HUD button created on the first
 * premium entry. It returns to screen 101 in three cases: when DialogBox.handleInput reports true
 * on an update, when a state-1 touch off the button makes advanceText return true, or when the
 * button itself is touched. A button touch also sets exitRequested and clears the speech bubble
 * slots.
 */
package app.scene;

import app.GameCanvas;
import app.sound.SoundManager;
import com.game.dialog.DialogBox;
import com.game.dialog.ItemData;
import com.app.map.HudSprite;
import com.app.map.SpeechBubbles;
import platform.ui.graphics.Graphics;

public final class PanelScene implements Screen {

	public HudSprite panelButton;

	@Override
	public final void onTouch(int x, int y, byte state) {
		if (GameCanvas.premium && panelButton != null
				&& panelButton.contains(x, y, state)) {
			if (state == 1) {
				ItemData.exitRequested = true;
				GameCanvas.gotoScreen(101);
				SpeechBubbles.resetSlots();
				return;
			}
		} else if (state == 1) {
			if (DialogBox.advanceText()) {
				GameCanvas.gotoScreen(101);
			}
		}
	}

	@Override
	public final void onDraw(Graphics g) {
		GameCanvas.drawScene(g);
		GameCanvas.tickActors();
		DialogBox.draw(g);
		if (GameCanvas.premium && panelButton != null) {
			panelButton.draw(g);
		}
	}

	@Override
	public final void onUpdate() {
		if (DialogBox.handleInput()) {
			GameCanvas.gotoScreen(101);
		}
	}

	@Override
	public final void onExit() {
		DialogBox.reset();
	}

	@Override
	public final void onEnter() {
		// The dialog is laid out on every entry and reset in onExit.
		DialogBox.layoutDialog();
		if (panelButton == null && GameCanvas.premium) {
			panelButton = new HudSprite(18, 11, (byte) 0);
			panelButton.setPressSound(SoundManager.SFX_BUTTON);
		}
	}
}
