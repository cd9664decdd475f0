package display;

import android.app.Activity;

/** API 27 outlines that show an activity over the keyguard and turn the screen on. */
public final class LockScreenDisplay {
    private LockScreenDisplay() {
    }

    public static void showOverLockscreen(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
