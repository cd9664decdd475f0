/*
 * One Comparator whose ordering is fixed by kind at construction: files by modification time,
 * detections by time, text lines by box area, cache entries by first sighting, ranges by start, or
 * pairs by score. Any kind other than 2, 5, 9, 10 or 11 uses the score order, and the arguments
 * must be of the type that kind casts to.
 */
package app.ordering;

import app.evidence.EvidenceDetection;
import app.pii.CacheEntry;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.ranges.IntRange;

/** Comparators chosen by kind. */
public final class DetectionSelector implements Comparator {
    public final int kind;

    public DetectionSelector(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.kind) {
            case 2:
                // call turn folders, oldest first
                return Long.compare(((java.io.File) a).lastModified(), ((java.io.File) b).lastModified());
            case 5:
                return Long.compare(((EvidenceDetection) a).atEpochMs, ((EvidenceDetection) b).atEpochMs);
            case 9:
                // mirrored-text candidates, largest box first
                return Long.compare(area((app.scan.TextLine) b), area((app.scan.TextLine) a));
            case 10:
                return Long.compare(((CacheEntry) a).firstSeenMs, ((CacheEntry) b).firstSeenMs);
            case 11:
                return Integer.compare(((IntRange) a).getFirst(), ((IntRange) b).getFirst());
            default:
                // 12, 13: (label, score) pairs, highest score first
                return Float.compare(((Number) ((Pair) b).getSecond()).floatValue(), ((Number) ((Pair) a).getSecond()).floatValue());
        }
    }

    static long area(app.scan.TextLine line) {
        // The first difference is cast to long before multiplying, so the product is computed in
        // long; a box 100 wide and 50 high gives 5000.
        return (long) (line.right - line.left) * (line.bottom - line.top);
    }
}
