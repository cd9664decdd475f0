package app.common;

import app.evidence.EvidenceStore;

import java.io.File;
import java.util.ArrayList;
import kotlin.jvm.functions.Function1;

/** Where the rolling evidence buffers of calls live: evidence_buffer/<id>, and evidence_retired/<id> once the call is over. */
public final class EvidenceBufferFilesKt {
    private EvidenceBufferFilesKt() {
    }

    /** The call id as a folder name: letters, digits, '.', '-' and '_' kept, others as '_', at most 80 characters. */
    public static String sanitizeId(String callId) {
        String id = callId.replaceAll("[^A-Za-z0-9._-]", "_");
        if (id.length() > 80) {
            id = id.substring(0, 80);
        }
        return id.length() == 0 || id.equals(".") || id.equals("..") ? "_" + id : id;
    }

    public static File getRetiredDirectory(File filesDir) {
        return new File(filesDir, "evidence_retired");
    }

    /** The call's live buffer, else its retired one, else null. */
    public static File findBufferDir(File filesDir, String callId) {
        String id = sanitizeId(callId);
        File live = new File(new File(filesDir, "evidence_buffer"), id);
        if (live.isDirectory()) {
            return live;
        }
        File retired = new File(getRetiredDirectory(filesDir), id);
        return retired.isDirectory() ? retired : null;
    }

    /**
     * The store of this call, opened once. Buffers of other calls are stopped and moved to the
     * retired folder, and each retired folder's name goes to EvidenceStore.onRetired, which
     * packages what is queued for it.
     */
    public static EvidenceStore openEvidenceStore(File filesDir, String callId) {
        File root = new File(filesDir, "evidence_buffer");
        String id = sanitizeId(callId);
        ArrayList<String> retired = new ArrayList<>();
        EvidenceStore store;
        synchronized (EvidenceStore.registry) {
            store = (EvidenceStore) EvidenceStore.registry.get(callId);
            if (store != null && !store.closed) {
                return store;
            }
            for (Object key : new ArrayList<Object>(EvidenceStore.registry.keySet())) {
                if (!sanitizeId((String) key).equals(id)) {
                    ((EvidenceStore) EvidenceStore.registry.remove(key)).closed = true;
                }
            }
            File[] dirs = root.listFiles();
            if (dirs != null) {
                File retiredRoot = getRetiredDirectory(filesDir);
                retiredRoot.mkdirs();
                for (File dir : dirs) {
                    if (dir.isDirectory() && !dir.getName().equals(id) && dir.renameTo(new File(retiredRoot, dir.getName()))) {
                        retired.add(dir.getName());
                    }
                }
            }
            store = new EvidenceStore(new File(root, id), callId);
            EvidenceStore.registry.put(callId, store);
        }
        Function1 onRetired = EvidenceStore.onRetired;
        if (onRetired != null) {
            for (String name : retired) {
                onRetired.invoke(name);
            }
        }
        return store;
    }
}
