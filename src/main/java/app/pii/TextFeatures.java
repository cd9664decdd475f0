package app.pii;

import app.sessions.JoinSeparatorFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

public abstract class TextFeatures {
    /**
     * Tokens are maximal runs outside whitespace, Unicode separators and the listed punctuation;
     * '.', '-' and '@' stay inside a token.
     */
    public static final Regex TOKEN_PATTERN = new Regex("[^\\s\\p{Z},!?;:()\"'\\[\\]{}|]+");

    /**
     * FNV-1a over each feature's UTF-8 bytes, reduced to a bucket in 0..65535. An empty list
     * yields {0}, so callers never get zero indexes.
     */
    public static int[] hashFeatures(ArrayList list) {
        String s;
        if (list.isEmpty()) {
            return new int[]{0};
        }
        int size = list.size();
        int[] iArr = new int[size];
        for (int i = 0; i < size; i++) {
            s = (String) list.get(i);
            Intrinsics.checkNotNullParameter(s, "s");
            byte[] bytes = s.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            int i2 = -2128831035;
            for (byte b : bytes) {
                i2 = (i2 ^ (b & 255)) * 16777619;
            }
            // The unsigned mask keeps buckets non-negative: a hash of -1 gives 4294967295 % 65536
            // = 65535.
            iArr[i] = (int) ((((long) i2) & 4294967295L) % 65536);
        }
        return iArr;
    }

    public static ArrayList extractFeatures(String str) {
        Intrinsics.checkNotNullParameter(str, "text");
        List<String> mSplitWords = splitWords(str);
        ArrayList arrayList = new ArrayList(mSplitWords.size() * 12);
        String str2 = "";
        for (String str3 : mSplitWords) {
            arrayList.add("w:" + str3);
            int i = 3;
            boolean zIsDigit = false;
            for (int i2 = 0; i2 < str3.length(); i2++) {
                if (Character.isDigit(str3.charAt(i2))) {
                    zIsDigit = true;
                }
            }
            if (zIsDigit || StringsKt.contains((CharSequence) str3, '@', false)) {
                StringBuilder sb = new StringBuilder();
                char charAt = 32;
                for (int i3 = 0; i3 < str3.length(); i3++) {
                    char charAt2 = str3.charAt(i3);
                    if (Character.isDigit(charAt2)) {
                        charAt2 = '0';
                    } else if (Character.isLetter(charAt2)) {
                        charAt2 = 'a';
                    }
                    if (charAt2 != 'a' || charAt != 'a') {
                        sb.append(charAt2);
                        charAt = charAt2;
                    }
                }
                String string = sb.toString();
                Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                arrayList.add("shape:".concat(string));
            }
            // Digit-free words get code-point n-grams of length 3 to 5 over "<word>"; "hi" yields
            // "<hi", "hi>" and "<hi>", nothing of length 5.
            if (!zIsDigit) {
                int[] iArrCodePoints = ("<" + str3 + ">").codePoints().toArray();
                while (i < 6) {
                    int length = iArrCodePoints.length - i;
                    if (length >= 0) {
                        int i4 = 0;
                        while (true) {
                            arrayList.add("c:".concat(new String(iArrCodePoints, i4, i)));
                            if (i4 == length) {
                                break;
                            }
                            i4++;
                        }
                    }
                    i++;
                }
            }
        }
        int size = mSplitWords.size() - 1;
        for (int i5 = 0; i5 < size; i5++) {
            arrayList.add("b:" + mSplitWords.get(i5) + "_" + mSplitWords.get(i5 + 1));
        }
        ArrayList arrayListH = (ArrayList) CollectionsKt.plus((java.util.Collection) mSplitWords, str2);
        int size2 = arrayListH.size();
        boolean z = false;
        String str5 = str2;
        int i6 = 0;
        // Accumulates a run length over consecutive coded words; a word that breaks the chain emits the run.
        for (int i7 = 0; i7 < size2; i7++) {
            str5 = (String) arrayListH.get(i7);
            String strLookup = PhoneticCodes.lookup(str5);
            if (strLookup != null) {
                if (StringsKt.startsWith(strLookup, "T", false)) {
                    i6 += 2;
                    z = true;
                } else if (z && strLookup.length() == 1) {
                    z = false;
                } else {
                    i6 += strLookup.length();
                    z = false;
                }
            } else if (str5.length() > 0 && PhoneticCodes.isKnown(str5)) {
                i6++;
                z = false;
            } else {
                // Runs shorter than 3 are dropped and longer ones capped at 16; a run is emitted
                // only when a word breaks it.
                if (i6 >= 3) {
                    arrayList.add("run:" + Math.min(i6, 16));
                }
                i6 = 0;
                z = false;
            }
        }
        return arrayList;
    }

    public static List splitWords(String str) {
        Intrinsics.checkNotNullParameter(str, "text");
        String strClean = PhoneticCodes.clean(str);
        Locale locale = Locale.ROOT;
        // Locale.ROOT keeps lowercasing, and so the hashes, independent of the device locale.
        String strA = strClean.toLowerCase(locale);
        Regex regex = TOKEN_PATTERN;
        return SequencesKt.toList(SequencesKt.map(regex.findAll(strA, 0), new JoinSeparatorFormatter(28)));
    }
}
