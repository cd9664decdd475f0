/*
 * Screens each recognized line of call text from speech, OCR or QR for contact details and turns
 * what it finds into evidence incidents. report calls detect, which cleans the line, scores
 * non-camera text with the model, extracts typed values and merges numbers spread over several
 * speech lines or confirmed over several OCR frames. It then passes the resulting Detection to
 * applyHostVerdict, which may drop or hold user asks, and then to dispatchDetection, which applies
 * the per-call release rule and queues redacted incidents on the evidence manager. The static maps
 * keyed by side or call id carry state between lines, and each is locked on itself, except
 * confirmedPhones, which is locked on phoneFrames. Until a model is adopted through loadModel,
 * only camera text is checked, and while EvidenceManager.instance is null, released lines are not
 * stored.
 */
package app.pii;

import app.common.PiiRedactor;
import app.core.DisposeTask;
import app.download.ActionFunction;
import app.download.ModerationRegistry;
import app.download.ModerationStore;
import app.evidence.AddIncidentTask;
import app.evidence.EvidenceDetection;
import app.evidence.EvidenceManager;
import app.evidence.EvidenceStore;
import app.evidence.PruneTask;
import app.flags.FlagSupplier;
import app.holds.SharedCallStore;
import app.beauty.TelecomCallAction;
import app.sessions.SwitchLambda;
import app.ordering.DetectionSelector;
import app.sessions.JoinSeparatorFormatter;
import app.tasks.PiiModelTask;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import settings.RetentionSettings;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import java.io.ByteArrayOutputStream;

/**
 * Checks each recognized line of text (speech, OCR or QR) for personal
 * details such as phone numbers, and passes what it finds on to the call's
 * evidence.
 */
public final class PiiDetector {

    /** Model that scores how strongly the host refuses a request. */
    public static volatile PiiModel hostModel;

    /** Model that scores a line for personal details. */
    public static volatile PiiModel model;

    /** A newly loaded model and its version, kept aside while the current one stays in use. */
    public static volatile Pair<PiiModel, String> pendingModel;

    /**
     * Created by init over the app's files directory and handed to the background load task.
     */
    public static volatile PiiModelStore modelFiles;

    public static volatile boolean ready;
    /**
     * Set once by init from the manifest's debuggable flag. Every Log.i diagnostic in this class
     * is emitted only when it is true.
     */
    public static volatile boolean debuggable;
    /**
     * Read and set only inside init's lock on this instance, so that setup runs at most once per
     * process.
     */
    public static volatile boolean started;
    public static volatile ScheduledExecutorService cleanupExecutor;

    /**
     * init locks this shared instance for its one-shot check.
     */
    public static final PiiDetector INSTANCE = new PiiDetector();

    /** How per-call flagging decides when to send evidence. */
    public static final RetentionSettings callRules = new RetentionSettings();

    /** The text most recently seen for each call. */
    public static final HashMap<String, String> recentTextCache = new HashMap<>();

    /**
     * Host refusal times per call, and user asks held until the host's
     * answer shows whether they were refused.
     */
    public static final SharedCallStore userAskHold = new SharedCallStore(15);

    /** True while a call is on; a newly loaded model is then kept aside instead of adopted. */
    public static volatile Function0<Boolean> callActive = new FlagSupplier(7);

    /** The last few speech lines per side, with the time each was heard. */
    public static final HashMap<String, ArrayDeque<Pair<Long, String>>> sttHistory = new HashMap<>();

    /** Phone numbers read by OCR per side, each with the time and weight of the frame. */
    public static final HashMap<String, ArrayDeque<PhoneReading>> phoneFrames = new HashMap<>();

    /** Phone numbers already confirmed per side. */
    public static final HashMap<String, String> confirmedPhones = new HashMap<>();

    /** Numbers heard spoken recently, so an OCR reading can be matched to what was said. */
    public static final HashMap<String, ArrayDeque<Pair<Long, String>>> speechWindows = new HashMap<>();

    /** Joined phone values already reported per side, so the same value is only saved once. */
    public static final HashSet<String> seenPhones = new HashSet<>();

    /** Recent speech lines with their time and side. */
    public static final ArrayDeque<Triple<Long, String, String>> recentSpeech =
            new ArrayDeque<>();

    /**
     * Written together with model by loadModel. It stays empty until the first model is adopted,
     * and for "pii-v" names it carries the CRC suffix.
     */
    public static volatile String modelVersion = "";

    /**
     * Starts loading the model on a background thread. Safe to call from
     * every entry point; it runs once per process.
     */
    public final void init(Context context) {
        // The check and the set happen under one lock, so only the first caller goes on. Setup
        // itself runs outside the lock, so a second caller can return before the load thread has
        // started.
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }

