/*
 * Static one-call wrappers over Android framework builders and one exception type: the two
 * factories return new builders, and each setter changes the builder the caller passes in and
 * returns nothing.
 */
package platform;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ContextParams;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public abstract class BuilderHelper {
    
    public static ContextParams.Builder newContextParamsBuilder() {
        return new ContextParams.Builder();
    }

    public static ContentInfo.Builder newContentInfoBuilder(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    public static String getExceptionMessage(android.app.ForegroundServiceStartNotAllowedException e) {
        return e.getMessage();
    }
    /**
     * FOREGROUND_SERVICE_IMMEDIATE asks the system to show the foreground service notification at
     * once instead of letting it be deferred.
     */
    public static void setForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    public static void enableSeamlessResize(PictureInPictureParams.Builder params) {
        params.setSeamlessResizeEnabled(true);
    }

    /**
     * Unlike enableSeamlessResize, which always passes true, the caller chooses the value here.
     */
    public static void setAutoEnter(PictureInPictureParams.Builder params, boolean value) {
        params.setAutoEnterEnabled(value);
    }

    public static void setFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }
}
