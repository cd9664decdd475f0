package app.core;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.functions.Function2;

/** The queued incidents of all calls, the number started per call, and how incidents are named. */
public final class IncidentBuffer {
    public final ArrayList incidents = new ArrayList();
    public final HashMap countsByCall = new HashMap();
    /** (callId, atEpochMs) → incident id. */
    public final Function2 nameFactory;

    public IncidentBuffer(Function2 nameFactory) {
        this.nameFactory = nameFactory;
    }
}
