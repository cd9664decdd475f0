package app.sessions;

import android.util.Log;

import app.download.InstalledItem;
import app.evidence.EvidenceDetection;
import app.pii.OcrLine;
import app.pii.PiiDetector;
import app.pii.PiiModel;
import app.pii.YuvSegmenter;
import app.segmentation.SegmenterLoader;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.io.FilesKt;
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
            case 2:
            case 16: {
                Pair label = (Pair) it;
                return label.getFirst() + ":" + label.getSecond();
            }
            case 17:
                return (CharSequence) it;
            case 20: {
                // segmentation-multiclass switcher: the new person mask model is made active
                // before the previous interpreter is closed
                YuvSegmenter segmenter = SegmenterLoader.load(((InstalledItem) it).file);
                if (segmenter != null) {
                    YuvSegmenter previous = YuvSegmenter.instance;
                    YuvSegmenter.instance = segmenter;
                    if (previous != null) {
                        previous.interpreter.close();
                    }
                }
                return Unit.INSTANCE;
            }
            case 23:
                // pii-model loader: the file must parse as a PII model
                new PiiModel(FilesKt.readBytes((File) it));
                return Boolean.TRUE;
            case 24: {
                InstalledItem item = (InstalledItem) it;
                PiiDetector.loadModel("pii-v" + item.version, FilesKt.readBytes(item.file));
                return Unit.INSTANCE;
            }
            case 25:
                // pii-refusal loader: a PII model with the one label REFUSE
                return new PiiModel(FilesKt.readBytes((File) it)).labels.equals(Collections.singletonList("REFUSE"));
            case 26:
                PiiDetector.hostModel = new PiiModel(FilesKt.readBytes(((InstalledItem) it).file));
                return Unit.INSTANCE;
            case 27: {
                // segmentation-multiclass loader: the model must open in the interpreter
                YuvSegmenter segmenter = SegmenterLoader.load((File) it);
                if (segmenter == null) {
                    return Boolean.FALSE;
                }
                segmenter.interpreter.close();
                return Boolean.TRUE;
            }
            default:
                // 18: identity, the default text mapper
                return it;
        }
    }
}
