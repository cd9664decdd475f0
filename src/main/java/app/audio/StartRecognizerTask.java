/*
 * Runs on the main looper to create an on-device recognizer, attach a ResultListener wired to the
 * shared result, latch, trace and partial references, and start listening on the pipe's read end.
 * Any failure becomes an error result and releases the latch at once.
 */
package app.audio;

import kotlin.jvm.internal.Intrinsics;
import android.media.AudioFormat;
import android.os.ParcelFileDescriptor;
import android.speech.SpeechRecognizer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class StartRecognizerTask implements Runnable {
    public final SpeechService service;
    public final AtomicReference recognizerRef;
    public final String language;
    public final ParcelFileDescriptor audioPipe;
    public final AtomicReference resultRef;
    public final CountDownLatch latch;
    public final StringBuffer trace;
    public final long startTime;
    public final AtomicReference partialRef;

    public StartRecognizerTask(SpeechService service, AtomicReference recognizerRef, String language, ParcelFileDescriptor audioPipe, AtomicReference resultRef, CountDownLatch latch, StringBuffer trace, long startTime, AtomicReference partialRef) {
        this.service = service;
        this.recognizerRef = recognizerRef;
        this.language = language;
        this.audioPipe = audioPipe;
        this.resultRef = resultRef;
        this.latch = latch;
        this.trace = trace;
        this.startTime = startTime;
        this.partialRef = partialRef;
    }

    @Override
    public final void run() {
        try {
            // If creation throws, recognizerRef stays null and ActionTask has nothing to release.
            SpeechRecognizer recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(service.context);
            Intrinsics.checkNotNullExpressionValue(recognizer, "createOnDeviceSpeechRecognizer(...)");
            // Stored before the listener is attached, so ActionTask can still destroy the
            // recognizer if startListening throws.
            recognizerRef.set(recognizer);
            recognizer.setRecognitionListener(new ResultListener(resultRef, latch, trace, startTime, partialRef, service));
            // The recognizer reads 16 kHz mono PCM from the pipe instead of the microphone.
            recognizer.startListening(SpeechService.buildIntent(language).putExtra("android.speech.extra.AUDIO_SOURCE", audioPipe).putExtra("android.speech.extra.AUDIO_SOURCE_CHANNEL_COUNT", 1).putExtra("android.speech.extra.AUDIO_SOURCE_ENCODING", AudioFormat.ENCODING_PCM_16BIT).putExtra("android.speech.extra.AUDIO_SOURCE_SAMPLING_RATE", 16000));
            SpeechService.appendTrace(trace, startTime, "started");
        } catch (Throwable e) {
            // The message is prefixed with start:, giving start: null for an exception without a
            // message; counting down lets recognize stop waiting at once instead of running to the
            // timeout.
            resultRef.set(new RecognitionResult(null, 0.0f, "start: " + e.getMessage(), ""));
            latch.countDown();
        }
    }
}
