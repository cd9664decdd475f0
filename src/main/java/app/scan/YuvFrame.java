/*
 * Returns, for an output x,y, the luma byte and its chroma pair from one semi-planar buffer,
 * packed into one int.
 */
package app.scan;

/** Packed YUV sample of a semi-planar frame, with the frame rotation folded into the sampling coords. */
public final class YuvFrame {

    public final int rotation;

    public final int width;

    public final int height;

    public final byte[] data;

    public YuvFrame(int rotation, int width, int height, byte[] data) {
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public final int pixelAt(int x, int y) {
        int rot = this.rotation;
        int width = this.width;

        int srcX;
        // Only 90, 180 and 270 remap; any other rotation uses x,y as given. With rotation 90 on a
        // 4x4 frame, (0,1) maps to source column 1, row 3.
        if (rot != 90) {
            if (rot != 180) {
                if (rot != 270) {
                    srcX = x;
                } else {
                    srcX = width - 1 - y;
                }
            } else {
                srcX = width - 1 - x;
            }
        } else {
            srcX = y;
        }

        int height = this.height;

        int srcY;
        if (rot != 90) {
            if (rot != 180) {
                if (rot != 270) {
                    srcY = y;
                } else {
                    srcY = x;
                }
            } else {
                srcY = height - 1 - y;
            }
        } else {
            srcY = height - 1 - x;
        }

        // chroma plane follows the luma plane, one interleaved pair per 2x2 block
        int uvPlane = height * width;
        int uvRow = srcY / 2 * width + uvPlane;
        // For example, in a 4x4 frame at source (3,2): 16 + 1*4 + 1*2 = 22, so the pair sits at
        // bytes 22 and 23.
        int uvOffset = srcX / 2 * 2 + uvRow;

        byte[] data = this.data;
        // Luma goes in bits 16-23, the byte after the pair start in bits 8-15, and the pair start
        // in bits 0-7. A source position outside the frame throws ArrayIndexOutOfBoundsException.
        return (data[srcY * width + srcX] & 0xff) << 16 | (data[uvOffset + 1] & 0xff) << 8 | data[uvOffset] & 0xff;
    }
}
