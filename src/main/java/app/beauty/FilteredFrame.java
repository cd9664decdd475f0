package app.beauty;

/** GPUPixel's RGBA output for one frame, with the size it was rendered at. */
public final class FilteredFrame {
    public final byte[] rgba;
    public final int width;
    public final int height;

    public FilteredFrame(byte[] rgba, int width, int height) {
        this.rgba = rgba;
        this.width = width;
        this.height = height;
    }
}
