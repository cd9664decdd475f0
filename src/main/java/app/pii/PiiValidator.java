package app.pii;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

/**
 * Finds personal values in a line of text: phone numbers (10 digits starting 6-9, with an optional
 * +91/0 prefix), Aadhaar numbers, bank accounts, other long numbers, e-mail and UPI addresses,
 * handles, links, PAN and IFSC codes and map locations. Spoken digits ("nine eight double seven")
 * are read through the number-word table.
 */
public final class PiiValidator {
    public static final PiiValidator INSTANCE = new PiiValidator();

    /** Mail providers whose names are often said without the ".com". */
    public static final Set<String> KNOWN_DOMAINS = SetsKt.setOf("gmail", "yahoo", "hotmail", "outlook", "ymail", "rediffmail", "icloud", "protonmail", "live", "aol");

    /** UPI handles (the part after the '@' of a payment address). */
    public static final Set<String> UPI_HANDLES = SetsKt.setOf("ybl", "ibl", "axl", "okaxis", "oksbi", "okhdfcbank", "okicici", "paytm", "pthdfc", "ptsbi", "ptyes", "ptaxis", "upi", "apl", "yapl", "icici", "sbi", "hdfcbank", "axisbank", "kotak", "kbl", "yesbank", "airtel", "jio", "fbl", "freecharge", "idfcbank", "pnb", "boi", "unionbank", "cnrb", "barodampay", "indus", "rbl", "federal", "waaxis", "wahdfcbank", "wasbi", "waicici");

    static final Regex ADDRESS = new Regex("([a-z0-9][a-z0-9._%+-]*)@([a-z0-9][a-z0-9-]*(?:\\.[a-z0-9-]+)*)", RegexOption.IGNORE_CASE);
    /** "name at the rate gmail dot com": rebuilt into an address by AddressRewriter. */
    static final Regex SPOKEN_ADDRESS = new Regex("([a-z0-9][a-z0-9._]*)\\s*(?:@|\\(at\\)|\\[at\\]|\\bat the rate(?: of)?\\b|\\battherate\\b)\\s*([a-z0-9][a-z0-9-]*(?:\\.[a-z0-9-]+)*)", RegexOption.IGNORE_CASE);
    static final Regex SPOKEN_DOT = new Regex("\\s*(?:\\bdot\\b|\\(dot\\)|\\[dot\\])\\s*", RegexOption.IGNORE_CASE);
    static final Regex URL = new Regex("\\b(?:https?://|www\\.)\\S+|\\b[a-z0-9][a-z0-9-]*(?:\\.[a-z0-9-]+)*\\.(?:com|in|net|org|io|me|co|app|link|xyz|ly|gl|info|site|online)\\b(?:/\\S*)?", RegexOption.IGNORE_CASE);
    static final Regex MAP_LINK = new Regex("maps\\.app\\.goo\\.gl|goo\\.gl/maps|google\\.[a-z.]+/maps|maps\\.google", RegexOption.IGNORE_CASE);
    static final Regex COORDINATES = new Regex("(?<![\\d.])-?\\d{1,2}\\.\\d{4,}\\s*,\\s*-?\\d{1,3}\\.\\d{4,}");
    static final Regex HANDLE = new Regex("(?<![\\w@.])@([a-z0-9_][a-z0-9._]{2,29})\\b", RegexOption.IGNORE_CASE);
    static final Regex PAN = new Regex("\\b[a-z]{5}\\d{4}[a-z]\\b", RegexOption.IGNORE_CASE);
    static final Regex IFSC = new Regex("\\b[a-z]{4}0[a-z0-9]{6}\\b", RegexOption.IGNORE_CASE);
    /** Digit groups with single spaces, dots or dashes between them, and an optional '+'. */
    static final Regex DIGITS = new Regex("(?<![\\w+])\\+?\\d(?:[ .-]?\\d)*(?!\\w)");
    static final Regex ACCOUNT_WORDS = new Regex("\\b(account|acct|acc|a/c|ac no|khata|bank)\\b", RegexOption.IGNORE_CASE);
    static final Regex HANDLE_WORD = new Regex("@?[a-z0-9][a-z0-9._]{3,29}", RegexOption.IGNORE_CASE);

