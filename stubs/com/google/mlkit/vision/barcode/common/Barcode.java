// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning): a decoded code's text, format
// and box, as the ZXing-backed BarcodeScanner stand-in finds them.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;

import java.util.LinkedHashMap;
import java.util.Map;

public class Barcode {
    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_ALL_FORMATS = 0xFFFF;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_DATA_MATRIX = 16;

    /** ML Kit format bits and the ZXing formats they stand for. */
    public static final Map<Integer, BarcodeFormat> ZXING_FORMATS = new LinkedHashMap<>();

    static {
        // Only these four formats have a mapping; ML Kit reads more, such as EAN-8, PDF417 and
        // Aztec, and has flags for them.
        ZXING_FORMATS.put(FORMAT_CODE_128, BarcodeFormat.CODE_128);
        ZXING_FORMATS.put(FORMAT_DATA_MATRIX, BarcodeFormat.DATA_MATRIX);
        ZXING_FORMATS.put(FORMAT_EAN_13, BarcodeFormat.EAN_13);
        ZXING_FORMATS.put(FORMAT_QR_CODE, BarcodeFormat.QR_CODE);
    }

    private final String rawValue;
    private final int format;
    private final Rect boundingBox;

    public Barcode(String rawValue, int format, Rect boundingBox) {
        this.rawValue = rawValue;
        this.format = format;
        this.boundingBox = boundingBox;
    }

    public static int formatOf(BarcodeFormat zxing) {
        for (Map.Entry<Integer, BarcodeFormat> e : ZXING_FORMATS.entrySet()) {
            if (e.getValue() == zxing) {
                return e.getKey();
            }
        }
        return FORMAT_UNKNOWN;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
