package app.holds;

import app.pii.Detection;
import app.pii.TimedEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function1;

/** Host refusal times per call, and the user asks held until the host answers. */
public final class SharedCallStore {
    public final int kind;
    public final HashMap<String, ArrayDeque<Long>> times = new HashMap<>();
    public final ArrayList<TimedEntry> held = new ArrayList<>();

    public SharedCallStore(int kind) {
        this.kind = kind;
    }

    /** Takes out the held asks that the filter picks, each as (call id, (time, detection)). */
    public ArrayList<Pair<String, Pair<Long, Detection>>> takeHeld(Function1 filter) {
        ArrayList<Pair<String, Pair<Long, Detection>>> taken = new ArrayList<>();
        for (Iterator<TimedEntry> it = held.iterator(); it.hasNext(); ) {
            TimedEntry entry = it.next();
            if ((Boolean) filter.invoke(entry)) {
                it.remove();
                taken.add(new Pair<>(entry.key, (Pair<Long, Detection>) entry.value));
            }
        }
        return taken;
    }
}
