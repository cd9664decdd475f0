// Stand-in for GPUPixel's com.pixpark.gpupixel.GPUPixelSinkRawData (a GPU renderer with native
// code, not served): holds the last RGBA frame that reached it.
package com.pixpark.gpupixel;

public class GPUPixelSinkRawData {
    private volatile byte[] rgba;
    private volatile int width;
    private volatile int height;

    public static GPUPixelSinkRawData Create() {
        return new GPUPixelSinkRawData();
    }

    void take(byte[] rgba, int width, int height) {
        this.rgba = rgba;
        this.width = width;
        this.height = height;
    }

    public byte[] GetRgbaBuffer() {
        return rgba;
    }

    public int GetWidth() {
        return width;
    }

    public int GetHeight() {
        return height;
    }

    public void Destroy() {
        rgba = null;
    }
}
