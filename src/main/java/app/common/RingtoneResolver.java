/*
 * Chooses the ring sound's URI from the saved choice. Both methods fall back to the system default
 * unless the custom file exists on disk, so a stale custom choice does not point at a missing
 * file.
 */
package app.common;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

/**
 * The ring sound: "custom" (the imported file, once preferences peppy_ringtone say selected=custom)
 * or "default" (the system default ringtone).
 */
public final class RingtoneResolver {
    private RingtoneResolver() {
    }

    public static String defaultSoundType(Context context) {
        String selected = context.getApplicationContext()
                .getSharedPreferences("peppy_ringtone", Context.MODE_PRIVATE)
                .getString("selected", "default");
        // Needs both the saved choice and the file files/ringtones/custom_ringtone; otherwise the
        // answer is default.
        return "custom".equals(selected) && customFile(context).isFile() ? "custom" : "default";
    }

    public static Uri resolveUri(Context context, String type) {
        File custom = customFile(context);
        if ("custom".equals(type) && custom.isFile()) return Uri.fromFile(custom);
        // Any other type, null included, gives the system default ringtone URI.
        return Settings.System.DEFAULT_RINGTONE_URI;
    }

    private static File customFile(Context context) {
        return new File(new File(context.getFilesDir(), "ringtones"), "custom_ringtone");
    }
}
