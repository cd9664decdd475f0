package app.latinizer;

import android.icu.text.Transliterator;

import app.beauty.NamedThreadFactory;
import app.scan.OcrEngine;

import com.google.mlkit.vision.barcode.BarcodeScanning;

import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;

/** Factories of lazily made readers and transliterators, chosen by kind. */
public final class LatinizerInit implements Function0 {
    public final int kind;

    public LatinizerInit(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 1:
                // null when ICU has no such transliterator; TextLatinizer then keeps the text
                try {
                    return Transliterator.getInstance("Any-Latin; Latin-ASCII");
                } catch (Throwable t) {
                    return null;
                }
            case 4:
                return BarcodeScanning.getClient();
            case 8:
                // the presence face detector's executor
                return Executors.newSingleThreadExecutor(new NamedThreadFactory(11));
            default:
                // 5, 6: text readers for the chat-image check
                return new OcrEngine();
        }
    }
}
