/*
 * Plays one ringtone preview at a time through the MediaPlayer held in player, and starts the
 * system audio picker for a custom sound. Each preview calls reset first, so a new preview or
 * stopPreview stops and frees the earlier player before anything else happens. The player is
 * prepared asynchronously, and its prepared, completion and error listeners are separate objects,
 * the last two given this instance. pickCustom keeps the channel result in pendingResult until the
 * picker's result comes back; release drops the handler, the player and that pending answer.
 */
package app.beauty;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;

import app.common.RingtoneResolver;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ringtone bridge ("RingtoneBridge"): previews a ring sound and picks a custom one. Channel
 * methods: preview {sound: "default"|"custom"}, stopPreview, pickCustom (answered from
 * MainActivity.onActivityResult, request code 21065).
 */
public final class PreviewPlayer implements MethodChannel.MethodCallHandler {
    public static final int PICK_REQUEST_CODE = 21065;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Activity context;
    public MethodChannel channel;
    /**
     * The pickCustom answer that waits for the picker's result; null when none waits.
     */
    public MethodChannel.Result pendingResult;
    /**
     * The current preview player, or null when nothing is previewing.
     */
    public MediaPlayer player;

    public PreviewPlayer(Activity context, MethodChannel channel) {
        this.context = context;
        this.channel = channel;
        // This instance stays the channel's handler until release sets it back to null.
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "preview": {
                String sound = call.argument("sound");
                // A missing sound argument means default, and RingtoneResolver also gives the
                // system default for anything but an existing custom file.
                if (sound == null) sound = "default";
                reset();
                try {
                    MediaPlayer p = new MediaPlayer();
                    // Assigned before setup so the catch's reset can stop and release a player
                    // that failed half-way.
                    player = p;
                    p.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    p.setDataSource(context, RingtoneResolver.resolveUri(context, sound));
                    p.setOnPreparedListener(new PlayOnPrepareListener());
                    p.setOnCompletionListener(new PlaybackCompletionListener(this, 0));
                    p.setOnErrorListener(new PreviewErrorListener(sound, this));
                    // Returns at once, so true only means preparation started; later playback
                    // errors go to the error listener, not to this result.
                    p.prepareAsync();
                    result.success(true);
                } catch (Throwable t) {
                    Log.w("RingtoneBridge", "preview failed: " + t);
                    reset();
                    // A failed setup answers false rather than a channel error.
                    result.success(false);
                }
                return;
            }
            case "stopPreview":
                reset();
                result.success(true);
                return;
            case "pickCustom": {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .setType("audio/*")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                // Stored before launching, because the answer arrives later through the activity
                // result.
                pendingResult = result;
                try {
                    context.startActivityForResult(intent, PICK_REQUEST_CODE);
                } catch (Throwable t) {
                    Log.w("RingtoneBridge", "picker failed: " + t);
                    pendingResult = null;
                    // Clearing pendingResult first means nothing later answers this call again;
                    // the answer is the map {ok: false, reason: "failed"}.
                    result.success(errorResult("failed"));
                }
                return;
            }
            default:
                result.notImplemented();
        }
    }

    /** Stops and frees the preview player. */
    public void reset() {
        MediaPlayer p = player;
        // The field is cleared before stopping, so a second reset finds nothing to release.
        player = null;
        if (p == null) return;
        try {
            // Errors from stop are swallowed so that release below still runs.
            if (p.isPlaying()) p.stop();
        } catch (Throwable ignored) {}
        p.release();
    }

    public void release() {
        reset();
        // The null check lets release run more than once.
        if (channel != null) channel.setMethodCallHandler(null);
        channel = null;
        pendingResult = null;
    }

    /** The picked file's display name, else the last path segment. */
    public String displayName(Uri uri) {
        // The cursor is closed by try-with-resources, and any failure of the query falls through
        // to the path-based name.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Throwable ignored) {}
        String last = uri.getLastPathSegment();
        return last != null ? last : "Custom ringtone";
    }

    public static Map<String, Object> errorResult(String reason) {
        // LinkedHashMap keeps "ok" ahead of "reason" in the map sent back.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("ok", false);
        map.put("reason", reason);
        return map;
    }
}
