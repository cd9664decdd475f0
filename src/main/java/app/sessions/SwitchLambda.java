/*
 * Packs many small one-argument callbacks into one Function1 class: the tag chosen at construction
 * selects a branch in invoke, and target holds the object that branch works on, such as a
 * collection, a JSON object, a processor or a callback. Each branch either returns a computed
 * value (a string, a timestamp, a parsed pair, a Boolean) or does side work and returns Unit. Tags
 * without a case of their own fall to the result-callback branch.
 */
package app.sessions;

import android.util.Log;


import app.audio.Turn;
import app.beauty.ModerationPlugin;
import app.beauty.ResultCallback;
import app.common.EvidenceBufferFilesKt;
import app.download.ModerationStore;
import app.download.RemoteItem;
import renvevex.entry.EntryKey;
import app.evidence.EvidenceManager;
import app.evidence.EvidenceStore;
import app.evidence.IncidentTask;
import app.latinizer.LatinizerInit;
import app.pii.MaskDetector;
import app.pii.ScanSession;
import app.pii.TrackedBox;
import app.pii.TypedValue;
import app.presence.PresenceStats;
import app.stt.SttTurnProcessor;
import app.tasks.PiiModelTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class SwitchLambda implements Function1 {
    public final int tag;
    /**
     * Untyped; each branch casts it to the type it expects, so pairing a tag with the wrong target
     * fails with ClassCastException on the first invoke.
     */
    public final Object target;

    @Override
    public final Object invoke(Object arg) {
        try {
            switch (this.tag) {
                case 1: {
                    // Identity check, not equals: an element that is the collection itself is
                    // shown as a fixed label, so printing it does not recurse into the collection.
                    if (arg == (AbstractCollection) this.target) {
                        return "(this Collection)";
                    }
                    return String.valueOf(arg);
                }
                case 3: {
                    final ModerationPlugin plugin = (ModerationPlugin) this.target;
                    final Map map = (Map) arg;
                    Intrinsics.checkNotNullParameter(map, "map");
                    // The map is handled later by a task posted to the plugin's handler, so this
                    // branch returns at once without waiting for it.
                    plugin.mainHandler.post(new PiiModelTask(7, plugin, map));
                    return Unit.INSTANCE;
                }
                case 4: {
                    final SttTurnProcessor processor = (SttTurnProcessor) this.target;
                    final String callId = (String) arg;
                    Intrinsics.checkNotNullParameter(callId, "callId");
                    final Function1 callStartTimes = EvidenceStore.callStartTimes;
                    // Matching uses the sanitized form of callId, so entries are compared against
                    // that form and not against the raw id.
                    final String sanitizedId = EvidenceBufferFilesKt.sanitizeId(callId);
                    final Collection values = processor.pendingByPath.values();
                    Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
                    final ArrayList matching = new ArrayList();
                    // Each value is a Pair of an id and a number; only pairs whose id equals the
                    // sanitized call id are kept.
                    for (final Object next : values) {
                        if (Intrinsics.areEqual(((Pair) next).getFirst(), sanitizedId)) {
                            matching.add(next);
                        }
                    }
                    final Iterator iterator = matching.iterator();
                    Long earliest;
                    // Finds the smallest second value by a linear scan; with no matching pairs,
                    // earliest stays null and the branch returns null. Example: values 40000 and
                    // 30000 give earliest 30000 and a result of 5000.
                    if (!iterator.hasNext()) {
                        earliest = null;
                    }
                    else {
                        earliest = ((Number) ((Pair) iterator.next()).getSecond()).longValue();
                        while (iterator.hasNext()) {
                            final Long candidate = ((Number) ((Pair) iterator.next()).getSecond()).longValue();
                            if (((Comparable) earliest).compareTo(candidate) > 0) {
                                earliest = candidate;
                            }
                        }
                    }
                    // earliest matching value, moved back by 25 000
                    return earliest != null ? Long.valueOf(earliest.longValue() - 25000L) : null;
                }
                case 5: {
                    final EvidenceManager manager = (EvidenceManager) this.target;
                    final String dirName = (String) arg;
                    Intrinsics.checkNotNullParameter(dirName, "dirName");
                    // The IncidentTask for dirName goes to the manager's runAsync under this
                    // label, and the branch returns Unit without waiting for it.
                    manager.runAsync("retired buffer", new IncidentTask(manager, dirName, 0));
                    return Unit.INSTANCE;
                }
                case 6: {
                    final JSONObject items = (JSONObject) this.target;
                    final String kind = (String) arg;
                    // getJSONObject throws JSONException when kind is missing or is not an object,
                    // and that exception leaves invoke unwrapped.
                    final JSONObject item = items.getJSONObject(kind);
                    // optString and optLong give an empty string and 0 for missing fields, so an
                    // item without url, hash or size fails the checks below and yields null.
                    final String url = item.optString("url");
                    final String rawSha256 = item.optString("sha256");
                    Intrinsics.checkNotNullExpressionValue(rawSha256, "optString(...)");
                    // Lowercased with Locale.ROOT so the hash check does not depend on the device
                    // locale.
                    final String sha256 = rawSha256.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(sha256, "toLowerCase(...)");
                    final long size = item.optLong("size");
                    final Regex kindPattern = ModerationStore.NAME_PATTERN;
                    Intrinsics.checkNotNull(kind);
                    Object result = null;
                    if (kindPattern.matches(kind)) {
                        Intrinsics.checkNotNull(url);
                        if (StringsKt.startsWith(url, "https://", false) && ModerationStore.SHA256_PATTERN.matches(sha256) && size > 0L) {
                            final String version = item.optString("version");
                            Intrinsics.checkNotNullExpressionValue(version, "optString(...)");
                            // minAppVersion defaults to "0" when absent, and optBoolean makes a
                            // missing wifiOnly false.
                            final String minAppVersion = item.optString("minAppVersion", "0");
                            Intrinsics.checkNotNullExpressionValue(minAppVersion, "optString(...)");
                            final boolean wifiOnly = item.optBoolean("wifiOnly");
                            final RemoteItem remoteItem = new RemoteItem(kind, version, url, sha256, size, minAppVersion, wifiOnly);
                            result = new Pair(kind, remoteItem);
                        }
                    }
                    return result;
                }
                case 7: {
                    final ScanSession session = (ScanSession) this.target;
                    final TypedValue typedValue = (TypedValue) arg;
                    Intrinsics.checkNotNullParameter(typedValue, "v");
                    boolean n = true;
                    final String value = typedValue.value;
                    if (!session.seenKeys.contains("I|" + value)) {
                        final MaskDetector instance = MaskDetector.INSTANCE;
                        if (!Intrinsics.areEqual(typedValue.type, "HANDLE") || !StringsKt.contains(value, "www", false)) {
                            n = false;
                        }
                    }
                    return n;
                }
                case 8: {
                    final TypedValue typedValue = (TypedValue) this.target;
                    final TrackedBox trackedBox = (TrackedBox) arg;
                    Intrinsics.checkNotNullParameter(trackedBox, "it");
                    final MaskDetector instance = MaskDetector.INSTANCE;
                    final String label = trackedBox.label;
                    final String value = typedValue.value;
                    // Fuzzy match: true when the distance is at most half the longer length.
                    // Example: with a distance of 1 and strings of length 4 and 3, the limit is 4
                    // × 0.5 = 2, so true; a distance of 3 would give false.
                    final int editDistance = MaskDetector.editDistance(label, value);
                    final int max = Math.max(trackedBox.label.length(), value.length());
                    return editDistance <= max * 0.5;
                }
                case 10: {
                    Intrinsics.checkNotNullParameter(arg, "it");
                    // The argument is only null-checked; the result is whatever the LatinizerInit
                    // target returns.
                    return ((LatinizerInit) this.target).invoke();
                }
                case 11: {
                    final PresenceStats stats = (PresenceStats) this.target;
                    final Turn turn = (Turn) arg;
                    Intrinsics.checkNotNullParameter(turn, "turn");
                    // Atomic updates let turns be added from several threads without a lock;
                    // samples and the turn count add up across every call.
                    stats.totalSamples.addAndGet(turn.sampleCount);
                    stats.turnCount.incrementAndGet();
                    // compareAndSet from -1 records the start only while firstStartMs still holds
                    // -1, so the first turn wins and later turns leave it unchanged. Example:
                    // baseMs 1000 and startOffset 250 store 1250 once.
                    stats.firstStartMs.compareAndSet(-1L, stats.baseMs + turn.startOffset);
                    return Unit.INSTANCE;
                }
                default:
                // Any tag not listed above also lands here, so an unexpected tag passes arg, cast
                // to String, to the result callback.
                case 14: {
                    ((ResultCallback) this.target).success((String) arg);
                    return Unit.INSTANCE;
                }
            }
        }
        catch (Throwable thrown) {
            // Throwable is caught only to rethrow it as is, so nothing is swallowed or wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The target comes first and the tag second, the reverse of the field order.
     */
    public SwitchLambda(Object target, int tag) {
        this.tag = tag;
        this.target = target;
    }

    // rethrows checked exceptions (such as JSONException) unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the Throwable is thrown as itself; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
