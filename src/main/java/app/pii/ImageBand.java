package app.pii;

import android.graphics.Bitmap;

/** One band of an image prepared for text recognition, and how much it was scaled up. */
public final class ImageBand {
    public final Bitmap bitmap;
    public final int scale;

    public ImageBand(Bitmap bitmap, int scale) {
        this.bitmap = bitmap;
        this.scale = scale;
    }
}
