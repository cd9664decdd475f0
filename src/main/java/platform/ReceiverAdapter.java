/*
 * Handles broadcasts in a way picked by kind, with target cast to the type that kind needs: kind 0
 * forwards intents addressed to this package to Dart over the foreground service controller's
 * channel, kind 1 turns measurement broadcasts into posted tasks, kind 2 hands the broadcast to an
 * executor, kind 3 passes audio output capability changes to a watcher, and any other kind
 * finishes a web view activity on a close action.
 */
package platform;

import app.core.ControllerRef;

import threading.TaskRunnable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import com.google.android.gms.internal.measurement.X3_2;
import com.pravera.flutter_foreground_task.service.ForegroundService;

import measurement.AppMeasurementCore;
import measurement.MeasurementFlags;
import measurement.MeasurementLog;
import measurement.MeasurementScheduler;

import app.tasks.DispatchRunnable;

import work.ExecutorHolder;

import audiocaps.CapabilitiesWatcher;
import audiocaps.OutputCapabilities;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.util.Objects;
import java.util.concurrent.Executor;

public final class ReceiverAdapter extends BroadcastReceiver {

	public final int kind;
	public final Object target;

    public ReceiverAdapter(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    /**
     * Shorthand for kind 1, the measurement handling.
     */
    public ReceiverAdapter(AppMeasurementCore core) {
        super();
        this.kind = 1;
        this.target = core;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
        case 0:
            // A null intent is dropped here without logging.
            if (intent != null) {
                try {
                    // Check If the intent has been sent from the current package.
                    String intentPackage = intent.getPackage();
                    String packageName = ((ForegroundService) target).getPackageName();
                    // Objects.equals treats a missing package as a mismatch, so only intents
                    // explicitly addressed to this app's package pass.
                    if (!Objects.equals(intentPackage, packageName)) {
                        Log.d("ForegroundService", "This intent has not sent from the current package. (" + intentPackage + " != " + packageName + ")");
                        return;
                    }

                    String action = intent.getAction();
                    if (action != null) {
                        String data = intent.getStringExtra("intentData");
                        // Dropped when no controller is set or it has been destroyed; no result
                        // callback is passed, so Dart's reply is not awaited.
                        ControllerRef eventController = ForegroundService.T;
                        if (eventController != null && !eventController.destroyed) {
                            ((MethodChannel) eventController.channel).invokeMethod(action, data, null);
                        }
                    }
                } catch (Exception e) {
                    // Any exception is logged with its stack trace and not rethrown.
                    Log.e("ForegroundService", e.getMessage(), e);
                }
            }
            return;
        case 1: {
            AppMeasurementCore core = (AppMeasurementCore) target;
            if (intent == null) {
                MeasurementLog log = core.log;
                // log and scheduler go through checkInitialized before each use.
                AppMeasurementCore.checkInitialized(log);
                log.errors.write("App receiver called with null intent");
                return;
            }

            String measurementAction = intent.getAction();
            if (measurementAction == null) {
                MeasurementLog log = core.log;
                AppMeasurementCore.checkInitialized(log);
                log.errors.write("App receiver called with null action");
                return;
            }

            byte actionKind = -1;
            // Hash first, then equals, as a switch on strings does; any other action leaves
            // actionKind at -1 and reaches the default branch.
            switch (measurementAction.hashCode()) {
                case -1928239649:
                    if (measurementAction.equals("com.google.android.gms.measurement.TRIGGERS_AVAILABLE")) {
                        actionKind = 0;
                    }
                    break;
                case 1279883384:
                    if (measurementAction.equals("com.google.android.gms.measurement.BATCHES_AVAILABLE")) {
                        actionKind = 1;
                    }
                    break;
            }

            switch (actionKind) {
                case 0: {
                    X3_2.a();
                    // Trigger notifications depend on a config flag, while batch notifications
                    // below are handled without one.
                    if (core.config.isEnabled(null, MeasurementFlags.TRIGGER_NOTIFICATIONS)) {
                        MeasurementLog log = core.log;
                        AppMeasurementCore.checkInitialized(log);
                        log.verbose.write("App receiver notified triggers are available");
                        MeasurementScheduler scheduler = core.scheduler;
                        AppMeasurementCore.checkInitialized(scheduler);
                        // The work is posted to the scheduler rather than run inside onReceive.
                        scheduler.post(new TaskRunnable(core, 23));
                    }
                    break;
                }
                case 1: {
                    MeasurementLog log = core.log;
                    AppMeasurementCore.checkInitialized(log);
                    log.verbose.write("[sgtm] App Receiver notified batches are available");
                    MeasurementScheduler scheduler = core.scheduler;
                    AppMeasurementCore.checkInitialized(scheduler);
                    scheduler.post(new TaskRunnable(this, 22));
                    break;
                }
                default: {
                    MeasurementLog log = core.log;
                    AppMeasurementCore.checkInitialized(log);
                    log.errors.write("App receiver called with unknown action");
                    break;
                }
            }

            return;
        }
        // The broadcast is handed to the holder's executor, so onReceive returns without doing the
        // work itself.
        case 2:
            ((Executor)((ExecutorHolder) target).executor).execute(new DispatchRunnable(3, this, context));
            return;
        case 3:
            // Registering for a sticky broadcast delivers its last value at once; skipping that
            // limits the watcher to changes after registration.
            if (!this.isInitialStickyBroadcast()) {
                CapabilitiesWatcher watcher = (CapabilitiesWatcher) target;
                watcher.onCapabilitiesChanged(OutputCapabilities.fromIntent(context, intent, watcher.audioAttributes, watcher.routedDevice));
            }

            return;
        default:
            // Comparing from the literal means a null action simply does not match.
            if ("close action".equals(intent.getAction())) {
                ((WebViewActivity) target).finish();
            }
        }
    }

}
