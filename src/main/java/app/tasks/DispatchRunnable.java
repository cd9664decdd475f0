/*
 * Bundles a task number with two untyped arguments so that many unrelated small jobs can be handed
 * to an executor or handler as one Runnable. When run() is called it switches on the number, casts
 * both arguments to the types that branch expects, and performs one action. The branches span
 * network type detection, player state updates, media metrics reporting, camera and capture
 * bookkeeping, an audio recording loop, and messages sent to Flutter event sinks and channels. The
 * object keeps no state between runs beyond its three final fields, so the same instance can be
 * run again with the same effect.
 */
package app.tasks;

import app.analytics.Collector;
import app.analytics.EventBody;
import app.analytics.Reporter;
import app.async.Completer;
import app.cache.Registry;
import app.callback.Callback;
import app.camera.CameraException;
import app.camera.CameraManagerWrapper;
import app.capture.CaptureResult;
import app.capture.CaptureSession;
import app.capture.PendingRequest;
import app.capture.SessionCallback;
import app.capture.UseCaseManager;
import app.channel.MessageChannel;
import app.common.InstanceManager;
import app.common.UpdateRequest;
import app.core.CameraEntry;
import app.core.CameraError;
import app.core.ControllerRef;
import app.core.RecordingSession;
import app.data.Slot;
import app.encoder.Sink;
import app.events.StreamHandler;
import app.handler.HandlerHolder;
import app.holder.Wrapper;
import app.io.Loader;
import app.js.ChannelManager;
import app.js.JsChannel;
import app.pii.ResultMapper;
import app.media.Controller;
import app.media.Request;
import app.media.SessionHolder;
import app.notify.Notifier;
import app.pipeline.Pipeline;
import app.player.MediaPeriodHolder;
import app.player.PlayerImpl;
import app.player.PlayerState;
import app.player.PlaylistTimeline;
import app.player.PositionUpdate;
import app.player.SyncLock;
import app.player.Transform;
import app.playlist.Source;
import app.plugin.BinaryMessenger;
import app.plugin.EventSinkWrapper;
import app.plugin.MessageCodec;
import platform.ReceiverAdapter;
import app.record.AudioConfig;
import app.record.AudioRecorder;
import app.record.RecordEvent;
import app.reply.ReplyCallback;
import app.result.TaskResult;
import app.source.MediaPeriodId;
import app.state.ValueBox;
import app.stream.StreamHolder;
import app.tasks.TaskFuture;
import app.text.TypefaceHolder;
import app.timeline.Period;
import app.timeline.Timeline;
import app.tuple.Pair2;
import app.ui.Item;
import app.ui.PostedAction;
import app.ui.ViewState;
import app.util.Assertions;
import app.util.MainThreadHandler;
import app.util.NetworkMonitor;
import app.util.PhoneStateCallback;
import app.util.Platform;
import app.util.ValueUpdate;
import app.worker.TaskEvent;
import app.worker.TaskSink;
import app.worker.UseCaseState;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageWriter;
import android.media.MediaFormat;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs one of several small tasks, selected by taskId, on two captured arguments. */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(); any value outside 0 to 28 falls to the default branch, which
     * expects a Slot and a RecordEvent.
     */
    public final int taskId;
    /**
     * Untyped on purpose: each branch casts it to its own type, so pairing a task number with the
     * wrong argument types fails with ClassCastException at run time, not at construction.
     */
    public final Object first;
    public final Object second;

    /**
     * Only stores the references; no argument is checked or cast until run().
     */
    public DispatchRunnable(int taskId, Object first, Object second) {
        this.taskId = taskId;
        this.first = first;
        this.second = second;
    }

    /**
     * Branches share nothing with each other, and each performs its work synchronously on the
     * calling thread; where a branch posts further work it is noted at that step.
     */
    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                TaskFuture future = (TaskFuture) this.first;
                CallRingerController controller = (CallRingerController) this.second;
                try {
                    // future.get() blocks the calling thread until the task completes, so this
                    // branch must not run on a thread that the future itself needs.
                    TaskCallbacks.onSuccess((TaskResult) future.get(), controller);
                } catch (InterruptedException | ExecutionException e) {
                    // Both interruption and a failed computation go to the same failure callback
                    // with the raw exception.
                    TaskCallbacks.onFailure(e, controller);
                }

                break;
            }
            case 1: {
                ValueBox updater = (ValueBox) this.first;
                // The transformed value is written back into the box before posting, so the box
                // holds the new value even when nothing is posted below.
                Object newValue = updater.value = ((Transform) this.second).apply(updater.value);
                ValueUpdate msg = new ValueUpdate(updater, newValue, 1);
                MainThreadHandler mainThreadHandler = (MainThreadHandler) updater.owner;
                // Posting is skipped when the handler's looper thread has died; the update then
                // stays only in the box.
                if (mainThreadHandler.handler.getLooper().getThread().isAlive()) {
                    mainThreadHandler.post(msg);
                }

                break;
            }
            case 2: {
                NetworkMonitor networkMonitor = (NetworkMonitor) this.first;
                Context context = (Context) this.second;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                // The receiver wraps the monitor with tag 2 and listens only for connectivity
                // change broadcasts; the registration is never undone in this branch.
                context.registerReceiver(new ReceiverAdapter(networkMonitor, 2), intentFilter);

                break;
            }
            case 3: {
                ReceiverAdapter adapter = (ReceiverAdapter) this.first;
                Context context = (Context) this.second;
                NetworkMonitor nm = (NetworkMonitor) adapter.target;
                // Map the active connection to a network type code; 0 when it cannot be determined.
                int networkType = 0;
                // A null service, or a SecurityException from getActiveNetworkInfo, leaves
                // networkType at 0.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                if (connectivityManager != null) {
                    NetworkInfo activeNetworkInfo = null;
                    boolean infoAvailable = false;
                    try {
                        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        infoAvailable = true;
                    } catch (SecurityException unused) {
                        // without permission the type stays 0
                    }

                    if (infoAvailable) {
                        // Null or disconnected network info maps to 1; a connected network maps by
                        // its type and, for types 0, 4 and 5, by its subtype.
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                            int i = activeNetworkInfo.getType();
                            // Example: type 0 with subtype 13 gives 5, subtype 2 gives 3, subtype
                            // 18 gives 2, and an unlisted subtype such as 19 gives 6.
                            if (i == 0 || i == 4 || i == 5) {
                                switch (activeNetworkInfo.getSubtype()) {
                                    case 1:
                                    case 2:
                                        networkType = 3;
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 14:
                                    case 15:
                                    case 17:
                                        networkType = 4;
                                        break;
                                    case 13:
                                        networkType = 5;
                                        break;
                                    case 18:
                                        networkType = 2;
                                        break;
                                    case 20:
                                        // Subtype 20 maps to 9 only on API 29 or later; on older
                                        // releases the value stays 0.
                                        if (Build.VERSION.SDK_INT >= 29) {
                                            networkType = 9;
                                        }
                                        break;
                                    default:
                                        networkType = 6;
                                        break;
                                }
                            } else {
                                // Outside the mobile types, type 1 maps to 2, type 6 to 5, type 9
                                // to 7, and any other type to 8.
                                if (i == 1) {
                                    networkType = 2;
                                } else {
                                    if (i != 6) {
                                        if (i == 9) {
                                            networkType = 7;
                                        } else {
                                            networkType = 8;
                                        }
                                    } else {
                                        networkType = 5;
                                    }
                                }
                            }
                        } else {
                            networkType = 1;
                        }
                    }
                }
                // On API 31 and later a result of 5 is not stored here: a telephony callback built
                // around the monitor is registered with the monitor's executor and then
                // unregistered right away.
                if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                        telephonyManager.getClass();
                        PhoneStateCallback callBack = new PhoneStateCallback(nm);
                        telephonyManager.registerTelephonyCallback((Executor) nm.executor, callBack);
                        telephonyManager.unregisterTelephonyCallback(callBack);
                    } catch (RuntimeException unused) {
                        // Only if that registration throws a RuntimeException is 5 stored
                        // directly; otherwise setNetworkType is not called on this path.
                        nm.setNetworkType(5);
                    }
                } else {
                    // All other results, and any result on releases before API 31, are stored
                    // directly.
                    nm.setNetworkType(networkType);
                }

                break;
            }
            case 4: {
                String name = (String) this.first;
                Callback callback = (Callback) this.second;
                HashMap entries = Registry.entries;
                try {
                    // Any exception from loading goes to onFailure; an IllegalStateException from
                    // releasing the loaded entry is swallowed.
                    Loader entry = Loader.load(name);
                    try {
                        entry.release();
                    } catch (IllegalStateException unused) {
                        // ignored
                    }
                    // onSuccess runs inside the outer try, so an exception thrown by the callback
                    // itself is also reported through onFailure.
                    callback.onSuccess(null);
                } catch (Exception e) {
                    callback.onFailure(e);
                }

                break;
            }
            case 5:
                ((StreamHandler) this.first).sink.success((String) this.second);

                break;
            case 6: {
                Intent intent = (Intent) this.first;
                CountDownLatch countDownLatch = (CountDownLatch) this.second;
                // Hands the broadcast intent and the latch to the background messaging service's
                // static handler.
                FlutterFirebaseMessagingBackgroundService.M.q(intent, countDownLatch);

                break;
            }
            case 7: {
                PlayerState playerState = (PlayerState) this.first;
                UpdateRequest request = (UpdateRequest) this.second;
                // Updates are counted down by their delta. Example: with 2 pending operations, a
                // request with delta 1 leaves 1 and nothing is applied; the next one reaches 0 and
                // applies.
                int remaining = playerState.pendingOperations -= request.delta;
                // A requested position is remembered even when the count has not yet reached zero,
                // and it marks a pending reset for the update that eventually applies.
                if (request.hasPosition) {
                    playerState.pendingPosition = request.positionMs;
                    playerState.pendingReset = true;
                }
                if (remaining == 0) {
                    Timeline newTimeline = ((PositionUpdate) request.request).timeline;
                    long newPositionUs;
                    boolean positionDiscontinuity;
                    // Moving from a non-empty to an empty timeline clears the current window index
                    // to -1 and the position to 0.
                    if (!playerState.playbackInfo.timeline.isEmpty() && newTimeline.isEmpty()) {
                        playerState.currentWindowIndex = -1;
                        playerState.currentPositionMs = 0L;
                    }
                    if (!newTimeline.isEmpty()) {
                        List timelines = Arrays.asList(((PlaylistTimeline) newTimeline).windows);
                        // Each playlist window is assigned to the media period holder at the same
                        // index, so both lists must be the same length.
                        Assertions.checkArgument(timelines.size() == playerState.mediaPeriodHolders.size());
                        for (int i = 0; i < timelines.size(); i = i + 1) {
                            ((MediaPeriodHolder) playerState.mediaPeriodHolders.get(i)).timeline = (Timeline) timelines.get(i);
                        }
                    }

                    boolean hadPendingReset = playerState.pendingReset;
                    // Stays at this initial constant unless a position discontinuity is found
                    // below.
                    long oldMaskingPositionMs = -9223372036854775807L;

                    if (hadPendingReset) {
                        // A discontinuity exists only under a pending reset, and only when the
                        // period id or the start position differs from the current playback info.
                        if (!((PositionUpdate) request.request).periodId.equals(playerState.playbackInfo.periodId) || ((PositionUpdate) request.request).startPositionUs != playerState.playbackInfo.positionUs) {
                            positionDiscontinuity = true;
                        } else {
                            positionDiscontinuity = false;
                        }
                        if (positionDiscontinuity) {
                            // For a non-empty timeline and a non-ad period, the period's offset in
                            // its window is added. Example: start 500 plus a window offset of 1000
                            // gives 1500.
                            if (!newTimeline.isEmpty() && !((PositionUpdate) request.request).periodId.isAd()) {
                                MediaPeriodId periodId = ((PositionUpdate) request.request).periodId;
                                long startPositionUs = ((PositionUpdate) request.request).startPositionUs;
                                Period period = playerState.period;
                                newTimeline.getPeriodByUid(periodId.periodUid, period);
                                newPositionUs = startPositionUs + period.positionInWindowUs;
                            } else {
                                newPositionUs = ((PositionUpdate) request.request).startPositionUs;
                            }
                            oldMaskingPositionMs = newPositionUs;
                        }
                    } else {
                        positionDiscontinuity = false;
                    }
                    // The reset flag is cleared before the update is applied, so the next batch
                    // starts without it.
                    playerState.pendingReset = false;
                    playerState.updatePlaybackInfo((PositionUpdate) request.request, 1, positionDiscontinuity, playerState.pendingPosition, oldMaskingPositionMs, -1);
                }
                break;
            }
            case 8: {
                JobService jobService = (JobInfoSchedulerService) this.first;
                JobParameters jobParameters = (JobParameters) this.second;
                int intExtra = JobInfoSchedulerService.a;
                // Passing false tells the system not to reschedule this job.
                jobService.jobFinished(jobParameters, false);

                break;
            }
            case 9: {
                Reporter reporter = (Reporter) this.first;
                TrackChangeEvent trackChangeEvent = (TrackChangeEvent) this.second;
                // Branches 9 to 13 each forward one media metrics event to the reporter's metrics
                // manager without changing it.
                reporter.metricsManager.reportTrackChangeEvent(trackChangeEvent);

                break;
            }
            case 10: {
                Reporter reporter = (Reporter) this.first;
                NetworkEvent networkEvent = (NetworkEvent) this.second;
                reporter.metricsManager.reportNetworkEvent(networkEvent);

                break;
            }
            case 11: {
                Reporter reporter = (Reporter) this.first;
                PlaybackErrorEvent playbackErrorEvent = (PlaybackErrorEvent) this.second;
                reporter.metricsManager.reportPlaybackErrorEvent(playbackErrorEvent);

                break;
            }
            case 12: {
                Reporter reporter = (Reporter) this.first;
                reporter.metricsManager.reportPlaybackMetrics((PlaybackMetrics) this.second);

                break;
            }
            case 13: {
                Reporter reporter = (Reporter) this.first;
                reporter.metricsManager.reportPlaybackStateEvent((PlaybackStateEvent) this.second);

                break;
            }
            case 14: {
                HandlerHolder handlerHolder = (HandlerHolder) this.first;
                SyncLock lock = (SyncLock) this.second;
                // Waits until the current holder of the lock has released it.
                synchronized (lock) {
                }
                PlayerImpl player = handlerHolder.player;
                String description = Platform.description;
                Collector collector = player.owner.analyticsCollector;
                // The event is stamped with the analytics collector's current period id from its
                // period queue.
                collector.send(collector.createEventTime((MediaPeriodId) collector.periodQueue.currentPeriodId), 1013, new EventBody(22));
                break;
            }
            case 15: {
                Wrapper wrapper = (Wrapper) this.first;
                Item item = (Item) this.second;
                HandlerHolder holderX = ((ViewState) wrapper.owner).listenerHandler;
                Handler handler = holderX.handler;
                // If the listener handler is null the item is dropped without being posted.
                if (handler != null) {
                    handler.post(new PostedAction(holderX, item, 9));
                }

                break;
            }
            case 16: {
                Controller controller = (Controller) this.first;
                Request request = (Request) this.second;
                Wrapper wrapper = controller.helper;
                Uri uri = request.uri;
                // The uri must already be present in the session's sources map, because the
                // looked-up source is used without a null check.
                Source source = (Source) ((SessionHolder) wrapper.owner).session.sources.get(uri);
                source.setActive(true);
                break;
            }
            case 17: {
                Source source = (Source) this.first;
                Uri uri = (Uri) this.second;
                // The pending flag is cleared before the load starts.
                source.pendingLoad = false;
                source.load(uri);
                break;
            }
            case 18: {
                SessionCallback session = (SessionCallback) this.first;
                TotalCaptureResult result = (TotalCaptureResult) this.second;
                // Matching requests are gathered in a separate set and removed after the loop,
                // because removing from a HashSet while iterating over it outside the iterator
                // throws ConcurrentModificationException.
                HashSet set = new HashSet();
                HashSet pending = (HashSet) session.pending;
                Iterator iterator = pending.iterator();
                while (iterator.hasNext()) {
                    PendingRequest request = (PendingRequest) iterator.next();
                    if (request.matches(result)) {
                        set.add(request);
                    }
                }
                if (!set.isEmpty()) {
                    pending.removeAll(set);
                }
                break;
            }
            case 19: {
                UseCaseManager usm = (UseCaseManager) this.first;
                String useCaseId = (String) this.second;
                usm.log("Use case " + useCaseId + " INACTIVE", null);
                LinkedHashMap useCases = (LinkedHashMap) usm.useCaseRegistry.useCases;
                // An unknown id is ignored. A known one is marked inactive and is removed from the
                // registry only if it is also not attached.
                if (useCases.containsKey(useCaseId)) {
                    UseCaseState ucs = (UseCaseState) useCases.get(useCaseId);
                    ucs.active = false;
                    if (!ucs.attached) {
                        useCases.remove(useCaseId);
                    }
                }

                // Runs whether or not the id was found.
                usm.updateState();
                break;
            }
            case 20: {
                TaskSink taskSink = (TaskSink) this.first;
                taskSink.accept((TaskEvent) this.second);
                break;
            }
            case 21: {
                Surface preview = (Surface) this.first;
                SurfaceTexture texture = (SurfaceTexture) this.second;
                preview.release();
                texture.release();
                break;
            }
            case 22:
                ((CaptureSession) this.first).handleResult((CaptureResult) this.second);
                break;
            case 23: {
                ControllerRef presence = (ControllerRef) this.first;
                Completer completer = (Completer) this.second;
                try {
                    String[] cameraIdList = ((CameraManagerWrapper) presence.manager).getCameraIdList();
                    Intrinsics.checkNotNullExpressionValue(cameraIdList, "getCameraIdList(...)");
                    // Each camera id becomes its own entry holding a one-element id list and a
                    // null second argument.
                    ArrayList entries = new ArrayList<>(cameraIdList.length);
                    for (String camId : cameraIdList) {
                        ArrayList ids = CollectionsKt.arrayListOf(new String[]{camId});
                        entries.add(new CameraEntry(ids, null));
                    }
                    Log.d("Camera2PresenceSrc", "[FetchData] Refreshed camera list: " + C7.j_2.y(entries, null, null, null, null, 63));
                    // On both the success and the failure path the presence source is updated
                    // before the completer is settled.
                    presence.update(entries, null);
                    completer.set(entries);
                } catch (CameraException e) {
                    Log.e("Camera2PresenceSrc", "[FetchData] Failed to get camera list for refresh.", e);
                    // The camera exception is wrapped so that the same error object reaches both
                    // the presence update and the completer.
                    CameraError error = new CameraError(e);
                    presence.update(null, error);
                    completer.setException(error);
                }

                break;
            }
            case 24: {
                RecordingSession session = (RecordingSession) this.first;
                Slot slot = (Slot) this.second;
                // The session is released first, then the flag is cleared, then the image writer
                // is closed if one was set.
                session.release();
                ((AtomicBoolean) slot.second).set(false);
                ImageWriter writer = (ImageWriter) slot.first;
                if (writer != null) {
                    writer.close();
                }

                break;
            }
            case 25: {
                RecorderTask recorder = (RecorderTask) this.first;
                Notifier recorderNotifier = (Notifier) recorder.listener;
                CountDownLatch latch = (CountDownLatch) this.second;
                try {
                    Pipeline pipeline = recorder.getPipeline();
                    AudioConfig audioConfig = (AudioConfig) recorder.config;
                    // The pipeline returns the encoder's sink together with the media format, and
                    // that format is used to configure the audio recorder.
                    Pair2 pair = pipeline.createEncoder(audioConfig, recorder);
                    Sink sink = (Sink) pair.first;
                    MediaFormat format = (MediaFormat) pair.second;
                    AudioRecorder audioRecorder = new AudioRecorder(audioConfig, format);
                    recorder.encoder = audioRecorder;
                    audioRecorder.record.startRecording();
                    recorder.muxer = sink;
                    sink.start();
                    recorder.onStarted();
                    // Counting down here lets the waiting thread continue as soon as recording has
                    // started, while this loop keeps running.
                    latch.countDown();
                    while (recorder.isRunning()) {
                        boolean paused;
                        // The loop blocks only when a sink is set and a stop has been requested;
                        // otherwise it keeps reading audio.
                        if (recorder.muxer == null || !((AtomicBoolean) recorder.stopRequested).get()) {
                            paused = false;
                        } else {
                            paused = true;
                        }
                        if (paused) {
                            // A PAUSE event is emitted before blocking on the semaphore, and the
                            // loop resumes only after another thread releases a permit.
                            recorderNotifier.stateListener.onStateChanged(RecordEvent.PAUSE);
                            ((Semaphore) recorder.pauseSemaphore).acquire();
                        } else {
                            byte[] data = ((AudioRecorder) recorder.encoder).read();
                            // Empty reads are not passed to the sink.
                            if (data.length != 0) {
                                ((Sink) recorder.muxer).write(data);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including an interruption while blocked on the semaphore, is
                    // reported to the listener.
                    recorderNotifier.onError(e);
                } finally {
                    // Counting down again ensures a waiter is not left blocked when startup fails;
                    // once the count is zero, further countDown calls have no effect.
                    latch.countDown();
                    recorder.cleanUp();
                }

                break;
            }
            case 26: {
                JsChannel jsChannel = (JsChannel) this.first;
                String messageArg = (String) this.second;
                ChannelManager channelManager = jsChannel.channelManager;
                ResultMapper mapper = new ResultMapper(14);
                Intrinsics.checkNotNullParameter(messageArg, "messageArg");
                InstanceManager instanceManager = channelManager.instanceManager;
                instanceManager.getClass();
                // The message is forwarded only if the channel object is registered in the
                // instance manager; otherwise an error is built with the code
                // "missing-instance-error".
                if (!((CallSession) instanceManager.instances).contains(jsChannel)) {
                    com.google.android.gms.internal.mlkit_genai_speech.c_2.y("missing-instance-error", "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.", "");
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) instanceManager.messenger;
                    MessageCodec codec = instanceManager.codec();
                    // The channel and the message are sent as a two-element list over the named
                    // pigeon channel, and replies pass through a ReplyCallback built with the
                    // mapper.
                    new MessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec, null).send(CollectionsKt.listOf(jsChannel, messageArg), new ReplyCallback(mapper, 21));
                }
                break;
            }
            case 27:
                ((TypefaceHolder) this.first).applyTypeface((Typeface) this.second);

                break;
            case 28: {
                StreamHolder streamHolder = (StreamHolder) this.first;
                byte[] frame = (byte[]) this.second;
                EventSinkWrapper sink = (EventSinkWrapper) streamHolder.sink;
                // A frame arriving while no sink is attached is dropped.
                if (sink != null) {
                    sink.success(frame);
                }

                break;
            }
            default: {
                Slot slot = (Slot) this.first;
                RecordEvent event = (RecordEvent) this.second;
                // Like branch 28, the event payload is delivered only while a sink is present in
                // the slot.
                EventSinkWrapper sink = (EventSinkWrapper) slot.first;
                if (sink != null) {
                    sink.success(event.payload);
                }

                break;
            }
        }
    }
}
