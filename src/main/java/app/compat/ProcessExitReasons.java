package app.compat;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/** API 30 outline: every recorded exit of the package's processes, newest first. */
public final class ProcessExitReasons {
    private ProcessExitReasons() {
    }

    public static List<ApplicationExitInfo> getHistoricalProcessExitReasons(ActivityManager am, String packageName) {
        return am.getHistoricalProcessExitReasons(packageName, 0, 0);
    }
}
