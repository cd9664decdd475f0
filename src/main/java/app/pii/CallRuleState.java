/*
 * Mutable per-rule record holding a released flag, an entry list and a last-seen time that starts
 * at 0.
 */
package app.pii;

import java.util.ArrayList;

public final class CallRuleState {

    public CallRuleState() {
        ArrayList arrayList = new ArrayList<>();
        this.released = false;
        this.entries = arrayList;
        this.lastSeenMs = 0L;
    }

    public boolean released;
    public final ArrayList entries;
    public long lastSeenMs;
}
