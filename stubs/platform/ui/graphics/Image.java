// Stand-in written for this project for the platform's graphics/storage layer:
// a J2ME-style image over android.graphics.Bitmap.
package platform.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;

public final class Image {
    final Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /** Mutable image, filled white as in J2ME. */
    public static Image createImage(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        return new Image(b);
    }

    /** Graphics drawing into this image (the image must be mutable). */
    public Graphics getGraphics() {
        return new Graphics(new android.graphics.Canvas(bitmap));
    }

    /**
     * Region of src with a J2ME transform: the region is mirrored horizontally first
     * (transforms 1, 2, 4, 7), then rotated clockwise.
     */
    public static Image createImage(Image src, int x, int y, int w, int h, int transform) {
        // An unknown transform value is taken as no transform here, where MIDP's createImage
        // throws IllegalArgumentException.
        Matrix m = new Matrix();
        boolean mirror = transform == 1 || transform == 2 || transform == 4 || transform == 7;
        int degrees;
        switch (transform) {
            case 1: case 3: degrees = 180; break;
            case 4: case 6: degrees = 270; break;
            case 5: case 7: degrees = 90; break;
            default: degrees = 0; break;
        }
        if (mirror) {
            m.postScale(-1, 1);
        }
        if (degrees != 0) {
            m.postRotate(degrees);
        }
        Bitmap b = Bitmap.createBitmap(src.bitmap, x, y, w, h, m, false);
        if (b == src.bitmap) {
            // Android may hand back the source itself; keep the two images independent.
            b = b.copy(Bitmap.Config.ARGB_8888, false);
        }
        return new Image(b);
    }

    /** Decodes PNG/JPEG bytes; throws IllegalArgumentException if they can't be decoded. */
    public static Image createImage(byte[] data, int length) {
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, length);
        if (b == null) {
            throw new IllegalArgumentException("undecodable image data");
        }
        return new Image(b);
    }

    public void dispose() {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public void recycle() {
        dispose();
    }
}
