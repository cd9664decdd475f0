/*
 * Turns a Flutter MethodChannel reply into one follow-up action fixed at construction, so the same
 * object can resume Kotlin code, release a thread blocked on a latch, or end a Dart background
 * run.
 */
package platform;

import kotlin.jvm.functions.Function0;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;

import me.carda.awesome_notifications.DartBackgroundExecutor;

/**
 * All three replies are handled the same way, and their arguments are ignored: kind 0 runs the
 * Function0, kind 1 counts down the latch so a waiter unblocks on any reply, and other kinds
 * finish the background execution.
 */
public final class CallbackAdapter implements MethodChannel.Result {

	public final int kind;
	public final Object target;

    /**
     * Argument order is target then kind; a target of the wrong type for its kind is not caught
     * here, and the ClassCastException surfaces only when a reply arrives.
     */
    public CallbackAdapter(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    /**
     * The same switch is repeated in notImplemented and success, so changing the action for a kind
     * means changing all three methods.
     */
    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
        case 0:
            ((Function0) target).invoke();
            return;
        case 1:
            ((CountDownLatch) target).countDown();
            return;
        default:
            ((DartBackgroundExecutor) target).finishDartBackgroundExecution();
        }
    }

    @Override
    public void notImplemented() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
        case 0:
            ((Function0) target).invoke();
            return;
        case 1:
            ((CountDownLatch) target).countDown();
            return;
        default:
            ((DartBackgroundExecutor) target).finishDartBackgroundExecution();
        }
    }

    @Override
    public void success(Object result) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
        case 0:
            ((Function0) target).invoke();
            return;
        case 1:
            ((CountDownLatch) target).countDown();
            return;
        default:
            ((DartBackgroundExecutor) target).finishDartBackgroundExecution();
        }
    }

}
