package app.sessions;

import android.util.Log;

import app.download.InstalledItem;
import app.pii.PiiDetector;
import app.pii.PiiModel;
import app.pii.YuvSegmenter;
import app.segmentation.SegmenterLoader;

import java.io.File;
import java.util.Collections;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;

/**
 * Runs one of several unrelated one-argument lambdas, chosen by kind.
 */
public final class JoinSeparatorFormatter implements Function1 {
    public final int kind;

    public JoinSeparatorFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (this.kind) {
            case 10: {
                // the moderation store's logger
                Log.i("MODERATION", (String) p1);
                return Unit.INSTANCE;
            }
            case 20: {
                // segmentation-multiclass switcher: the new person mask model is made active
                // before the previous interpreter is closed
                YuvSegmenter segmenter = SegmenterLoader.load(((InstalledItem) p1).file);
                if (segmenter != null) {
                    YuvSegmenter previous = YuvSegmenter.instance;
                    YuvSegmenter.instance = segmenter;
                    if (previous != null) {
                        previous.interpreter.close();
                    }
                }
                return Unit.INSTANCE;
            }
            case 23: {
                // pii-model loader: the file must parse as a PII model
                new PiiModel(FilesKt.readBytes((File) p1));
                return Boolean.TRUE;
            }
            case 24: {
                InstalledItem item = (InstalledItem) p1;
                PiiDetector.loadModel("pii-v" + item.version, FilesKt.readBytes(item.file));
                return Unit.INSTANCE;
            }
            case 25: {
                // pii-refusal loader: a PII model with the one label REFUSE
                return new PiiModel(FilesKt.readBytes((File) p1)).labels.equals(Collections.singletonList("REFUSE"));
            }
            case 26: {
                PiiDetector.hostModel = new PiiModel(FilesKt.readBytes(((InstalledItem) p1).file));
                return Unit.INSTANCE;
            }
            default: {
                // segmentation-multiclass loader: the model must open in the interpreter
                YuvSegmenter segmenter = SegmenterLoader.load((File) p1);
                if (segmenter == null) {
                    return Boolean.FALSE;
                }
                segmenter.interpreter.close();
                return Boolean.TRUE;
            }
        }
    }
}
