package platform;

import app.core.ControllerRef;

import result.UnitResult;

import app.function.BiInvokable;

import app.common.Failures;

import scope.TaskScope;

import android.util.Log;

import channel.DartChannel;

import tasks.DownloadAction;

import async.Resumable;

public final class RepeatTaskCoroutine extends DownloadAction implements BiInvokable {
    public final ControllerRef owner;

    public RepeatTaskCoroutine(ControllerRef owner, Resumable continuation) {

        super(2, continuation);
        this.owner = owner;
    }

    @Override
    public final Resumable create(Object value, Resumable continuation) {
        // value is not used; each call makes a fresh coroutine for the same owner.
        return new RepeatTaskCoroutine(owner, continuation);
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        return ((RepeatTaskCoroutine) create((TaskScope) receiver, (Resumable) completion)).invokeSuspend(UnitResult.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed result is rethrown before anything is sent.
        Failures.throwIfFailure(result);
        try {
            ((DartChannel)this.owner.channel).invoke("onRepeatEvent", null, null);
            ((ListenerGroup)this.owner.listeners).dispatchRepeat();
            return UnitResult.INSTANCE;
        } catch (Exception e) {
            // Errors from Dart or the listeners are logged and swallowed; the int from Log.e is
            // returned instead of UnitResult.
            return Log.e("v0", "repeatTask", e);
        }
    }
}
