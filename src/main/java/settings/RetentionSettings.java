package settings;

import app.evidence.CurrentTimeMillis;

import java.util.HashMap;

import kotlin.jvm.functions.Function0;

/** The per-call rule state (app.pii.CallRuleState by call id) and how long a quiet call keeps it. */
public final class RetentionSettings {
    public final Function0 clock = CurrentTimeMillis.CLOCK;
    public final HashMap calls = new HashMap();
    /** A call without a flagged line for this long starts over. */
    public final long maxAgeMs = 600_000L;
}
