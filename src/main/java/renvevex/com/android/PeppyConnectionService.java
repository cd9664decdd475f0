package renvevex.com.android;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

import app.beauty.CallRingerBridge;
import app.beauty.PeppyConnection;
import app.beauty.TelecomCallAction;
import app.beauty.TelecomRingManager;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Telecom ConnectionService that presents incoming Peppy calls as ringing
 * system connections.
 */
public final class PeppyConnectionService extends ConnectionService {

    /**
     * Builds a ringing PeppyConnection from the request extras, starts the ringer and
     * notification, and arms a 95-second timeout. Missing fields fall back to defaults, so even a
     * null request yields a connection.
     */
    @Override
    public Connection onCreateIncomingConnection(
            PhoneAccountHandle connectionManagerAccount,
            ConnectionRequest request
    ) {
        // Call data arrives in the incoming-call extras bundle, or directly
        // in the request extras.
        Bundle extras = request != null ? request.getExtras() : null;
        Bundle callExtras = extras != null ? extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) : null;
        if (callExtras == null) {
            callExtras = request != null ? request.getExtras() : null;
        }
        // An empty bundle lets every field below take its default value.
        if (callExtras == null) {
            callExtras = new Bundle();
        }

        // An empty callId still produces a connection, addressed as "peppy:call", but it is never
        // registered below.
        String callId = callExtras.getString("peppyCallId", "");
        String callerName = callExtras.getString("peppyCallerName", "Incoming call");
        String callType = callExtras.getString("peppyCallType", "audio");
        String payloadJson = callExtras.getString("peppyPayloadJson", "");
        Log.i("PeppyConnectionService",
            "onCreateIncomingConnection callId=" + callId + " type=" + callType);

        PeppyConnection connection = new PeppyConnection(getApplicationContext(), callId, callerName, callType, payloadJson);

        // Set address and display name shown for the call
        connection.setAddress(
            Uri.fromParts("peppy", callId.isEmpty() ? "call" : callId, null),
            TelecomManager.PRESENTATION_ALLOWED
        );
        connection.setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED);

        // Declare the video state from the call type
        int videoState = callType.equalsIgnoreCase("video")
            ? VideoProfile.STATE_BIDIRECTIONAL
            : VideoProfile.STATE_AUDIO_ONLY;
        // Any call type other than "video" in any letter case, including unknown ones, is treated
        // as audio only.
        connection.setVideoState(videoState);

        // Register by call id so TelecomRingManager can reach the connection,
        // and record when ringing started.
        if (!callId.isEmpty()) {
            TelecomRingManager.connections.put(callId, connection);
        }
        // Taken from the elapsed-realtime clock, so wall-clock changes do not shift the ring age.
        connection.ringStartMillis = SystemClock.elapsedRealtime();

        connection.setRinging();

        CallRingerBridge.startRinging(connection.context, connection.callId, connection.mediaType);

        connection.postIncomingNotification();
        // Unanswered calls time out after 95 seconds.
        connection.handler.postDelayed(connection.timeoutRunnable, 95_000L);

        return connection;
    }

    /**
     * Called when Telecom refuses the incoming connection: releases any
     * connection still ringing for the call id and reports the refusal.
     */
    @Override
    public void onCreateIncomingConnectionFailed(
        PhoneAccountHandle connectionManagerAccount,
        ConnectionRequest request
    ) {
        Bundle extras = request != null ? request.getExtras() : null;
        Bundle callExtras = extras != null ? extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) : null;
        if (callExtras == null) {
            callExtras = request != null ? request.getExtras() : null;
        }
        String callId = "";
        if (callExtras != null) {
            String id = callExtras.getString("peppyCallId", "");
            if (id != null) {
                callId = id;
            }
        }
        int releasedStale = TelecomRingManager.releaseStaleRinging(callId);
        // With nothing released the refusal counts as genuine; otherwise only
        // while one of our own connections is active.
        boolean genuine = true;
        // For example, with 0 released the result is genuine=true, and with 2 released and no
        // active connection it is genuine=false.
        if (releasedStale != 0) {
            boolean anyOurActiveCall = false;
            for (PeppyConnection connection : TelecomRingManager.connections.values()) {
                // A connection that throws while its state is read is skipped, so the refusal is
                // still reported.
                try {
                    if (connection.getState() == Connection.STATE_ACTIVE) {
                        anyOurActiveCall = true;
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            genuine = anyOurActiveCall;
        }
        Log.w(
            "PeppyConnectionService",
            "onCreateIncomingConnectionFailed callId=" + callId + " genuine=" + genuine + " releasedStale=" + releasedStale
        );
        Log.w("TelecomRingManager",
            "onTelecomRefused callId=" + callId + " genuine=" + genuine + " released=" + releasedStale);
        // The callId may be empty here. The event is sent before the superclass handler runs.
        TelecomRingManager.invokeDart(
            "telecomBusy",
            MapsKt.mapOf(new Pair[] {
                new Pair("callId", callId),
                new Pair("genuine", genuine),
                new Pair("releasedStale", releasedStale)
            }),
            new TelecomCallAction(callId, 1)
        );
        super.onCreateIncomingConnectionFailed(connectionManagerAccount, request);
    }
}
