package app.beauty;

import java.util.concurrent.Callable;

/** Filters the frame that GpuPixelBeauty packed, on the GL thread; clears processing when done, so the next frame can be fed. */
public final class ProcessFrameTask implements Callable<FilteredFrame> {
    public final GpuPixelBeauty beauty;
    public final int width;
    public final int height;

    public ProcessFrameTask(GpuPixelBeauty beauty, int width, int height) {
        this.beauty = beauty;
        this.width = width;
        this.height = height;
    }

    @Override
    public final FilteredFrame call() {
        try {
            return beauty.processFrame(width, height);
        } finally {
            beauty.processing.set(false);
        }
    }
}
