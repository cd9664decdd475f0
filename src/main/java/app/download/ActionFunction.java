/*
 * Bundles three unrelated one-argument callbacks in one Function1, picked by kind, each reading
 * its captured values from first and second. Kind 0 turns an item kind name into a pair of that
 * name and an InstalledItem built from a JSON state entry, or null when that entry's file is not
 * on disk. Kind 1 formats one labelled score. Kind 2, and any other kind, posts a summary map with
 * a method-channel result onto a handler.
 */
package app.download;

import app.core.StringConcat;

import app.beauty.ResultCallback;

import app.pii.PiiModel;

import app.presence.PresencePlugin;
import kotlin.text.StringsKt;

import app.facescan.MapResultTask;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

import android.webkit.JsPromptResult;

import java.io.File;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public final class ActionFunction implements Function1 {

    /**
     * Values other than 0 and 1 fall through to the kind 2 branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public ActionFunction(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    // Each kind is a separate callback; first and second hold its captured values.
    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0:
                    Object item;
                    JSONObject state = (JSONObject) this.first;
                    ModerationStore store = (ModerationStore) this.second;
                    String itemKind = (String) obj;
                    // getJSONObject and getString throw when the key is missing, so an entry
                    // without file or sha256 fails the call instead of yielding null.
                    JSONObject entry = state.getJSONObject(itemKind);
                    File file = new File(new File(store.moderationDir, itemKind), entry.getString("file"));
                    if (file.isFile()) {
                        Intrinsics.checkNotNull(itemKind);
                        // optString gives an empty string for a missing version or release, so
                        // those two keys are optional.
                        String version = entry.optString("version");
                        Intrinsics.checkNotNullExpressionValue(version, "optString(...)");
                        String sha256 = entry.getString("sha256");
                        Intrinsics.checkNotNullExpressionValue(sha256, "getString(...)");
                        String release = entry.optString("release");
                        Intrinsics.checkNotNullExpressionValue(release, "optString(...)");
                        item = new Pair(itemKind, new InstalledItem(itemKind, version, sha256, file, release));
                    } else {
                        item = null;
                    }
                    return item;
                case 1:
                    PiiModel model = (PiiModel) this.first;
                    float[] scores = (float[]) this.second;
                    int index = ((Integer) obj).intValue();
                    // Joins the label's first five characters (or all of a shorter label), "=",
                    // and the score to three decimals. Locale.ROOT keeps the decimal point a dot.
                    // For example, label "personal" with score 0.25 gives "perso", "=", "0.250".
                    return StringConcat.join(StringsKt.take((String) model.labels.get(index), 5), "=", String.format(Locale.ROOT, "%.3f", Arrays.copyOf(new Object[]{Float.valueOf(scores[index])}, 1)));
                case 2:
                default:
                    PresencePlugin plugin = (PresencePlugin) this.first;
                    MethodChannel.Result resultCallback = (MethodChannel.Result) this.second;
                    Map map = (Map) obj;
                    Intrinsics.checkNotNullParameter(map, "summary");
                    // The reply is not sent here. The task is queued on plugin.handler and runs
                    // later on that handler's thread.
                    plugin.handler.post(new MapResultTask(resultCallback, map, 1));
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            // The original throwable propagates as is, with no wrapping.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
