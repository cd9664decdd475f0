/*
 * Kotlin coroutine body that sends onRepeatEvent to Dart and then notifies the listener group; it
 * has no suspension points, so each run completes within one invokeSuspend call.
 */
package platform;

import app.core.ControllerRef;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.coroutines.Continuation;

public final class RepeatTaskCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ControllerRef owner;

    public RepeatTaskCoroutine(ControllerRef owner, Continuation continuation) {

        super(2, continuation);
        this.owner = owner;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // value is ignored; each start gets a new instance bound to the same controller.
        return new RepeatTaskCoroutine(owner, continuation);
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        // receiver must be a CoroutineScope and completion a Continuation, or the casts throw.
        return ((RepeatTaskCoroutine) create((CoroutineScope) receiver, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure, before any work runs.
        ResultKt.throwOnFailure(result);
        try {
            ((MethodChannel)this.owner.channel).invokeMethod("onRepeatEvent", null, null);
            ((ListenerGroup)this.owner.listeners).dispatchRepeat();
            return Unit.INSTANCE;
        } catch (Exception e) {
            // Errors from Dart or the listeners are logged and swallowed; the int from Log.e is
            // returned instead of Unit.
            return Log.e("v0", "repeatTask", e);
        }
    }
}
