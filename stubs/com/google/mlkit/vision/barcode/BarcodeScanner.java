// Stand-in for ML Kit's BarcodeScanner (com.google.mlkit:barcode-scanning): process() decodes the
// image with ZXing (com.google.zxing:core), from a bitmap or NV21/YV12 bytes, and completes its
// task with what it found (an empty list when there is no code).
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.MultiFormatReader;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class BarcodeScanner implements Closeable {
    private final BarcodeScannerOptions options;
    private volatile boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    /**
     * Decodes on the calling thread and returns a finished task; ML Kit completes its task later,
     * off the caller's thread.
     */
    public Task<List<Barcode>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        }
        try {
            return Tasks.forResult(decode(image));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private List<Barcode> decode(InputImage image) {
        LuminanceSource source;
        Bitmap bitmap = image.getBitmapInternal();
        int w = image.getWidth();
        int h = image.getHeight();
        if (bitmap != null) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        } else {
            ByteBuffer buffer = image.getByteBuffer();
            if (buffer == null) {
                throw new IllegalArgumentException("unsupported image");
            }
            byte[] yuv = new byte[buffer.remaining()];
            buffer.duplicate().get(yuv);
            // NV21 and YV12 both start with the full-size luma plane
            source = new PlanarYUVLuminanceSource(yuv, w, h, 0, 0, w, h, false);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (Map.Entry<Integer, BarcodeFormat> e : Barcode.ZXING_FORMATS.entrySet()) {
            if ((options.formats & e.getKey()) != 0) {
                formats.add(e.getValue());
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        List<Barcode> out = new ArrayList<>();
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
            for (Result r : results) {
                out.add(new Barcode(r.getText(), Barcode.formatOf(r.getBarcodeFormat()), box(r.getResultPoints())));
            }
        } catch (NotFoundException none) {
            // no code in the image
        }
        return out;
    }

    /**
     * ZXing's result points mark patterns inside the code (a QR code's finder centres, a 1D code's
     * two ends on one row), so this box is smaller than ML Kit's box around the whole code.
     */
    private static Rect box(ResultPoint[] points) {
        if (points == null || points.length == 0) {
            return null;
        }
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (ResultPoint p : points) {
            l = Math.min(l, p.getX());
            t = Math.min(t, p.getY());
            r = Math.max(r, p.getX());
            b = Math.max(b, p.getY());
        }
        return new Rect((int) l, (int) t, (int) Math.ceil(r), (int) Math.ceil(b));
    }

    @Override
    public void close() {
        closed = true;
    }
}
