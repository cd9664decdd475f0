package app.scan;

import app.evidence.Side;

/** A track's probe session and the side it reads. */
public final class AttachedTrack {
    public final ProbeSession session;
    public final Side side;

    public AttachedTrack(ProbeSession session, Side side) {
        this.session = session;
        this.side = side;
    }
}
