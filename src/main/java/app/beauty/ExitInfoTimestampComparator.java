package app.beauty;

import app.common.ValueComparisons;

import android.app.ApplicationExitInfo;

import java.util.Comparator;

/** Orders ApplicationExitInfo records by timestamp. */
public final class ExitInfoTimestampComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Both arguments must be ApplicationExitInfo; any other type throws ClassCastException.
        return ValueComparisons.compare(((ApplicationExitInfo) a).getTimestamp(), ((ApplicationExitInfo) b).getTimestamp());
    }
}
