package app.common;

import app.beauty.CallRingerBridge;

/**
 * Holds the native call bridge that the call channels dispatch to ("RenvevexCallNativeBridge");
 * set once per process by the Application.
 */
public final class NativeCallBridge {
    public static volatile CallRingerBridge handler;

    private NativeCallBridge() {
    }
}
