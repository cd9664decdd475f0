package app.pii;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

/** Rebuilds "local@domain" from an address match. A dotless domain that is
 *  neither listed nor recognized keeps the matched text as it was, unless
 *  `keepDots` is set. */
public final class AddressRewriter implements Function1 {

    public AddressRewriter(boolean keepDots) {
        this.keepDots = keepDots;
    }

    @Override
    public final Object invoke(Object obj) {
        MatchResult match = (MatchResult) obj;
        var domain = (String) match.getGroupValues().get(2);
        // A dotless domain is rebuilt only when keepDots is set or either domain check accepts it.
        if (domain.indexOf('.') < 0 && !keepDots
                && !PiiValidator.KNOWN_DOMAINS.contains(domain)
                && !PiiValidator.isKnownDomain(domain)) {
            return match.getValue(); // left alone
        }
        var localPart = match.getGroupValues().get(1);
        return localPart + "@" + domain;
    }

    public final boolean keepDots;
}
