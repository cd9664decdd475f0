/*
 * Runs when a timed vibration should end, and acts only while it is still the controller's
 * stopTask, so a task left from a replaced or cancelled vibration does nothing.
 */
package app.beauty;

import io.flutter.plugin.common.MethodChannel;

/** Ends a timed warning vibration and answers its pending start with the start time. */
public final class VibrationStopTask implements Runnable {
    public final VibrationController controller;
    public final long startedAt;

    public VibrationStopTask(VibrationController controller, long startedAt) {
        this.controller = controller;
        this.startedAt = startedAt;
    }

    @Override
    public void run() {
        if (controller.stopTask != this) return;
        controller.stopTask = null;
        controller.stopVibration();
        MethodChannel.Result result = controller.pendingResult;
        controller.pendingResult = null;
        // When the start was already answered or cleared, nothing is sent.
        if (result != null) result.success(startedAt);
    }
}
