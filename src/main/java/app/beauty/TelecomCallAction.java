package app.beauty;

import android.os.Build;

import app.pii.PiiDetector;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Kind 0 persists a TELECOM_DECLINE action and kind 1 a TELECOM_BUSY action for callId.
 * Any other kind returns app, model and device version info, with callId holding the app version.
 */
public final class TelecomCallAction implements Function0 {
    public TelecomCallAction(String callId, int kind) {
        this.kind = kind;
        this.callId = callId;
    }
    public final int kind;
    public final String callId;
    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                // Both branches pass an empty payload, so only callId, action and actionAt are
                // stored.
                TelecomRingManager.writePendingAction(callId, "", "TELECOM_DECLINE");
                return Unit.INSTANCE;
            case 1:
                TelecomRingManager.writePendingAction(callId, "", "TELECOM_BUSY");
                return Unit.INSTANCE;
            default:
                // Here the callId field carries the app version. Manufacturer and model are joined
                // by a single space.
                String appVersion = this.callId;
                return MapsKt.mapOf(new Pair("appVersion", appVersion), new Pair("modelVersion", PiiDetector.modelVersion), new Pair("deviceModel", StringsKt.trim((CharSequence) (Build.MANUFACTURER + " " + Build.MODEL)).toString()));
        }
    }
}