    /** Every value found in the text, in type order. */
    public static List<TypedValue> detect(String text) {
        LinkedHashSet<TypedValue> out = new LinkedHashSet<>();
        String spoken = SPOKEN_DOT.replace(text, ".");
        String rebuilt = SPOKEN_ADDRESS.replace(spoken, new AddressRewriter(false));
        ArrayList<String> addressed = new ArrayList<>();
        for (MatchResult m : SequencesKt.asIterable(ADDRESS.findAll(rebuilt, 0))) {
            String local = m.getGroupValues().get(1);
            String domain = StringsKt.trimEnd(m.getGroupValues().get(2), new char[]{'.', '-'}).toLowerCase(Locale.ROOT);
            String value = local + "@" + domain;
            // a payment address names its bank or app after the '@', without a dot
            if (UPI_HANDLES.contains(domain) || (domain.indexOf('.') < 0 && !isKnownDomain(domain))) {
                out.add(new TypedValue("UPI", value));
                addressed.add(m.getValue());
                continue;
            }
            if (isValidDomain(domain) || isKnownDomain(domain)) {
                out.add(new TypedValue("EMAIL", value));
                addressed.add(m.getValue());
            }
        }
        for (MatchResult m : SequencesKt.asIterable(HANDLE.findAll(rebuilt, 0))) {
            out.add(new TypedValue("HANDLE", m.getValue()));
        }
        for (MatchResult m : SequencesKt.asIterable(URL.findAll(rebuilt, 0))) {
            boolean inAddress = false;
            for (String a : addressed) {
                if (a.contains(m.getValue()) || m.getValue().contains("@")) {
                    inAddress = true;
                    break;
                }
            }
            if (!inAddress) {
                out.add(new TypedValue(MAP_LINK.containsMatchIn(m.getValue()) ? "LOCATION" : "URL", m.getValue()));
            }
        }
        for (MatchResult m : SequencesKt.asIterable(COORDINATES.findAll(text, 0))) {
            out.add(new TypedValue("LOCATION", m.getValue()));
        }
        for (MatchResult m : SequencesKt.asIterable(PAN.findAll(text, 0))) {
            out.add(new TypedValue("PAN", m.getValue().toUpperCase(Locale.ROOT)));
        }
        for (MatchResult m : SequencesKt.asIterable(IFSC.findAll(text, 0))) {
            out.add(new TypedValue("IFSC", m.getValue().toUpperCase(Locale.ROOT)));
        }
        boolean account = ACCOUNT_WORDS.containsMatchIn(text);
        for (MatchResult m : SequencesKt.asIterable(DIGITS.findAll(text, 0))) {
            TypedValue v = classifyDigits(m.getValue(), account);
            if (v != null) {
                out.add(v);
            }
        }
        return new ArrayList<>(out);
    }

    /** Values of a spoken or written line: those of detect, and numbers said in words. */
    public static List<TypedValue> extract(String text) {
        List<TypedValue> out = detect(text);
        for (String digits : spokenDigits(text)) {
            TypedValue v = classifyDigits(digits, false);
            if (v != null && !out.contains(v)) {
                out.add(v);
            }
        }
        return out;
    }

    public static Iterable<TypedValue> findAll(String text) {
        return detect(text);
    }

    /** The values of each whitespace-separated token on its own. */
    public static Iterable<TypedValue> tokensOf(String text) {
        ArrayList<TypedValue> out = new ArrayList<>();
        for (String token : text.split("\\s+")) {
            if (token.length() > 0) {
                out.addAll(detect(token));
            }
        }
        return out;
    }