        // The application context supplies the files directory and the package info, and it is the
        // context handed to the load thread.
        final Context appContext = context.getApplicationContext();
        debuggable = (appContext.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // The same store object goes into the static field and into the local that the load task
        // receives.
        PiiModelStore files = modelFiles = new PiiModelStore(appContext.getFilesDir(), new JoinSeparatorFormatter(22));
        String version;
        // Any failure or a null versionName gives an empty version, so ModerationStore is never
        // built with null.
        try {
            version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            if (version == null) {
                version = "";
            }
        } catch (Throwable t) {
            version = "";
        }
        File filesDir = appContext.getFilesDir();
        // The registry's lock and null check mean the moderation store is created once, even if
        // another path races to create it.
        synchronized (ModerationRegistry.INSTANCE) {
            if (ModerationRegistry.store == null) {
                ModerationRegistry.store = new ModerationStore(filesDir, version, new JoinSeparatorFormatter(10));
            }
        }

        // The model is loaded off the calling thread at minimum priority. detect skips speech
        // lines until a model is set.
        Thread thread = new Thread(new PiiModelTask(28, appContext, files), "pii-load");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /** Creates the evidence manager once per process and schedules its upkeep. */
    public final void initEvidence(Context context) {
        // This is the same version lookup as in init. A failure or a null name gives an empty
        // string.
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (version == null) {
                version = "";
            }
        } catch (Throwable t) {
            version = "";
        }
        // Only the first caller that finds instance null inside this lock builds the manager.
        // Later calls still do the lookups and build the helper objects below, which are then left
        // unused.
        Object lock = EvidenceManager.sharedLock;
        File filesDir = context.getFilesDir();
        TelecomCallAction versionInfo = new TelecomCallAction(version, 2);
        // The rotator given to the manager names rotateJpeg below by its name and signature.
        ImageRotator rotate = new ImageRotator(2, this, PiiDetector.class, "rotateJpeg",
                "rotateJpeg([BI)[B", 0, 0, 1);
        JoinSeparatorFormatter callback = new JoinSeparatorFormatter(21);
        synchronized (lock) {
            if (EvidenceManager.instance == null) {
                EvidenceManager mgr = new EvidenceManager(filesDir, versionInfo, rotate, callback);
                // A prune runs once, asynchronously, when the manager is created.
                mgr.runAsync("startup cleanup", new PruneTask(mgr, 0));
                // After that, a dispose task runs on the manager's executor every two seconds,
                // starting two seconds after creation.
                mgr.executor.scheduleWithFixedDelay(new DisposeTask(mgr, 27), 2000L, 2000L, TimeUnit.MILLISECONDS);
                EvidenceStore.onRetired = new SwitchLambda(mgr, 5);
                // The manager is published only after its startup work is queued.
                // dispatchDetection reads this field and skips lines while it is null.
                EvidenceManager.instance = mgr;
            }
        }
    }

    /**
     * Adopts a loaded model. A "pii-v" name gets the CRC32 of the data
     * appended. If a model is already in use and the flag says so, the new
     * one is kept aside instead.
     */
    public static void loadModel(String name, byte[] data) {
        // The bytes are parsed into a model before the name is touched, so a parse failure leaves
        // the current model in place.
        PiiModel loaded = new PiiModel(data);
        // Only "pii-v" names get a checksum tag, written in lowercase hex with no padding. For
        // example, "pii-v3" with a CRC value of 0x1a2b becomes "pii-v3-1a2b".
        if (name.startsWith("pii-v")) {
            CRC32 crc = new CRC32();
            crc.update(data);
            name = name + "-" + Long.toString(crc.getValue(), 16);
        }
        // The first model is always adopted. Later ones are parked while callActive returns true,
        // and a newer parked model replaces an older one.
        if (model != null && callActive.invoke()) {
            pendingModel = new Pair<>(loaded, name);
            return;
        }
        model = loaded;
        modelVersion = name;
    }

    /**
     * Reports one line of a call from one side. Rules are decided per call
     * id: pass null when there is none; the line is then only checked.
     */
    public static void report(String side, String source, String text,
                              String conversationId, long nowMillis) {
        // Any throwable from detection or dispatch is logged with its side and source and then
        // swallowed, so a failing check never reaches the caller.
        try {
            Detection d = detect(side, source, text, conversationId, nowMillis);
            if (d == null) {
                return;
            }
            // A blank id counts the same as null. The line is then only checked, and for flagged
            // speech a debug note records that nothing was sent.
            boolean hasCallId = conversationId != null
                    && !StringsKt.isBlank(conversationId);
            if (!hasCallId) {
                if (d.isFlagged() && debuggable && source.equals("STT")) {
                    Log.i("PII-STT", "  no call id: not sent to evidence");
                }
                return;
            }
            // Lines with a call id go through the host-refusal step, which decides whether they
            // reach the call rule.
            applyHostVerdict(conversationId, nowMillis, d);
        } catch (Throwable t) {
            Log.e("PII", "[PII][" + side + "][" + source + "] check failed (ignored)", t);
        }
    }

    /* ---------- detection ---------- */

