package app.pii;

/** Rebuilds "local@domain" from an address match. A dotless domain that is
 *  neither listed nor recognized keeps the matched text as it was, unless
 *  `keepDots` is set. */
public final class AddressRewriter implements P7.l_2 {

    public AddressRewriter(boolean keepDots) {
        this.keepDots = keepDots;
    }

    @Override
    public final Object a(Object obj) {
        X7.e_2 match = (X7.e_2) obj;
        var domain = (String) ((X7.d_2) match.a()).get(2);
        // A dotless domain is rebuilt only when keepDots is set or either domain check accepts it.
        if (domain.indexOf('.') < 0 && !keepDots
                && !PiiValidator.KNOWN_DOMAINS.contains(domain)
                && !PiiValidator.isKnownDomain(domain)) {
            return match.b(); // left alone
        }
        var localPart = ((X7.d_2) match.a()).get(1);
        return localPart + "@" + domain;
    }

    public final boolean keepDots;
}
