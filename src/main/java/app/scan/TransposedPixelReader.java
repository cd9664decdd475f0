/*
 * Reads an unsigned byte from a row-major buffer of the given width. Mode 0 reads row x, column
 * width-1-y; any other mode reads row y, column x as given. With width 4 and mode 0, pixelAt(1,0)
 * reads index 7.
 */
package app.scan;

public final class TransposedPixelReader implements PixelReader {

    public final int mode;
    public final byte[] data;
    public final int width;

    public TransposedPixelReader(byte[] data, int width, int mode) {
        this.mode = mode;
        this.data = data;
        this.width = width;
    }

    @Override
    public final int pixelAt(int x, int y) {
        byte b;
        switch (this.mode) {
            case 0:
                b = data[width - 1 - y + x * width];
                break;
            default:
                b = data[y * width + x];
                break;
        }

        return b & 0xFF;
    }
}
