package app.presence;

import app.latinizer.LatinizerInit;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class DetectorHolder {
    // lazily built executor for the face detector
    public static final Lazy executor;

    static {
        // Runs once, on first use of the class. Both readers touch the field to trigger it.
        LatinizerInit init = new LatinizerInit(8);
        executor = LazyKt.lazy(init);
    }

}
