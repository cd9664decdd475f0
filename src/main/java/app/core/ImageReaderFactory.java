package app.core;

import android.media.ImageReader;

import com.google.android.gms.internal.measurement.L1_2;

public abstract class ImageReaderFactory {
    /**
     * Wraps a new ImageReader with the given size, format and maximum image count.
     */
    public static L1_2 create(int width, int height, int format, int maxImages) {
        return new L1_2(ImageReader.newInstance(width, height, format, maxImages));
    }
}
