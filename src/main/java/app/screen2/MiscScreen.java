/*
 * Builds a one-cell grid that holds only the close button, draws the shared overlays over it, and
 * returns to the level when a touch with action 1 lands on the button.
 */
package app.screen2;

import app.GameCanvas;
import app.sound.SoundManager;

import com.app.map.HudSprite;
import com.app.map.PagedGrid;

import platform.ui.graphics.Graphics;

/**
 * Panel 107: a page with no content of its own, only the shared overlays and the close button
 * HudSprite(1, 15) that every in-game panel has; closing returns to the level (101).
 */
public final class MiscScreen extends BoardController {
	HudSprite closeButton;

	public MiscScreen() {
		this.initGame();
	}

	@Override
	public final void initGame() {
		super.initGame();
		this.columns = new PagedGrid[1];
		// A single column with a single cell; currentTile is pointed at that cell so focus starts
		// on the close button.
		this.columns[0] = new PagedGrid(0, 1, 1, 0);
		this.closeButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 15, (byte)0));
		this.closeButton.setPressSound(SoundManager.SFX_BUTTON);
		this.columns[0].layoutCells();
		currentTile = this.columns[0].cells[0][0];
	}

	@Override
	public final void onTouch(int x, int y, byte action) {
		if (this.closeButton.contains(x, y, action) && action == 1) {
			GameCanvas.gotoScreen(101);
		}
	}

	@Override
	public final void drawColumns(Graphics g) {
		// The overlays are drawn after the columns, so they sit on top of the button.
		super.drawColumns(g);
		drawOverlays(g);
	}
}
