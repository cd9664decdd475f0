/*
 * Cuts a list of scanned barcodes down to the bounding boxes of its QR codes and passes that list
 * to the next callback.
 */
package app.pii;

import app.function.ResultCallback;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.ArrayList;
import java.util.List;

/** Keeps the boxes of the QR codes among the barcodes found and hands them on. */
public final class QrBoxFilter implements ResultCallback {
    public final ResultCallback next;
    public final int kind;

    public QrBoxFilter(ResultCallback next, int kind) {
        this.next = next;
        this.kind = kind;
    }

    @Override
    public final void apply(List barcodes) {
        ArrayList regions = new ArrayList();
        for (Object o : barcodes) {
            Barcode barcode = (Barcode) o;
            // Other formats, and QR codes without a box, are dropped, so the output can be shorter
            // than the input.
            if (barcode.getFormat() == Barcode.FORMAT_QR_CODE && barcode.getBoundingBox() != null) {
                regions.add(barcode.getBoundingBox());
            }
        }
        // Runs even when nothing matched, with an empty list.
        this.next.apply(regions);
    }
}
