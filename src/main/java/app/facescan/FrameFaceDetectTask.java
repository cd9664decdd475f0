/*
 * Runs ML Kit face detection on one camera frame and replies with the largest face's position,
 * width and head angles, or with null when no face is found. The separate planes are packed into
 * an NV21 buffer, detection blocks the thread for at most two seconds, and coordinates are divided
 * by the frame size as seen after rotation. The detector is cached on the shared recorder, and
 * every reply, success or error, is posted to the main handler.
 */
package app.facescan;

import kotlin.collections.MapsKt;

import app.beauty.ErrorReplyTask;
import io.flutter.plugin.common.MethodChannel.Result;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.tasks.Tasks;

import kotlin.Pair;

import android.os.Handler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class FrameFaceDetectTask implements Runnable {
    public final Result callback;
    public final int height;
    public final FaceScanEncoderPlugin recorder;
    public final int rotation;
    public final byte[] uPlane;
    public final int uvPixelStride;
    public final int uvRowStride;
    public final byte[] vPlane;
    public final int width;
    public final byte[] yPlane;
    public final int yRowStride;

    public FrameFaceDetectTask(FaceScanEncoderPlugin recorder, byte[] yPlane, byte[] uPlane, byte[] vPlane, int width, int height, int yRowStride, int uvRowStride, int uvPixelStride, int rotation, Result resultCallback) {
        this.recorder = recorder;
        this.yPlane = yPlane;
        this.uPlane = uPlane;
        this.vPlane = vPlane;
        this.width = width;
        this.height = height;
        this.yRowStride = yRowStride;
        this.uvRowStride = uvRowStride;
        this.uvPixelStride = uvPixelStride;
        this.rotation = rotation;
        this.callback = resultCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FaceScanEncoderPlugin recorder = this.recorder;
        Handler handler = recorder.mainHandler;
        byte[] yBytes = this.yPlane;
        byte[] uBytes = this.uPlane;
        byte[] vBytes = this.vPlane;
        int frameWidth = this.width;
        int frameHeight = this.height;
        int yStride = this.yRowStride;
        int rowStride = this.uvRowStride;
        int pixelStride = this.uvPixelStride;
        int frameRotation = this.rotation;
        Result resultCallback = this.callback;
        int pixelCount = frameWidth * frameHeight;
        int tripleCount = pixelCount * 3;
        try {
            // NV21 needs width*height luma bytes plus half as many chroma bytes: 640×480 gives
            // 307,200 + 153,600 = 460,800.
            int bufferSize = tripleCount / 2;
            byte[] frameBytes = new byte[bufferSize];
            int outOffset = 0;
            // Copy the Y rows, then interleave V and U samples after them.
            for (int row = 0; row < frameHeight; row++) {
                // Source rows may be padded, so each row starts at row*yRowStride but only
                // frameWidth bytes are taken, which keeps the output rows densely packed.
                int inOffset = row * yStride;
                int min = Math.min(frameWidth, yBytes.length - inOffset);
                // When the source runs out, the rest of the buffer keeps its zeros rather than
                // reading past the array.
                if (min <= 0) {
                    break;
                }
                System.arraycopy(yBytes, inOffset, frameBytes, outOffset, min);
                outOffset += frameWidth;
            }
            int chromaRows = frameHeight / 2;
            int chromaCols = frameWidth / 2;
            // Chroma starts right after the Y block; for 640×480 that is 240 rows of 320 V/U pairs
            // beginning at index 307,200.
            int writeIndex = pixelCount;
            for (int row = 0; row < chromaRows; row++) {
                for (int col = 0; col < chromaCols; col++) {
                    // One index reads both U and V, so both planes must share their row and pixel
                    // strides; a break here ends only the current row, and the next row is still
                    // tried.
                    int sourceIndex = (col * pixelStride) + (row * rowStride);
                    if (sourceIndex >= vBytes.length || sourceIndex >= uBytes.length) {
                        break;
                    }
                    int nextIndex = writeIndex + 1;
                    if (nextIndex >= bufferSize) {
                        break;
                    }
                    frameBytes[writeIndex] = vBytes[sourceIndex];
                    writeIndex += 2;
                    frameBytes[nextIndex] = uBytes[sourceIndex];
                }
            }
            InputImage image = InputImage.fromByteArray(frameBytes, frameWidth, frameHeight, frameRotation, InputImage.IMAGE_FORMAT_NV21);
            // The detector is created on first use and reused until CleanupTask mode 0 clears it.
            FaceDetector detector = recorder.faceDetector;
            if (detector == null) {
                // A minimum face size of 0.15 ignores faces narrower than that fraction of the
                // image width.
                detector = FaceDetection.getClient(new FaceDetectorOptions.Builder().setMinFaceSize(0.15f).build());
                recorder.faceDetector = detector;
            }
            // Blocks for up to 2 seconds; a timeout or a failed detection throws and ends in the
            // error reply below.
            List faces = Tasks.await(detector.process(image), 2L, TimeUnit.SECONDS);
            // At 90 or 270 degrees the boxes are in the rotated image, so width and height swap: a
            // 640×480 frame at 90 divides x by 480 and y by 640.
            boolean upright = frameRotation % 180 == 0;
            float scaleX = upright ? frameWidth : frameHeight;
            float scaleY = upright ? frameHeight : frameWidth;
            Intrinsics.checkNotNull(faces);
            Iterator it = faces.iterator();
            Object best;
            if (!it.hasNext()) {
                best = null;
            } else {
                best = it.next();
                if (it.hasNext()) {
                    Face detectedFace = (Face) best;
                    int area = detectedFace.getBoundingBox().width() * detectedFace.getBoundingBox().height();
                    do {
                        Object candidate = it.next();
                        Face candidateFace = (Face) candidate;
                        int candidateArea = candidateFace.getBoundingBox().width() * candidateFace.getBoundingBox().height();
                        // The strict comparison keeps the earlier face when two boxes have the
                        // same area.
                        if (area < candidateArea) {
                            area = candidateArea;
                            best = candidate;
                        }
                    } while (it.hasNext());
                }
            }
            Face largestFace = (Face) best;
            // cx and cy are the box centre and w its width, as fractions of the rotated frame; yaw
            // and pitch are the head's Y and X Euler angles, and faces counts every detection.
            handler.post(new MapResultTask(resultCallback, largestFace == null ? null : MapsKt.mapOf(new Pair("cx", Double.valueOf(largestFace.getBoundingBox().exactCenterX() / scaleX)), new Pair("cy", Double.valueOf(largestFace.getBoundingBox().exactCenterY() / scaleY)), new Pair("w", Double.valueOf(largestFace.getBoundingBox().width() / scaleX)), new Pair("yaw", Double.valueOf(largestFace.getHeadEulerAngleY())), new Pair("pitch", Double.valueOf(largestFace.getHeadEulerAngleX())), new Pair("faces", Integer.valueOf(faces.size()))), 0));
        } catch (Throwable error) {
            handler.post(new ErrorReplyTask(resultCallback, error, 3));
        }
    }
}
