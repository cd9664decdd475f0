package app.download;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class ItemComparator implements Comparator {

    public final int mode;

    /**
     * Mode 0 expects InstalledItem and all other modes expect RemoteItem. A mismatched type throws
     * ClassCastException.
     */
    public ItemComparator(int i) {
        this.mode = i;
    }

    // Mode 0 orders installed items by kind, any other mode orders remote items by size.
    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                return ComparisonsKt.compareValues(((InstalledItem) obj).kind, ((InstalledItem) obj2).kind);
            default:
                return ComparisonsKt.compareValues(((RemoteItem) obj).size, ((RemoteItem) obj2).size);
        }
    }
}