    /** Decides what, from this text, should be evidence. Returns null when the line is skipped. */
    public static Detection detect(String side, String source, String text,
                                   String conversationId, long nowMillis)
            throws IOException {
        // Newlines become spaces and the result is trimmed, so the cache, the history and the
        // extraction all see the same single-line text.
        String clean = StringsKt.trim(
                (CharSequence) PhoneticCodes.clean(text).replace('\n', ' ')).toString();
        // OCR sources and QR are the camera sources. They skip the model and the previous-line
        // context.
        boolean ocr = source.startsWith("OCR") || source.equals("QR");
        String prev;
        // The previous line is only tracked for speech or other non-camera text that has a call
        // id. Otherwise the model sees an empty prev.
        if (ocr || conversationId == null || StringsKt.isBlank(conversationId)) {
            prev = "";
        } else {
            synchronized (recentTextCache) {
                // The cache holds more than 20 calls only until an unseen call id arrives, and
                // then it is emptied completely.
                if (recentTextCache.size() > 20
                        && !recentTextCache.containsKey(conversationId)) {
                    recentTextCache.clear();
                }
                // put returns the text it replaces, so prev becomes the call's previous line. For
                // example, "my number is" followed by "five five" gives the second line the prev
                // "my number is". An empty line only reads the cache.
                String last = clean.length() == 0
                        ? recentTextCache.get(conversationId)
                        : recentTextCache.put(conversationId, clean);
                prev = last != null ? last : "";
            }
        }
        boolean stt = source.equals("STT");
        // Only letters and digits count. Camera text needs at least 6 and other text needs 2, so
        // an OCR reading "12-34" with a count of 4 is skipped.
        int alnum = 0;
        for (int i = 0; i < clean.length(); i++) {
            if (Character.isLetterOrDigit(clean.charAt(i))) {
                alnum++;
            }
        }
        if (alnum < (ocr ? 6 : 2)) {
            if (stt) {
                logSkip(side, text, prev, "skipped: no text");
            }
            return null;
        }
        if (PhoneSignalDetector.isGarbage(clean)) {
            if (stt) {
                logSkip(side, text, prev, "skipped: garbage");
            }
            return null;
        }
        // Text from OCR or QR is checked without the model.
        if (model == null && !ocr || PhoneticCodes.wordMap.isEmpty()) {
            // Reached when a non-camera line has no model, or when the word map is empty, which
            // skips every source including camera text.
            if (stt) {
                logSkip(side, text, prev, "skipped: no PII model on the phone yet");
            }
            return null;
        }
        if (stt) {
            synchronized (recentSpeech) {
                recentSpeech.addLast(new Triple<>(nowMillis, side, clean));
                // Keep two minutes and at most 200 lines.
                while (!recentSpeech.isEmpty()
                        && (nowMillis - recentSpeech.first().getFirst() > 120_000L
                        || recentSpeech.size() > 200)) {
                    recentSpeech.removeFirst();
                }
            }
        }

        /* ---------- model score ---------- */

        PiiModel m = ocr ? null : model;
        // m is null for camera text, so probs stays null and no label scores are made.
        float[] probs = m != null ? m.predict(clean, prev) : null;
        // Only values whose type is a contact label or an ignored label are kept. phones starts as
        // a copy, so values added later do not change regex.
        List<TypedValue> regex = new ArrayList<>();
        for (TypedValue v : PiiValidator.extract(clean)) {
            if (PhoneSignalDetector.contactLabels.contains(v.type)
                    || PhoneSignalDetector.ignoredLabels.contains(v.type)) {
                regex.add(v);
            }
        }
        ArrayList<TypedValue> phones = new ArrayList<>(regex);

        List<Pair<String, Float>> strong;
        // Scoring needs model output, and it is turned off for a speech line that is a single
        // number token given its prev, and for any request to give a number.
        boolean scored = m != null && probs != null
                && (!stt || !PhoneSignalDetector.isSingleNumberToken(clean, prev))
                && !PhoneSignalDetector.isGiveNumberRequest(clean);
        if (scored && stt) {
            // A short line with no contact hint, no digit and no number word is not scored.
            String lower = clean.toLowerCase(Locale.ROOT);
            // For example, a two-word line with no contact-hint match, no digit and no number-word
            // match is left unscored.
            if (TextFeatures.splitWords(lower).size() <= 2
                    && !PhoneSignalDetector.contactHints.containsMatchIn(lower)) {
                boolean hasDigit = false;
                for (int i = 0; i < lower.length(); i++) {
                    if (Character.isDigit(lower.charAt(i))) {
                        hasDigit = true;
                        break;
                    }
                }
                if (!hasDigit && !PhoneSignalDetector.digitWords.containsMatchIn(lower)) {
                    scored = false;
                }
            }
        }
        if (scored) {
            // The indices follow the model's label order and pick out each label scoring at least
            // minConfidence. DetectionSelector then orders the pairs.
            ArrayList<Integer> above = new ArrayList<>();
            for (int i = 0; i < m.labels.size(); i++) {
                if (probs[i] >= PhoneSignalDetector.minConfidence) {
                    above.add(i);
                }
            }
            ArrayList<Pair<String, Float>> labelled = new ArrayList<>(above.size());
            for (int idx : above) {
                labelled.add(new Pair<>((String) m.labels.get(idx), probs[idx]));
            }
            strong = CollectionsKt.sortedWith(labelled, new DetectionSelector(13));
        } else {
            // An unscored line keeps no labels, but its strength is still taken from probs further
            // down.
            strong = CollectionsKt.emptyList();
        }

        // The speech history, the speech windows and the OCR frames are all aged on this monotonic
        // clock rather than on nowMillis.
        long now = SystemClock.elapsedRealtime();

        /* ---- STT: numbers spread over several lines ---- */
        if (stt) {
            List<String> held;
            // Per side, entries older than 30 seconds are dropped, the new line is appended, and
            // the deque is capped at 4. held is then up to the last four lines, oldest first.
            synchronized (sttHistory) {
                ArrayDeque<Pair<Long, String>> history = sttHistory.get(side);
                if (history == null) {
                    history = new ArrayDeque<>();
                    sttHistory.put(side, history);
                }
                while (!history.isEmpty()
                        && now - history.first().getFirst() > 30_000L) {
                    history.removeFirst();
                }
                history.addLast(new Pair<>(now, clean));
                while (history.size() > 4) {
                    history.removeFirst();
                }
                held = new ArrayList<>(history.size());
                for (Pair<Long, String> h : history) {
                    held.add(h.getSecond());
                }
            }
            // The line counts as asking for a number when any of its words, after trimming edge
            // punctuation, is known to PhoneticCodes.lookup.
            List<String> stream = StringsKt.split(
                    PhoneticCodes.clean(clean), new char[]{' '}, false, 0);
            boolean askedNumber = false;
            for (String w : stream) {
                if (PhoneticCodes.lookup(
                        StringsKt.trim(w, ',', '.', '?', '!')) != null) {
                    askedNumber = true;
                    break;
                }
            }
            List<TypedValue> values;
            // Joining needs at least two held lines, and the current line must contain such a
            // word.
            if (held.size() >= 2 && askedNumber) {
                // Numbers already seen in a single line are not reported again as joined.
                HashSet<String> previous = new HashSet<>();
                // Numbers that a single held line already yields, and every value in the current
                // line, are excluded from the joined results.
                for (String frame : held) {
                    for (TypedValue p : PiiValidator.extract(frame)) {
                        if (Objects.equals(p.type, "PHONE")
                                || Objects.equals(p.type, "NUMBER")) {
                            previous.add(p.value);
                        }
                    }
                }
                for (TypedValue p : regex) {
                    previous.add(p.value);
                }
                ArrayList<TypedValue> spoken = new ArrayList<>();
                // Tails of length 2 up to the full history are joined with spaces. With four held
                // lines, that means the last 2, the last 3 and all 4 lines, so a number split as
                // "five five five" and "one two three four" can be found in one string.
                for (int n = 2; n <= held.size(); n++) {
                    List<String> tail = CollectionsKt.takeLast(held, n);
                    String joined = CollectionsKt.joinToString(tail,
                            " ", "", "", -1, "...", null);
                    List<TypedValue> found = PiiValidator.extract(joined);
                    // A plain NUMBER counts only when the joined text reads as a request for a
                    // number. A PHONE always counts.
                    boolean clearCall = PhoneSignalDetector
                            .isNumberRequest(joined, found);

                    List<TypedValue> candidates = new ArrayList<>();
                    for (TypedValue v : found) {
                        if (Objects.equals(v.type, "PHONE")
                                || (Objects.equals(v.type, "NUMBER")
                                && clearCall)) {
                            if (!previous.contains(v.value)) {
                                candidates.add(v);
                            }
                        }
                    }
                    List<TypedValue> fresh = new ArrayList<>();
                    for (TypedValue v : candidates) {
                        boolean added;
                        // The key is side plus value, so each joined value is reported at most
                        // once per side while its entry stays in the set.
                        synchronized (seenPhones) {
                            added = seenPhones.add(side + "|" + v.value);
                        }
                        if (added) {
                            fresh.add(v);
                        }
                    }
                    for (TypedValue v : fresh) {
                        // Joined finds are retyped so that they can be told apart from values
                        // found in a single line.
                        spoken.add(new TypedValue("PHONE_JOINED", v.value));
                    }
                }
                values = spoken;
            } else {
                values = CollectionsKt.emptyList();
            }
            // The joined values are added first and then remembered in the speech window, so a
            // later OCR frame can match them. Only after that is a correction to the confirmed OCR
            // number checked.
            phones.addAll(values);
            rememberPhones(now, side, phones);
            phones.addAll(correctedPhone(side, phones));
        }

        if (ocr) {
            // Camera phone readings are voted across recent frames. The confirmed result is added
            // as an extra value.
            phones.addAll(confirmPhoneFrames(side, clean, phones, now));
        }

        /* ---- STT: the host's refusal ---- */
        float refusal = 0f;
        // Only host speech gets a refusal score, taken from the first output of the host model. It
        // stays 0 when that model is absent or returns nothing.
        if (stt && Objects.equals(side, "HOST")) {
            PiiModel host = hostModel;
            if (host != null) {
                float[] ref = host.predict(clean, prev);
                if (ref.length != 0) {
                    refusal = ref[0];
                }
            }
        }

        // The line's score is the highest label score.
        float strength = 0.0F;
        // The maximum runs over every label score, including lines whose labels were not kept, so
        // a lone-number line still carries its model strength.
        if (probs != null && probs.length != 0) {
            float max = probs[0];
            for (int i = 1; i < probs.length; i++) {
                max = Math.max(max, probs[i]);
            }
            strength = max;
        }
        Detection d = new Detection(side, source, clean, strong, phones, strength,
                refusal, 192);

        // The debug line lists every label's score, a note when the score was ignored, the value
        // types, the host refusal and the outcome.
        if (stt && debuggable) {
            String scores = m != null && probs != null
                    ? CollectionsKt.joinToString(CollectionsKt.getIndices(m.labels), " ", "", "", -1, "...",
                            new ActionFunction(1, m, probs))
                    : "no model";
            // This repeats the single-token check from the scoring gate, so the log shows why a
            // score was ignored.
            String one = PhoneSignalDetector.isSingleNumberToken(clean, prev)
                    ? " (one word, no line before: score not used)" : "";
            String saved;
            if (phones.isEmpty()) {
                saved = "";
            } else {
                ArrayList<String> labels = new ArrayList<>(phones.size());
                for (TypedValue v : phones) {
                    labels.add(v.type);
                }
                saved = " values=" + labels;
            }
            String host = side.equals("HOST") && hostModel != null
                    ? " refusal=".concat(String.format(Locale.ROOT, "%.3f", refusal)) : "";
            String outcome = d.isFlagged()
                    ? (d.isStrong() ? "FLAGGED strong" : "FLAGGED weak")
                    : "clean";
            logSkip(side, text, prev,
                    scores + one + saved + host + " -> " + outcome);
        }
        return d;
    }

