package app.queue;

import app.common.EvidenceBufferFilesKt;

import kotlin.jvm.functions.Function2;

/** Two-argument functions chosen by kind. */
public final class QueueCallback implements Function2 {
    public final int kind;

    public QueueCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // 3: an incident's id, also its package folder name: "<call folder>_<first detection ms>"
        return EvidenceBufferFilesKt.sanitizeId((String) p1) + "_" + p2;
    }
}
