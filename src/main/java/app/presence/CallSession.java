/*
 * Holds the mutable state of one call's presence measurement, which PresencePlugin and its retry
 * tasks read and write. It covers run timing, camera time, the attached face analyzer, the voice
 * meter and earlier talk totals. It also holds a generation counter that start and stop bump so
 * that pending retries stop.
 */
package app.presence;

import android.os.SystemClock;

import app.stats.CallTotals;

import kotlin.jvm.internal.Intrinsics;

public final class CallSession {
    public final CallTotals totals;
    public boolean measuring;
    public long startedAt;
    public long accumulatedMs;
    public FaceFrameAnalyzer faceAnalyzer;
    public String attachedTrackId;
    public long attachedSince;
    public long cameraMs;
    public VoiceMeter voiceMeter;
    public long firstTalkMs;
    public long priorTalkMs;
    public int priorTalkTurns;
    public int generation;
    public final String callId;
    public final long createdAt;
    public boolean voiceMeasured;

    public CallSession(String callId) {
        Intrinsics.checkNotNullParameter(callId, "callId");
        this.callId = callId;
        this.createdAt = SystemClock.elapsedRealtime();
        this.totals = new CallTotals();
        // -1 marks that no first talk time is stored yet, so snapshots fall back to the live
        // meter's value.
        this.firstTalkMs = -1L;
    }
}
