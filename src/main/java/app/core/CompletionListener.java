/*
 * Adapts a Play services Task's completion to a Function1 callback, which gets the task result on
 * success, otherwise a ProbeEvent with a reason and an empty list.
 */
package app.core;

import app.scan.FrameStream;
import app.scan.ProbeEvent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Collections;

import kotlin.jvm.functions.Function1;

/** Completion listeners chosen by kind. */
public final class CompletionListener implements OnCompleteListener {
    public final int kind;
    public final Function1 callback;
    public final Object owner;

    public CompletionListener(int kind, Function1 callback, Object owner) {
        this.kind = kind;
        this.callback = callback;
        this.owner = owner;
    }

    @Override
    public final void onComplete(Task task) {
        // 11: a QR scan of FrameStream; a failed scan reaches the callback with its message
        if (task.isSuccessful()) {
            this.callback.invoke(task.getResult());
        } else {
            Exception e = task.getException();
            // The owner must be a FrameStream; a closed stream gives "closed", otherwise "failed:
            // " plus the exception's message, or "canceled" when the task holds no exception.
            this.callback.invoke(new ProbeEvent(((FrameStream) this.owner).closed ? "closed" : "failed: " + (e != null ? e.getMessage() : "canceled"), Collections.emptyList()));
        }
    }
}
