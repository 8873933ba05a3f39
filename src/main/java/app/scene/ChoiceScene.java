/*
 * Two-choice screen that records the player's pick and returns to screen 101. A state-1 touch on
 * the left bar stores 0 and one on the right bar stores 1, in Assets.choiceResults at
 * DialogBox.dialogIndex. Entering loads the dialog box, drawing layers it over the live scene, and
 * leaving refreshes it.
 */
package app.scene;

import app.Assets;
import app.GameCanvas;
import com.game.dialog.DialogBox;
import platform.ui.graphics.Graphics;

public final class ChoiceScene implements Screen {

	@Override
	public final void onTouch(int x, int y, byte state) {
		if (DialogBox.leftBar.contains(x, y, state)) {
			if (state == 1) {
				Assets.choiceResults[DialogBox.dialogIndex] = 0;
				GameCanvas.gotoScreen(101);
				return;
			}
		} else if (DialogBox.rightBar.contains(x, y, state)) {
			if (state == 1) {
				Assets.choiceResults[DialogBox.dialogIndex] = 1;
				GameCanvas.gotoScreen(101);
				return;
			}
		}
	}

	@Override
	public final void onDraw(Graphics g) {
		GameCanvas.drawScene(g);
		GameCanvas.tickActors();
		DialogBox.drawScene(g);
	}

	@Override
	public final void onUpdate() {
		DialogBox.isBusy();
	}

	@Override
	public final void onExit() {
		DialogBox.refresh();
	}

	@Override
	public final void onEnter() {
		DialogBox.load();
	}
}
