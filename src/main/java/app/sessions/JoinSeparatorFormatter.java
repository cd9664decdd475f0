package app.sessions;

import android.util.Log;

import app.evidence.EvidenceDetection;
import app.pii.OcrLine;

import java.io.File;
import java.util.Map;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

/**
 * One-argument functions chosen by kind, fixed at construction: mappers for joins and sorts, and
 * the loggers handed to the model and evidence stores.
 */
public final class JoinSeparatorFormatter implements Function1 {
    public final int kind;

    public JoinSeparatorFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object it) {
        switch (this.kind) {
            case 4:
                return ((File) it).isFile();
            case 5:
                return ((EvidenceDetection) it).text;
            case 10:
            case 21:
            case 22:
                // loggers of the moderation store, the evidence manager and the PII model store
                Log.i("PII", (String) it);
                return Unit.INSTANCE;
            case 11:
            case 14:
                return ((OcrLine) ((Triple) it).getSecond()).text;
            case 12:
                // (length, count) entries: by count first
                return (Comparable) ((Map.Entry) it).getValue();
            case 13:
                // then by length
                return (Comparable) ((Map.Entry) it).getKey();
            case 15:
            case 28:
                return ((MatchResult) it).getValue();
            case 16: {
                Pair label = (Pair) it;
                return label.getFirst() + ":" + label.getSecond();
            }
            case 17:
                return (CharSequence) it;
            default:
                // 18: identity, the default text mapper
                return it;
        }
    }
}