    /** A phone number, Aadhaar, account, partial phone or other number from digits with separators; null under 5 digits. */
    static TypedValue classifyDigits(String raw, boolean account) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            if (Character.isDigit(raw.charAt(i))) {
                sb.append(raw.charAt(i));
            }
        }
        String digits = sb.toString();
        if (digits.length() < 5) {
            return null;
        }
        String phone = mobile(digits);
        if (phone != null) {
            return new TypedValue("PHONE", phone);
        }
        if (digits.length() == 12 && digits.charAt(0) >= '2' && !account) {
            return new TypedValue("AADHAAR", digits);
        }
        if (account && digits.length() >= 9 && digits.length() <= 18) {
            return new TypedValue("BANK_ACCOUNT", digits);
        }
        if (digits.length() < 10 && digits.charAt(0) >= '6') {
            return new TypedValue("PARTIAL_PHONE", digits);
        }
        return new TypedValue("NUMBER", digits);
    }

    /** The 10-digit mobile number in digits (after a 91, 0 or 091 prefix), or null. */
    static String mobile(String digits) {
        String sub = digits.length() == 12 && digits.startsWith("91") ? digits.substring(2)
                : digits.length() == 11 && digits.startsWith("0") ? digits.substring(1)
                : digits.length() == 13 && digits.startsWith("091") ? digits.substring(3)
                : digits;
        return sub.length() == 10 && "6789".indexOf(sub.charAt(0)) >= 0 ? sub : null;
    }

    /** The digit runs said in words: codes of the number-word table, tens words and repeat words. */
    static List<String> spokenDigits(String text) {
        ArrayList<String> runs = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        int repeat = 1;
        boolean afterTens = false;
        for (String token : PhoneticCodes.clean(text).split("[\\s,.?!]+")) {
            String code = token.length() == 0 ? null : PhoneticCodes.lookup(token);
            Integer times = token.length() == 0 ? null : PhoneticCodes.repeatMap.get(PhoneticCodes.normalize(token));
            if (times != null) {
                repeat = times;
                continue;
            }
            if (code == null) {
                if (run.length() > 0) {
                    runs.add(run.toString());
                }
                run.setLength(0);
                repeat = 1;
                afterTens = false;
                continue;
            }
            if (code.startsWith("T")) {
                run.append(code.charAt(1)).append('0');
                afterTens = true;
            } else {
                if (afterTens && code.length() == 1) {
                    run.setLength(run.length() - 1);
                }
                for (int i = 0; i < repeat; i++) {
                    run.append(code);
                }
                afterTens = false;
            }
            repeat = 1;
        }
        if (run.length() > 0) {
            runs.add(run.toString());
        }
        return runs;
    }

    /** Joins of neighbouring fragments' digits, oldest first, each also without a 91/0/091 prefix. */
    public static Iterable<String> phoneCandidates(List<String> fragments) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (int i = 0; i < fragments.size(); i++) {
            StringBuilder joined = new StringBuilder();
            for (int j = i; j < fragments.size(); j++) {
                String f = fragments.get(j);
                for (int k = 0; k < f.length(); k++) {
                    if (Character.isDigit(f.charAt(k))) {
                        joined.append(f.charAt(k));
                    }
                }
                if (j > i) {
                    String s = joined.toString();
                    out.add(s);
                    String m = mobile(s);
                    if (m != null) {
                        out.add(m);
                    }
                }
            }
        }
        return out;
    }

    /** A user-name-like word: 4-30 letters, digits, '.' or '_', with a letter and a digit or '_' or inner '.'. */
    public static boolean isValid(String word) {
        if (!HANDLE_WORD.matches(word)) {
            return false;
        }
        String w = StringsKt.removePrefix(word, "@");
        boolean letter = false;
        boolean mark = word.startsWith("@");
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            letter |= Character.isLetter(c);
            mark |= Character.isDigit(c) || c == '_' || (c == '.' && i > 0 && i < w.length() - 1);
        }
        return letter && mark && !w.endsWith(".") && !w.contains("..") && !URL.matches(w);
    }

    /** A domain with a dot, letters, digits or '-' in each label and a top level of two or more letters. */
    public static boolean isValidDomain(String domain) {
        return domain.matches("(?i)[a-z0-9](?:[a-z0-9-]*[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]*[a-z0-9])?)*\\.[a-z]{2,}");
    }

    /** A mail provider named without its top level ("gmail"), or with it ("gmail.com"). */
    public static boolean isKnownDomain(String domain) {
        String d = domain.toLowerCase(Locale.ROOT);
        int dot = d.indexOf('.');
        return KNOWN_DOMAINS.contains(dot < 0 ? d : d.substring(0, dot));
    }
}
