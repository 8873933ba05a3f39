// Stand-in written for this project for the platform's graphics/storage layer:
// J2ME-style drawing over android.graphics.Canvas.
package platform.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

public final class Graphics {
    private static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8,
            TOP = 16, BOTTOM = 32, BASELINE = 64;

    private static Graphics last;

    private final Canvas canvas;
    private final Paint fill = new Paint();
    private final Paint stroke = new Paint();
    private final Paint text = new Paint();
    private final Paint argbFill = new Paint();
    private final Font font = new Font(text);
    private int color;
    private int baseSave;
    private int clipX, clipY, clipW, clipH;

    public Graphics(Canvas canvas) {
        this.canvas = canvas;
        fill.setStyle(Paint.Style.FILL);
        argbFill.setStyle(Paint.Style.FILL);
        // 1px stroke on pixel centres with square caps covers both end pixels, as in J2ME.
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(1);
        stroke.setStrokeCap(Paint.Cap.SQUARE);
        text.setTextSize(16);
        resetColor();
        Rect r = new Rect();
        canvas.getClipBounds(r);
        clipX = r.left;
        clipY = r.top;
        clipW = r.width();
        clipH = r.height();
        baseSave = canvas.save();
        last = this;
    }

    public void setColor(int rgb) {
        color = 0xFF000000 | rgb;
        fill.setColor(color);
        stroke.setColor(color);
        text.setColor(color);
    }

    public int getColor() {
        return color & 0xFFFFFF;
    }

    public void resetColor() {
        setColor(0);
    }

    /** Replaces the clip (within whatever clip the canvas had when this Graphics was made). */
    public void setClip(int x, int y, int w, int h) {
        canvas.restoreToCount(baseSave);
        baseSave = canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        last = this;
    }

    /** Intersects the current clip with the rectangle. */
    public void clipRect(int x, int y, int w, int h) {
        canvas.clipRect(x, y, x + w, y + h);
        int x2 = Math.min(clipX + clipW, x + w), y2 = Math.min(clipY + clipH, y + h);
        clipX = Math.max(clipX, x);
        clipY = Math.max(clipY, y);
        clipW = Math.max(0, x2 - clipX);
        clipH = Math.max(0, y2 - clipY);
        last = this;
    }

    /** {x, y, w, h} of the clip of the last Graphics used, or the 640x360 screen. */
    public static short[] getViewport() {
        Graphics g = last;
        if (g == null) {
            return new short[] {0, 0, 640, 360};
        }
        return new short[] {(short) g.clipX, (short) g.clipY, (short) g.clipW, (short) g.clipH};
    }

    /**
     * A null image is skipped silently here and an invalid anchor is not rejected, while MIDP's
     * drawImage throws NullPointerException and IllegalArgumentException for these.
     */
    public void drawImage(Image img, int x, int y, int anchor) {
        if (img == null || img.bitmap.isRecycled()) {
            return;
        }
        Bitmap b = img.bitmap;
        if ((anchor & HCENTER) != 0) {
            x -= b.getWidth() / 2;
        } else if ((anchor & RIGHT) != 0) {
            x -= b.getWidth();
        }
        if ((anchor & VCENTER) != 0) {
            y -= b.getHeight() / 2;
        } else if ((anchor & BOTTOM) != 0) {
            y -= b.getHeight();
        }
        canvas.drawBitmap(b, x, y, null);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, stroke);
    }

    /** Outline covering (w + 1) x (h + 1) pixels. */
    public void drawRect(int x, int y, int w, int h) {
        if (w < 0 || h < 0) {
            return;
        }
        canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, stroke);
    }

    public void fillRect(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            canvas.drawRect(x, y, x + w, y + h, fill);
        }
    }

    /** Fills with the given ARGB colour; the current colour is unchanged. */
    public void fillRect(int x, int y, int w, int h, int argb) {
        if (w > 0 && h > 0) {
            argbFill.setColor(argb);
            canvas.drawRect(x, y, x + w, y + h, argbFill);
        }
    }

    public void fillAlphaRect(int x, int y, int w, int h, int argb) {
        fillRect(x, y, w, h, argb);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Path p = new Path();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        p.lineTo(x3, y3);
        p.close();
        canvas.drawPath(p, fill);
    }

    public void fillOval(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            canvas.drawOval(x, y, x + w, y + h, fill);
        }
    }

    /**
     * A null string draws nothing here, where MIDP's drawString throws NullPointerException.
     */
    public void drawString(String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        float tx = x;
        if ((anchor & HCENTER) != 0) {
            tx -= text.measureText(s) / 2;
        } else if ((anchor & RIGHT) != 0) {
            tx -= text.measureText(s);
        }
        Paint.FontMetrics fm = text.getFontMetrics();
        float ty;
        if ((anchor & BASELINE) != 0) {
            ty = y;
        } else if ((anchor & VCENTER) != 0) {
            ty = y - (fm.ascent + fm.descent) / 2;
        } else if ((anchor & BOTTOM) != 0) {
            ty = y - fm.descent;
        } else {
            ty = y - fm.ascent; // TOP, or anchor 0
        }
        canvas.drawText(s, tx, ty, text);
    }

    public void drawChar(char c, int x, int y) {
        drawString(String.valueOf(c), x, y, TOP | LEFT);
    }

    public Font getFont() {
        return font;
    }

    /** Draws ARGB pixels (offset 0); alpha 0 leaves the target untouched. */
    public void drawRgb(int[] argb, int scanLength, int x, int y, int w, int h) {
        if (argb == null || w <= 0 || h <= 0) {
            return;
        }
        Bitmap b = Bitmap.createBitmap(argb, 0, scanLength, w, h, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(b, x, y, null);
        b.recycle();
    }
}
