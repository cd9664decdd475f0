/*
 * Receives recognizer callbacks for one recognize call, appends each lifecycle event to the shared
 * trace and turns the final outcome into a RecognitionResult. onResults and onError each store a
 * result in resultRef and count down the latch that SpeechService.recognize waits on.
 * onPartialResults keeps the latest non-blank partial text in partialRef as a fallback. Results
 * are built with an empty trace because recognize attaches the full trace afterwards.
 */
package app.audio;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class ResultListener implements RecognitionListener {
    /**
     * Starts out holding a timeout result, so if neither final callback fires before the wait
     * ends, recognize reports timeout.
     */
    public final AtomicReference resultRef;
    public final CountDownLatch latch;
    public final StringBuffer trace;
    public final long startTime;
    /**
     * Starts as an empty string and only ever receives non-blank text, so reading it never yields
     * null.
     */
    public final AtomicReference partialRef;
    public final SpeechService service;

    public ResultListener(AtomicReference resultRef, CountDownLatch latch, StringBuffer trace, long startTime, AtomicReference partialRef, SpeechService service) {
        this.resultRef = resultRef;
        this.latch = latch;
        this.trace = trace;
        this.startTime = startTime;
        this.partialRef = partialRef;
        this.service = service;
    }

    @Override
    public final void onBeginningOfSpeech() {
        SpeechService.appendTrace(this.trace, this.startTime, "speech");
    }

    @Override
    public final void onBufferReceived(byte[] buffer) {
    }

    @Override
    public final void onEndOfSpeech() {
        SpeechService.appendTrace(this.trace, this.startTime, "end");
    }

    @Override
    public final void onError(int error) {
        // The trace entry reads like error:no_match@1234.
        StringBuilder sb = new StringBuilder("error:");
        sb.append(SpeechService.describeError(service, error));
        SpeechService.appendTrace(this.trace, this.startTime, sb.toString());
        // On no_match the last partial result is kept as the answer.
        RecognitionResult recognitionResult = error == SpeechRecognizer.ERROR_NO_MATCH ? new RecognitionResult((String) this.partialRef.get(), 0.0f, null, "") : new RecognitionResult(null, 0.0f, SpeechService.describeError(service, error), "");
        // With no partial received, a no_match result carries empty text and no error, while other
        // codes carry null text and the error name.
        this.resultRef.set(recognitionResult);
        this.latch.countDown();
    }

    @Override
    public final void onEvent(int eventType, Bundle bundle) {
    }

    @Override
    public final void onPartialResults(Bundle bundle) {
        String text;
        ArrayList<String> list;
        // Skips a null bundle, a missing results list or a null first entry; only the first
        // hypothesis is used.
        if (!(bundle == null || (list = bundle.getStringArrayList("results_recognition")) == null || (text = (String) CollectionsKt.firstOrNull(list)) == null)) {
            if (!StringsKt.isBlank(text)) {
                this.partialRef.set(text);
                SpeechService.appendTrace(this.trace, this.startTime, "partial");
            }
        }
    }

    @Override
    public final void onReadyForSpeech(Bundle bundle) {
        SpeechService.appendTrace(this.trace, this.startTime, "ready");
    }

    @Override
    public final void onResults(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "results");
        SpeechService.appendTrace(this.trace, this.startTime, "results");
        // These keys are the values of SpeechRecognizer.RESULTS_RECOGNITION and CONFIDENCE_SCORES.
        ArrayList<String> list = bundle.getStringArrayList("results_recognition");
        float[] scores = bundle.getFloatArray("confidence_scores");
        String text = list != null ? (String) CollectionsKt.firstOrNull(list) : null;
        if (text == null) {
            text = "";
        }
        // Falls back to the last partial result when the final one is blank.
        if (StringsKt.isBlank(text)) {
            text = (String) this.partialRef.get();
        }
        // Confidence is -1 when the scores array is missing or empty, so a recognizer that reports
        // no scores still gives text, with -1.
        float confidence = scores != null ? firstScore(scores) : -1.0f;
        RecognitionResult recognitionResult = new RecognitionResult(text, confidence, null, "");
        this.resultRef.set(recognitionResult);
        this.latch.countDown();
    }

    @Override
    public final void onRmsChanged(float rmsdB) {
    }

    /**
     * Returns the first score, or -1 for an empty array.
     */
    private static float firstScore(float[] scores) {
        Float f = scores.length == 0 ? null : Float.valueOf(scores[0]);
        return f != null ? f.floatValue() : -1.0f;
    }
}
