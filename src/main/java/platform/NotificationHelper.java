/*
 * Static wrappers around single Android calls for notification channels, notification builders,
 * audio focus, vibration, canvas clipping, receiver registration and directory creation; channel
 * setters change the channel they are given and matter only if applied before that channel is
 * created.
 */
package platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.AudioFocusRequest;
import android.os.VibrationEffect;

import com.pravera.flutter_foreground_task.service.ForegroundService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public abstract class NotificationHelper {
    public static void showBadge(NotificationChannel ch) {
        ch.setShowBadge(true);
    }

    public static void disableVibration(NotificationChannel ch) {
        ch.enableVibration(false);
    }

    public static void setLockscreenVisible(NotificationChannel ch) {
        // VISIBILITY_PUBLIC shows the full notification content on a secure lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static Notification.Builder createBuilder(ForegroundService service, String chId) {
        return new Notification.Builder(service, chId);
    }

    public static NotificationChannel createIncomingChannel() {
        // This id must match the one getIncomingChannel looks up.
        return new NotificationChannel(
            "peppy_telecom_incoming",
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getIncomingChannel(NotificationManager nm) {
        return nm.getNotificationChannel("peppy_telecom_incoming");
    }

    /**
     * priority becomes the channel importance, so it should be one of the NotificationManager
     * IMPORTANCE_ values.
     */
    public static NotificationChannel createChannel(String chId, CharSequence title, int priority) {
        return new NotificationChannel(chId, title, priority);
    }

    public static AudioFocusRequest.Builder acceptDelayedFocusGain(AudioFocusRequest.Builder b) {
        b.setAcceptsDelayedFocusGain(true);
        return b;
    }

    /**
     * Repeat index 0 replays the whole pattern from its start until the vibration is cancelled.
     */
    public static VibrationEffect createWaveform(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, 0);
    }

    public static void doNothing() {
    }

    public static void setSilent(NotificationChannel ch) {
        // A null sound with null attributes makes the channel silent.
        ch.setSound(null, null);
    }

    public static void clipOutRect(Canvas canvas, RectF buttonRect) {
            // Anything drawn afterwards skips buttonRect until the canvas state is restored.
            canvas.clipOutRect(buttonRect);
    }
    
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to this receiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void createDirectories(Path path, FileAttribute[] emptyAttrs) throws IOException {
        // Missing parent directories are created too, and an existing directory is not an error.
        Files.createDirectories(path, emptyAttrs);
    }

    public static void setIncomingCallDescription(NotificationChannel ch) {
        ch.setDescription("Incoming call alerts");
    }
}
