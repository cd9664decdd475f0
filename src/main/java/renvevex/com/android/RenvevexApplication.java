package renvevex.com.android;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.beauty.CallRingerBridge;
import app.beauty.TelecomRingManager;
import app.common.NativeCallBridge;

import java.io.File;

/**
 * Application entry point; installs the native call bridge in every process
 * except ":stt".
 */
public final class RenvevexApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // getProcessName() exists from API 28; older releases read the name
        // from /proc/self/cmdline.
        String processName;
        if (Build.VERSION.SDK_INT >= 28) processName = Application.getProcessName();
        else {
            Object readResult;
            // /proc/self/cmdline is NUL-separated, so the name is cut at the first '\0'.
            try { String cmdline = FilesKt.readText(new File("/proc/self/cmdline"), Charsets.UTF_8); readResult = StringsKt.substringBefore(cmdline, '\0', cmdline); }
            catch (Throwable e) { readResult = ResultKt.createFailure(e); }
            // A failed read leaves the process name empty.
            processName = (String)(readResult instanceof Result.Failure ? "" : readResult);
        }
        // The ":stt" process gets none of the call bridge setup.
        if (StringsKt.endsWith(processName, ":stt", false)) return;

        CallRingerBridge.appContext = getApplicationContext();

        Context appCtx = getApplicationContext();
        TelecomRingManager.appContext = appCtx.getApplicationContext();
        // Application.onCreate runs once per process, so the decline receiver is registered once
        // per process.
        TelecomRingManager.INSTANCE.registerDeclineReceiver(appCtx.getApplicationContext());

        // Without this, native-originated call events have no bridge to go through.
        NativeCallBridge.handler = CallRingerBridge.INSTANCE;
        Log.i("NativeCallBridge",
            "Native call bridge installed for process");
    }
}
