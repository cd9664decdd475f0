/*
 * Runs QR-only barcode detection on single frames through one lazily created scanner and reports
 * each outcome to a callback as a ProbeEvent. When the stream is closed, or when creating the
 * scanner or starting processing throws, start answers at once on the caller's thread. Otherwise
 * the processing task is mapped with the frame's dimensions, and a completion listener runs on the
 * shared dispatcher.
 */
package app.scan;

import app.core.CompletionListener;

import app.exec.TaskExecutor;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;

import kotlin.jvm.functions.Function1;

public final class FrameStream {
    /**
     * Static, so every FrameStream instance delivers its completions through this one executor.
     */
    public static final TaskExecutor dispatcher = new TaskExecutor(3);
    public volatile BarcodeScanner scanner;
    /**
     * The plugin sets this on engine detach; it is volatile so that start calls on other threads
     * see the change.
     */
    public volatile boolean closed;

    public final void start(InputImage frame, Function1 callback) {
        if (this.closed) {
            callback.invoke(new ProbeEvent("closed", Collections.emptyList()));
            return;
        }

        Task processed;
        try {
            BarcodeScanner scanner = this.scanner;
            if (scanner == null) {
                // created once, double-checked under the lock
                synchronized (this) {
                    scanner = this.scanner;
                    if (scanner == null) {
                        // The scanner only looks for QR codes, and it is reused for every later
                        // frame.
                        scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
                        this.scanner = scanner;
                    }
                }
            }

            // The catch below covers only exceptions thrown synchronously by getClient, process or
            // continueWith; a task that fails later is handled past the listener.
            Task future = scanner.process(frame);
            int width = frame.getWidth();
            int height = frame.getHeight();
            processed = future.continueWith(new BarcodeEventMapper(scanner, width, height));
        } catch (Throwable e) {
            callback.invoke(new ProbeEvent("start: " + e.getMessage(), Collections.emptyList()));
            return;
        }

        // This sits outside the try, so an exception from adding the listener goes to the caller
        // and not to the callback.
        processed.addOnCompleteListener(dispatcher, new CompletionListener(11, callback, this));
    }
}
