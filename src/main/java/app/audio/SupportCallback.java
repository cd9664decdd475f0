/*
 * Receives the answer of a recognition support check. On success it stores the installed on-device
 * languages as a set in SpeechService.installedLanguages, and in both cases it posts a task to the
 * main handler that destroys the recognizer used for the check.
 */
package app.audio;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.List;

public final class SupportCallback implements RecognitionSupportCallback {
    public final SpeechService service;
    public final SpeechRecognizer recognizer;

    public SupportCallback(SpeechService service, SpeechRecognizer recognizer) {
        this.service = service;
        this.recognizer = recognizer;
    }

    /**
     * installedLanguages is left as it was, so pickInstalledLanguage keeps returning null if it
     * was never set.
     */
    public final void onError(int errorCode) {
        Log.w("AUDIOTURN", "[STT][android] support check failed: " + SpeechService.describeError(this.service, errorCode));
        this.service.handler.post(new DestroyRecognizerTask(this.recognizer, 1));
    }

    public final void onSupportResult(RecognitionSupport support) {
        Intrinsics.checkNotNullParameter(support, "support");
        List<String> installedOnDeviceLanguages = support.getInstalledOnDeviceLanguages();
        Intrinsics.checkNotNullExpressionValue(installedOnDeviceLanguages, "getInstalledOnDeviceLanguages(...)");
        // Duplicates collapse in the set, and an empty list yields an empty set, so no candidate
        // matches.
        service.installedLanguages = CollectionsKt.toSet(installedOnDeviceLanguages);
        this.service.handler.post(new DestroyRecognizerTask(this.recognizer, 0));
    }
}
