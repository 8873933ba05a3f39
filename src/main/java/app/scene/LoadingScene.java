/*
 * Boot screen shown while BootLoadingThread runs, started fresh on each entry. onEnter resets the
 * frame, the wave index and the shared loadStep. onUpdate leaves for screen 24 once loadStep has
 * reached 100 and more than 40 frames have passed. onDraw shows bottomImage for frames 0 to 20,
 * then topImage up to frame 40, then a seven-character caption on a wave.
 */
package app.scene;

import app.GameCanvas;
import app.GameUtil;
import app.config.GameConfig;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class LoadingScene implements Screen {

	private int frame;

	public static boolean enabled = true;

	static int loadStep;

	Image topImage = null;

	Image bottomImage = null;

	private int barIndex;

	@Override
	public final void onTouch(int x, int y, byte state) {
	}

	@Override
	public final void onDraw(Graphics g) {
		if (frame > 40) {
			GameCanvas.clearScreen(g, 0);
			// Each character is raised by waveTable[barIndex - i]. Because barIndex never drops
			// below 7, the index stays at 1 or above for i from 0 to 6.
			for (int i = 0; i < 7; i++) {
				g.setColor(16770143);
				GameUtil.drawText(g, "正在加载...".substring(i, i + 1),
						GameConfig.charSpacing * i + 2,
						360 - GameConfig.waveTable[barIndex - i], 36, 16119760,
						6432559);
			}
			return;
		}
		if (frame > 20) {
			GameCanvas.clearScreen(g, 2565927);
			if (topImage != null) {
				g.drawImage(topImage, 320, 180, 3);
			}
			return;
		}
		GameCanvas.clearScreen(g, 2565927);
		if (bottomImage != null) {
			g.drawImage(bottomImage, 320, 180, 3);
		}
	}

	@Override
	public final void onUpdate() {
		frame++;
		barIndex++;

		// Wrapping back to 7 instead of 0 keeps barIndex - 6 in onDraw within range.
		if (barIndex > GameConfig.waveTable.length - 1) {
			barIndex = 7;
		}

		// Leaves for the music question (24, then the title) only after the loader reaches 100 and
		// at least 41 frames have passed.
		if (loadStep >= 100 && frame > 40) {
			GameCanvas.gotoScreen(24);
		}
	}

	@Override
	public final void onExit() {
		if (topImage != null) {
			topImage.dispose();
		}

		if (bottomImage != null) {
			bottomImage.dispose();
		}

		topImage = null;
		bottomImage = null;
	}

	@Override
	public final void onEnter() {
		frame = 0;
		loadStep = 0;
		barIndex = 7;
		new BootLoadingThread().start();
	}
}
