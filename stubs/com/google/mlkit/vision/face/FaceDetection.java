// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetection (face-detection is not served):
// its detectors find faces with OpenCV's cascade classifier (org.openpnp:opencv, whose jar holds
// the native library, with the frontal-face cascade of Debian's opencv-data) in the image turned
// upright as ML Kit does, on the options' executor or a background thread. Faces narrower than
// minFaceSize of the image's width are left out; boxes are in the upright image. A cascade measures
// no head angles: they stay 0.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.UprightLuma;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;
import org.opencv.objdetect.CascadeClassifier;

public final class FaceDetection {
    static final String CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";
    private static final Executor DETECTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "face-detection");
        thread.setDaemon(true);
        return thread;
    });

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        nu.pattern.OpenCV.loadLocally();
        CascadeClassifier cascade = new CascadeClassifier(CASCADE);
        return new FaceDetector() {
            @Override
            public Task<List<Face>> process(InputImage image) {
                return Tasks.call(options.executor != null ? options.executor : DETECTOR, () -> detect(cascade, options, new UprightLuma(image)));
            }

            @Override
            public void close() {
            }
        };
    }

    static List<Face> detect(CascadeClassifier cascade, FaceDetectorOptions options, UprightLuma image) {
        Mat grey = new Mat(image.height, image.width, CvType.CV_8UC1);
        grey.put(0, 0, image.pixels);
        MatOfRect found = new MatOfRect();
        int min = Math.round(options.minFaceSize * image.width);
        synchronized (cascade) {
            cascade.detectMultiScale(grey, found, 1.1, 3, 0, new Size(min, min), new Size());
        }
        List<Face> faces = new ArrayList<>();
        for (org.opencv.core.Rect r : found.toArray()) {
            faces.add(new Face(new Rect(r.x, r.y, r.x + r.width, r.y + r.height)));
        }
        grey.release();
        found.release();
        return faces;
    }
}
