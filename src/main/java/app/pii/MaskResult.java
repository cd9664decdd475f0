package app.pii;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

/**
 * The masking outcome for one item, with any earlier masks keyed in maskedEarlier.
 */
public final class MaskResult {
    public final String block;
    public final String masked;
    public final Object values;
    public final List intents;
    public final Map maskedEarlier;

    public MaskResult(String block, String masked, List values, List intents, Map maskedEarlier) {
        Intrinsics.checkNotNullParameter(maskedEarlier, "maskedEarlier");
        this.block = block;
        this.masked = masked;
        this.values = values;
        this.intents = intents;
        this.maskedEarlier = maskedEarlier;
    }

    /**
     * Returns true if either text is set or values or intents are non-empty. Both lists must be
     * non-null here.
     */
    public final boolean hasContent() {
        return this.block != null || this.masked != null || !((Collection) this.values).isEmpty() || !((Collection) this.intents).isEmpty();
    }
}
