package app.pii;

import app.audio.FrameCallback;
import app.function.ResultCallback;
import app.scan.ProbeEvent;

import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Once the bands are read: scans the whole image for QR codes, then classifies it with the lines read;
 * a reader failure is reported (when asked for) only if a band's read failed.
 */
public final class BandsReadStep implements ResultCallback {
    public final InputImage image;
    public final ProbeEvent event;
    public final ArrayList labels;
    public final int height;
    public final boolean reportReaderFailure;
    public final boolean verbose;
    public final FrameCallback callback;
    /** Set when a band's read failed. */
    public volatile boolean readerFailed;

    public BandsReadStep(InputImage image, ProbeEvent event, ArrayList labels, int height, boolean reportReaderFailure, boolean verbose, FrameCallback callback) {
        this.image = image;
        this.event = event;
        this.labels = labels;
        this.height = height;
        this.reportReaderFailure = reportReaderFailure;
        this.verbose = verbose;
        this.callback = callback;
    }

    @Override
    public final void apply(List texts) {
        ImageChecker.fetchResults(this.image, new ClassifyStep(this.event, this.labels, this.height, this.reportReaderFailure && this.readerFailed, this.verbose, this.callback, (ArrayList) texts));
    }
}
