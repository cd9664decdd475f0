package app.download;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class ItemComparator implements Comparator {

    public final int mode;

    /**
     * Mode 0 expects InstalledItem and all other modes expect RemoteItem. A mismatched type throws
     * ClassCastException.
     */
    public ItemComparator(int mode) {
        this.mode = mode;
    }

    // Mode 0 orders installed items by kind, any other mode orders remote items by size.
    @Override
    public final int compare(Object a, Object b) {
        switch (this.mode) {
            case 0:
                return ComparisonsKt.compareValues(((InstalledItem) a).kind, ((InstalledItem) b).kind);
            default:
                return ComparisonsKt.compareValues(((RemoteItem) a).size, ((RemoteItem) b).size);
        }
    }
}
