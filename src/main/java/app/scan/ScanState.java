package app.scan;

import java.util.HashMap;

/** What a chat check remembers between the messages of one conversation. */
public final class ScanState {
    /** Messages seen so far; the index of the newest one. */
    public int count;
    public String previousText;
    /** Messages up to this index with a number are NUMBER_LOCK. */
    public int lockUntil;
    /** Index of the last message with a contact signal; far back until there is one. */
    public int lastSignal = -1000;
    /** Sender → index of its last message with a number. */
    public final HashMap lastNumberIndexBySender = new HashMap();
    /** Sender → its recent (index, message, digits) entries with numbers. */
    public final HashMap recentBySender = new HashMap();
    /** Distance within which a sender's numbers make a streak. */
    public final int window;

    public ScanState(int window) {
        this.window = window;
        this.previousText = "";
    }
}
