/*
 * Last step of an image check. It holds the probe event, labels, image height, reporting flags,
 * callback and the text lines already read. When the QR scan delivers its regions, it passes all
 * of these to ImageChecker.reportResult. BandsReadStep supplies the lines read from the bands, and
 * the shorter constructor starts with an empty list.
 */
package app.pii;

import app.audio.FrameCallback;
import app.function.ResultCallback;
import app.scan.ProbeEvent;

import java.util.ArrayList;
import java.util.List;

/** Classifies an image once its QR codes are known, with the text lines read before (none without a bitmap). */
public final class ClassifyStep implements ResultCallback {
    public final ProbeEvent event;
    public final ArrayList labels;
    public final int height;
    public final boolean reportReaderFailure;
    public final boolean verbose;
    public final FrameCallback callback;
    public final ArrayList lines;

    public ClassifyStep(ProbeEvent event, ArrayList labels, int height, boolean reportReaderFailure, boolean verbose, FrameCallback callback) {
        // Gives each instance its own new list, so steps made this way never share a lines list.
        this(event, labels, height, reportReaderFailure, verbose, callback, new ArrayList());
    }

    public ClassifyStep(ProbeEvent event, ArrayList labels, int height, boolean reportReaderFailure, boolean verbose, FrameCallback callback, ArrayList lines) {
        this.event = event;
        this.labels = labels;
        this.height = height;
        this.reportReaderFailure = reportReaderFailure;
        this.verbose = verbose;
        this.callback = callback;
        this.lines = lines;
    }

    @Override
    public final void apply(List qrRegions) {
        ImageChecker.reportResult(qrRegions, this.lines, this.height, this.labels, this.reportReaderFailure, this.verbose, this.callback);
    }
}
