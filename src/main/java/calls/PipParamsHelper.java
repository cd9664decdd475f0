/*
 * Each method forwards to a single platform call and keeps no state: a caller gets a builder from
 * newBuilder, applies the setters and actions, builds the params itself and passes them to
 * enterPictureInPicture.
 */
package calls;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.util.Rational;

import java.util.List;

/** API 26 outlines of the picture-in-picture params and their remote actions. */
public final class PipParamsHelper {
    /**
     * No instances; every member is static.
     */
    private PipParamsHelper() {
    }

    public static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void setAspectRatio(PictureInPictureParams.Builder builder, Rational ratio) {
        builder.setAspectRatio(ratio);
    }

    public static void prepareRemoteAction() {
    }

    public static RemoteAction createMuteAction(Icon icon, CharSequence title, CharSequence description, PendingIntent intent) {
        return new RemoteAction(icon, title, description, intent);
    }

    public static RemoteAction createSpeakerAction(Icon icon, CharSequence label, PendingIntent intent) {
        // The label serves as both title and content description.
        return new RemoteAction(icon, label, label, intent);
    }

    public static RemoteAction createEndCallAction(Icon icon, PendingIntent intent) {
        // Title and description are fixed English text, not a localized resource.
        return new RemoteAction(icon, "End call", "End call", intent);
    }

    public static void setActions(PictureInPictureParams.Builder builder, List<RemoteAction> actions) {
        builder.setActions(actions);
    }

    public static void setSourceRectHint(PictureInPictureParams.Builder builder, Rect hint) {
        builder.setSourceRectHint(hint);
    }

    public static boolean enterPictureInPicture(Activity activity, PictureInPictureParams params) {
        // Returns the platform's answer of whether the activity entered the mode.
        return activity.enterPictureInPictureMode(params);
    }
}