    /**
     * A number from speech that corrects this side's confirmed OCR number by
     * at most two digits; the correction replaces the confirmed number.
     */
    public static List<TypedValue> correctedPhone(String side,
                                                  ArrayList<TypedValue> values) {
        // The lock is phoneFrames because confirmPhoneFrames reads and writes confirmedPhones
        // under that same lock.
        synchronized (phoneFrames) {
            String ocr = confirmedPhones.get(side);
            if (ocr == null) {
                return CollectionsKt.emptyList();
            }
            TypedValue v = null;
            // The first phone-like value of equal length that differs from the OCR number in one
            // or two positions wins. For example, an OCR reading of 5551234567 and speech of
            // 5551234568 differ by 1, so the confirmed number becomes 5551234568.
            for (TypedValue p : values) {
                if ((Objects.equals(p.type, "PHONE")
                        || Objects.equals(p.type, "PHONE_JOINED")
                        || Objects.equals(p.type, "NUMBER"))
                        && p.value.length() == ocr.length()
                        && !Objects.equals(p.value, ocr)
                        && editDistance(p.value, ocr) <= 2) {
                    v = p;
                    break;
                }
            }
            if (v == null) {
                return CollectionsKt.emptyList();
            }
            // The spoken value replaces the OCR one, so later frames and speech are compared with
            // the correction.
            confirmedPhones.put(side, v.value);
            return CollectionsKt.listOf(new TypedValue(
                    "PHONE_CONFIRMED", v.value + " (corrected by speech, OCR read " + ocr + ")"));
        }
    }

