package app.scan;

import app.evidence.Side;

/** A track's probe session and the side it reads. */
public final class ApplySettingsTask {
    public final BeautySettings settings;
    public final Side side;

    public ApplySettingsTask(BeautySettings settings, Side side) {
        this.settings = settings;
        this.side = side;
    }
}
