package app.pii;

import android.graphics.Bitmap;

/** One band of an image prepared for text recognition, and how much it was scaled up. */
public final class ErrorListener {
    public final Bitmap bitmap;
    public final int scale;

    public ErrorListener(Bitmap bitmap, int scale) {
        this.bitmap = bitmap;
        this.scale = scale;
    }
}
