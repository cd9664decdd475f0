// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetectorOptions (face-detection is not served).
package com.google.mlkit.vision.face;

import java.util.concurrent.Executor;

public final class FaceDetectorOptions {
    public final float minFaceSize;
    public final Executor executor;

    private FaceDetectorOptions(float minFaceSize, Executor executor) {
        this.minFaceSize = minFaceSize;
        this.executor = executor;
    }

    /**
     * Only minFaceSize and executor; ML Kit's builder also sets landmark, contour, classification
     * and performance modes.
     */
    public static final class Builder {
        private float minFaceSize = 0.1f;
        private Executor executor;

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public Builder setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(minFaceSize, executor);
        }
    }
}
