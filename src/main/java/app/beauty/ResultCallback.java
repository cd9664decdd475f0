package app.beauty;

import android.util.Log;

/**
 * Method call result handler. Kind 0 runs a fallback when a Dart call fails, kind 1 stores
 * restoration data, other kinds reply with the encoded result envelope.
 */
public final class ResultCallback implements b7.q {
    public final int kind;
    public final Object target;
    public final Object payload;

    public ResultCallback(int kind, Object payload, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Always kind 0. Target holds the method name for logging, and payload holds the optional
     * fallback.
     */
    public ResultCallback(String method, P7.a_2 fallback) {
        kind = 0;
        target = method;
        payload = fallback;
    }

    @Override
    public void success(Object result) {
        switch (kind) {
            case 0:
                // A successful call needs nothing more. The fallback runs only on notImplemented
                // or error.
                return;
            case 1:
                ((C2.e_2) payload).d = (byte[]) target;
                return;
            default:
                ((S6.f_2) target).a(((b7.r_2) ((Z0.d_2) payload).G_3).c.b(result));
        }
    }

    @Override
    public void notImplemented() {
        switch (kind) {
            case 0:
                Log.w("TelecomRingManager", "invokeMethod(" + target + ") notImplemented — using fallback");
                // A null fallback only logs.
                if (payload != null) ((P7.a_2) payload).invoke();
                return;
            case 1:
                return;
            default:
                ((S6.f_2) target).a(null);
        }
    }

    @Override
    public void error(String code, String message, Object details) {
        switch (kind) {
            case 0:
                Log.w("TelecomRingManager", "invokeMethod(" + target + ") error=" + code + " msg=" + message + " — using fallback");
                if (payload != null) ((P7.a_2) payload).invoke();
                return;
            case 1:
                Log.e("RestorationChannel", "Error " + code + " while sending restoration data to framework: " + message);
                return;
            default:
                ((S6.f_2) target).a(((b7.r_2) ((Z0.d_2) payload).G_3).c.d(code, message, details));
        }
    }
}
