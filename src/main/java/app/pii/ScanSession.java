package app.pii;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** What the camera-frame analysis of one track remembers between frames. */
public final class ScanSession {
    public final long startMs;
    /** Time of the latest frame seen. */
    public long cursorMs;
    /** App name → times its screen was seen. */
    public final HashMap appHits = new HashMap();
    /** Keys of the values already reported. */
    public final HashSet<String> seenKeys = new HashSet<>();
    public final HashMap bestByKey = new HashMap();
    /** CacheEntry items: numbers being read over several frames. */
    public final ArrayList pending = new ArrayList();
    public final ArrayList results = new ArrayList();
    public final HashSet doneKeys = new HashSet();
    private final ArrayList<TrackedBox> handleBoxes = new ArrayList<>();
    private final ArrayList<TrackedBox> handwritingBoxes = new ArrayList<>();
    /** When handwriting was last reported. */
    private long lastHandwritingMs;

    public ScanSession(long startMs) {
        this.startMs = startMs;
        this.cursorMs = startMs;
    }

    /** Boxes of handles and addresses. */
    public final ArrayList<TrackedBox> getHandleBoxes() {
        return this.handleBoxes;
    }

    /** Boxes of handwriting. */
    public final ArrayList<TrackedBox> getHandwritingBoxes() {
        return this.handwritingBoxes;
    }

    public final long getLastHandwritingMs() {
        return this.lastHandwritingMs;
    }

    public final void setLastHandwritingMs(long lastHandwritingMs) {
        this.lastHandwritingMs = lastHandwritingMs;
    }
}
