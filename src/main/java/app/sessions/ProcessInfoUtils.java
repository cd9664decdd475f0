/*
 * Lists the running processes that share this app's user id and finds the entry for the current
 * process. getRunningProcesses queries the activity service, drops null entries and other uids,
 * and wraps each remaining process in an ActiveCall that flags whether its name equals the
 * application's process name. getCurrentProcessInfo searches that list by pid and, if nothing
 * matches, builds an ActiveCall from the process name the platform reports.
 */
package app.sessions;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import app.process.ProcessNames;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public abstract class ProcessInfoUtils {
    public static final TranscriptSession firstFactory;
    public static final TranscriptSession secondFactory;

    static {
        firstFactory = new TranscriptSession(1);
        secondFactory = new TranscriptSession(2);
    }

    public static ArrayList getRunningProcesses(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        final int uid = context.getApplicationInfo().uid;
        final String processName = context.getApplicationInfo().processName;
        // When the service is missing or not an ActivityManager, or it returns no list, the method
        // goes on with an empty list and returns an empty result rather than failing.
        final Object systemService = context.getSystemService("activity");
        ActivityManager instance;
        if (systemService instanceof ActivityManager) {
            instance = (ActivityManager)systemService;
        }
        else {
            instance = null;
        }
        List<ActivityManager.RunningAppProcessInfo> list;
        if (instance != null) {
            list = instance.getRunningAppProcesses();
        }
        else {
            list = null;
        }
        if (list == null) {
            list = (List) EmptyList.INSTANCE;
        }
        final ArrayList<ActivityManager.RunningAppProcessInfo> nonNull = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (final ActivityManager.RunningAppProcessInfo next : list) {
            if (next != null) {
                nonNull.add(next);
            }
        }
        final ArrayList<ActivityManager.RunningAppProcessInfo> sameUid = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        final Iterator<ActivityManager.RunningAppProcessInfo> iterator = nonNull.iterator();
        while (iterator.hasNext()) {
            final ActivityManager.RunningAppProcessInfo info = iterator.next();
            // Only processes with the app's own uid are kept, so other apps' processes never
            // appear in the result.
            if (info.uid == uid) {
                sameUid.add(info);
            }
        }
        // collectionSizeOrDefault returns sameUid's size here, so the result list is presized
        // exactly.
        final ArrayList<ActiveCall> details = new ArrayList<ActiveCall>(CollectionsKt.collectionSizeOrDefault(sameUid, 10));
        final Iterator<ActivityManager.RunningAppProcessInfo> sameUidIterator = sameUid.iterator();
        while (sameUidIterator.hasNext()) {
            final ActivityManager.RunningAppProcessInfo process = sameUidIterator.next();
            final String name = process.processName;
            Intrinsics.checkNotNullExpressionValue(name, "processName");
            // The last field is true only for the process whose name equals the application's
            // processName; other processes of the same uid get false.
            details.add(new ActiveCall(name, process.pid, process.importance, Intrinsics.areEqual(process.processName, processName)));
        }
        return details;
    }

    public static ActiveCall getCurrentProcessInfo(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        final int pid = android.os.Process.myPid();
        final ArrayList<ActiveCall> runningProcesses = getRunningProcesses(context);
        final Iterator<ActiveCall> iterator = runningProcesses.iterator();
        ActiveCall activeCall = null;
        while (iterator.hasNext()) {
            final ActiveCall next = iterator.next();
            // The first entry whose pid equals this process's pid is used; if none matches,
            // activeCall stays null and the fallback below runs.
            if (next.pid == pid) {
                activeCall = next;
                break;
            }
        }
        if (activeCall != null) {
            return activeCall;
        }
        // Fallback naming: above SDK 33 the name comes from Process.myProcessName, from SDK 28 to
        // 33 it comes from Application.getProcessName, and below 28 or when that returns null it
        // comes from ProcessNames.get, then an empty string if that is null too.
        final int sdk = Build.VERSION.SDK_INT;
        String myProcessName;
        if (sdk > 33) {
            myProcessName = android.os.Process.myProcessName();
            Intrinsics.checkNotNullExpressionValue(myProcessName, "myProcessName(...)");
        }
        else if (sdk < 28 || (myProcessName = Application.getProcessName()) == null) {
            myProcessName = ProcessNames.get();
            if (myProcessName == null) {
                myProcessName = "";
            }
        }
        // Importance 0 and a false flag are fixed here because no process record was found to read
        // them from.
        return new ActiveCall(myProcessName, pid, 0, false);
    }
}
