package app.holds;

import app.pii.TimedEntry;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.collections.ArrayDeque;

/** Host refusal times per call, and the user asks held until the host answers. */
public final class SharedCallStore {
    public final int kind;
    public final HashMap<String, ArrayDeque<Long>> times = new HashMap<>();
    public final ArrayList<TimedEntry> held = new ArrayList<>();

    public SharedCallStore(int kind) {
        this.kind = kind;
    }
}