    /**
     * Applies the call rule to a flagged line and sends what it releases to
     * the call's evidence.
     */
    public static void dispatchDetection(String conversationId, long nowMillis, Detection detection) {
        RetentionSettings rules = callRules;
        boolean strong = detection.isStrong();
        Pair<Long, Detection> item = new Pair<>(nowMillis, detection);
        List<Pair<Long, Detection>> out;
        synchronized (rules) {
            // The time comes from the rules' own clock, not from nowMillis. Call states matched by
            // ThresholdPredicate at that time are removed first.
            long now = ((Number) rules.clock.invoke()).longValue();
            Set<Map.Entry<String, CallRuleState>> entries = rules.calls.entrySet();
            CollectionsKt.removeAll(entries, new ThresholdPredicate(now, rules, 0));
            CallRuleState state = (CallRuleState) rules.calls.get(conversationId);
            // A call seen for the first time gets a fresh, unreleased state.
            if (state == null) {
                state = new CallRuleState();
                rules.calls.put(conversationId, state);
            }
            state.lastSeenMs = now;
            // A first weak line is held; a second flagged line or a strong one releases all.
            if (!state.released && !strong && state.entries.isEmpty()) {
                state.entries.add(item);
                out = CollectionsKt.emptyList();
            } else {
                // Once released, a call stays released, and every later flagged line passes
                // straight through. A first strong line is sent alone, and a second line releases
                // the held first line together with itself.
                state.released = true;
                out = CollectionsKt.plus(state.entries, item);
                state.entries.clear();
            }
        }
        if (debuggable && (Objects.equals(detection.source, "STT") || detection.camera)) {
            Log.i(detection.camera ? "PII-CAM" : "PII-STT",
                    out.isEmpty()
                            ? "  call rule: held, waiting for a 2nd flagged line or a strong one"
                            : "  call rule: SENT " + out.size() + " line(s) to evidence");
        }
        for (Pair<Long, Detection> o : out) {
            final long at = o.getFirst();
            final Detection line = o.getSecond();
            // The manager is read per line. While it is null, released lines are skipped, and they
            // are already gone from the call state.
            EvidenceManager mgr = EvidenceManager.instance;
            if (mgr == null) {
                continue;
            }
            List<TypedValue> kept = new ArrayList<>();
            for (TypedValue v : line.values) {
                // An ignored-label value is kept only when the line has intents, comes from the
                // camera, or is a NUMBER in a request for a number. Every other value is always
                // kept.
                if (!PhoneSignalDetector.ignoredLabels.contains(v.type)
                        || !line.intents.isEmpty() || line.camera
                        || (Objects.equals(v.type, "NUMBER")
                        && PhoneSignalDetector.isNumberRequest(line.text, line.values))) {
                    kept.add(v);
                }
            }
            List<Pair<String, String>> safe = new ArrayList<>(kept.size());
            for (TypedValue v : kept) {
                // Each value is redacted by its type before it leaves this class. distinct then
                // drops repeated type and value pairs.
                safe.add(new Pair<>(v.type, PiiRedactor.redact(v.type, v.value)));
            }
            final EvidenceDetection body = new EvidenceDetection(
                    at, line.side, line.source, line.intents, CollectionsKt.distinct(safe), line.text);
            // The incident is added on the manager's executor, so dispatch does not wait for
            // storage.
            mgr.runAsync("detection", new AddIncidentTask(mgr, conversationId, body));
        }

        // keep only the text of calls still alive, so the map cannot grow
        // without bound.
        Set<String> keys;
        // The call ids are copied under the rules lock, and the text cache is pruned under its own
        // lock, so the two locks are never held at once.
        synchronized (callRules) {
            keys = CollectionsKt.toSet(callRules.calls.keySet());
        }
        Set<String> alive = new LinkedHashSet<>(MapsKt.mapCapacity(keys.size() + 1));
        alive.addAll(keys);
        // The current call is added in case the rules map no longer holds it, so its last text
        // survives the prune.
        alive.add(conversationId);
        synchronized (recentTextCache) {
            recentTextCache.keySet().retainAll(alive);
        }
    }

