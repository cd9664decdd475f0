package app.presence;

import app.latinizer.LatinizerInit;

public abstract class DetectorHolder {
    // lazily built executor for the face detector
    public static final B7.k_2 detector;

    static {
        // Runs once, on first use of the class. Both readers touch the field to trigger it.
        LatinizerInit init = new LatinizerInit(8);
        detector = new B7.k_2(init);
    }

}
