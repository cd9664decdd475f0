/*
 * Runs on-device speech recognition over an in-memory audio buffer and reports which requested
 * languages are installed locally. recognize creates a pipe, posts StartRecognizerTask to the main
 * looper and starts an AudioFeeder thread writing into the pipe. It then blocks on a latch that
 * ResultListener releases and posts ActionTask to release the recognizer. installedLanguages is
 * filled by SupportCallback and read by pickInstalledLanguage.
 */
package app.audio;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.Result;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class SpeechService {
    public final Context context;
    public final Handler handler;
    /**
     * Written by SupportCallback from its callback and read by pickInstalledLanguage, with
     * volatile making the new set visible without locking; it is null until a support result
     * arrives.
     */
    public volatile Set installedLanguages;

    public SpeechService(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static final String describeError(SpeechService speechService, int errorCode) {
        // Codes 1 to 14 follow the SpeechRecognizer ERROR_ constants, for example 7 is
        // ERROR_NO_MATCH; any other code becomes error_ plus the number, such as error_99.
        switch (errorCode) {
            case 1: return "network_timeout";
            case 2: return "network";
            case 3: return "audio";
            case 4: return "server";
            case 5: return "client";
            case 6: return "speech_timeout";
            case 7: return "no_match";
            case 8: return "busy";
            case 9: return "permissions";
            case 10: return "too_many_requests";
            case 11: return "server_disconnected";
            case 12: return "language_not_supported";
            case 13: return "language_unavailable";
            case 14: return "cannot_check_support";
            default: return "error_" + errorCode;
        }
    }

    public static Intent buildIntent(String language) {
        // Asks for free-form dictation in the given language, preferring offline processing, with
        // partial results on and a single best hypothesis.
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH").putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form").putExtra("android.speech.extra.LANGUAGE", language).putExtra("android.speech.extra.PREFER_OFFLINE", true).putExtra("android.speech.extra.PARTIAL_RESULTS", true).putExtra("android.speech.extra.MAX_RESULTS", 1);
        Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
        return intent;
    }

    /**
     * Appends event@milliseconds-since-start plus a space, so ready@12 followed by speech@340
     * gives "ready@12 speech@340 " with a trailing space that recognize trims.
     */
    public static final void appendTrace(StringBuffer trace, long startTime, String event) {
        trace.append(event);
        trace.append('@');
        trace.append(SystemClock.elapsedRealtime() - startTime);
        trace.append(' ');
    }

    /**
     * Returns the first entry of list, in list order, that matches an installed language ignoring
     * case; null when on-device recognition is unavailable, no support set is stored yet, or
     * nothing matches.
     */
    public final String pickInstalledLanguage(List list) {
        if (!isOnDeviceAvailable()) {
            return null;
        }
        Set installed = this.installedLanguages;
        if (installed == null) {
            return null;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            String language = (String) it.next();
            if (!installed.isEmpty()) {
                Iterator installedIt = installed.iterator();
                while (true) {
                    if (!installedIt.hasNext()) {
                        break;
                    } else if (StringsKt.equals((String) installedIt.next(), language, true)) {
                        return language;
                    }
                }
            }
        }
        return null;
    }

    public final boolean isOnDeviceAvailable() {
        if (Build.VERSION.SDK_INT < 33) {
            return false;
        }
        Object available;
        try {
            available = SpeechRecognizer.isOnDeviceRecognitionAvailable(this.context);
        } catch (Throwable e) {
            available = ResultKt.createFailure(e);
        }
        if (available instanceof Result.Failure) {
            available = null;
        }
        Boolean bool = (Boolean) available;
        return bool != null ? bool.booleanValue() : false;
    }

    /**
     * Blocks the caller for up to timeoutMs plus about a second, so it must not run on the main
     * thread: the start task is posted there and could not run while the latch wait holds that
     * thread.
     */
    public final RecognitionResult recognize(byte[] audio, String language, long timeoutMs) throws InterruptedException {
        if (Build.VERSION.SDK_INT < 33) {
            return new RecognitionResult(null, 0.0f, "android<13", "");
        }
        ParcelFileDescriptor[] pipe;
        try {
            pipe = ParcelFileDescriptor.createPipe();
        } catch (Throwable e) {
            return new RecognitionResult(null, 0.0f, "pipe: " + e.getMessage(), "");
        }
        // The recognizer reads from the first end while a feeder thread writes the audio into the second.
        ParcelFileDescriptor audioPipe = pipe[0];
        ParcelFileDescriptor feedPipe = pipe[1];
        long startTime = SystemClock.elapsedRealtime();
        StringBuffer trace = new StringBuffer();
        AtomicReference partialRef = new AtomicReference("");
        CountDownLatch latch = new CountDownLatch(1);
        // Preloaded with a timeout result, which stays if no callback fires before the wait ends.
        AtomicReference resultRef = new AtomicReference(new RecognitionResult(null, 0.0f, "timeout", ""));
        AtomicReference recognizerRef = new AtomicReference();
        this.handler.post(new StartRecognizerTask(this, recognizerRef, language, audioPipe, resultRef, latch, trace, startTime, partialRef));
        Thread thread = new Thread(new AudioFeeder(feedPipe, this, audio, trace, startTime, 0), "audioturn-android-feed");
        thread.start();
        // completed is false when the timeout elapsed first, and ActionTask then cancels the
        // recognizer before destroying it.
        boolean completed = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        this.handler.post(new ActionTask(recognizerRef, this, completed));
        // Waits at most one second for the feeder, which may still be sleeping through its chunks
        // when recognition ends early.
        thread.join(1000L);
        try {
            audioPipe.close();
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        RecognitionResult last = (RecognitionResult) resultRef.get();
        String text = last.text;
        float confidence = last.confidence;
        String error = last.error;
        String traceText = trace.toString();
        Intrinsics.checkNotNullExpressionValue(traceText, "toString(...)");
        // Rebuilds the result with the collected trace, trimmed of its trailing space.
        return new RecognitionResult(text, confidence, error, StringsKt.trim(traceText).toString());
    }
}
