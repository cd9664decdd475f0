/*
 * Runs one of three call-scoped actions on the evidence manager, chosen by mode. Mode 0 takes
 * every buffered incident of the call out of the list, packages them, and then deletes that call's
 * folder under the retired directory. Mode 1 queues the call's sanitized id in pendingDirs and
 * runs discardStale. Any other mode brings the call's upload deadlines forward.
 */
package app.evidence;

import app.common.EvidenceBufferFilesKt;
import app.core.IncidentBuffer;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public final class IncidentTask implements Function0<Unit> {
    public final int mode;
    public final EvidenceManager manager;
    public final String callId;

    public IncidentTask(EvidenceManager manager, String callId, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.callId = callId;
    }

    @Override
    public Unit invoke() {
        switch (this.mode) {
            case 0: {
                File rootDir = this.manager.filesDir;
                String callIdOrDir = this.callId;
                // The finally block deletes the call's retired folder even if packaging throws,
                // and by then the incidents are already gone from the buffer.
                try {
                    IncidentBuffer incidentBuffer = this.manager.incidentQueue;
                    ArrayList incidents = incidentBuffer.incidents;
                    ArrayList matching = new ArrayList<>();
                    for (Object element : incidents) {
                        Incident it = (Incident) element;
                        // Matches the call id itself or its sanitized directory name
                        if (Objects.equals(it.callId, callIdOrDir)) {
                            matching.add(element);
                        } else {
                            if (EvidenceBufferFilesKt.sanitizeId(it.callId).equals(callIdOrDir)) {
                                matching.add(element);
                            }
                        }
                    }
                    // Removing the matches before packaging takes them out of reach of PruneTask's
                    // scan for due incidents.
                    incidents.removeAll(CollectionsKt.toList(matching));
                    this.manager.packageIncidents(matching);
                    return Unit.INSTANCE;
                } finally {
                    File retiredDir = EvidenceBufferFilesKt.getRetiredDirectory(rootDir);
                    FilesKt.deleteRecursively(new File(retiredDir, callIdOrDir));
                }
            }
            case 1:
                // The id is sanitized here, unlike the raw comparison in the default mode.
                this.manager.pendingDirs.add(EvidenceBufferFilesKt.sanitizeId(this.callId));
                this.manager.discardStale();
                return Unit.INSTANCE;
            default: {
                long now = ((Number) this.manager.clock.invoke()).longValue();
                IncidentBuffer incidentBuffer = this.manager.incidentQueue;
                String callId = this.callId;
                ArrayList incidents = incidentBuffer.incidents;
                ArrayList matching = new ArrayList<>();
                for (Object element : incidents) {
                    if (Objects.equals(((Incident) element).callId, callId)) {
                        matching.add(element);
                    }
                }
                // Brings packaging of this call's incidents forward to at most two seconds from now
                for (Object element : matching) {
                    Incident incident = (Incident) element;
                    // Example: with now at 50000, a deadline of 90000 becomes 52000 and one of
                    // 51000 stays; this mode matches only the exact call id, not its sanitized
                    // form.
                    incident.uploadedAt = Math.min(incident.uploadedAt, 2000L + now);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
