/*
 * Compares two ApplicationExitInfo records by their getTimestamp values, so a sort with it puts
 * earlier exits first.
 */
package app.beauty;

import kotlin.comparisons.ComparisonsKt;

import android.app.ApplicationExitInfo;

import java.util.Comparator;

/** Orders ApplicationExitInfo records by timestamp. */
public final class ExitInfoTimestampComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((ApplicationExitInfo) a).getTimestamp(), ((ApplicationExitInfo) b).getTimestamp());
    }
}
