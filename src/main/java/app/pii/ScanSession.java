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
    private final ArrayList<TrackedBox> lines = new ArrayList<>();
    private final ArrayList<TrackedBox> blocks = new ArrayList<>();
    /** When handwriting was last reported. */
    private long offset;

    public ScanSession(long startMs) {
        this.startMs = startMs;
        this.cursorMs = startMs;
    }

    /** Boxes of handles and addresses. */
    public final ArrayList<TrackedBox> getLines() {
        return this.lines;
    }

    /** Boxes of handwriting. */
    public final ArrayList<TrackedBox> getBlocks() {
        return this.blocks;
    }

    public final long getOffset() {
        return this.offset;
    }

    public final void setOffset(long offset) {
        this.offset = offset;
    }
}
