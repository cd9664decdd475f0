/*
 * Staleness tests used as filters, chosen by kind. Kind 0 needs context to be RetentionSettings
 * and entries whose values are CallRuleState. Other kinds ignore context and take TimedEntry
 * items.
 */
package app.pii;

import java.util.Map;

import settings.RetentionSettings;
import kotlin.jvm.functions.Function1;

public final class ThresholdPredicate implements Function1 {

    public ThresholdPredicate(long now, Object context, int kind) {
        this.kind = kind;
        this.now = now;
        this.context = context;
    }

    @Override
    public final Object invoke(Object it) {
        switch (kind) {
            // Kind 0: an entry is stale when its CallRuleState.lastSeenMs is more than maxAgeMs before now.
            case 0: {
                RetentionSettings settings = (RetentionSettings) context;
                Map.Entry entry = (Map.Entry) it;
                long ts = ((CallRuleState) entry.getValue()).lastSeenMs;
                return now - ts > settings.maxAgeMs;
            }
            default: {
                TimedEntry entry = (TimedEntry) it;
                // This test is inclusive. With now at 100,000, an entry timed 40,000 is exactly
                // 60,000 ms old and counts as stale, while kind 0 needs strictly more than
                // maxAgeMs.
                return now - entry.time >= 60000L;
            }
        }
    }

    public final int kind;
    public final long now;
    public final Object context;
}
