/*
 * Runs on the main handler after recognition ends or times out, and releases the recognizer that
 * StartRecognizerTask stored in the shared reference; the flag says whether the latch was counted
 * down in time.
 */
package app.audio;

import kotlin.ResultKt;

import android.speech.SpeechRecognizer;

import java.util.concurrent.atomic.AtomicReference;

public final class ActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public ActionTask(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Cancels the recognizer unless a result arrived in time, then releases it.
                AtomicReference recognizerRef = (AtomicReference) target;
                boolean completed = this.flag;
                SpeechRecognizer recognizer = (SpeechRecognizer) recognizerRef.get();
                // The reference stays null if creating the recognizer threw, so there is nothing
                // to release; errors from cancel or destroy are swallowed.
                if (recognizer != null) {
                    try {
                        if (!completed) {
                            recognizer.cancel();
                        }
                        recognizer.destroy();
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                }
                break;
            }
        }
    }

    /**
     * The service argument is not stored, and kind is fixed to 0.
     */
    public ActionTask(AtomicReference recognizerRef, SpeechService service, boolean completed) {
        this.kind = 0;
        this.target = recognizerRef;
        this.flag = completed;
    }
}
