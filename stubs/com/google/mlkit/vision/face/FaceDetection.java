// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetection (face-detection is not served and
// no served package detects faces): a plain stand-in whose detector answers every image with
// MlKitException UNAVAILABLE, as ML Kit does while its face model is not on the device.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public final class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector() {
            @Override
            public Task<List<Face>> process(InputImage image) {
                return Tasks.forException(new MlKitException("Waiting for the face detection model to be downloaded.", MlKitException.UNAVAILABLE));
            }

            @Override
            public void close() {
            }
        };
    }
}
