/*
 * Collects the raw texts of the barcodes a finished scan found and wraps them, with the frame
 * size, in a ProbeEvent.
 */
package app.scan;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.ArrayList;
import java.util.List;

/** Turns the barcodes a scanner found in a width x height frame into a probe event with their texts. */
public final class BarcodeEventMapper implements Continuation<List<Barcode>, ProbeEvent> {
    public final BarcodeScanner scanner;
    public final int width;
    public final int height;

    public BarcodeEventMapper(BarcodeScanner scanner, int width, int height) {
        this.scanner = scanner;
        this.width = width;
        this.height = height;
    }

    @Override
    public ProbeEvent then(Task<List<Barcode>> task) {
        ArrayList<String> values = new ArrayList<>();
        // getResult throws when the scan task failed, which fails this continuation's task instead
        // of producing an event.
        for (Barcode barcode : task.getResult()) {
            // Barcodes without a raw value add nothing.
            if (barcode.getRawValue() != null) {
                values.add(barcode.getRawValue());
            }
        }
        // For example, a 640 by 480 frame gives the status "ok 640x480"; the list may be empty.
        return new ProbeEvent("ok " + width + "x" + height, values);
    }
}
