package app.common;

import app.core.StringConcat;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class PiiRedactor {
  public static String redact(String type, String value) {
    String trimmed = StringsKt.trim((CharSequence) value).toString();
    switch (type) {
      case "EMAIL":
      case "UPI": {
        // mask the part before the '@', keep the domain or provider
        int at = StringsKt.indexOf(trimmed, '@', 0, false);
        // The whole string is masked when the '@' is missing or comes first, because a prefix is
        // only split off when it is non-empty.
        if (at > 0) {
          return maskLocalPart(trimmed.substring(0, at)) + trimmed.substring(at);
        }
        return maskLocalPart(trimmed);
      }
      case "PAN":
      case "IFSC": {
        // The count is clamped to 0 for inputs shorter than four characters, so it is never
        // negative.
        int rest = trimmed.length() - 4;
        return StringConcat.concat(StringsKt.take(trimmed, 4), StringsKt.repeat("*", rest >= 0 ? rest : 0));
      }
      case "HANDLE": {
        // keep the platform/scheme prefix, mask what follows it
        int colon = StringsKt.indexOf(trimmed, ':', 0, false);
        // Requires a non-empty prefix and a non-empty tail after the colon. Values matched by
        // starting with "http" are fully masked instead.
        if (1 <= colon && colon < trimmed.length() - 1 && !StringsKt.startsWith(trimmed, "http", false)) {
          String prefix = trimmed.substring(0, colon + 1);
          return StringConcat.concat(prefix, maskLocalPart(trimmed.substring(colon + 1)));
        }
        return maskLocalPart(trimmed);
      }
      case "URL":
        return StringsKt.take(trimmed, 120);
      case "LOCATION":
        return StringsKt.take(trimmed, 120);
      default: {
        // mask any long run of digits
        String masked = new Regex("[\\d?]{5,}").replace(trimmed, match -> "****");
        // An empty result becomes "****", so this branch never returns an empty string.
        return masked.length() == 0 ? "****" : masked;
      }
    }
  }

  /** Masks a user name or local part, keeping a leading '@' and at most the first two characters. */
  public static String maskLocalPart(String s) {
    String core = StringsKt.trimStart(s, new char[]{'@'});
    String at = "@";
    if (!StringsKt.startsWith(s, "@", false)) {
      at = "";
    }
    // A core of two characters or fewer keeps none of its characters.
    if (core.length() <= 2) {
      return at.concat("***");
    }
    return StringConcat.concat3(at, StringsKt.take(core, 2), "***");
  }
}
