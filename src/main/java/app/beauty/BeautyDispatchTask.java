/*
 * Runs one of three jobs chosen by kind. Kind 0 builds a GpuPixelBeauty processor and posts a kind
 * 1 task carrying it, or null, to the plugin's main handler. Kind 1 uses that processor to attach
 * beauty to a local video track, records it in plugin.processors under the track id and replies
 * true or false. Kind 2 masks PII in chat messages against recent history. It turns each result
 * into a map with a redacted value, then hands the list, or null, to a PiiModelTask on the
 * plugin's main handler. Reads and writes of plugin.processors are synchronized on the map itself.
 */
package app.beauty;

import app.common.PiiRedactor;
import app.audio.AudioTurnPlugin;
import app.audio.SttWorkerFunction;
import app.pii.ChatMessage;
import app.pii.MaskResult;
import app.pii.PhoneticCodes;
import app.pii.PiiDetector;
import app.pii.PiiModel;
import app.pii.ResultMapper;
import app.pii.SensitiveRedactor;
import app.pii.TypedValue;
import app.tasks.PiiModelTask;

import android.content.Context;
import android.util.Log;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Runnable whose {@link #kind} selects the task: building (0) and attaching (1)
 * a beauty processor, and checking chat messages for PII (2).
 */
public final class BeautyDispatchTask implements Runnable {

    /**
     * Fields hold different types per kind and run casts them back, so kind must match the
     * constructor used. Any kind outside 0 to 2 does nothing.
     */
    public final int kind; // 0=beauty build 1=beauty attach 2=PII check
    /**
     * For every kind, secondary holds the MethodChannel.Result. primary is the Context, the
     * processor or the history list for kinds 0, 1 and 2. tertiary is the plugin for kinds 0 and 1
     * and the messages for kind 2.
     */
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final String name;
    public final Object extra;

    // kind given by the caller (beauty build)
    public BeautyDispatchTask(Object primary, Object tertiary, Object secondary, String name, Object extra, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.tertiary = tertiary;
        this.secondary = secondary;
        this.name = name;
        this.extra = extra;
    }

    // variant 1=BeautyApply
    public BeautyDispatchTask(GpuPixelBeauty beauty, MethodChannel.Result result, BeautyFilterPlugin plugin, String trackId, BeautySettings settings) {
        this.kind = 1;
        this.primary = beauty;
        this.secondary = result;
        this.tertiary = plugin;
        this.name = trackId;
        this.extra = settings;
    }

    // variant 2=PiiChecker
    public BeautyDispatchTask(ArrayList history, ArrayList messages, String key, AudioTurnPlugin plugin, MethodChannel.Result result) {
        this.kind = 2;
        this.primary = history;
        this.secondary = result;
        this.tertiary = messages;
        this.name = key;
        this.extra = plugin;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                Context context = (Context) primary;
                BeautyFilterPlugin plugin = (BeautyFilterPlugin) tertiary;
                MethodChannel.Result result = (MethodChannel.Result) secondary;
                String trackId = name;
                BeautySettings settings = (BeautySettings) extra;
                // Builds the processor; null when unsupported, disabled or failed.
                CallRingerBridge bridge = GpuPixelBeauty.bridge;
                GpuPixelBeauty beauty;
                if (!bridge.isSupported(context)) {
                    beauty = null;
                } else {
                    try {
                        context.getApplicationContext();
                        beauty = new GpuPixelBeauty();
                        // A processor that was built but reports itself disabled is disposed
                        // before it is dropped.
                        if (!beauty.enabled) {
                            beauty.dispose();
                            beauty = null;
                        }
                    } catch (Throwable th) {
                        Log.w("GpuPixelBeauty", "gpupixel pipeline build failed; beauty disabled", th);
                        beauty = null;
                    }
                }
                // Attaching and replying continue on the plugin's main handler.
                plugin.mainHandler.post(new BeautyDispatchTask(beauty, result, plugin, trackId, settings));
                return;
            }
            case 1: {
                GpuPixelBeauty beauty = (GpuPixelBeauty) primary;
                MethodChannel.Result result = (MethodChannel.Result) secondary;
                BeautyFilterPlugin plugin = (BeautyFilterPlugin) tertiary;
                String trackId = name;
                BeautySettings settings = (BeautySettings) extra;
                if (beauty == null) {
                    // init already decided unavailable (failed / !enabled).
                    Log.w("BeautyFilterPlugin", "gpupixel processor unavailable (init failed / non-arm64)");
                    result.success(false);
                    return;
                }
                // If already attached to this track, just update params.
                synchronized (plugin.processors) {
                    GpuPixelBeauty existing = plugin.processors.get(trackId);
                    if (existing != null) {
                        existing.applySettings(settings);
                        beauty.dispose(); // unused fresh one
                        result.success(true);
                        return;
                    }
                }
                // Every exit after a non-null build either disposes beauty or stores it in
                // processors: on an existing entry, on a missing track, on a failed addProcessor,
                // or on success.
                LocalVideoTrack track = plugin.findLocalVideoTrack(trackId);
                if (track == null) {
                    beauty.dispose();
                    result.success(false);
                    return;
                }
                // The settings and track id are set before the track is given the processor.
                beauty.applySettings(settings);
                beauty.trackId = trackId;
                try {
                    track.addProcessor(beauty);
                } catch (Throwable th) {
                    Log.w("BeautyFilterPlugin", "addProcessor failed", th);
                    beauty.dispose();
                    result.success(false);
                    return;
                }
                // The processor is registered only after addProcessor succeeded, so a failed
                // attach leaves no entry under trackId.
                synchronized (plugin.processors) {
                    plugin.processors.put(trackId, beauty);
                }
                Log.i("BeautyFilterPlugin", "beauty processor attached to track ".concat(trackId));
                result.success(true);
                return;
            }
            case 2: {
                ArrayList history = (ArrayList) primary;
                ArrayList messages = (ArrayList) tertiary;
                String key = name;
                AudioTurnPlugin plugin = (AudioTurnPlugin) extra;
                MethodChannel.Result result = (MethodChannel.Result) secondary;
                // Checks up to 60 messages once both lookup tables are loaded;
                // any failure leaves the reply null.
                ArrayList masks = null;
                // If either table is empty, masks stays null and a null reply is still posted.
                if (!PhoneticCodes.wordMap.isEmpty() && !((Map) SensitiveRedactor.words).isEmpty()) {
                    PiiModel model = PiiDetector.model;
                    // With no model loaded, processAll receives null in place of a scorer.
                    SttWorkerFunction scorer = model != null ? new SttWorkerFunction(model, 1) : null;
                    try {
                        // takeLast keeps the whole list when it is shorter than 60. With 100
                        // entries it keeps entries 40 through 99.
                        masks = SensitiveRedactor.processAll(CollectionsKt.takeLast(history, 60), messages, scorer, key);
                        // Masks are paired with messages by position, so messages needs at least
                        // as many entries as there are masks. A shorter list throws, is caught
                        // below and gives a null reply.
                        if (PiiDetector.debuggable) {
                            // i is the position of the mask. The negative check throws if the
                            // counter wraps past Integer.MAX_VALUE.
                            int i = 0;
                            for (Object o : masks) {
                                int index = i + 1;
                                if (i < 0) {
                                    CollectionsKt.throwIndexOverflow();
                                    throw null;
                                }
                                MaskResult m = (MaskResult) o;
                                if (m.hasContent()) {
                                    String outcome;
                                    // A block takes precedence over a masked text, and "shown" is
                                    // used only when neither is set.
                                    if (m.block != null) {
                                        outcome = "BLOCKED " + m.block;
                                    } else if (m.masked != null) {
                                        outcome = "-> " + m.masked;
                                    } else {
                                        outcome = "shown";
                                    }
                                    ChatMessage message = (ChatMessage) messages.get(i);
                                    Iterable detections = (Iterable) m.values;
                                    ArrayList types = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(detections, 10));
                                    for (Object item : detections) {
                                        types.add(((TypedValue) item).type);
                                    }
                                    Iterable lines = m.intents;
                                    ArrayList intents = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
                                    for (Object item : lines) {
                                        Pair p = (Pair) item;
                                        // Locale.ROOT keeps the decimal point as a dot whatever
                                        // the device locale, so 0.87654 logs as 0.877.
                                        intents.add(p.getFirst() + "=" + String.format(Locale.ROOT, "%.3f", p.getSecond()));
                                    }
                                    Log.i("PII-CHAT", "[" + message.sender + "] \"" + message.text + "\" " + outcome
                                            + " values=" + types + " intents=" + intents
                                            + " earlier=" + m.maskedEarlier.size());
                                }
                                i = index;
                            }
                        }
                    } catch (Throwable th) {
                        Log.e("PII", "[PII][chat] check failed", th);
                        masks = null;
                    }
                }
                ArrayList r = null;
                if (masks != null) {
                    // Builds one map per mask in mask order, and each map carries the messageId of
                    // the message at the same position.
                    ArrayList out = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(masks, 10));
                    int i = 0;
                    for (Object o : masks) {
                        int index = i + 1;
                        if (i < 0) {
                            CollectionsKt.throwIndexOverflow();
                            throw null;
                        }
                        MaskResult m = (MaskResult) o;
                        Iterable detections = (Iterable) m.values;
                        ArrayList values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(detections, 10));
                        for (Object item : detections) {
                            TypedValue d = (TypedValue) item;
                            values.add(MapsKt.mapOf(
                                    new Pair("type", d.type),
                                    new Pair("value", PiiRedactor.redact(d.type, d.value))));
                        }
                        Iterable lines = m.intents;
                        ArrayList intents = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
                        for (Object item : lines) {
                            Pair p = (Pair) item;
                            intents.add(MapsKt.mapOf(
                                    new Pair("label", p.getFirst()),
                                    new Pair("score", (double) ((Number) p.getSecond()).floatValue())));
                        }
                        out.add(MapsKt.mapOf(
                                new Pair("id", ((ChatMessage) messages.get(i)).messageId),
                                new Pair("block", m.block),
                                new Pair("masked", m.masked),
                                new Pair("flagged", m.hasContent()),
                                new Pair("values", values),
                                new Pair("intents", intents),
                                new Pair("maskedEarlier", m.maskedEarlier)));
                        i = index;
                    }
                    r = out;
                }
                // The reply is not sent from this thread. r, or null, goes to a PiiModelTask
                // posted on the plugin's main handler.
                plugin.mainHandler.post(new PiiModelTask(11, result, r));
                return;
            }
        }
    }

}
