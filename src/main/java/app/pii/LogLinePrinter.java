/*
 * Two behaviours around an OcrFrame owner, chosen by kind. Kind 0 tests whether a session-map
 * entry is stale, and any other kind writes a line to the Android log.
 */
package app.pii;

import android.util.Log;

import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LogLinePrinter implements Function1 {

    public LogLinePrinter(OcrFrame owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object item) {
        switch (kind) {
            case 0: {
                Map.Entry it = (Map.Entry) item;
                // Kind 0: a session is stale when owner.timeMs is more than 1,800,000 ms (30 min)
                // past its cursorMs.
                return owner.timeMs - ((ScanSession) it.getValue()).cursorMs > 1800000L;
            }
            default: {
                String line = (String) item;
                // Logs with the tag PII-CAM, putting the owner's side in brackets before the line.
                // It returns Unit because a Kotlin Function1 must return a value.
                Log.i("PII-CAM", "[" + owner.side + "] " + line);
                return Unit.INSTANCE;
            }
        }
    }

    public final int kind;
    public final OcrFrame owner;
}