    /* ---------- small helpers ---------- */

    /** Decodes a JPEG frame, turns it by the given degrees and encodes it again. */
    public static byte[] rotateJpeg(byte[] jpeg, int degrees) {
        // Bytes that do not decode as an image are returned unchanged.
        Bitmap source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (source == null) {
            return jpeg;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The rotation is applied while copying the bitmap, with filtering turned on.
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The rotated frame is re-encoded as JPEG at quality 90.
        rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }


    /** Number of positions at which the two strings differ, over the length of {@code s}. */
    public static int editDistance(String s, String t) {
        // Positions are taken from s, so callers first check that both strings have the same
        // length. For example, "12345" and "12845" give 1.
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != t.charAt(i)) {
                n++;
            }
        }
        return n;
    }

    /**
     * The latest number heard on this side within the last minute that
     * differs from {@code number} in at most two digits, or null.
     */
    public static String findSpeechMatch(String side, String number, long nowMillis) {
        synchronized (speechWindows) {
            ArrayDeque<Pair<Long, String>> window = speechWindows.get(side);
            if (window == null) {
                return null;
            }
            // Entries are walked newest first, so the most recent close match wins. Entries older
            // than a minute are skipped here but not removed.
            ListIterator<Pair<Long, String>> it =
                    window.listIterator(window.size());
            while (it.hasPrevious()) {
                Pair<Long, String> v = it.previous();
                long age = nowMillis - v.getFirst();
                if (age > 60_000L) {
                    continue;
                }
                // A match must have the same length and differ in at most two positions. For
                // example, a vote of 5551234567 matches a spoken 5551234568.
                if (v.getSecond().length() == number.length()
                        && editDistance(v.getSecond(), number) <= 2) {
                    return v.getSecond();
                }
            }
            return null;
        }
    }

    /** Sends held user asks on to the call rule. */
    public static void releaseHeldAsks(String conversationId,
                                       ArrayList<Pair<String, Pair<Long, Detection>>> held) {
        // An empty list does nothing and logs nothing.
        if (held.isEmpty()) {
            return;
        }
        if (debuggable) {
            Log.i("PII-STT", "  " + held.size() + " held user ask(s) released (" + conversationId + ")");
        }
        // Each entry carries its own call id and original time, and these are passed on to the
        // call rule unchanged.
        for (Pair<String, Pair<Long, Detection>> h : held) {
            dispatchDetection(h.getFirst(), h.getSecond().getFirst(), h.getSecond().getSecond());
        }
    }

    /** Remembers the numbers heard on this side for a minute. */
    public static void rememberPhones(long nowMillis, String side, ArrayList<TypedValue> values) {
        // Only PHONE, PHONE_JOINED and NUMBER values are remembered. A line without any of them
        // leaves the window untouched.
        List<String> phones = new ArrayList<>();
        for (TypedValue v : values) {
            if (Objects.equals(v.type, "PHONE")
                    || Objects.equals(v.type, "PHONE_JOINED")
                    || Objects.equals(v.type, "NUMBER")) {
                phones.add(v.value);
            }
        }
        if (phones.isEmpty()) {
            return;
        }
        synchronized (speechWindows) {
            ArrayDeque<Pair<Long, String>> window = speechWindows.get(side);
            if (window == null) {
                window = new ArrayDeque<>();
                speechWindows.put(side, window);
            }
            // New numbers are appended in time order, so pruning from the head removes everything
            // older than a minute. No count cap applies.
            for (String p : phones) {
                window.addLast(new Pair<>(nowMillis, p));
            }
            while (!window.isEmpty() && nowMillis - window.first().getFirst() > 60_000L) {
                window.removeFirst();
            }
        }
    }

    /**
     * A host refusal drops the user asks held in the last minute. A flagged
     * user ask without values is held until the host answers, or dropped if
     * the host refused within the last two minutes; everything else goes to
     * the call rule.
     */
    public static void applyHostVerdict(String conversationId, long nowMillis, Detection detection) {
        // Holding and dropping user asks only happens when a host model is loaded. Without one,
        // flagged lines go straight to the call rule.
        boolean modeled = hostModel != null;
        // A host speech line counts as a refusal when its refusal score is at least 0.5 and its
        // score is below 0.2.
        if (modeled && Objects.equals(detection.source, "STT")
                && Objects.equals(detection.side, "HOST")
                && detection.refusal >= 0.5f && detection.score < 0.2f) {
            SharedCallStore hold = userAskHold;
            ArrayList<Pair<Long, Detection>> dropped;
            synchronized (hold) {
                ArrayDeque<Long> times = hold.times.get(conversationId);
                if (times == null) {
                    times = new ArrayDeque<>();
                    hold.times.put(conversationId, times);
                }
                // Each refusal time is recorded, and this call's refusal times are kept for two
                // minutes.
                times.addLast(nowMillis);
                while (!times.isEmpty() && nowMillis - times.first() > 120_000L) {
                    times.removeFirst();
                }
                // Once more than 20 calls have refusal times, only this call and calls with held
                // asks keep theirs.
                if (hold.times.size() > 20) {
                    // keep only this call and calls with held asks
                    Set<String> keys = hold.times.keySet();
                    Set<String> current = SetsKt.setOf(conversationId);
                    ArrayList<String> heldIds = new ArrayList<>(hold.held.size());
                    for (TimedEntry a : hold.held) {
                        heldIds.add(a.key);
                    }
                    keys.retainAll(SetsKt.plus(current, heldIds));
                }
                // Only this call's asks held for 0 to 60 seconds are dropped. For example, an ask
                // at 10 s and a refusal at 50 s is dropped, while an ask at 0 s and a refusal at
                // 70 s stays held.
                ArrayList<TimedEntry> matched = new ArrayList<>();
                for (TimedEntry a : hold.held) {
                    if (a.key.equals(conversationId)) {
                        long age = nowMillis - a.time;
                        if (0L <= age && age <= 60_000L) {
                            matched.add(a);
                        }
                    }
                }
                hold.held.removeAll(CollectionsKt.toSet(matched));
                dropped = new ArrayList<>(matched.size());
                for (TimedEntry a : matched) {
                    dropped.add(a.value);
                }
            }
            if (debuggable) {
                Log.i("PII-STT", "  host refusal ("
                        + String.format(Locale.ROOT, "%.2f", detection.refusal)
                        + "): " + dropped.size() + " held user ask(s) dropped");
            }
        }
        // Refusal bookkeeping above runs even for unflagged lines, so a clean host answer can
        // still drop held asks.
        if (!detection.isFlagged()) {
            return;
        }
        // Only a flagged user speech line with no extracted values can be held. Everything else
        // goes to the call rule.
        if (!modeled || !Objects.equals(detection.source, "STT")
                || !Objects.equals(detection.side, "USER") || !detection.values.isEmpty()) {
            dispatchDetection(conversationId, nowMillis, detection);
            return;
        }
        // A user ask that comes within two minutes of a host refusal is dropped. For example, a
        // refusal at 100 s and an ask at 180 s is 80 seconds apart, so the ask is dropped.
        Pair<Long, Detection> item = new Pair<>(nowMillis, detection);
        boolean seenRecently = false;
        synchronized (userAskHold) {
            ArrayDeque<Long> times = userAskHold.times.get(conversationId);
            if (times != null && !times.isEmpty()) {
                for (Long t : times) {
                    long age = nowMillis - t;
                    if (0L <= age && age <= 120_000L) {
                        seenRecently = true;
                        break;
                    }
                }
            }
            // An ask that is not dropped is held with its time and is not dispatched here.
            if (!seenRecently) {
                userAskHold.held.add(new TimedEntry(conversationId, nowMillis, item));
            }
        }
        if (debuggable) {
            Log.i("PII-STT", seenRecently
                    ? "  user ask: dropped (the host refused just before)"
                    : "  user ask: held, waiting for the host's answer");
        }
    }

    /**
     * The original text is logged with newlines flattened, next to the cleaned previous line and
     * the reason.
     */
    public static void logSkip(String side, String text, String prev, String reason) {
        if (debuggable) {
            Log.i("PII-STT", "[" + side + "] \"" + text.replace('\n', ' ')
                    + "\" | prev: \"" + prev + "\" | " + reason);
        }
    }

    /**
     * Confirms a phone number once it was read in at least three recent OCR
     * frames, voting digit by digit; a confirmed number is only corrected
     * after five frames.
     */
    public static List<TypedValue> confirmPhoneFrames(String side, String text,
                                                      ArrayList<TypedValue> values, long nowMillis)
            throws IOException {
        // Only PHONE values are voted on. Without one, the frame window is neither pruned nor
        // extended.
        List<String> phones = new ArrayList<>();
        for (TypedValue v : values) {
            if (Objects.equals(v.type, "PHONE")) {
                phones.add(v.value);
            }
        }
        if (phones.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        // Only letters, digits, '&' and '/' are kept, so "555 123-4567" becomes "5551234567" for
        // the containment test.
        StringBuilder core = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c) || Character.isLetter(c) || c == '&' || c == '/') {
                core.append(c);
            }
        }
        String coreText = core.toString();

        List<TypedValue> out = new ArrayList<>();
        synchronized (phoneFrames) {
            ArrayDeque<PhoneReading> window = phoneFrames.get(side);
            if (window == null) {
                window = new ArrayDeque<>();
                phoneFrames.put(side, window);
            }
            // Frames older than 30 seconds are dropped before new ones are added. The window has
            // no count cap.
            while (!window.isEmpty() && nowMillis - window.first().time > 30_000L) {
                window.removeFirst();
            }
            for (String p : phones) {
                // A number that also appears in the surrounding text counts twice.
                boolean clean = !StringsKt.contains(coreText, p, false)
                        && !StringsKt.contains(coreText,
                        StringsKt.takeLast(p, 10), false);
                // Each reading is stored with weight 2 when the number, or its last ten
                // characters, appears in the compacted text, and with weight 1 otherwise.
                window.addLast(new PhoneReading(nowMillis, p, clean ? 1 : 2));
            }
            for (String p : phones) {
                // Similar readings have the same length and differ in at most two positions, and
                // they include the reading just added. At least three are needed.
                List<PhoneReading> similar = new ArrayList<>();
                for (PhoneReading e : window) {
                    if (e.value.length() == p.length()
                            && editDistance(e.value, p) <= 2) {
                        similar.add(e);
                    }
                }
                if (similar.size() < 3) {
                    continue;
                }
                char[] voted = new char[p.length()];
                // Each position takes the character with the largest total weight. For example,
                // 5551234567 at weight 1, 5551234567 at weight 2 and 5551284567 at weight 1 give
                // '3' a weight of 3 against '8' with 1.
                for (int i = 0; i < voted.length; i++) {
                    LinkedHashMap<Character, List<PhoneReading>> groups = new LinkedHashMap<>();
                    for (PhoneReading e : similar) {
                        Character ch = e.value.charAt(i);
                        List<PhoneReading> group = groups.get(ch);
                        if (group == null) {
                            group = new ArrayList<>();
                            groups.put(ch, group);
                        }
                        group.add(e);
                    }
                    // the character with the highest total weight; the first one wins a tie
                    Map.Entry<Character, List<PhoneReading>> best = null;
                    int bestWeight = 0;
                    for (Map.Entry<Character, List<PhoneReading>> entry : groups.entrySet()) {
                        int weight = 0;
                        for (PhoneReading e : entry.getValue()) {
                            weight += e.weight;
                        }
                        if (best == null || bestWeight < weight) {
                            best = entry;
                            bestWeight = weight;
                        }
                    }
                    voted[i] = best.getKey();
                }
                String value = new String(voted);

                // A close number heard within the last minute overrides the vote.
                String heard = findSpeechMatch(side, value, nowMillis);
                if (heard != null) {
                    value = heard;
                }
                String heardNote = heard != null ? ", matches speech" : "";

                String known = confirmedPhones.get(side);
                // A number within two digits of the confirmed one is treated as the same. A
                // different number is confirmed at once, a same but unequal one is corrected only
                // after five similar readings, and an identical one adds nothing.
                boolean same = known != null
                        && known.length() == value.length()
                        && editDistance(known, value) <= 2;
                if (!same) {
                    confirmedPhones.put(side, value);
                    out.add(new TypedValue("PHONE_CONFIRMED",
                            value + " (" + similar.size() + " frames" + heardNote + ")"));
                } else if (!known.equals(value) && similar.size() >= 5) {
                    confirmedPhones.put(side, value);
                    out.add(new TypedValue("PHONE_CONFIRMED",
                            value + " (corrected, " + similar.size()
                                    + " frames" + heardNote + ")"));
                }
            }
        }
        return out;
    }

}
