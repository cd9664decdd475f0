package app.pii;

import app.function.ResultCallback;
import app.scan.RecognitionResult;

import java.util.ArrayList;
import java.util.List;

/** Takes the text read from one band, then goes on to the next band. */
public final class BandReadListener {
    public final ImageBand region;
    public final List<ImageBand> regions;
    public final int index;
    public final ArrayList texts;
    public final boolean thorough;
    public final ResultCallback finish;

    public BandReadListener(ImageBand region, List<ImageBand> regions, int index, ArrayList texts, boolean thorough, ResultCallback finish) {
        this.region = region;
        this.regions = regions;
        this.index = index;
        this.texts = texts;
        this.thorough = thorough;
        this.finish = finish;
    }

    /** A failed read (null) adds no lines and is told to the finishing step. */
    public final void onResult(RecognitionResult result) {
        if (result != null) {
            this.texts.addAll(ImageChecker.toLines(result, this.region.bitmap.getHeight()));
        } else {
            // the bands' finishing step is the BandsReadStep that processBitmap hands on
            ((BandsReadStep) this.finish).readerFailed = true;
        }
        ImageChecker.checkRegions(this.regions, this.index + 1, this.texts, this.thorough, this.finish);
    }
}
