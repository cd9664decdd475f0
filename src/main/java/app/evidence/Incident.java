package app.evidence;

import java.util.ArrayList;

/** A detected incident and the locked evidence window for its call. */
public final class Incident {
    public final String incidentId;
    public final String callId;
    /**
     * Mutable. The evidence window runs from detectedAt - 25 s to detectedEnd + 25 s.
     */
    public long detectedAt;
    public long detectedEnd;
    public final ArrayList detections;
    public long uploadedAt;

    public Incident(long detectedAt, long detectedEnd, String id, String callId) {
        this.incidentId = id;
        this.callId = callId;
        this.detectedAt = detectedAt;
        this.detectedEnd = detectedEnd;
        this.detections = new ArrayList();
    }
}
