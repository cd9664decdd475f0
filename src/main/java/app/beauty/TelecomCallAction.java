package app.beauty;

import android.os.Build;

import app.pii.PiiDetector;

/**
 * Kind 0 persists a TELECOM_DECLINE action and kind 1 a TELECOM_BUSY action for callId.
 * Any other kind returns app, model and device version info, with callId holding the app version.
 */
public final class TelecomCallAction implements P7.a_2 {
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
                return B7.o_2.a;
            case 1:
                TelecomRingManager.writePendingAction(callId, "", "TELECOM_BUSY");
                return B7.o_2.a;
            default:
                // Here the callId field carries the app version. Manufacturer and model are joined
                // by a single space.
                String appVersion = this.callId;
                return C7.w_2.f(new B7.g_2("appVersion", appVersion), new B7.g_2("modelVersion", PiiDetector.modelVersion), new B7.g_2("deviceModel", X7.j_2.O(Build.MANUFACTURER + " " + Build.MODEL).toString()));
        }
    }
}
