package app.sessions;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProcessInfoContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public Object capturedState;
    public final TranscriptSession owner;

    public ProcessInfoContinuation(final TranscriptSession owner, final ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    /**
     * Setting the sign bit of label tells process() that this is a resumption carrying the stored
     * result, not a fresh call.
     */
    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.process(null, this);
    }
}
