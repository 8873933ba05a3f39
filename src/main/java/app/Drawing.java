/*
 * Draws parts of images with J2ME transforms. drawRegion cuts a turned copy of a region and draws
 * it at an anchor, and drawTransformed maps a direction to a transform and centres the result.
 */
package app;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

/** Image drawing with J2ME-style regions and turns. */
public final class Drawing {

	/**
	 * Draws the region (sx, sy, w, h) of img, turned by the J2ME transform, at x, y with the given
	 * anchor. The region is cut to the image; an empty region draws nothing.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
		if (img == null) {
			return;
		}
		// The region is cut to the image's right and bottom edges. A 100 px wide image with sx 80
		// and w 40 gives w 20.
		w = Math.min(w, img.getWidth() - sx);
		h = Math.min(h, img.getHeight() - sy);
		if (w <= 0 || h <= 0 || sx < 0 || sy < 0) {
			return;
		}
		g.drawImage(Image.createImage(img, sx, sy, w, h, transform), x, y, anchor);
	}

	/**
	 * Draws the top-left w x h of img centred on x, y, pointing in direction 0 (as drawn), 1 (a
	 * quarter turn clockwise), 2 (a half turn) or 3 (three quarters).
	 */
	public static void drawTransformed(Graphics g, Image img, int w, int h, int x, int y, int direction) {
		int transform;
		switch (direction & 3) {
			// 5, 3 and 6 are the J2ME rotate-90, rotate-180 and rotate-270 transforms. The anchor
			// 3 below is HCENTER|VCENTER, so the turned piece is centred on x, y.
			case 1: transform = 5; break;
			case 2: transform = 3; break;
			case 3: transform = 6; break;
			default: transform = 0; break;
		}
		drawRegion(g, img, 0, 0, w, h, x, y, 3, transform);
	}
}
