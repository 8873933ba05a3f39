// Stand-in written for this project for the platform's graphics/storage layer:
// measures characters with the text paint of a Graphics.
package platform.ui.graphics;

import android.graphics.Paint;

public final class Font {
    private final Paint paint;

    Font(Paint paint) {
        this.paint = paint;
    }

    /** Advance width of the character, rounded to whole pixels. */
    public int charWidth(char c) {
        return Math.round(paint.measureText(String.valueOf(c)));
    }
}
