// Stand-in for GPUPixel's com.pixpark.gpupixel.FaceDetector (face landmarks from a native model, not
// served): a plain stand-in that finds no landmarks, so the face warps stay at zero.
package com.pixpark.gpupixel;

public class FaceDetector {
    public static FaceDetector create() {
        return new FaceDetector();
    }

    public float[] detect(byte[] data, int width, int height, int stride, int format, int frameType) {
        return new float[0];
    }

    public void destroy() {
    }
}
