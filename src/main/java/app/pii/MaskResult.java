package app.pii;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

/**
 * The masking outcome for one item, with any earlier masks keyed in maskedEarlier.
 */
public final class MaskResult {
    public final String primaryText;
    public final String secondaryText;
    public final Object detections;
    public final List lines;
    public final Map maskedEarlier;

    public MaskResult(String primaryText, String secondaryText, List detections, List lines, Map maskedEarlier) {
        Intrinsics.checkNotNullParameter(maskedEarlier, "maskedEarlier");
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.detections = detections;
        this.lines = lines;
        this.maskedEarlier = maskedEarlier;
    }

    /**
     * Returns true if either text is set or detections or lines are non-empty. Both lists must be
     * non-null here.
     */
    public final boolean hasContent() {
        return this.primaryText != null || this.secondaryText != null || !((Collection) this.detections).isEmpty() || !((Collection) this.lines).isEmpty();
    }
}
