// Not an ML Kit class: the text and face stand-ins' first step, the grey pixels of an InputImage
// (a bitmap, or NV21/YV12 bytes) turned upright by its rotation, as ML Kit's detectors see it.
// ML Kit's own ImageConvertUtils does this through android.graphics, whose pixels Robolectric's
// legacy graphics doesn't keep.
package com.google.mlkit.vision.common.internal;

import android.graphics.Bitmap;

import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

public final class UprightLuma {
    public final int width;
    public final int height;
    /** One byte a pixel, row by row. */
    public final byte[] pixels;

    public UprightLuma(InputImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] luma = new byte[w * h];
        Bitmap bitmap = image.getBitmapInternal();
        ByteBuffer buffer = image.getByteBuffer();
        if (bitmap != null) {
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            for (int i = 0; i < argb.length; i++) {
                int p = argb[i];
                luma[i] = (byte) ((((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000);
            }
        } else if (buffer != null) {
            // NV21 and YV12 both start with the full-size luma plane
            buffer.duplicate().get(luma);
        } else {
            throw new IllegalArgumentException("unsupported image");
        }
        // the rotation is how far the image turns clockwise to stand upright
        int r = image.getRotationDegrees();
        this.width = r % 180 == 0 ? w : h;
        this.height = r % 180 == 0 ? h : w;
        this.pixels = new byte[w * h];
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int sx = r == 90 ? y : r == 180 ? w - 1 - x : r == 270 ? w - 1 - y : x;
                int sy = r == 90 ? h - 1 - x : r == 180 ? h - 1 - y : r == 270 ? x : y;
                this.pixels[y * this.width + x] = luma[sy * w + sx];
            }
        }
    }
}
