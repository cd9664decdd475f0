package app.download;

import app.core.FileNameHelper;

import app.beauty.ResultCallback;

import app.pii.PiiModel;

import app.presence.PresencePlugin;
import app.presence.PresenceTask;

import R8.MapResultTask;

import handlers.HandlerHolder;

import session.SessionStore;

import app.entry.EntryBuilder;

import stt.ActiveCall;
import stt.SttModelLoader;

import logging.ErrorLogger;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import P7.l_2;

import android.webkit.JsPromptResult;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public final class ActionFunction implements l_2 {

    public final int kind;
    public final Object first;
    public final Object second;

    public ActionFunction(int kind, Object obj, Object obj2) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
    }

    // Each kind is a separate callback; first and second hold its captured values.
    @Override
    public final Object a(Object obj) {
        try {
            switch (this.kind) {
                // obj is a key into the JSON. Returns null when the listed file is not on disk.
                // Missing file or sha256 fields throw, while version and release fall back to
                // empty strings.
                case 0:
                    Object objInvoke;
                    JSONObject jSONObject = (JSONObject) this.first;
                    ModerationStore moderationStore = (ModerationStore) this.second;
                    String str = (String) obj;
                    JSONObject jSONObject2 = jSONObject.getJSONObject(str);
                    // The path is moderationDir, then the key, then the entry's file name.
                    File file = new File(new File(moderationStore.moderationDir, str), jSONObject2.getString("file"));
                    if (file.isFile()) {
                        Intrinsics.checkNotNull(str);
                        String strOptString = jSONObject2.optString("version");
                        Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
                        String string = jSONObject2.getString("sha256");
                        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                        String strOptString2 = jSONObject2.optString("release");
                        Intrinsics.checkNotNullExpressionValue(strOptString2, "optString(...)");
                        objInvoke = new Pair(str, new InstalledItem(str, strOptString, string, file, strOptString2));
                    } else {
                        objInvoke = null;
                    }
                    return objInvoke;
                // obj indexes both the label list and the score array. Locale.ROOT keeps a dot as
                // the separator, and the score is rounded to three decimals, e.g. 0.12345 gives
                // 0.123.
                case 1:
                    PiiModel piiModel = (PiiModel) this.first;
                    float[] fArr = (float[]) this.second;
                    int iIntValue = ((Integer) obj).intValue();
                    return FileNameHelper.join(X7.j_2.L(5, (String) piiModel.labels.get(iIntValue)), "=", String.format(Locale.ROOT, "%.3f", Arrays.copyOf(new Object[]{Float.valueOf(fArr[iIntValue])}, 1)));
                // The summary is posted through the plugin's handler instead of being handled on
                // the caller's thread.
                case 2:
                    PresencePlugin presencePlugin = (PresencePlugin) this.first;
                    ResultCallback resultCallback = (ResultCallback) this.second;
                    Map map = (Map) obj;
                    Intrinsics.checkNotNullParameter(map, "summary");
                    presencePlugin.handler.post(new MapResultTask(resultCallback, map, 1));
                    return Unit.INSTANCE;
                // Removing a task that already ran or was never posted has no effect.
                case 3:
                    ((HandlerHolder) this.first).handler.removeCallbacks((PresenceTask) this.second);
                    return Unit.INSTANCE;
                // The value is stored under SessionStore.KEY in the editor, which is then
                // committed along with it.
                case 4:
                    SessionStore sessionStore = (SessionStore) this.first;
                    String str2 = (String) this.second;
                    EntryBuilder entryBuilderEdit = (EntryBuilder) obj;
                    sessionStore.getClass();
                    entryBuilderEdit.put(SessionStore.KEY, str2);
                    sessionStore.commit(entryBuilderEdit, str2);
                    return null;
                // A failed call is passed to the logger. Otherwise the prompt is confirmed with
                // the value, or cancelled when the value is null.
                default:
                    SttModelLoader sttModelLoader = (SttModelLoader) this.first;
                    JsPromptResult jsPromptResult = (JsPromptResult) this.second;
                    ActiveCall activeCall = (ActiveCall) obj;
                    if (activeCall.failed) {
                        ErrorLogger errorLogger = sttModelLoader.session.logger;
                        Throwable th = activeCall.error;
                        // A failed call must carry its error.
                        Objects.requireNonNull(th);
                        errorLogger.getClass();
                        ErrorLogger.report(th);
                    } else {
                        String str3 = (String) activeCall.value;
                        if (str3 != null) {
                            jsPromptResult.confirm(str3);
                        } else {
                            jsPromptResult.cancel();
                        }
                    }
                    return null;
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException reach the caller without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
