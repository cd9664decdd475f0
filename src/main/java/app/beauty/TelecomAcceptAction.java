package app.beauty;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Fallback for an answered call that could not be reported to Dart: persists a TELECOM_ACCEPT
 * action and, for headset answers, runs the given fallback.
 */
public final class TelecomAcceptAction implements Function0 {
    public TelecomAcceptAction(String callId, String payloadJson, String answeredBy, Function0 fallback) {
        this.callId = callId;
        this.payloadJson = payloadJson;
        this.answeredBy = answeredBy;
        this.fallback = fallback;
    }
    public final String callId;
    public final String payloadJson;
    public final String answeredBy;
    public final Function0 fallback;
    @Override
    public Object invoke() {
        // The action is persisted for every answer. The fallback runs as well only for a HEADSET
        // answer with a non-null fallback.
        TelecomRingManager.writePendingAction(callId, payloadJson, "TELECOM_ACCEPT");
        // answeredBy must be non-null; a null value throws here.
        if (answeredBy.equals("HEADSET") && fallback != null) {
            fallback.invoke();
        }
        return Unit.INSTANCE;
    }
}
