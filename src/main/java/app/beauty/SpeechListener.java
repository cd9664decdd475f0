package app.beauty;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import renvevex.com.android.MainActivity;

/**
 * Streams SpeechRecognizer results to Dart over an event channel.
 * Each event carries text (String) and isFinal (boolean), or error (String).
 */
public final class SpeechListener implements EventChannel.StreamHandler, RecognitionListener {

    public final MainActivity activity;
    public SpeechRecognizer speechRecognizer;
    public EventChannel.EventSink eventSink;
    public boolean listening = false;
    public String lastText = "";

    public SpeechListener(MainActivity activity) {
        this.activity = activity;
    }

    // NativeMethodHandler reads these fields as context, isListening and recognizer.
    public MainActivity getContext() {
        return activity;
    }

    public boolean isListening() {
        return listening;
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }

    public SpeechRecognizer getRecognizer() {
        return speechRecognizer;
    }

    public void setRecognizer(SpeechRecognizer recognizer) {
        speechRecognizer = recognizer;
    }

    /** Delivers the first recognition result, trimmed, to the Dart event channel. */
    public void deliverResults(Bundle results, boolean isFinal) {
        // A null bundle, or one with no matches, sends no event and leaves lastText unchanged.
        if (results == null) return;
        ArrayList<String> matches = results.getStringArrayList(
                SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches == null || matches.isEmpty()) return;
        String text = matches.get(0);
        if (text != null) text = StringsKt.trim((CharSequence) text).toString();
        if (text == null) text = "";
        // Skip blank results and repeats of the last delivered text.
        if (StringsKt.isBlank(text)) return;
        // Only partials are checked for repeats: a final result equal to the last partial is sent.
        if (!isFinal && text.equals(lastText)) return;
        lastText = text;
        if (eventSink != null) {
            eventSink.success(MapsKt.mapOf(new Pair("text", text), new Pair("isFinal", isFinal)));
        }
        // Clearing after a final result lets the next session deliver the same words again.
        if (isFinal) {
            lastText = "";
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) { }

    @Override
    public void onBeginningOfSpeech() { }

    @Override
    public void onRmsChanged(float rmsdB) { }

    @Override
    public void onBufferReceived(byte[] buffer) { }

    @Override
    public void onEndOfSpeech() { }

    @Override
    public void onError(int error) {
        // The numeric recognizer code is passed through, so error 7 arrives as "speech_error_7".
        String message = "speech_error_" + error;
        if (eventSink != null) {
            eventSink.success(MapsKt.mapOf(new Pair("error", message)));
        }
        listening = false;
    }

    @Override
    public void onResults(final Bundle results) {
        deliverResults(results, true);
        // Only a final result or an error clears listening; partial results leave it set.
        listening = false;
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        deliverResults(partialResults, false);
    }

    @Override
    public void onEvent(int eventType, Bundle params) { }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Results and errors are sent only while Dart listens; after onCancel they are dropped.
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

}
