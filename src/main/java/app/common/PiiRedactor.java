package app.common;

import app.core.FileNameHelper;

public abstract class PiiRedactor {
  public static String redact(String type, String value) {
    String trimmed = X7.j_2.O(value).toString();
    switch (type) {
      case "EMAIL":
      case "UPI": {
        // mask the part before the '@', keep the domain or provider
        int at = X7.j_2.u(trimmed, '@', 0, 6);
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
        return FileNameHelper.concat(X7.j_2.L(4, trimmed), X7.r_2.i(rest >= 0 ? rest : 0, "*"));
      }
      case "HANDLE": {
        // keep the platform/scheme prefix, mask what follows it
        int colon = X7.j_2.u(trimmed, ':', 0, 6);
        // Requires a non-empty prefix and a non-empty tail after the colon. Values matched by
        // X7.r_2.m against "http" are fully masked instead.
        if (1 <= colon && colon < trimmed.length() - 1 && !X7.r_2.m(trimmed, "http")) {
          String prefix = trimmed.substring(0, colon + 1);
          return FileNameHelper.concat(prefix, maskLocalPart(trimmed.substring(colon + 1)));
        }
        return maskLocalPart(trimmed);
      }
      case "URL":
        return X7.j_2.L(120, trimmed);
      case "LOCATION":
        return X7.j_2.L(120, trimmed);
      default: {
        // mask any long run of digits
        String masked = new X7.h_2("[\\d?]{5,}").e(trimmed, match -> "****");
        // An empty result becomes "****", so this branch never returns an empty string.
        return masked.length() == 0 ? "****" : masked;
      }
    }
  }

  /** Masks a user name or local part, keeping a leading '@' and at most the first two characters. */
  public static String maskLocalPart(String s) {
    String core = X7.j_2.R(s, '@');
    String at = "@";
    if (!X7.r_2.m(s, "@")) {
      at = "";
    }
    // A core of two characters or fewer keeps none of its characters.
    if (core.length() <= 2) {
      return at.concat("***");
    }
    return FileNameHelper.concat3(at, X7.j_2.L(2, core), "***");
  }
}
