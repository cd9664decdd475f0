// Stand-in for GPUPixel's com.pixpark.gpupixel.GPUPixelSourceRawData (a GPU renderer with native
// code, not served): takes a packed I420 frame (type 0), turns it into RGBA (BT.601) and feeds its
// sinks.
package com.pixpark.gpupixel;

public class GPUPixelSourceRawData extends GPUPixelSource {
    public static GPUPixelSourceRawData Create() {
        return new GPUPixelSourceRawData();
    }

    public void ProcessData(byte[] data, int width, int height, int stride, int type) {
        if (type != 0) throw new IllegalArgumentException("only I420 input is served");
        byte[] rgba = new byte[width * height * 4];
        int cw = (width + 1) / 2;
        int uOff = stride * height;
        int vOff = uOff + cw * ((height + 1) / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (data[y * stride + x] & 0xff) - 16;
                int d = (data[uOff + (y / 2) * cw + x / 2] & 0xff) - 128;
                int e = (data[vOff + (y / 2) * cw + x / 2] & 0xff) - 128;
                int o = (y * width + x) * 4;
                rgba[o] = clamp((298 * c + 409 * e + 128) >> 8);
                rgba[o + 1] = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                rgba[o + 2] = clamp((298 * c + 516 * d + 128) >> 8);
                rgba[o + 3] = (byte) 255;
            }
        }
        push(rgba, width, height);
    }

    private static byte clamp(int v) {
        return (byte) (v < 0 ? 0 : Math.min(v, 255));
    }

    public void Destroy() {
        RemoveAllSinks();
    }
}
