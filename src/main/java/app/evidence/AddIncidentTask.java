/*
 * Files one detection for a call into the shared incident buffer when run as a Kotlin Function0.
 * It scans the buffer's incident list from the end for the newest incident of the same call, and
 * widens that incident when the detection falls close to it. Otherwise it opens a new incident, up
 * to 20 per call, counted in the buffer's per-call map. In both cases the incident's upload
 * deadline becomes at least 30 seconds after its last detection and 3 seconds after now.
 */
package app.evidence;

import app.core.IncidentBuffer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Objects;

public final class AddIncidentTask implements Function0<Unit> {
    public final EvidenceManager manager;
    public final String callId;
    public final EvidenceDetection detection;

    public AddIncidentTask(EvidenceManager manager, String callId, EvidenceDetection detection) {
        this.manager = manager;
        this.callId = callId;
        this.detection = detection;
    }

    @Override
    public Unit invoke() {
        EvidenceManager manager = this.manager;
        IncidentBuffer incidentBuffer = manager.incidentQueue;
        // The clock reading only feeds the upload deadline; the detection's own timestamp decides
        // where it is placed.
        long currentEpochMs = ((Number) manager.clock.invoke()).longValue();
        HashMap counts = incidentBuffer.countsByCall;
        String callId = this.callId;
        long atEpochMs = this.detection.atEpochMs;
        ArrayList incidents = incidentBuffer.incidents;
        // Most recent incident of this call
        Incident incident = null;
        // Starting the iterator at the list size and stepping back finds the newest matching
        // incident first, and older incidents of the call are never considered for joining.
        ListIterator iterator = incidents.listIterator(incidents.size());
        while (iterator.hasPrevious()) {
            Incident candidate = (Incident) iterator.previous();
            if (Objects.equals(candidate.callId, callId)) {
                incident = candidate;
                break;
            }
        }
        placed:
        {
            if (incident != null) {
                long start = Math.min(incident.detectedAt, atEpochMs);
                long end = Math.max(incident.detectedEnd, atEpochMs);
                // Joins the detection to that incident when it is close enough and the span stays short
                if (atEpochMs >= incident.detectedAt - 25000L && atEpochMs <= incident.detectedEnd + 25000L && end - start <= 40000L) {
                    incident.detectedAt = start;
                    incident.detectedEnd = end;
                    incident.detections.add(this.detection);
                    // On a join the deadline can only move later, so a deadline already set is
                    // never shortened here.
                    incident.uploadedAt = Math.max(incident.uploadedAt, Math.max(incident.detectedEnd + 30000L, currentEpochMs + 3000L));
                    break placed;
                }
            }
            int maxIncidentsPerCall = 20;
            Integer stored = (Integer) counts.get(callId);
            int count;
            if (stored != null) {
                count = stored.intValue();
            } else {
                count = 0;
            }
            // At the cap nothing is added and the counter stays at 20; the counter rises only when
            // an incident is actually created.
            if (count >= maxIncidentsPerCall) {
                incident = null;
            } else {
                count++;
                counts.put(callId, Integer.valueOf(count));
                String dirName = (String) incidentBuffer.nameFactory.invoke(callId, atEpochMs);
                long start = this.detection.atEpochMs;
                incident = new Incident(start, start, dirName, callId);
                incident.detections.add(this.detection);
                incident.uploadedAt = Math.max(incident.detectedEnd + 30000L, currentEpochMs + 3000L);
                incidents.add(incident);
            }
        }
        if (incident == null) {
            manager.logger.invoke("[EVIDENCE] call " + callId + " reached 20 incidents; detection not packaged");
        }
        return Unit.INSTANCE;
    }
}
