/*
 * Wraps an anti-aliased Paint at a fixed text size and uses it only to measure text.
 */
package app.text;

import android.graphics.Paint;

/** The platform's own font at one size: measures text for layouts that have no bitmap font. */
public final class SystemFont {

	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SystemFont(int size) {
		paint.setTextSize(size);
	}

	/** Line height in pixels. */
	public int getHeight() {
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// ascent is negative, so descent minus ascent gives the full line height: ascent -20 and
		// descent 5 give 25, and the result is never below 1.
		return Math.max(1, metrics.descent - metrics.ascent);
	}

	public int charWidth(char c) {
		return Math.round(paint.measureText(String.valueOf(c)));
	}

	public int stringWidth(String text) {
		return Math.round(paint.measureText(text));
	}
}
