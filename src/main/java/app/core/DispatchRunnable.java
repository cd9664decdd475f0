package app.core;

import app.capture.CapturePipeline;
import app.capture.CaptureRequest;
import app.common.Failures;
import app.common.LoadCallback;
import app.common.MetadataReader;
import app.common.Threads;
import app.common.TraceSections;
import app.connectivity.ConnectivityCheck;
import app.deferred.DeferredAction;
import app.drag.DragHelper;
import app.emoji.FontMetadataLoader;
import app.endicon.ClearIconDelegate;
import app.endicon.DropdownIconDelegate;
import app.engine.BeautyPipeline;
import app.engine.CallConnection;
import app.engine.CallEvents;
import app.engine.WorkerHost;
import app.font.FontResult;
import app.lifecycle.CacheOwner;
import app.maps.MapBuilder;
import app.metadata.MetadataRepository;
import app.network.CapabilityMapper;
import app.playback.AudioSession;
import app.playback.PlayerSession;
import app.pool.EntryMap;
import app.pool.PoolEntry;
import app.pool.PoolLease;
import app.pool.PoolTask;
import app.queue.QueuedTask;
import app.render.RenderTask;
import app.sheet.SideSheetCallback;
import app.speech.ModelDownloader;
import app.audio.SpeechService;
import app.audio.SupportCallback;
import app.audio.WhisperClient;
import app.session.SpeechModelManager;
import app.stt.SttTurnProcessor;
import app.support.BufferUtils;
import app.tasks.TaskQueue;
import app.timer.TickEmitter;
import app.timer.TickHandler;
import app.tuples.KeyValue;
import app.typeface.TypefaceFactory;
import app.util.CameraCloseTask;
import app.util.CameraController;
import app.util.MeteringSession;
import app.work.WorkFuture;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.Trace;
import android.speech.SpeechRecognizer;
import android.telecom.DisconnectCause;
import android.util.Log;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.pixpark.gpupixel.FaceDetector;
import com.pixpark.gpupixel.GPUPixelFilter;
import com.pixpark.gpupixel.GPUPixelSinkRawData;
import com.pixpark.gpupixel.GPUPixelSource;
import com.pixpark.gpupixel.GPUPixelSourceRawData;

import java.io.File;
import java.nio.MappedByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import renvevex.com.android.IncomingCallRingerService;
import renvevex.com.android.audioturn.WhisperService;

public final class DispatchRunnable implements Runnable {
    public final int action;
    public final Object target;

    public DispatchRunnable(Object obj, int i) {
        this.action = i;
        this.target = obj;
    }

