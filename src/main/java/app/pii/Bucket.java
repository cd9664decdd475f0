package app.pii;

import java.util.ArrayList;

public final class Bucket {

    public Bucket() {
        ArrayList arrayList = new ArrayList<>();
        this.flag = false;
        this.entries = arrayList;
        this.total = 0L;
    }

    public boolean flag;
    public final ArrayList entries;
    /**
     * Starts at 0 and is compared as a time against maxAgeMs by ThresholdPredicate.
     */
    public long total;
}
