/*
 * Exercises the incoming-call path from both ends. Dart calls arrive on the ringer and Telecom
 * channels, the ringing service is driven directly through Robolectric's service controller, and
 * Telecom creates self-managed connections once a call is reported. Timers are tested by moving
 * the main looper's clock to just before and just past their limits. Outcomes are read from
 * connection states, disconnect causes, notifications, started or stopped services, persisted
 * preferences and the messages in fromApp.
 */
package renvevex.com.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;

import app.beauty.CallRingerBridge;
import app.beauty.PeppyConnection;
import app.beauty.TelecomRingManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvevex.com.android.DartHarness.args;

/** Incoming calls: the ringer and Telecom channels, the ringing service, the self-managed connection. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DartHarness dart;

    @Before
    public void launch() {
        // Each test stands for a new process: the call registry and the once-per-process decline
        // receiver start afresh.
        TelecomRingManager.connections.clear();
        TelecomRingManager.receiverRegistered = false;
        // Registering again after the flag is cleared gives each test a live receiver for the
        // decline broadcast.
        TelecomRingManager.INSTANCE.registerDeclineReceiver(app);
        dart = new DartHarness();
    }

    @Test
    public void ringerChannelStartsTheRingingService() {
        // The channel only asks for the service, and the started Intent carries the START action
        // and both extras unchanged.
        assertEquals(true, dart.call("renvevex/incoming_call_ringer", "startRinging", args("callId", "r1", "callType", "video")));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("renvevex.incoming_call_ringer.START", started.getAction());
        assertEquals("r1", started.getStringExtra("callId"));
        assertEquals("video", started.getStringExtra("callType"));
    }

    @Test
    public void ringingServiceRingsSilentlyInTheForegroundUntilStopped() {
        ServiceController<IncomingCallRingerService> ringer = startRinger("s1");
        IncomingCallRingerService service = ringer.get();
        // Foreground notification 991471 uses a silent channel whose sound is null, so the ring
        // comes from the service's looping player and the vibrator.
        assertEquals(991471, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("incoming_call_ringer_silent", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel("incoming_call_ringer_silent").getSound());
        DartHarness.idle(10);
        assertTrue(service.player.isPlaying());
        assertTrue(service.player.isLooping());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        // A STOP intent with the next start id releases the player, nulling the field, and the
        // service stops itself.
        ringer.withIntent(new Intent("renvevex.incoming_call_ringer.STOP")).startCommand(0, 2);
        assertNull(service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void ringNotificationPostedWhenTheForegroundIsDeniedGoesWhenTheRingStops() {
        // The service is built without create, so startForeground can be made to throw before the
        // START command runs.
        ServiceController<IncomingCallRingerService> ringer = Robolectric.buildService(IncomingCallRingerService.class,
                new Intent("renvevex.incoming_call_ringer.START").putExtra("callId", "s4").putExtra("callType", "audio"));
        shadowOf(ringer.get()).setThrowInStartForeground(new IllegalStateException("foreground start not allowed"));
        ringer.create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // With the foreground refused, the same notification id is posted through
        // NotificationManager, and the STOP removes it again.
        assertNotNull(shadowOf(notifications).getNotification(991471));

        ringer.withIntent(new Intent("renvevex.incoming_call_ringer.STOP")).startCommand(0, 2);
        assertNull(shadowOf(notifications).getNotification(991471));
    }

    @Test
    public void endingOneCallLeavesAnotherCallRinging() throws Exception {
        reportCall("w1", "audio");
        assertEquals(true, dart.call("renvevex/incoming_call_ringer", "startRinging", args("callId", "w2", "callType", "audio")));
        IncomingCallRingerService ringing = startRinger("w2").get();
        // Ending w1 stops no service and leaves w2's player playing; only stopping w2 stops the
        // ringer service.
        assertEquals(true, dart.call("renvevex/telecom", "endCall", args("callId", "w1")));
        assertNull(shadowOf(app).getNextStoppedService());
        assertNotNull(ringing.player);
        assertEquals(true, dart.call("renvevex/incoming_call_ringer", "stopRinging", args("callId", "w2")));
        assertEquals(IncomingCallRingerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void callEndedBeforeItsRingStartedStopsTheRingerItAskedFor() throws Exception {
        // Reporting q1 only asked for the ringer service, which never ran, but ending q1 still
        // stops it.
        reportCall("q1", "audio");
        assertEquals("q1", shadowOf(app).getNextStartedService().getStringExtra("callId"));
        assertEquals(true, dart.call("renvevex/telecom", "endCall", args("callId", "q1")));
        assertEquals(IncomingCallRingerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void ringStopsItselfAfter32Seconds() {
        IncomingCallRingerService service = startRinger("s2").get();
        // At 31000 ms of looper clock the ring goes on, and by 32500 ms it has stopped itself.
        DartHarness.idle(31_000);
        assertNotNull(service.player);
        DartHarness.idle(1_500);
        assertNull(service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void customRingThatFailsFallsBackOnceToTheDefaultSound() throws IOException {
        // A 64-byte file at the custom ringtone path, with "selected" set to "custom", makes the
        // service play that file's URI first.
        File custom = new File(app.getFilesDir(), "ringtones/custom_ringtone");
        custom.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(custom)) {
            out.write(new byte[64]);
        }
        app.getSharedPreferences("peppy_ringtone", Context.MODE_PRIVATE).edit().putString("selected", "custom").commit();
        IncomingCallRingerService service = startRinger("s3").get();
        MediaPlayer customPlayer = service.player;
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(custom)), shadowOf(customPlayer).getDataSource());

        // An error on that player replaces it with a new player on the system default ringtone
        // URI, which starts playing.
        shadowOf(customPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        DartHarness.idle(10);
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), shadowOf(service.player).getDataSource());
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void whenTheRingerServiceMayNotStartTheAppRingsInProcessFor32Seconds() {
        // Stands for a context in which starting a foreground service is refused.
        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("background start not allowed");
            }
        };
        // The bridge then rings in-process through IncomingCallRingerService's static sharedPlayer
        // and records the call id. After a further 32000 ms the player is gone and ringingSince is
        // back at 0.
        CallRingerBridge.startRinging(refusing, "f1", "audio");
        DartHarness.idle(10);
        assertTrue(IncomingCallRingerService.sharedPlayer.isPlaying());
        assertEquals("f1", IncomingCallRingerService.currentCallId);
        DartHarness.idle(32_000);
        assertNull(IncomingCallRingerService.sharedPlayer);
        assertEquals(0L, IncomingCallRingerService.ringingSince);
    }

    @Test
    public void reportedCallRingsAndATapAnswerReachesDart() throws Exception {
        PeppyConnection call = reportCall("t1", "video");
        assertEquals(Connection.STATE_RINGING, call.getState());
        // The id is 991600 plus the low 8 bits of the call id's hash, because & 0xFF keeps values
        // 0 to 255, so ids fall within 991600 to 991855.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(991600 + ("t1".hashCode() & 0xFF));
        assertEquals("peppy_telecom_incoming", shown.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, shown.category);
        assertNotNull(shown.fullScreenIntent);
        assertEquals("renvevex.incoming_call_ringer.START", shadowOf(app).getNextStartedService().getAction());

        // markTapAnswer flags t1, so the next onAnswer makes the call active and reports TAP along
        // with the payload given in reportCall.
        assertEquals(true, dart.call("renvevex/telecom", "markTapAnswer", args("callId", "t1")));
        call.onAnswer();
        DartHarness.idle(10);
        assertEquals(Connection.STATE_ACTIVE, call.getState());
        assertTrue(dart.fromApp.contains("renvevex/telecom telecomAnswered {callId=t1, payloadJson={\"room\":\"t1\"}, answeredBy=TAP}"));
    }

    @Test
    public void answerWithinFiveSecondsOfRingingWithoutATapIsIgnoredAndAnAnswerIsReportedOnce() throws Exception {
        PeppyConnection call = reportCall("t2", "audio");
        // An answer 10 ms after ringing, with no tap marked, is ignored and the call keeps
        // ringing; after 5000 ms more, the answers are accepted.
        call.onAnswer();
        DartHarness.idle(10);
        assertEquals(Connection.STATE_RINGING, call.getState());
        DartHarness.idle(5_000);
        call.onAnswer();
        call.onAnswer(0);
        DartHarness.idle(10);
        assertEquals(Connection.STATE_ACTIVE, call.getState());
        // Two answers make the call active, but only one telecomAnswered is sent, and it names
        // HEADSET because no tap was marked.
        assertEquals(1, dart.fromApp.stream().filter(m -> m.startsWith("renvevex/telecom telecomAnswered")).count());
        assertTrue(dart.fromApp.get(dart.fromApp.size() - 1).endsWith("answeredBy=HEADSET}"));
    }

    @Test
    public void declineBroadcastRejectsTheCallAndTellsDart() throws Exception {
        PeppyConnection call = reportCall("t3", "audio");
        // The package-scoped broadcast names the call by extra. The receiver from launch rejects
        // the call, drops it from connections and tells Dart.
        app.sendBroadcast(new Intent("renvevex.telecom.DECLINE_BROADCAST").setPackage(app.getPackageName()).putExtra("callId", "t3"));
        DartHarness.idle(10);
        assertEquals(Connection.STATE_DISCONNECTED, call.getState());
        assertEquals(DisconnectCause.REJECTED, call.getDisconnectCause().getCode());
        assertNull(TelecomRingManager.connections.get("t3"));
        assertTrue(dart.fromApp.contains("renvevex/telecom telecomDeclined {callId=t3}"));
    }

    @Test
    public void unansweredCallIsMissedAfter95Seconds() throws Exception {
        PeppyConnection call = reportCall("t4", "audio");
        // At 94000 ms the call still rings; by 95500 ms it is disconnected as MISSED, removed, and
        // reported as telecomRingTimeout.
        DartHarness.idle(94_000);
        assertEquals(Connection.STATE_RINGING, call.getState());
        DartHarness.idle(1_500);
        assertEquals(DisconnectCause.MISSED, call.getDisconnectCause().getCode());
        assertNull(TelecomRingManager.connections.get("t4"));
        assertTrue(dart.fromApp.contains("renvevex/telecom telecomRingTimeout {callId=t4}"));
    }

    @Test
    public void withoutDartTheDeclineAndTheHeadsetAnswerArePersistedAndTheAnswerPromptsToJoin() throws Exception {
        // With no Dart side to receive messages, the app saves the action as JSON under one key in
        // FlutterSharedPreferences.
        dart.messenger.setDartSide(null);
        PeppyConnection declined = reportCall("t5", "audio");
        declined.onReject();
        DartHarness.idle(10);
        JSONObject pending = pendingAction();
        assertEquals("TELECOM_DECLINE", pending.getString("action"));
        assertEquals("t5", pending.getString("callId"));

        PeppyConnection answered = reportCall("t6", "audio");
        // t6 is answered after 5000 ms, outside the window that ignored the earlier untapped
        // answer. The saved action under the same key becomes TELECOM_ACCEPT with the room from
        // the payload, and an activity is started to join.
        DartHarness.idle(5_000);
        answered.onAnswer();
        DartHarness.idle(10);
        pending = pendingAction();
        assertEquals("TELECOM_ACCEPT", pending.getString("action"));
        assertEquals("t6", pending.getString("room"));
        Intent join = shadowOf(app).getNextStartedActivity();
        assertEquals("join", join.getStringExtra("pendingCallAction"));
    }

    @Test
    public void refusedCallIsReportedBusyAndReleasesAStaleRingingCall() throws Exception {
        PeppyConnection stale = reportCall("t7", "audio");
        // The failed connection for t8 is reported busy with genuine false. releasedStale counts
        // the one ringing call, t7, which is ended as CANCELED.
        PeppyConnectionService service = Robolectric.setupService(PeppyConnectionService.class);
        Bundle extras = new Bundle();
        extras.putString("peppyCallId", "t8");
        service.onCreateIncomingConnectionFailed(null, new ConnectionRequest(CallRingerBridge.phoneAccountHandle(app), null, extras));
        DartHarness.idle(10);
        assertEquals(DisconnectCause.CANCELED, stale.getDisconnectCause().getCode());
        assertTrue(dart.fromApp.contains("renvevex/telecom telecomBusy {callId=t8, genuine=false, releasedStale=1}"));
    }

    @Test
    public void endedCallsEmptyTheAnsweredIdsOnceThereAreMoreThan64() throws Exception {
        // With 65 answered ids, more than 64, ending t9 empties the whole set instead of trimming
        // it.
        for (int i = 0; i < 65; i++) TelecomRingManager.reportAnswered("old" + i, "", null);
        PeppyConnection call = reportCall("t9", "audio");
        assertEquals(true, dart.call("renvevex/telecom", "endCall", args("callId", "t9")));
        assertTrue(TelecomRingManager.answeredCallIds.isEmpty());
        assertEquals(DisconnectCause.LOCAL, call.getDisconnectCause().getCode());
    }

    @Test
    public void routeChangesAndSystemDisconnectReachDartAndDartReleasesLeakedCalls() throws Exception {
        PeppyConnection call = reportCall("t11", "audio");
        // An audio state with the speaker route reaches Dart as route=speaker. A system disconnect
        // is reported to Dart and ends the call as LOCAL.
        call.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_SPEAKER,
                CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
        call.onDisconnect();
        DartHarness.idle(10);
        assertTrue(dart.fromApp.contains("renvevex/telecom telecomAudioRoute {callId=t11, route=speaker}"));
        assertTrue(dart.fromApp.contains("renvevex/telecom telecomSystemDisconnected {callId=t11}"));
        assertEquals(DisconnectCause.LOCAL, call.getDisconnectCause().getCode());

        // t11 is already disconnected, so releasing every call except t13 counts only t12, which
        // is ended as LOCAL, and t13 is kept.
        PeppyConnection leaked = reportCall("t12", "audio");
        reportCall("t13", "audio");
        assertEquals(1, dart.call("renvevex/telecom", "releaseLeakedConnections", args("callId", "t13")));
        assertEquals(DisconnectCause.LOCAL, leaked.getDisconnectCause().getCode());
        assertNotNull(TelecomRingManager.connections.get("t13"));
    }

    @Test
    public void acceptIntentShowsOverTheKeyguardAndAnswersTheRingingCallAsATap() throws Exception {
        PeppyConnection call = reportCall("t10", "audio");
        // The accept intent sets show-when-locked and turn-screen-on, then answers the ringing
        // call as a tap, so it is taken at once rather than ignored.
        dart.controller.newIntent(new Intent(app, MainActivity.class)
                .putExtra("pendingCallAction", "accept").putExtra("callId", "t10"));
        DartHarness.idle(10);
        assertTrue(shadowOf(dart.activity).getShowWhenLocked());
        assertTrue(shadowOf(dart.activity).getTurnScreenOn());
        assertEquals(Connection.STATE_ACTIVE, call.getState());
        assertTrue(dart.fromApp.get(dart.fromApp.size() - 1).endsWith("answeredBy=TAP}"));
    }

    private ServiceController<IncomingCallRingerService> startRinger(String callId) {
        return Robolectric.buildService(IncomingCallRingerService.class,
                new Intent("renvevex.incoming_call_ringer.START").putExtra("callId", callId).putExtra("callType", "audio"))
                .create().startCommand(0, 1);
    }

    /** Dart registers the phone account and reports the call; Telecom (told to accept) creates it. */
    private PeppyConnection reportCall(String callId, String callType) throws Exception {
        // The harness has Telecom accept every call request, so once reportIncomingCall answers,
        // the connection is already in TelecomRingManager.connections. The payload {"room":
        // callId} comes back in later answers and pending actions.
        assertEquals(true, dart.call("renvevex/telecom", "registerPhoneAccount", null));
        assertEquals(true, dart.call("renvevex/telecom", "reportIncomingCall", args("callId", callId,
                "callerName", "Asha", "callType", callType, "payloadJson", new JSONObject().put("room", callId).toString())));
        PeppyConnection call = TelecomRingManager.connections.get(callId);
        assertNotNull(call);
        return call;
    }

    private JSONObject pendingAction() throws Exception {
        // Reads the JSON the app saves when Dart is absent; the test fails here if nothing was
        // saved.
        String json = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.host_pending_call_action_json", null);
        assertFalse(json == null);
        return new JSONObject(json);
    }
}
