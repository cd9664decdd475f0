/*
 * Reads an unsigned byte (0 to 255) from a row-major buffer with remapped coordinates. Mode 0
 * reads row height-1-x, column y; any other mode mirrors both axes. With height 4, width 3 and
 * mode 0, pixelAt(0,0) reads index 9.
 */
package app.scan;

public final class RotatedPixelReader implements PixelReader {

    public final int mode;
    public final byte[] data;
    public final int height;
    public final int width;

    public RotatedPixelReader(int height, int width, int mode, byte[] data) {
        this.mode = mode;
        this.data = data;
        this.height = height;
        this.width = width;
    }

    @Override
    public final int pixelAt(int x, int y) {
        byte b;
        switch (this.mode) {
            case 0:
                b = data[(height - 1 - x) * width + y];
                break;
            default:
                b = data[width - 1 - x + (height - 1 - y) * width];
                break;
        }

        return b & 0xFF;
    }
}
