/*
 * Runs one deferred job on a stored target object, chosen by the integer action code given at
 * construction. The jobs release a media player, tear down a GPU beauty pipeline, stop a ringer,
 * and force-disconnect a call after a timeout. Others probe on-device speech recognition support,
 * shut down speech engines, download a Whisper model and free Whisper contexts. Each case casts
 * the target to the type it expects, so the code and the object must be passed as a matching pair.
 * Action codes that the switch does not handle do nothing.
 */
package app.core;

import app.beauty.GpuPixelBeauty;
import app.beauty.PeppyConnection;
import app.beauty.TelecomRingManager;
import app.audio.SpeechService;
import app.audio.WhisperClient;
import app.audio.WhisperModelManager;
import app.stt.SttTurnProcessor;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import app.audio.SupportCallback;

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

    public DispatchRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int action = this.action;
        Object obj = this.target;
        // A target that does not match its action code throws ClassCastException when the job
        // runs.
        switch (action) {
            case 14:
                MediaPlayer mediaPlayer = (MediaPlayer) obj;
                // reset and release each sit in their own try, so a failing reset still lets
                // release run; every error is discarded.
                try {
                    mediaPlayer.reset();
                } catch (Throwable e) {
                }
                try {
                    mediaPlayer.release();
                    return;
                } catch (Throwable e) {
                    return;
                }
            case 15:
                GpuPixelBeauty beautyPipeline = (GpuPixelBeauty) obj;
                // Teardown order is: detach the sinks from the source, destroy the source, destroy
                // both filters, the sink, and then the face detector. Each step has its own try,
                // and a failure is only wrapped by ResultKt.createFailure and dropped, so later
                // steps still run. Null members are skipped.
                try {
                    GPUPixelSource pixelSource = beautyPipeline.sourceData;
                    if (pixelSource != null) {
                        pixelSource.RemoveAllSinks();
                    }
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                try {
                    GPUPixelSourceRawData rawSource = beautyPipeline.sourceData;
                    if (rawSource != null) {
                        rawSource.Destroy();
                    }
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                try {
                    GPUPixelFilter pixelFilter = beautyPipeline.smoothFilter;
                    if (pixelFilter != null) {
                        pixelFilter.Destroy();
                    }
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                try {
                    GPUPixelFilter extraPixelFilter = beautyPipeline.beautyFilter;
                    if (extraPixelFilter != null) {
                        extraPixelFilter.Destroy();
                    }
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                try {
                    GPUPixelSinkRawData pixelSink = beautyPipeline.sinkData;
                    if (pixelSink != null) {
                        pixelSink.Destroy();
                    }
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                try {
                    FaceDetector faceDetector = beautyPipeline.faceDetector;
                    if (faceDetector != null) {
                        faceDetector.destroy();
                        return;
                    }
                    return;
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                    return;
                }
            case 16:
                IncomingCallRingerService incomingCallRingerService = (IncomingCallRingerService) obj;
                Log.i("IncomingCallRinger", "Safety timeout reached; stopping ringer.");
                incomingCallRingerService.stopRinging();
                return;
            case 17:
                PeppyConnection callConnection = (PeppyConnection) obj;
                String callId = callConnection.callId;
                Log.w("PeppyConnection", "orphan timer fired callId=" + callId + " — force disconnecting");
                // The timeout event is emitted before the disconnect so listeners see the call id
                // while the connection still exists. The disconnect cause is MISSED.
                TelecomRingManager.invokeDart("telecomRingTimeout", MapsKt.mapOf(new Pair<String, Object>("callId", callId)), null);
                callConnection.finishCall(new DisconnectCause(DisconnectCause.MISSED));
                return;
            case 20:
                SpeechService recognizerSetup = (SpeechService) obj;
                SpeechRecognizer recognizer;
                try {
                    // If the recognizer cannot be created, the failure is logged and the job ends
                    // without a support check.
                    recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(recognizerSetup.context);
                } catch (Throwable e) {
                    Log.w("AUDIOTURN", "[STT][android] cannot create on-device recognizer: " + e.getMessage());
                    return;
                }
                // The Runnable::run executor runs the support result inline on whatever thread the
                // recognizer calls back on. SupportCallback receives both the setup object and the
                // recognizer that was probed for the en-IN locale.
                recognizer.checkRecognitionSupport(SpeechService.buildIntent("en-IN"), Runnable::run, new SupportCallback(recognizerSetup, recognizer));
                return;
            case 21:
                SttTurnProcessor speechSession = (SttTurnProcessor) obj;
                WhisperClient recognizerClient = speechSession.client;
                // Message code 2 is sent to the bound service before unbinding; a failed send is
                // dropped, so unbind still happens.
                if (recognizerClient != null) {
                    try {
                        Messenger messenger = recognizerClient.serviceMessenger;
                        if (messenger != null) {
                            messenger.send(Message.obtain(null, 2));
                        }
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                    recognizerClient.unbind();
                }
                ConcurrentHashMap handles = speechSession.mlKitEngine.handles;
                // Each ML Kit recognizer handle is closed on its own, with failures dropped, and
                // the map is cleared afterwards so no closed handle stays reachable through it.
                for (com.google.mlkit.genai.speechrecognition.SpeechRecognizer modelHandle : (Collection<com.google.mlkit.genai.speechrecognition.SpeechRecognizer>) handles.values()) {
                    try {
                        modelHandle.close();
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                }
                handles.clear();
                return;
            case 22:
                WhisperModelManager downloader = (WhisperModelManager) obj;
                // downloading is reset to false after both success and a caught failure, so
                // another download can start later.
                try {
                    downloader.downloadModel();
                } catch (Throwable e) {
                    try {
                        // Logs the partial file size in whole megabytes by integer division by
                        // 1048576, so a 52428800-byte .part file reports 50 MB. File.length gives
                        // 0 when the file is missing.
                        Log.w("AUDIOTURN", "[STT][whisper-download] stopped at " + (new File(downloader.modelDir, downloader.spec.name + ".part").length() / 1048576) + " MB, will resume later: " + e.getMessage());
                    } catch (Throwable logError) {
                        // If building or writing the log line throws, the flag is still cleared
                        // before the error propagates.
                        downloader.downloading.set(false);
                        throw logError;
                    }
                }
                downloader.downloading.set(false);
                return;
            case 23:
                WhisperService whisperService = (WhisperService) obj;
                whisperService.freeAllContexts();
                return;
        }
    }
}
