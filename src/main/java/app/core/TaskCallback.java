/*
 * Reacts to a session setup result in a way chosen by a kind code and the matching target. It
 * rebuilds a still-capture pipeline, reapplies a preview config, fans the result out to listeners,
 * resets a stream owner, or refreshes a metering session. Only the fan-out case forwards the
 * SessionSetup argument; the other cases read their state from the target.
 */
package app.core;

import app.async.PendingFuture;
import app.capture.CaptureRequest;
import app.capture.PictureManager;
import app.common.Threads;
import app.media.StreamOwner;
import app.support.FutureAdapter;
import app.util.CameraController;
import app.util.CameraTask;
import app.util.MeteringConfig;
import app.util.MeteringSession;
import app.util.SessionUpdateTask;
import app.worker.CaptureSettings;
import app.worker.ListenerGroup;
import app.worker.PreviewSettings;
import app.worker.ResultListener;
import app.worker.SessionSetup;
import app.worker.StreamKind;
import app.worker.StreamSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public final class TaskCallback implements ResultListener {
    public final int kind;
    public final Object target;

    public TaskCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // app.worker.ResultListener
    public final void onResult(SessionSetup sessionSetup) {
        switch (this.kind) {
            case 0:
                CaptureUseCase captureUseCase = (CaptureUseCase) this.target;
                // Nothing is rebuilt while the use case is not bound to a camera.
                if (captureUseCase.getCamera() != null) {
                    PictureManager pictureManager = captureUseCase.pictureManager;
                    // getClass only forces a NullPointerException if the reference is null.
                    pictureManager.getClass();
                    // Picture manager state is changed on the main thread only. The manager is
                    // paused before the in-flight request is aborted, and it stays paused until
                    // the new session config is installed; issueNext then resumes it.
                    Threads.checkMainThread();
                    pictureManager.paused = true;
                    CaptureRequest captureRequest = pictureManager.currentRequest;
                    if (captureRequest != null) {
                        Threads.checkMainThread();
                        // A request whose future is already done is left as is. Otherwise it is
                        // marked aborted, its capture future is cancelled and its callback fails
                        // with code 3. Its result is completed with null and its take request is
                        // handed back for retry.
                        if (!captureRequest.completer.future.isDone()) {
                            CaptureException captureException = new CaptureException(3, "The request is aborted silently and retried.", null);
                            Threads.checkMainThread();
                            captureRequest.aborted = true;
                            PendingFuture captureFuture = captureRequest.captureFuture;
                            Objects.requireNonNull(captureFuture);
                            captureFuture.cancel(true);
                            captureRequest.callback.onFailure(captureException);
                            captureRequest.resultCompleter.set(null);
                            captureRequest.retryControl.retry(captureRequest.takeRequest);
                        }
                    }
                    captureUseCase.clearPipeline(true);
                    String cameraId = captureUseCase.getCameraId();
                    CaptureSettings captureSettings = (CaptureSettings) captureUseCase.currentConfig;
                    StreamSettings streamSettings = captureUseCase.attachedStreamSpec;
                    streamSettings.getClass();
                    // The old pipeline is cleared first. A new one is then built from the camera
                    // id, current config and attached stream spec, and its built session config
                    // becomes the use case's single-entry unmodifiable list.
                    captureUseCase.sessionBuilder = captureUseCase.createPipeline(cameraId, captureSettings, streamSettings);
                    Object built = captureUseCase.sessionBuilder.build();
                    ArrayList arrayList = new ArrayList(1);
                    Objects.requireNonNull(built);
                    arrayList.add(built);
                    captureUseCase.updateSessionConfig(Collections.unmodifiableList(arrayList));
                    captureUseCase.flushSilently();
                    PictureManager resumedManager = captureUseCase.pictureManager;
                    Threads.checkMainThread();
                    resumedManager.paused = false;
                    resumedManager.issueNext();
                    return;
                }
                return;
            case 1:
                PreviewUseCase previewUseCase = (PreviewUseCase) this.target;
                if (previewUseCase.getCamera() != null) {
                    // Reapplies the current preview config against the stream spec that is already
                    // attached, then flushes; this runs only when a camera is bound.
                    previewUseCase.applyConfig((PreviewSettings) previewUseCase.currentConfig, previewUseCase.attachedStreamSpec);
                    previewUseCase.flushSilently();
                    return;
                }
                return;
            case 2:
                ArrayList listeners = ((ListenerGroup) this.target).listeners;
                // The size is read once, so listeners appended during dispatch are not called in
                // this pass.
                int size = listeners.size();
                int i = 0;
                while (i < size) {
                    Object listener = listeners.get(i);
                    i++;
                    ((ResultListener) listener).onResult(sessionSetup);
                }
                return;
            case 3:
                ((StreamOwner) this.target).onSessionReset();
                return;
            // Any kind other than 0 to 3 lands here.
            default:
                MeteringSession meteringSession = (MeteringSession) this.target;
                // The metering session config is rebuilt even when no callback is set.
                meteringSession.sessionConfig = meteringSession.createSessionConfig();
                CameraTask cameraTask = (CameraTask) meteringSession.callback;
                if (cameraTask != null) {
                    CameraController cameraController = cameraTask.camera;
                    boolean attached = true;
                    try {
                        // Blocks the calling thread on the future from CameraTask code 4 until it
                        // yields the attached flag. Interruption or a failed future becomes a
                        // RuntimeException.
                        attached = ((Boolean) FutureAdapter.getFuture(new CameraTask(cameraController, 4)).delegate.get()).booleanValue();
                    } catch (InterruptedException | ExecutionException e) {
                        throw new RuntimeException("Unable to check if MeteringRepeating is attached.", e);
                    }
                    if (attached) {
                        MeteringSession cameraSession = cameraController.meteringSession;
                        SessionSetup meteringSetup = (SessionSetup) cameraSession.sessionConfig;
                        MeteringConfig meteringConfig = (MeteringConfig) cameraSession.useCaseConfig;
                        String sessionName = CameraController.sessionName(cameraSession);
                        // When attached, an update for the METERING_REPEATING stream is posted to
                        // the controller's executor instead of running inline. It uses the config,
                        // use case config and name of the controller's own metering session.
                        cameraController.executor.execute(new SessionUpdateTask(cameraController, sessionName, meteringSetup, meteringConfig, null, Collections.singletonList(StreamKind.METERING_REPEATING), 2));
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
