package app.audio;

import kotlin.text.StringsKt;
import kotlin.text.Charsets;
import kotlin.io.FilesKt;
import kotlin.ResultKt;
import app.download.RemoteItem;
import app.pii.PiiModel;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ChildHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ScopeCoroutine;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.json.JSONObject;

/**
 * kind picks the behaviour and fixes what state, p1 and p2 must be. A wrong pairing fails with a
 * ClassCastException.
 */
public final class SttWorkerFunction implements Function2 {
    public final int kind;
    public final Object state;

    public SttWorkerFunction(Object state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.kind) {
            case 0: {
                AudioTurnPlugin plugin = (AudioTurnPlugin) this.state;
                RemoteItem item = (RemoteItem) p1;
                String unused = (String) p2;
                Intrinsics.checkNotNullParameter(item, "item");
                Intrinsics.checkNotNullParameter(unused, "<unused var>");
                WhisperModelManager sttModelLoader = plugin.sttModelLoader;
                if (sttModelLoader != null) {
                    String url = item.url;
                    String fileName = StringsKt.substringAfterLast(url, '/', url);
                    String modelUrl = item.url;
                    long size = item.size;
                    String sha256 = item.sha256;
                    // A file name that fails the "ggml-" or ".bin" check is wrapped as "ggml-" +
                    // name + ".bin".
                    String name = !fileName.startsWith("ggml-") || !fileName.endsWith(".bin")
                            ? "ggml-" + fileName + ".bin" : fileName;
                    // Locale.ROOT keeps the lowercase hash independent of the device locale, so
                    // spec comparisons stay stable.
                    String lowerCase = sha256.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    ModelSpec modelSpec = new ModelSpec(size, name, modelUrl, lowerCase);
                    // Nothing is written or logged when the incoming spec equals the current one.
                    if (!modelSpec.equals(sttModelLoader.spec)) {
                        sttModelLoader.spec = modelSpec;
                        try {
                            sttModelLoader.modelDir.mkdirs();
                            File specFile = sttModelLoader.specFile;
                            String json = new JSONObject().put("name", name).put("url", modelUrl).put("size", size)
                                    .put("sha256", lowerCase).toString();
                            Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                            FilesKt.writeText(specFile, json, Charsets.UTF_8);
                        } catch (Throwable th) {
                            // A failed manifest write is only reported. The new spec stays set in
                            // memory.
                            ResultKt.createFailure(th);
                        }
                        Log.i("AUDIOTURN", "[STT][whisper-download] manifest: " + modelSpec.name + " (" +
                                StringsKt.take(modelSpec.sha256, 8) + ")");
                        // The new model is fetched only when a download was requested before.
                        if (sttModelLoader.downloadRequested) {
                            sttModelLoader.requestDownload();
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                PiiModel model = (PiiModel) this.state;
                String t = (String) p1;
                String p = (String) p2;
                Intrinsics.checkNotNullParameter(t, "t");
                Intrinsics.checkNotNullParameter(p, "p");
                float[] scores = model.predict(t, p);
                ArrayList labels = model.labels;
                IntRange indices = CollectionsKt.getIndices(labels);
                ArrayList pairs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
                Iterator iterator = indices.iterator();
                while (((IntProgressionIterator) iterator).hasNext()) {
                    int index = ((IntProgressionIterator) iterator).nextInt();
                    // Labels are paired with scores by index, so scores must be at least as long
                    // as labels.
                    pairs.add(new Pair(labels.get(index), scores[index]));
                }
                return pairs;
            }
            case 2: {
                char[] chars = (char[]) this.state;
                CharSequence sequence = (CharSequence) p1;
                int start = (Integer) p2;
                Intrinsics.checkNotNullParameter(sequence, "$this$DelimitedRangesSequence");
                // Finds the next occurrence of any of chars at or after start. The match length is
                // always 1, and null means no further match.
                int index = StringsKt.indexOfAny(sequence, chars, start, false);
                if (index < 0) {
                    return null;
                }
                return new Pair(index, 1);
            }
            case 3: {
                // Returns the position and length of the earliest delimiter at or after start, or
                // null if none matches. An empty delimiter list always yields null.
                List delimiters = (List) this.state;
                CharSequence sequence = (CharSequence) p1;
                int start = (Integer) p2;
                Intrinsics.checkNotNullParameter(sequence, "$this$DelimitedRangesSequence");
                Collection collection = (Collection) delimiters;
                int size = collection.size();
                Pair result = null;
                Pair match;
                search: {
                    // A single delimiter is searched for directly instead of trying it at every
                    // position.
                    if (size == 1) {
                        Iterable iterable = (Iterable) collection;
                        Object single;
                        if (iterable instanceof List) {
                            List list = (List) iterable;
                            int listSize = list.size();
                            if (listSize == 0) {
                                throw new NoSuchElementException("List is empty.");
                            }
                            if (listSize != 1) {
                                throw new IllegalArgumentException("List has more than one element.");
                            }
                            single = list.get(0);
                        } else {
                            Iterator iterator = iterable.iterator();
                            if (!iterator.hasNext()) {
                                throw new NoSuchElementException("Collection is empty.");
                            }
                            single = iterator.next();
                            if (iterator.hasNext()) {
                                throw new IllegalArgumentException("Collection has more than one element.");
                            }
                        }
                        String delimiter = (String) single;
                        int index = StringsKt.indexOf(sequence, delimiter, start, false);
                        if (index >= 0) {
                            match = new Pair(index, delimiter);
                        } else {
                            match = null;
                        }
                    } else {
                        Object companion = IntRange.Companion;
                        // A negative start is treated as 0.
                        if (start < 0) {
                            start = 0;
                        }
                        int length = sequence.length();
                        IntProgression range = new IntRange(start, length);
                        int step = range.getStep();
                        int last = range.getLast();
                        if (sequence instanceof String) {
                            if (step > 0 && start <= last || step < 0 && last <= start) {
                                while (true) {
                                    Iterator iterator = ((Iterable) collection).iterator();
                                    Object candidate;
                                    String delimiter;
                                    String text;
                                    // At each position delimiters are tried in list order, so the
                                    // first listed one wins a tie. With ["a", "ab"] the match at
                                    // "ab..." has length 1.
                                    do {
                                        if (!iterator.hasNext()) {
                                            candidate = null;
                                            break;
                                        }
                                        candidate = iterator.next();
                                        delimiter = (String) candidate;
                                        text = (String) sequence;
                                    } while (!StringsKt.regionMatches(delimiter, 0, text, start, delimiter.length(), false));
                                    String found = (String) candidate;
                                    if (found != null) {
                                        match = new Pair(start, found);
                                        break search;
                                    }
                                    if (start == last) {
                                        break;
                                    }
                                    start += step;
                                }
                                match = null;
                            } else {
                                match = null;
                            }
                        } else if (step > 0 && start <= last || step < 0 && last <= start) {
                            while (true) {
                                Iterator iterator = ((Iterable) collection).iterator();
                                Object candidate;
                                String delimiter;
                                do {
                                    if (!iterator.hasNext()) {
                                        candidate = null;
                                        break;
                                    }
                                    candidate = iterator.next();
                                    delimiter = (String) candidate;
                                } while (!StringsKt.regionMatchesImpl(delimiter, 0, sequence, start, delimiter.length(), false));
                                String found = (String) candidate;
                                if (found != null) {
                                    match = new Pair(start, found);
                                    break search;
                                }
                                if (start == last) {
                                    break;
                                }
                                start += step;
                            }
                            match = null;
                        } else {
                            match = null;
                        }
                    }
                }
                if (match != null) {
                    Object index = match.getFirst();
                    Integer matchLength = ((String) match.getSecond()).length();
                    result = new Pair(index, matchLength);
                }
                return result;
            }
            default: {
                SafeCollector collector = (SafeCollector) this.state;
                int count = (Integer) p1;
                CoroutineContext.Element element = (CoroutineContext.Element) p2;
                CoroutineContext.Key key = element.getKey();
                // The fold counts context elements shared with the collector's context. Returning
                // Integer.MIN_VALUE marks a mismatch the caller can tell apart from any real
                // count.
                CoroutineContext.Element collectElement = collector.collectContext.get(key);
                if (key == Job.Key) {
                    Job collectJob = (Job) collectElement;
                    Job emissionParent = (Job) element;
                    // Walk up through scope coroutines to find the job the emission comes from.
                    while (true) {
                        if (emissionParent == null) {
                            emissionParent = null;
                            break;
                        }
                        if (emissionParent == collectJob || !(emissionParent instanceof ScopeCoroutine)) {
                            break;
                        }
                        ScopeCoroutine scope = (ScopeCoroutine) emissionParent;
                        ChildHandle handle = scope.getParentHandle$kotlinx_coroutines_core();
                        if (handle != null) {
                            emissionParent = handle.getParent();
                            continue;
                        }
                        emissionParent = null;
                    }
                    if (emissionParent != collectJob) {
                        String message = ("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of "
                                + emissionParent + ", expected child of " + collectJob
                                + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
                                .toString();
                        throw new IllegalStateException(message);
                    }
                    // The Job element is counted only when the collector's context has a Job.
                    if (collectJob != null) {
                        count++;
                    }
                } else if (element != collectElement) {
                    // Any other element must be the very same instance the collector saw.
                    count = Integer.MIN_VALUE;
                } else {
                    count++;
                }
                return count;
            }
        }
    }
}
