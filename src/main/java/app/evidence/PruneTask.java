/*
 * Runs one of two maintenance actions on the evidence manager, chosen by mode: mode 0 deletes the
 * whole retired directory under filesDir, and any other mode packages every incident whose upload
 * deadline has passed and then calls discardStale.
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

public final class PruneTask implements Function0<Unit> {
    public final int mode;
    public final EvidenceManager manager;

    public PruneTask(EvidenceManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public Unit invoke() {
        switch (this.mode) {
            case 0: {
                File rootDir = this.manager.filesDir;
                File retiredDir = EvidenceBufferFilesKt.getRetiredDirectory(rootDir);
                FilesKt.deleteRecursively(retiredDir);
                return Unit.INSTANCE;
            }
            default: {
                long now = ((Number) this.manager.clock.invoke()).longValue();
                IncidentBuffer incidentBuffer = this.manager.incidentQueue;
                ArrayList incidents = incidentBuffer.incidents;
                ArrayList due = new ArrayList<>();
                for (Object element : incidents) {
                    Incident it = (Incident) element;
                    // A deadline equal to now counts as due, so an incident whose deadline was set
                    // to 130000 is packaged by the first run at or after 130000.
                    if (it.uploadedAt <= now) {
                        due.add(element);
                    }
                }
                // Due incidents leave the buffer before packaging, so a later run does not pick
                // them up again.
                incidents.removeAll(CollectionsKt.toList(due));
                this.manager.packageIncidents(due);
                this.manager.discardStale();
                return Unit.INSTANCE;
            }
        }
    }
}