    // Builds the emoji metadata from the fetched font and reports the outcome to the loader's callback.
    private void loadMetadata() {
        // The callback is checked first so a loader whose callback is already gone returns without
        // fetching the font.
        FontMetadataLoader loader = (FontMetadataLoader) this.target;
        synchronized (loader.lock) {
            if (loader.callback == null) {
                return;
            }
        }
        try {
            FontResult font = loader.fetchFontInfo();
            int resultCode = font.resultCode;
            if (resultCode == 2) {
                synchronized (loader.lock) {
                }
            }
            // Any non-zero result code, 2 included, ends here and reaches the callback as
            // onFailed.
            if (resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }
            MetadataRepository repository;
            try {
                // Both trace sections are closed in finally blocks, so a failed typeface build or
                // file map still leaves the nesting balanced.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                FontResult[] fonts = new FontResult[]{font};
                Trace.beginSection(TraceSections.limit("TypefaceCompat.createFromFontInfo"));
                Typeface typeface;
                try {
                    typeface = TypefaceFactory.builder.build(loader.context, fonts, 0);
                } finally {
                    Trace.endSection();
                }
                MappedByteBuffer buffer = BufferUtils.mapFile(loader.context, font.uri);
                // Either part missing is treated as a load failure and goes to onFailed through
                // the catch below.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    repository = new MetadataRepository(typeface, MetadataReader.read(buffer));
                } finally {
                    Trace.endSection();
                }
            } finally {
                Trace.endSection();
            }
            // The callback is read and invoked under the lock, so one cleared concurrently is
            // never called after it was removed.
            synchronized (loader.lock) {
                LoadCallback callback = loader.callback;
                if (callback != null) {
                    callback.onLoaded(repository);
                }
            }
            // cleanUp runs on both the success path and the failure path.
            loader.cleanUp();
        } catch (Throwable th) {
            synchronized (loader.lock) {
                LoadCallback callback = loader.callback;
                if (callback != null) {
                    callback.onFailed(th);
                }
            }
            loader.cleanUp();
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        Object obj = this.target;
        switch (i) {
            case 0:
                LatestImageHolder latestImageHolder = (LatestImageHolder) obj;
                synchronized (latestImageHolder.lock) {
                    // postedImage is cleared first so the cached image is posted for analysis
                    // instead of cached again; cachedImage is cleared before the call so the
                    // holder does not close the very image it is handing over.
                    latestImageHolder.postedImage = null;
                    ImageProxy imageProxy = latestImageHolder.cachedImage;
                    if (imageProxy != null) {
                        latestImageHolder.cachedImage = null;
                        latestImageHolder.onValidImageAvailable(imageProxy);
                    }
                }
                return;
            case 1:
                ((PreviewUseCase) obj).flushSilently();
                return;
            case 2:
                SideSheetCallback sideSheetCallback = (SideSheetCallback) obj;
                sideSheetCallback.animationState = false;
                SideSheetBehavior behavior = (SideSheetBehavior) sideSheetCallback.sideSheetBehavior;
                DragHelper dragHelper = behavior.i;
                // While the drag helper still reports movement, settling goes on through settleTo;
                // otherwise only behavior.h equal to 2 leads to behavior.r.
                if (dragHelper == null || !dragHelper.continueSettling()) {
                    if (behavior.h == 2) {
                        behavior.r(sideSheetCallback.sheet);
                        return;
                    }
                    return;
                }
                sideSheetCallback.settleTo(sideSheetCallback.sheet);
                return;
            case 3:
                TaskQueue taskQueue = (TaskQueue) obj;
                ArrayList pendingTasks = taskQueue.pending;
                // The head task runs before it is removed, and draining stops as soon as a task
                // sets current; the remaining tasks stay queued for a later pass.
                while (!pendingTasks.isEmpty() && taskQueue.current == null) {
                    ((QueuedTask) pendingTasks.get(0)).action.run();
                    pendingTasks.remove(0);
                }
                return;
            case 4:
                ((ClearIconDelegate) obj).animateIcon(true);
                return;
            case 5:
                DropdownIconDelegate dropdownIconDelegate = (DropdownIconDelegate) obj;
                boolean isPopupShowing = dropdownIconDelegate.autoCompleteView.isPopupShowing();
                dropdownIconDelegate.setIconChecked(isPopupShowing);
                dropdownIconDelegate.popupShown = isPopupShowing;
                return;
            case 6:
                ((TextInputLayout) obj).H.requestLayout();
                return;
            case 7:
                CapturePipeline capturePipeline = (CapturePipeline) ((MeteringSession) ((SessionWatcher) obj).session).payload;
                if (capturePipeline != null) {
                    CaptureRequest captureRequest = capturePipeline.currentRequest;
                    Threads.checkMainThread();
                    // A request already aborted or completed keeps its state; only a live one is
                    // marked completed.
                    if (captureRequest.aborted || captureRequest.completed) {
                        return;
                    }
                    captureRequest.completed = true;
                    return;
                }
                return;
            case 8:
                CameraCloseTask closeTask = (CameraCloseTask) obj;
                if (closeTask.camera.state == 4 || closeTask.camera.state == 5) {
                    closeTask.camera.closeCamera(false);
                    return;
                }
                return;
            case 9:
                DeferredAction deferredAction = (DeferredAction) obj;
                if (((CameraController) deferredAction.owner).state == 10) {
                    ((CameraController) deferredAction.owner).tryReopen();
                    return;
                }
                return;
            case 10:
                ((WorkFuture) obj).cancel(true);
                return;
            case 11:
                ((PlayerSession) obj).controller.stop();
                return;
            case 12:
                ((AudioSession) obj).holdCount--;
                return;
            case 13:
                ConnectivityCheck connectivityCheck = (ConnectivityCheck) obj;
                connectivityCheck.result.success(CapabilityMapper.toList(((ConnectivityManager) connectivityCheck.plugin.manager).getNetworkCapabilities(((ConnectivityManager) connectivityCheck.plugin.manager).getActiveNetwork())));
                return;
            case 14:
                MediaPlayer mediaPlayer = (MediaPlayer) obj;
                // reset and release each have their own try, so a failing reset still lets release
                // run; both errors are swallowed.
                try {
                    mediaPlayer.reset();
                } catch (Throwable th) {
                }
                try {
                    mediaPlayer.release();
                    return;
                } catch (Throwable th2) {
                    return;
                }
            case 15:
                BeautyPipeline beautyPipeline = (BeautyPipeline) obj;
                try {
                    // Sinks are detached before the source is destroyed. Every teardown step has
                    // its own try, so one failure is recorded through Failures.capture without
                    // skipping the rest.
                    GPUPixelSource pixelSource = beautyPipeline.source;
                    if (pixelSource != null) {
                        pixelSource.RemoveAllSinks();
                    }
                } catch (Throwable th3) {
                    Failures.capture(th3);
                }
                try {
                    GPUPixelSourceRawData rawSource = beautyPipeline.source;
                    if (rawSource != null) {
                        rawSource.Destroy();
                    }
                } catch (Throwable th4) {
                    Failures.capture(th4);
                }
                try {
                    GPUPixelFilter pixelFilter = beautyPipeline.filter;
                    if (pixelFilter != null) {
                        pixelFilter.Destroy();
                    }
                } catch (Throwable th5) {
                    Failures.capture(th5);
                }
                try {
                    GPUPixelFilter extraPixelFilter = beautyPipeline.extraFilter;
                    if (extraPixelFilter != null) {
                        extraPixelFilter.Destroy();
                    }
                } catch (Throwable th6) {
                    Failures.capture(th6);
                }
                try {
                    GPUPixelSinkRawData pixelSink = beautyPipeline.sink;
                    if (pixelSink != null) {
                        pixelSink.Destroy();
                    }
                } catch (Throwable th7) {
                    Failures.capture(th7);
                }
                try {
                    FaceDetector faceDetector = beautyPipeline.faceDetector;
                    if (faceDetector != null) {
                        faceDetector.destroy();
                        return;
                    }
                    return;
                } catch (Throwable th8) {
                    Failures.capture(th8);
                    return;
                }
            case 16:
                IncomingCallRingerService incomingCallRingerService = (IncomingCallRingerService) obj;
                String tag = IncomingCallRingerService.TAG;
                Log.i("IncomingCallRinger", "Safety timeout reached; stopping ringer.");
                incomingCallRingerService.stopRinger();
                return;
            case 17:
                CallConnection callConnection = (CallConnection) obj;
                String callId = callConnection.callId;
                Log.w("PeppyConnection", "orphan timer fired callId=" + callId + " — force disconnecting");
                CallEvents callEvents = CallEvents.INSTANCE;
                // The timeout event is emitted before the disconnect so listeners see the call id
                // while the connection still exists. DisconnectCause code 5 is MISSED.
                CallEvents.emit("telecomRingTimeout", MapBuilder.of(new KeyValue("callId", callId)), null);
                callConnection.disconnectWith(new DisconnectCause(5));
                return;
            case 18:
                ((HandlerThread) ((WorkerHost) obj).thread).quitSafely();
                return;
            case 19:
                loadMetadata();
                return;
            case 20:
                SpeechService recognizerSetup = (SpeechService) obj;
                SpeechRecognizer recognizer;
                // When the on-device recognizer cannot be created, the failure is only logged and
                // no support check is made.
                try {
                    recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(recognizerSetup.context);
                } catch (Throwable th9) {
                    Log.w("AUDIOTURN", "[STT][android] cannot create on-device recognizer: " + th9.getMessage());
                    return;
                }
                recognizer.checkRecognitionSupport(SpeechService.buildIntent("en-IN"), Runnable::run, new SupportCallback(recognizerSetup, recognizer));
                return;
            case 21:
                SttTurnProcessor speechSession = (SttTurnProcessor) obj;
                WhisperClient recognizerClient = speechSession.client;
                if (recognizerClient != null) {
                    try {
                        Messenger messenger = recognizerClient.serviceMessenger;
                        if (messenger != null) {
                            // Message code 2 goes out before disconnecting; a send failure is
                            // recorded, and the disconnect still happens.
                            messenger.send(Message.obtain(null, 2));
                        }
                    } catch (Throwable th10) {
                        Failures.capture(th10);
                    }
                    recognizerClient.unbind();
                }
                ConcurrentHashMap handles = speechSession.mlKitEngine.handles;
                // Each handle is closed on its own, so one failing close does not stop the others;
                // the map is cleared only after every close has been tried.
                for (SpeechModelManager modelHandle : (Collection<SpeechModelManager>) handles.values()) {
                    try {
                        modelHandle.close();
                    } catch (Throwable th11) {
                        Failures.capture(th11);
                    }
                }
                handles.clear();
                return;
            case 22:
                ModelDownloader downloader = (ModelDownloader) obj;
                try {
                    downloader.download();
                } catch (Throwable th12) {
                    try {
                        // The partial file size is shown in whole megabytes by integer division,
                        // e.g. 3,670,016 bytes shows as 3 MB. The running flag is cleared even if
                        // this logging itself throws.
                        Log.w("AUDIOTURN", "[STT][whisper-download] stopped at " + (new File(downloader.directory, downloader.model.name + ".part").length() / 1048576) + " MB, will resume later: " + th12.getMessage());
                    } catch (Throwable th13) {
                        downloader.running.set(false);
                        throw th13;
                    }
                }
                downloader.running.set(false);
                return;
            case 23:
                WhisperService whisperService = (WhisperService) obj;
                whisperService.freeAllContexts();
                return;
            case 24:
                ((PoolLease) obj).close();
                return;
            case 25:
                PoolTask poolTask = (PoolTask) obj;
                // done is set before finish runs, so work done inside finish already sees the task
                // as done.
                poolTask.done = true;
                poolTask.finish();
                return;
            case 26:
                // A null cache is skipped; otherwise every entry is evicted and the map itself is
                // left in place.
                AbstractMap bagCache = (EntryMap) ((ResourceBag) obj).cache;
                if (bagCache != null) {
                    for (PoolEntry poolEntry : (Collection<PoolEntry>) bagCache.values()) {
                        poolEntry.evict();
                    }
                }
                return;
            case 27:
                TickEmitter tickEmitter = (TickEmitter) obj;
                tickEmitter.emit("tick", new TickHandler(tickEmitter, 1));
                return;
            case 28:
                RenderTask renderTask = (RenderTask) obj;
                // done is set before finish, in the same order as the pool task above.
                renderTask.done = true;
                renderTask.finish();
                return;
            default:
                AbstractMap ownerCache = (EntryMap) ((CacheOwner) obj).cache;
                if (ownerCache != null) {
                    for (PoolEntry ownerEntry : (Collection<PoolEntry>) ownerCache.values()) {
                        ownerEntry.evict();
                    }
                }
                return;
        }
    }
}
