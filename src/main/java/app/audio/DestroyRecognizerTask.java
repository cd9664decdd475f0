/*
 * Releases a recognizer on whichever thread runs it; SupportCallback posts it to the main handler,
 * and both kinds make the same destroy call.
 */
package app.audio;

import android.speech.SpeechRecognizer;

public final class DestroyRecognizerTask implements Runnable {
    public final int kind;
    public final SpeechRecognizer recognizer;

    public DestroyRecognizerTask(SpeechRecognizer recognizer, int kind) {
        this.kind = kind;
        this.recognizer = recognizer;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.recognizer.destroy();
                return;
            default:
                this.recognizer.destroy();
                return;
        }
    }
}
