package app.beauty;

import app.holds.SharedCallStore;
import app.pii.PiiDetector;
import app.pii.ThresholdPredicate;
import app.pii.TimedEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

/** Background upkeep runnables chosen by kind. */
public final class BackgroundTask implements Runnable {
    public final int kind;

    public BackgroundTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // 2: every 5 s, user asks that the host has not refused within a minute go on to the call
        // rule, and a model kept aside is adopted once no call is on
        long now = System.currentTimeMillis();
        ThresholdPredicate stale = new ThresholdPredicate(now, null, 1);
        LinkedHashMap<String, ArrayList<Pair<String, Pair<Long, app.pii.Detection>>>> due = new LinkedHashMap<>();
        SharedCallStore hold = PiiDetector.userAskHold;
        synchronized (hold) {
            for (Iterator<TimedEntry> it = hold.held.iterator(); it.hasNext(); ) {
                TimedEntry entry = it.next();
                if ((Boolean) stale.invoke(entry)) {
                    it.remove();
                    due.computeIfAbsent(entry.key, k -> new ArrayList<>()).add(new Pair<>(entry.key, (Pair<Long, app.pii.Detection>) entry.value));
                }
            }
        }
        for (Map.Entry<String, ArrayList<Pair<String, Pair<Long, app.pii.Detection>>>> call : due.entrySet()) {
            PiiDetector.releaseHeldAsks(call.getKey(), call.getValue());
        }
        Pair pending = PiiDetector.pendingModel;
        if (pending != null && !PiiDetector.modelEnabled.invoke()) {
            PiiDetector.pendingModel = null;
            PiiDetector.model = (app.pii.PiiModel) pending.getFirst();
            PiiDetector.modelVersion = (String) pending.getSecond();
        }
    }
}
