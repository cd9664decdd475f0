package app.pii;

import android.util.Log;

import java.util.Map;

public final class LogLinePrinter implements P7.l_2 {

    public LogLinePrinter(ScoredSegment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object a(Object p0) {
        switch (kind) {
            case 0: {
                Map.Entry it = (Map.Entry) p0;
                // Kind 0: a session is stale when owner.startMs is more than 1,800,000 ms (30 min)
                // past its cursorMs.
                return owner.startMs - ((ScanSession) it.getValue()).cursorMs > 1800000L;
            }
            default: {
                String line = (String) p0;
                // Other kinds log the line under tag "PII-CAM", prefixed with owner's side.
                Log.i("PII-CAM", "[" + owner.side + "] " + line);
                return B7.o_2.a;
            }
        }
    }

    public final int kind;
    public final ScoredSegment owner;
}
