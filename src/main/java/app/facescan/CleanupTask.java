/*
 * Tears down recorder resources on whichever thread runs it: mode 0 closes only the face detector,
 * and any other mode calls the recorder's release().
 */
package app.facescan;

import com.google.mlkit.vision.face.FaceDetector;

public final class CleanupTask implements Runnable {
    public final int mode;
    public final FaceScanEncoderPlugin recorder;

    public CleanupTask(FaceScanEncoderPlugin faceScanEncoderPlugin, int mode) {
        this.mode = mode;
        this.recorder = faceScanEncoderPlugin;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                FaceDetector detector = this.recorder.faceDetector;
                if (detector != null) {
                    detector.close();
                }
                // Clearing the field makes the next FrameFaceDetectTask build a fresh detector
                // instead of reusing a closed one.
                this.recorder.faceDetector = null;
                return;
            default:
                this.recorder.release();
                return;
        }
    }
}
