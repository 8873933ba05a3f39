/*
 * Keeps a shake countdown and a zoom curve. Callers start them with shake or pulse, call update
 * once a frame, and call apply when drawing. apply writes the rectangle of the frame that is
 * scaled onto the view: a zoom shrinks it around centerX and centerY, then the shake offsets it.
 */
package app;

import android.graphics.Rect;

/**
 * The frame's shake and zoom pulse. Both act where the 640x360 frame is scaled onto the view:
 * apply picks the part of the frame shown this frame, update advances them once a frame.
 */
public final class Shaker {

	int amountX;

	int amountY;

	int frames;

	float[] scales;

	int scaleIndex;

	int centerX = GameCanvas.WIDTH / 2;

	int centerY = GameCanvas.HEIGHT / 2;

	/** Jitters the frame by amountX, amountY pixels, to and fro, for the given number of frames. */
	public void shake(int amountX, int amountY, int frames) {
		this.amountX = amountX;
		this.amountY = amountY;
		this.frames = frames;
	}

	/** Plays a zoom curve, one scale a frame, centred on the frame. */
	public void pulse(float[] scales) {
		this.scales = scales;
		scaleIndex = 0;
		centerX = GameCanvas.WIDTH / 2;
		centerY = GameCanvas.HEIGHT / 2;
	}

	/** Advances the shake and the pulse by one frame. */
	public void update() {
		if (frames > 0) {
			frames--;
		}
		if (scales != null && ++scaleIndex >= scales.length) {
			scales = null;
		}
	}

	/** Sets source to the part of the frame shown now: zoomed around the centre, then shifted. */
	public void apply(Rect source) {
		float scale = scales != null && scales[scaleIndex] > 0 ? scales[scaleIndex] : 1f;
		// Example on a 640x360 frame at scale 1.2: left is 320 - 266 = 54, top is 180 - 150 = 30,
		// and the rectangle is 533x300. Scales at or below 0 count as 1.
		int left = centerX - (int) (centerX / scale);
		int top = centerY - (int) (centerY / scale);
		source.set(left, top, left + (int) (GameCanvas.WIDTH / scale), top + (int) (GameCanvas.HEIGHT / scale));
		if (frames > 0) {
			// The offset flips sign each frame as frames counts down, +amount on even counts and
			// -amount on odd ones.
			int sign = (frames & 1) == 0 ? 1 : -1;
			source.offset(sign * amountX, sign * amountY);
		}
	}
}
