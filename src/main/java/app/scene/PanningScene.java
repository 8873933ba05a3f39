/*
 * Scrolls the camera in a straight line toward (targetX, targetY) and then switches to screen 101.
 * Positions are held in 8.8 fixed point, so the targets must use the same shifted units as camX
 * and camY. Callers set targetX, targetY and optionally speed before entry. onEnter derives the
 * per-frame step and the frame count, and each update moves one step and redraws without a reset.
 */
package app.scene;

import app.GameCanvas;
import app.GameUtil;
import app.screen.Camera;
import app.sound.SoundManager;
import com.game.dialog.ItemData;
import com.app.map.HudSprite;
import platform.ui.graphics.Graphics;

public final class PanningScene implements Screen {

	public static int speed;

	public static int dx;

	public static int dy;

	public static int targetX;

	public static int targetY;

	public static int camX;

	public static int camY;

	public static int framesLeft;

	public HudSprite returnButton;

	@Override
	public final void onTouch(int x, int y, byte state) {
		if (GameCanvas.premium && returnButton != null
				&& returnButton.contains(x, y, state)) {
			if (state == 1) {
				ItemData.exitRequested = true;
				GameCanvas.gotoScreen(101);
			}
		}
	}

	@Override
	public final void onDraw(Graphics g) {
		GameCanvas.drawScene(g);
		if (GameCanvas.premium) {
			returnButton.draw(g);
		}
	}

	@Override
	public final void onUpdate() {
		if (framesLeft == 0) {
			GameCanvas.gotoScreen(101);
		} else {
			framesLeft--;
			camX += dx;
			camY += dy;
			// The camera receives whole pixels, while the low 8 bits keep the sub-pixel progress
			// between frames.
			Camera.setOffset(camX >> 8, camY >> 8);
			GameCanvas.updateFrameNoReset();
		}
	}

	@Override
	public final void onExit() {
	}

	@Override
	public final void onEnter() {
		// Shift binds looser than +, so this is (scrollX + 320) << 8.
		camX = Camera.scrollX + 320 << 8;
		camY = Camera.scrollY + 180 << 8;
		// A speed of zero or less falls back to 1280, which is 5 pixels per frame after the >> 8.
		if (speed <= 0) {
			speed = 1280;
		}
		int angle = GameUtil.angleOf(targetX - camX, targetY - camY);
		dx = GameUtil.xStep(speed, angle);
		dy = GameUtil.yStep(speed, angle);
		// The frame count is the pixel distance divided by the pixels per step, with any remainder
		// dropped. For example, a 100-pixel gap at speed 1280 gives 100 / 5 = 20 frames.
		framesLeft = GameUtil.distance(Math.abs(camX - targetX) >> 8,
				Math.abs(camY - targetY) >> 8) / (speed >> 8);
		if (returnButton == null && GameCanvas.premium) {
			returnButton = new HudSprite(18, 11, (byte) 0);
			returnButton.setPressSound(SoundManager.SFX_BUTTON);
		}
	}
}
