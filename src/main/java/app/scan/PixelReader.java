package app.scan;

/** Reads one 8-bit sample at the given coordinates. */
public interface PixelReader {
    /**
     * Implementations return 0-255 by masking the signed byte.
     */
    int pixelAt(int x, int y);
}
