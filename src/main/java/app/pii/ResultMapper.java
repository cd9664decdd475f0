/*
 * Packs several unrelated one-argument functions into one class, and the kind value passed at
 * construction picks which one invoke runs. Kind 0 formats a byte as hex. Kind 1 turns a regex
 * match into a typed phone or email value. The remaining kinds are small predicates, identity,
 * consumers returning Unit, or extract a coroutine dispatcher from a context element. Callers must
 * pass an argument of the type their kind casts to, or invoke throws ClassCastException.
 */
package app.pii;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineDispatcher;

/**
 * One mapping function whose behavior is chosen by kind, fixed at construction; kinds above 8
 * fall to the default branch.
 */
public final class ResultMapper implements Function1 {
    public final int kind;

    public ResultMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object it) {
        switch (this.kind) {
            case 0: {
                Byte b = (Byte) it;
                // Two lowercase hex digits; Formatter treats a negative byte as unsigned, so -1
                // gives ff.
                return String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
            }
            case 1: {
                MatchResult match = (MatchResult) it;
                Intrinsics.checkNotNullParameter(match, "it");
                TypedValue value;
                // Group 1 names the type, compared to TEL ignoring case; every other type is
                // treated as an email.
                if (StringsKt.equals(match.getGroupValues().get(1), "TEL", true)) {
                    String s = match.getGroupValues().get(2);
                    StringBuilder builder = new StringBuilder();
                    int length = s.length();
                    for (int i = 0; i < length; i++) {
                        char c = s.charAt(i);
                        if (Character.isDigit(c)) {
                            builder.append(c);
                        }
                    }
                    // Keeps only digits, then at most the last 10: "+1 (555) 123-4567" gives
                    // 15551234567 and then 5551234567.
                    value = new TypedValue("PHONE", StringsKt.takeLast(builder.toString(), 10));
                } else {
                    // The email value is group 2 with surrounding whitespace trimmed.
                    value = new TypedValue("EMAIL", StringsKt.trim((CharSequence) match.getGroupValues().get(2)).toString());
                }
                return value;
            }
            case 2:
                // Any non-null TimedEntry yields true; null throws from the parameter check.
                Intrinsics.checkNotNullParameter((TimedEntry) it, "it");
                return Boolean.TRUE;
            case 4:
                return it;
            case 5:
                // Tests for null, so a null argument gives true.
                return Boolean.valueOf(it == null);
            case 6:
                Intrinsics.checkNotNullParameter((Map) it, "it");
                return Unit.INSTANCE;
            case 7:
                Intrinsics.checkNotNullParameter((Map) it, "it");
                return Unit.INSTANCE;
            case 8: {
                CoroutineContext.Element element = (CoroutineContext.Element) it;
                // Yields the element only when it is a CoroutineDispatcher, otherwise null.
                return element instanceof CoroutineDispatcher ? (CoroutineDispatcher) element : null;
            }
            default:
                // 14 and the kinds of library callers
                return null;
        }
    }
}
