package app.pii;

import app.audio.FrameCallback;
import kotlin.ranges.RangesKt;
import app.concurrent.Limiter;
import app.core.StringConcat;
import app.core.ResultAdapter;
import app.function.ResultCallback;
import app.latinizer.LatinizerInit;
import app.scan.OcrEngine;
import app.scan.ProbeEvent;
import app.scan.RecognitionResult;
import app.sessions.JoinSeparatorFormatter;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.common.InputImage;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import kotlin.Lazy;
import kotlin.LazyKt;

// Image checks: the full image goes through the barcode scanner, the bottom
// and top bands of the bitmap are cropped, contrast-stretched and passed to
// text recognition, and the collected lines are classified by
// ScreenshotClassifier.
public final class ImageChecker {

    /**
     * Handler bound to the main thread's looper; anything posted through it runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Map the recognizer's RecognitionResult into our local TextLine shape.
    // left/right are divided by bitmapHeight, or -1 when it is not positive.
    public static ArrayList<TextLine> toLines(RecognitionResult result, int bitmapHeight) {
        ArrayList<TextLine> lines = new ArrayList<>();

        // Lines keep this order: all Devanagari lines first, then all Latin lines.
        List<app.scan.TextLine> allTextLines = CollectionsKt.plus((Collection) result.devanagariLines, (Iterable) result.latinLines);
        for (app.scan.TextLine scanLine : allTextLines) {
            String text = scanLine.text;
            float confidence = scanLine.confidence;
            int height = scanLine.bottom - scanLine.top;

            Iterable<app.scan.ScanSymbol> scanSymbols = (Iterable) scanLine.symbols;
            ArrayList<Symbol> symbols = new ArrayList<>();
            for (app.scan.ScanSymbol scanSymbol : scanSymbols) {
                int h = scanSymbol.bottom - scanSymbol.top;
                symbols.add(new Symbol(scanSymbol.text, h, scanSymbol.bottom, scanSymbol.confidence));
            }

            List wordAngles = scanLine.angles;

            // Example: left 540 on a 1080-high bitmap gives 0.5. A non-positive height yields -1
            // instead of Infinity or NaN.
            float left = bitmapHeight > 0 ? (float) scanLine.left / bitmapHeight : -1f;
            float right = bitmapHeight > 0 ? (float) scanLine.right / bitmapHeight : -1f;

            lines.add(new TextLine(text, confidence, height, symbols, wordAngles, left, right, false));
        }

        return lines;
    }

    // Classifies the collected lines, optionally logs per-line features and
    // hands the result to the callback.
    public static void reportResult(List qrRegions, ArrayList<TextLine> allLines, int screenHeight,
                                    List<String> labels, boolean reportReaderFailure, boolean verbose, FrameCallback callback) {
        String result = null;
        // A classifier exception is logged and leaves result null, so the callback below still
        // runs.
        try {
            result = ScreenshotClassifier.classify(qrRegions, allLines, screenHeight, labels);
        } catch (Throwable t) {
            Log.e("PII-CHAT", "image check failed", t);
        }

        if (verbose) {
            ArrayList<String> logs = new ArrayList<>();
            int qrCount = qrRegions.size();
            int lineCount = allLines.size();
            String labelsStr = CollectionsKt.joinToString(labels, ", ", "", "", -1, "...", new JoinSeparatorFormatter(16));
            // A null result is logged as ok.
            String resultStr = result != null ? result : "ok";
            logs.add("[image] h=" + screenHeight + " qr=" + qrCount + " lines=" + lineCount + " labels=" + labelsStr + " -> " + resultStr);

            for (TextLine line : allLines) {
                HandStats feat = ScreenshotClassifier.computeFeatures(line);
                String confStr = String.format("%.2f", line.confidence);
                int lineH = line.height;
                String cv = String.format("%.2f", feat.heightCv);
                String jit = String.format("%.2f", feat.baselineJitter);
                String ang = String.format("%.1f", feat.angleSpread);
                String csp = String.format("%.2f", feat.confSpread);
                String cmin = String.format("%.2f", feat.minCharConf);
                boolean hand = feat.handwritten;
                String textStr = line.text;
                StringBuilder sb = new StringBuilder("  [image line] conf=");
                sb.append(confStr);
                sb.append(" h=");
                sb.append(lineH);
                sb.append(" cv=");
                StringConcat.appendFields(sb, cv, " jit=", jit, " ang=");
                StringConcat.appendFields(sb, ang, " csp=", csp, " cmin=");
                sb.append(cmin);
                sb.append(" hand=");
                sb.append(hand);
                sb.append(" \"");
                sb.append(textStr);
                sb.append("\"");
                logs.add(sb.toString());
            }
            if (verbose) {
                for (String l : logs) Log.i("PII-CHAT", l);
            }
        }

        // The second argument is "readers failed" only when reportReaderFailure is set and no
        // result was produced; otherwise it is null.
        callback.invoke(result, reportReaderFailure && result == null ? "readers failed" : null);
    }

    public static final Lazy textReader = LazyKt.lazy(new LatinizerInit(5));

    public static final Lazy reader = LazyKt.lazy(new LatinizerInit(6));

    public static final Lazy barcodeScanner = LazyKt.lazy(new LatinizerInit(4));

    public static final Limiter limiter = new Limiter(4);

    // Runs the barcode scanner on the image; the callback gets an empty list
    // if the scan cannot be started.
    public static void fetchResults(InputImage image, ResultCallback callback) {
        try {
            Task task = ((BarcodeScanner) barcodeScanner.getValue()).process(image);
            QrBoxFilter dataCallback = new QrBoxFilter(callback, 0);
            // Both listeners use limiter as their executor, so the callbacks run there.
            task.addOnSuccessListener(limiter, new ResultAdapter(dataCallback, 22));
            task.addOnFailureListener(limiter, new ResultAdapter(callback, 23));
        } catch (Throwable t) {
            callback.apply(EmptyList.INSTANCE);
        }
    }

    // Without a bitmap only the barcode scan runs. Otherwise the bottom 15% and
    // the top 12% of the bitmap are cropped (bands under 8px are skipped),
    // enhanced at 3x and recognised one after another.
    public static final void processBitmap(Bitmap bitmap, InputImage image, ProbeEvent event,
                                           boolean reportReaderFailure, boolean verbose, FrameCallback callback,
                                           ArrayList labels, int height) {
        if (bitmap == null) {
            fetchResults(image, new ClassifyStep(event, labels, height, reportReaderFailure, verbose, callback));
            return;
        }

        List regions;
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // For h=1000 the bottom band covers rows 850-999 (150 rows) and the top band rows
            // 0-119 (120 rows). Casts truncate, and the bands never overlap. The bottom band is
            // listed first.
            List<Rect> cropRegions = ArraysKt.asList(new Rect[]{new Rect(0, (int) (h * 0.85), w, h), new Rect(0, 0, w, (int) (h * 0.12))});
            ArrayList<ImageBand> result = new ArrayList<>();
            for (Rect rect : cropRegions) {
                // Bands under 8 rows are dropped. At h=60 the top band is (int)7.2 = 7 rows and is
                // skipped, while the bottom band keeps 9 rows.
                ImageBand band = rect.height() < 8 ? null : new ImageBand(cropAndBinarize(bitmap, rect, 3), 3);
                if (band != null) result.add(band);
            }
            regions = result;
        } catch (Throwable t) {
            // Any crop or enhance failure drops every band. checkRegions then calls finish at once
            // with no texts.
            regions = EmptyList.INSTANCE;
        }

        checkRegions(regions, 0, new ArrayList<>(), true,
                new BandsReadStep(image, event, labels, height, reportReaderFailure, verbose, callback));
    }

    // Recognises the region at index i; `finish` receives `texts` once the
    // index is past the last region.
    public static void checkRegions(List<ImageBand> bands, int i, ArrayList texts,
                                    boolean thorough, ResultCallback finish) {
        // An empty region list reaches finish immediately, with texts untouched.
        if (i >= bands.size()) {
            finish.apply(texts);
            return;
        }

        // Only region i is submitted here. The listener receives the list, index, collected texts
        // and finish so it can carry on.
        ImageBand region = bands.get(i);
        ((OcrEngine) textReader.getValue()).recognize(InputImage.fromBitmap(region.bitmap, 0),
                new BandReadListener(region, bands, i, texts, thorough, finish));
    }

    // Prepare one region for OCR:
    //   1. Crop the source bitmap.
    //   2. Upscale by `scale` with filtering (skipped for scale 1).
    //   3. Contrast stretch: linear remap between p2 and p98 of the
    //      grayscale intensity histogram, which is robust against single hot
    //      pixels that would survive a naive min/max stretch.
    // No threshold is applied.
    public static Bitmap cropAndBinarize(Bitmap source, Rect rect, int scale) {
        Bitmap bitmap = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
        if (scale != 1) {
            // At scale 3 a 1080x150 band becomes 3240x450, about 1.46M pixels, and two int arrays
            // of that size are held below.
            bitmap = Bitmap.createScaledBitmap(bitmap, rect.width() * scale, rect.height() * scale, true);
        }

        final int w = bitmap.getWidth(), h = bitmap.getHeight(), n = w * h;
        int[] pixels = new int[n];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        // Grayscale histogram.
        int[] hist = new int[256];
        int[] gray = new int[n];
        for (int i = 0; i < n; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            // The integer weights sum to 1000, so lum stays within 0..255 and is always a valid
            // histogram index.
            int lum = (r * 299 + g * 587 + b * 114) / 1000;
            gray[i] = lum;
            hist[lum]++;
        }

        // 2nd and 98th percentiles - robust against hot pixels at either tail.
        int lo = 0, hi = 255, seen = 0;
        // Example: n=1,458,000 gives p2=29,160 and p98=1,428,840. When n*0.02 is below 1, p2 is 0
        // and lo stays 0.
        int p2 = (int) (n * 0.02), p98 = (int) (n * 0.98);
        for (int i = 0; i < 256; i++) { seen += hist[i]; if (seen >= p2) { lo = i; break; } }
        seen = 0;
        for (int i = 0; i < 256; i++) { seen += hist[i]; if (seen >= p98) { hi = i; break; } }
        // A flat band makes hi equal lo. Widening by one avoids a division by zero in the remap.
        if (hi <= lo) hi = lo + 1;

        // Linear remap with clamp - no threshold.
        for (int i = 0; i < n; i++) {
            // With lo=40 and hi=200, gray 120 maps to 127. Gray 20 goes negative and gray 230
            // gives 302; the clamp turns these into 0 and 255.
            int v = (gray[i] - lo) * 255 / (hi - lo);
            v = RangesKt.coerceIn(v, 0, 255);
            // Alpha is forced opaque, and the stretched gray is written to R, G and B alike.
            pixels[i] = (0xFF << 24) | (v << 16) | (v << 8) | v;
        }
        // setPixels needs a mutable bitmap. The copy is a mutable ARGB_8888 bitmap whatever state
        // the cropped or scaled one has.
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }


}
