/*
 * Hosts the Flutter UI and wires native helpers to it. configureFlutterEngine creates the method
 * and event channels, registers a receiver for three picture-in-picture broadcast actions, and
 * adds the app's plugins, several of which share the engine's WebRTC plugin instance.
 * Call-notification intents reach handleCallIntent from onCreate and onNewIntent; it may bring the
 * activity over the lock screen, then answers or declines through a TelecomRingManager connection
 * or report. Picture-in-picture params are built from the mute, speaker and route fields and are
 * entered manually below API 31. openAutoStartSettings walks a fallback chain of settings screens,
 * and onDestroy detaches channels and releases the helpers.
 */
package renvevex.com.android;

import channels.MethodChannelHolder;

import display.LockScreenDisplay;

import app.tone.ToneEngine;

import app.tasks.PiiModelTask;

import app.audio.AudioTurnPlugin;
import app.beauty.BeautyFilterPlugin;
import app.beauty.ModerationPlugin;
import app.beauty.NativeMethodHandler;
import app.presence.PresencePlugin;
import app.scan.MlkitProbePlugin;

import app.facescan.FaceScanEncoderPlugin;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;

import renvevex.bridge.NativeCallPlugin;

import app.beauty.KeyguardDismissLogger;
import calls.PipParamsHelper;
import app.beauty.PeppyConnection;
import app.beauty.PipActionReceiver;
import app.beauty.PreviewPlayer;
import app.beauty.SpeechListener;
import app.beauty.TelecomRingManager;
import app.beauty.VibrationController;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import platform.BuilderHelper;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import handlers.CallRouteWatchHandler;

/**
 * Main activity. Also handles call-notification actions, picture-in-picture
 * and opening the OEM auto-start settings.
 */
public final class MainActivity extends FlutterActivity {

    private static final String TAG = "MainActivity";

    /** Receives {@code onPipModeChanged} when the picture-in-picture mode changes. */
    public static MethodChannel pipChannel;

    public MethodChannel callEventSink;
    public SpeechListener speechHelper;
    public ToneEngine toneEngine;
    public CallRouteWatchHandler audioDeviceEvents;
    public VibrationController vibrationController;
    public MethodChannelHolder eventSinkHolder;
    public PreviewPlayer previewPlayer;
    /**
     * In this class it is read only when picture-in-picture params are built, where it picks the
     * mute action's icon and labels.
     */
    public boolean isMicMuted;
    /**
     * Starts true. When audioRoute matches none of its listed values, this decides between the
     * "Speaker" and "Earpiece" labels of the picture-in-picture speaker action.
     */
    public boolean speakerDefault = true;
    /**
     * Gates manual picture-in-picture entry in onPause and onUserLeaveHint, and is copied into the
     * builder's auto-enter setting on API 31+.
     */
    public boolean pipAutoEnterEnabled = false;
    /**
     * Any other value falls to the default case of the switch in buildPipParams. null would throw
     * there, since a switch on a null String throws NullPointerException.
     */
    public String audioRoute = ""; // "speaker", "earpiece", "wired", "bluetooth" or ""
    /**
     * Set after the receiver is registered and cleared on unregister, so onDestroy unregisters at
     * most once.
     */
    public boolean receiverRegistered;
    /**
     * Optional; it is added to the params only when non-null.
     */
    public Rect sourceRectHint;

    /**
     * Final, so the instance registered in configureFlutterEngine is the same one unregistered in
     * onDestroy.
     */
    public final PipActionReceiver callReceiver = new PipActionReceiver(0);

    /** OEM auto-start settings screens, tried in this order. */
    public final List<ComponentName> autoStartComponents = java.util.Arrays.asList(
        // Xiaomi / Redmi / POCO
        new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        // Vivo / iQOO
        new ComponentName("com.vivo.permissionmanager",
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        new ComponentName("com.iqoo.secure",
            "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        new ComponentName("com.iqoo.secure",
            "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
        // Oppo / Realme / OnePlus
        new ComponentName("com.oplus.safecenter",
            "com.oplus.safecenter.startupapp.StartupAppListActivity"),
        new ComponentName("com.oplus.safecenter",
            "com.oplus.safecenter.permission.startup.startupApp.StartupAppListActivity"),
        new ComponentName("com.coloros.safecenter",
            "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        new ComponentName("com.coloros.safecenter",
            "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        new ComponentName("com.oppo.safe",
            "com.oppo.safe.permission.startup.StartupAppListActivity"),
        new ComponentName("com.coloros.oppoguardelf",
            "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"),
        new ComponentName("com.oneplus.security",
            "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
        // Huawei / Honor
        new ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        new ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        // LeEco
        new ComponentName("com.letv.android.letvsafe",
            "com.letv.android.letvsafe.AutobootManageActivity"),
        // Transsion — Tecno / Infinix / itel
        new ComponentName("com.transsion.phonemaster",
            "com.cyin.himgr.autostart.AutoStartActivity"),
        new ComponentName("com.transsion.phonemanager",
            "com.itel.autobootmanager.activity.AutoBootMgrActivity"),
        // Samsung battery settings
        new ComponentName("com.samsung.android.lool",
            "com.samsung.android.sm.ui.battery.BatteryActivity")
    );

    /** OEM manager packages for the last-resort fallback. */
    public final List<String> oemManagerPackages = java.util.Arrays.asList(
        "com.miui.securitycenter",       // Xiaomi
        "com.vivo.imanager",             // Vivo
        "com.iqoo.secure",               // iQOO
        "com.coloros.phonemanager",      // Oppo / Realme
        "com.coloros.safecenter",        // Oppo
        "com.oplus.safecenter",          // Oppo
        "com.transsion.phonemaster",     // Tecno / Infinix
        "com.transsion.phonemanager",    // Transsion
        "com.huawei.systemmanager",      // Huawei / Honor
        "com.oneplus.security"           // OnePlus
    );

    /**
     * Creates MainActivity's channels and helpers, registers the PiP action receiver and adds the
     * app's plugins to the engine.
     */
    @Override
    public void configureFlutterEngine(@NonNull final FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        final BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        // Array position is the mode each NativeMethodHandler receives, so reordering these names
        // changes which mode serves which channel. "renvevex/pip" sits at index 3, which is why
        // the channel for mode 3 is kept in pipChannel.
        final String[] modeChannels = {
            "renvevex/device_caps", "renvevex/full_screen_intent", "renvevex/device_settings",
            "renvevex/pip", "renvevex/speech", "renvevex/foreground_service"
        };
        for (int mode = 0; mode < modeChannels.length; mode++) {
            final MethodChannel channel = new MethodChannel(messenger, modeChannels[mode]);
            channel.setMethodCallHandler(new NativeMethodHandler(this, mode));
            // pipChannel is static, so a later activity instance's engine setup replaces the
            // channel an earlier one stored.
            if (mode == 3) pipChannel = channel;
        }
        // Each helper keeps its channel reference so onDestroy can detach the handler and drop it.
        speechHelper = new SpeechListener(this);
        new EventChannel(messenger, "renvevex/speech_events").setStreamHandler(speechHelper);
        toneEngine = new ToneEngine(this);
        new MethodChannel(messenger, "renvevex/call_tones").setMethodCallHandler(toneEngine);
        vibrationController = new VibrationController(this);
        vibrationController.channel = new MethodChannel(messenger, "renvevex/vibration");
        vibrationController.channel.setMethodCallHandler(vibrationController);
        previewPlayer = new PreviewPlayer(this, new MethodChannel(messenger, "renvevex/ringtone"));
        audioDeviceEvents = new CallRouteWatchHandler(this);
        audioDeviceEvents.eventChannel = new EventChannel(messenger, "renvevex/audio_device_events");
        audioDeviceEvents.eventChannel.setStreamHandler(audioDeviceEvents);

        // These action strings must match the ones used for the PendingIntents in buildPipParams,
        // or taps on the picture-in-picture buttons reach no receiver.
        final IntentFilter pipActions = new IntentFilter();
        pipActions.addAction("renvevex.com.android.PIP_ACTION_MUTE");
        pipActions.addAction("renvevex.com.android.PIP_ACTION_SPEAKER");
        pipActions.addAction("renvevex.com.android.PIP_ACTION_END_CALL");
        // API 33+ registration goes through NotificationHelper. Both branches end with
        // receiverRegistered set.
        if (Build.VERSION.SDK_INT >= 33) platform.NotificationHelper.registerReceiver(this, callReceiver, pipActions);
        else registerReceiver(callReceiver, pipActions);
        receiverRegistered = true;

        // The WebRTC instance is read back from the registry rather than taken from the new
        // object, so the plugins below get whichever instance the engine holds for that class.
        flutterEngine.getPlugins().add(new FlutterWebRTCPlugin());
        final FlutterWebRTCPlugin webrtc = (FlutterWebRTCPlugin) flutterEngine.getPlugins().get(FlutterWebRTCPlugin.class);
        flutterEngine.getPlugins().add(new NativeCallPlugin());
        flutterEngine.getPlugins().add(new BeautyFilterPlugin(webrtc));
        flutterEngine.getPlugins().add(new ModerationPlugin(webrtc));
        flutterEngine.getPlugins().add(new PresencePlugin(webrtc));
        flutterEngine.getPlugins().add(new MlkitProbePlugin(webrtc));
        flutterEngine.getPlugins().add(new FaceScanEncoderPlugin());
        flutterEngine.getPlugins().add(new AudioTurnPlugin(webrtc));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity (rotation) or one relaunched from recents still holds the intent
        // that answered or declined: it was handled when the activity was first made.
        if (savedInstanceState == null
                && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            handleCallIntent(getIntent());
        }
    }

    // NativeMethodHandler reads speakerDefault as isSpeakerOn.
    public boolean isSpeakerOn() {
        return speakerDefault;
    }

    /**
     * Also changes the default-route label of the picture-in-picture speaker action the next time
     * params are built.
     */
    public void setSpeakerOn(boolean speakerOn) {
        speakerDefault = speakerOn;
    }

    /**
     * API 26 is the first level where PictureInPictureParams and RemoteAction exist, so the
     * picture-in-picture code here is gated on this check.
     */
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Broadcast PendingIntent for a PiP action, limited to this package. */
    public static PendingIntent createActionPendingIntent(@NonNull final MainActivity activity,
                                              @NonNull final String action,
                                              final int requestCode) {
        // requestCode keeps the three action PendingIntents apart: 101 for mute, 102 for speaker
        // and 103 for end call. FLAG_UPDATE_CURRENT updates a matching PendingIntent in place, and
        // FLAG_IMMUTABLE means a sender cannot fill in or alter the intent.
        final Intent intent = new Intent(action).setPackage(activity.getPackageName());
        return PendingIntent.getBroadcast(
            activity,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Portrait 9:16 ratio (0.5625) with the current mute and speaker state. This is the params set
     * used whenever this class enters picture-in-picture on its own.
     */
    public static PictureInPictureParams buildAutoPipParams(@NonNull final MainActivity activity) {
        return activity.buildPipParams(
            /* aspectW */ 9,
            /* aspectH */ 16,
            activity.isMicMuted,
            activity.speakerDefault);
    }

    /** Picture-in-picture params with mute, speaker and end-call actions. */
    public PictureInPictureParams buildPipParams(final int aspectW, final int aspectH,
                                                    final boolean muted,
                                                    final boolean speakerOn) {
        // The builder is built and returned on every API level; aspect ratio, actions and source
        // hint are added only from API 26.
        final PictureInPictureParams.Builder builder = PipParamsHelper.newBuilder();

        if (isOreoOrLater()) {
            PipParamsHelper.setAspectRatio(builder, new Rational(aspectW, aspectH));
            final List<RemoteAction> actions;
            if (isOreoOrLater()) {
                // Speaker action label follows the current audio route.
                String speakerLabel = "Speaker";
                // Trace: audioRoute "bluetooth" gives "Bluetooth" whatever speakerOn is.
                // audioRoute "" keeps "Speaker" when speakerOn is true and gives "Earpiece" when
                // it is false.
                switch (audioRoute) {
                    case "speaker":
                        break;
                    case "earpiece":
                        speakerLabel = "Earpiece";
                        break;
                    case "wired":
                        speakerLabel = "Headset";
                        break;
                    case "bluetooth":
                        speakerLabel = "Bluetooth";
                        break;
                    default:
                        if (speakerOn) {
                            break;
                        }
                        speakerLabel = "Earpiece";
                        break;
                }
                // Mic: mute toggle.
                PipParamsHelper.prepareRemoteAction();
                // muted true picks the active mute icon, title "Muted" and description "Unmute
                // microphone". false picks the plain icon, "Mic on" and "Mute microphone".
                final RemoteAction muteAction = PipParamsHelper.createMuteAction(
                    Icon.createWithResource(this, muted
                        ? R.drawable.ic_btn_mute_active
                        : R.drawable.ic_btn_mute),
                    muted ? "Muted" : "Mic on",
                    muted ? "Unmute microphone" : "Mute microphone",
                    createActionPendingIntent(this, "renvevex.com.android.PIP_ACTION_MUTE", 101));
                // Speaker: audio route toggle.
                PipParamsHelper.prepareRemoteAction();
                final RemoteAction speakerAction = PipParamsHelper.createSpeakerAction(
                    Icon.createWithResource(this, R.drawable.ic_btn_speaker),
                    speakerLabel,
                    createActionPendingIntent(this, "renvevex.com.android.PIP_ACTION_SPEAKER", 102));
                // End call.
                PipParamsHelper.prepareRemoteAction();
                // Three actions in mute, speaker, end-call order; the fixed-size list goes to the
                // builder as is.
                actions = java.util.Arrays.asList(
                    muteAction,
                    speakerAction,
                    PipParamsHelper.createEndCallAction(
                        Icon.createWithResource(this, R.drawable.ic_btn_end),
                        createActionPendingIntent(this, "renvevex.com.android.PIP_ACTION_END_CALL", 103))
                );
            } else {
                actions = Collections.emptyList();
            }
            PipParamsHelper.setActions(builder, actions);
            if (sourceRectHint != null) {
                PipParamsHelper.setSourceRectHint(builder, sourceRectHint);
            }
        }
        // The auto-enter value is captured when the params are built, so a later change to
        // pipAutoEnterEnabled is not reflected in params that were already built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BuilderHelper.setAutoEnter(builder, pipAutoEnterEnabled);
            BuilderHelper.enableSeamlessResize(builder);
        }
        return builder.build();
    }

    /**
     * Highest achievable H.264 frame rate at the given size across the codecs,
     * or null when none of them reports one.
     */
    public static Double maxAchievableFrameRate(List<MediaCodecInfo> codecs, int width, int height) {
        // Collects each codec's upper achievable H.264 rate at width by height, then takes the
        // largest. A codec with no H.264 type, no video capabilities or no data for that size is
        // skipped, because its lookup throws or returns null. Example: uppers 30.0 and 60.0 give
        // 60.0; an empty codec list, or one with no usable data, gives null.
        ArrayList<Double> frameRates = new ArrayList<>();
        for (MediaCodecInfo codec : codecs) {
            Double upper;
            try {
                Range<Double> range = codec.getCapabilitiesForType("video/avc").getVideoCapabilities()
                        .getAchievableFrameRatesFor(width, height);
                upper = range != null ? range.getUpper() : null;
            } catch (Throwable ignored) {
                upper = null;
            }
            if (upper != null) {
                frameRates.add(upper);
            }
        }

        Iterator<Double> iterator = frameRates.iterator();
        if (!iterator.hasNext()) {
            return null;
        }

        // The first element seeds the maximum, so no sentinel value is needed and a single rate is
        // returned as is.
        double max = iterator.next();
        while (iterator.hasNext()) {
            max = Math.max(max, iterator.next());
        }

        return max;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only pick results for the preview player are handled here. Other request codes, or a
        // missing preview player, go to the base class.
        final PreviewPlayer player = previewPlayer;
        if (player != null && requestCode == PreviewPlayer.PICK_REQUEST_CODE) {
            final Uri data = intent != null ? intent.getData() : null;
            // A cancelled pick and an OK result without a uri both take the cancelled path below.
            if (resultCode == RESULT_OK && data != null) {
                // The chosen uri goes to a task on the preview player's handler; the pending Dart
                // reply is not touched here.
                player.handler.post(new PiiModelTask(8, player, data));
                return;
            }
            // LinkedHashMap keeps "ok" before "reason" in the map sent back to Dart.
            final Map<String, Object> result = new LinkedHashMap<>();
            result.put("ok", Boolean.FALSE);
            result.put("reason", "cancelled");
            // The pending reply is cleared before success() so it is answered once. If none is
            // waiting, nothing is sent.
            final MethodChannel.Result pending = player.pendingResult;
            if (pending == null) {
                return;
            }
            player.pendingResult = null;
            pending.success(result);
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        // Unregister failures are swallowed and the flag is cleared anyway, so the rest of the
        // teardown still runs.
        if (receiverRegistered) {
            try {
                unregisterReceiver(callReceiver);
            } catch (Throwable ignored) {}
            receiverRegistered = false;
        }
        // Each helper is stopped and its channel handler detached before the reference is dropped,
        // so no channel keeps a handler that points at a released helper.
        if (speechHelper != null) {
            if (speechHelper.speechRecognizer != null) speechHelper.speechRecognizer.destroy();
            speechHelper.speechRecognizer = null;
        }
        speechHelper = null;
        callEventSink = null;
        if (toneEngine != null) toneEngine.release();
        toneEngine = null;
        if (audioDeviceEvents != null) {
            audioDeviceEvents.onCancel(null);
            if (audioDeviceEvents.eventChannel != null) audioDeviceEvents.eventChannel.setStreamHandler(null);
            audioDeviceEvents.eventChannel = null;
        }
        audioDeviceEvents = null;
        if (vibrationController != null) { vibrationController.cancelPending(); vibrationController.stopVibration(); if (vibrationController.channel != null) vibrationController.channel.setMethodCallHandler(null); vibrationController.channel = null; }
        vibrationController = null;
        if (eventSinkHolder != null) {
            if (eventSinkHolder.methodChannel != null) eventSinkHolder.methodChannel.setMethodCallHandler(null);
            eventSinkHolder.methodChannel = null;
        }
        eventSinkHolder = null;
        if (previewPlayer != null) previewPlayer.release();
        previewPlayer = null;
        // TelecomRingManager's channel is static and outlives this activity, so it is cleared
        // here.
        TelecomRingManager.channel = null;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(@NonNull final Intent intent) {
        // Intents delivered to an already running activity arrive here and are always handled,
        // unlike onCreate, which skips recreated and history launches.
        super.onNewIntent(intent);
        handleCallIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Applies below API 31 only. Entry is skipped while finishing or during a configuration
        // change such as rotation, so those do not shrink the activity into a window. Errors from
        // entering are swallowed.
        if (
            pipAutoEnterEnabled &&
            isOreoOrLater() &&
            Build.VERSION.SDK_INT < 31 &&
            !isInPictureInPictureMode() &&
            !isFinishing() &&
            !isChangingConfigurations()
        ) {
            try {
                PipParamsHelper.enterPictureInPicture(this, buildAutoPipParams(this));
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onPictureInPictureModeChanged(final boolean isNowInPip) {
        super.onPictureInPictureModeChanged(isNowInPip);
        if (pipChannel != null) {
            // The result callback is null because no reply from Dart is awaited.
            pipChannel.invokeMethod("onPipModeChanged", isNowInPip, null);
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // On API 31+ the auto-enter flag set in buildPipParams() drives the
        // entry; before that, enter picture-in-picture manually.
        if (
            pipAutoEnterEnabled &&
            isOreoOrLater() &&
            Build.VERSION.SDK_INT < 31 &&
            !isInPictureInPictureMode()
        ) {
            try {
                PipParamsHelper.enterPictureInPicture(this, buildAutoPipParams(this));
            } catch (Throwable ignored) {}
        }
    }

    public void handleCallIntent(@Nullable final Intent intent) {
        // Continues only when both the pendingCallAction extra and a non-empty callId extra are
        // present; otherwise the intent is ignored.
        if (intent == null) return;
        final String action = intent.getStringExtra("pendingCallAction");
        if (action == null) return;
        final String callId = intent.getStringExtra("callId");
        if (callId == null || callId.isEmpty()) return;

        // For "accept", "join" and "show", show the activity over the keyguard,
        // turn the screen on and ask to dismiss the keyguard.
        if ("accept".equals(action) || "join".equals(action) || "show".equals(action)) {
            // A failure anywhere in this lock-screen step is logged, and the accept or decline
            // handling below still runs.
            try {
                // API 27+ goes through LockScreenDisplay; older releases set the equivalent window
                // flags.
                if (Build.VERSION.SDK_INT >= 27) {
                    LockScreenDisplay.showOverLockscreen(this);
                    LockScreenDisplay.turnScreenOn(this);
                } else {
                    getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    );
                }
                final Object keyguardSvc = getSystemService(Context.KEYGUARD_SERVICE);
                final KeyguardManager km = keyguardSvc instanceof KeyguardManager
                    ? (KeyguardManager) keyguardSvc : null;
                // requestDismissKeyguard exists from API 26 and is asked for only while the
                // keyguard is locked.
                if (km != null && km.isKeyguardLocked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    km.requestDismissKeyguard(this, new KeyguardDismissLogger());
                }
            } catch (Throwable t) {
                android.util.Log.w(TAG, "prepareForCallOverKeyguard failed", t);
            }
        }

        switch (action) {
            case "accept": {
                // Remember the accepted call id; the set is cleared once it grows past 64.
                if (callId.length() != 0) {
                    final ConcurrentHashMap.KeySetView acceptedIds = TelecomRingManager.tapCallIds;
                    // Example: with 65 ids stored, the next accept clears the set and then adds
                    // its own id, leaving one entry.
                    if (acceptedIds.size() > 64) {
                        acceptedIds.clear();
                    }
                    acceptedIds.add(callId);
                }
                // With a live connection for the id, the answer goes through it. Otherwise the
                // call is reported as answered with the payloadJson extra, or an empty string when
                // that extra is missing.
                final PeppyConnection conn = TelecomRingManager.connections.get(callId);
                if (conn != null) {
                    conn.onAnswer();
                } else {
                    final String payload = intent.getStringExtra("payloadJson");
                    TelecomRingManager.reportAnswered(callId, payload != null ? payload : "", null);
                }
                break;
            }
            case "decline": {
                // Same split as accept: reject on a live connection, or report the decline by id.
                final PeppyConnection conn = TelecomRingManager.connections.get(callId);
                if (conn != null) {
                    conn.onReject();
                } else {
                    TelecomRingManager.reportDeclined(callId);
                }
                break;
            }
            // An action outside the listed ones also lands here, but without the lock-screen step,
            // which runs only for accept, join and show.
            case "join":
            case "show":
            default:
                // Nothing more to do here.
                break;
        }
    }

    /** First OEM auto-start settings screen that resolves on this device. */
    @Nullable
    public Intent findAutoStartIntent() {
        // The order of autoStartComponents decides which screen wins when several resolve. A
        // candidate that throws is skipped, and NEW_TASK opens the found screen in its own task.
        for (final ComponentName cn : autoStartComponents) {
            try {
                final Intent intent = new Intent().setComponent(cn);
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } catch (Throwable ignored) {
                // A failing candidate must not stop the search.
            }
        }
        return null;
    }

    /** Launch intent of the first installed OEM manager app. */
    @Nullable
    public Intent findOemManagerIntent() {
        for (final String pkg : oemManagerPackages) {
            try {
                // getLaunchIntentForPackage returns null for a package that is not installed or
                // has no launcher entry, and the loop moves on.
                final Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
                if (launch != null) {
                    return launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /** Open the standard Android App-Info screen. */
    public boolean openAppDetails() {
        try {
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: uri opens this app's own settings page. Any failure, such as no
            // activity for the action, returns false.
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Run the fallback chain. Returns the strategy that succeeded
     * ('specific_activity' / 'oem_manager' / 'app_details' / 'none').
     */
    public String openAutoStartSettings() {
        // 1) OEM-specific settings screen.
        final Intent specific = findAutoStartIntent();
        // A resolved screen can still fail to start; the exception is swallowed and the chain
        // moves on to the next step.
        if (specific != null) {
            try {
                startActivity(specific);
                return "specific_activity";
            } catch (Throwable ignored) {}
        }
        // 2) OEM manager app.
        final Intent manager = findOemManagerIntent();
        if (manager != null) {
            try {
                startActivity(manager);
                return "oem_manager";
            } catch (Throwable ignored) {}
        }
        // 3) Stock App-Info (last resort).
        if (openAppDetails()) return "app_details";
        // Example: no listed screen resolves and no listed manager app is installed, so the
        // app-info screen opens and "app_details" is returned. "none" comes back only when that
        // launch fails too.
        return "none";
    }

    @Override
    public void onPictureInPictureModeChanged(final boolean isNowInPip, final Configuration newConfig) {
        // Activity's two-argument form calls the one-argument form, which tells Dart.
        super.onPictureInPictureModeChanged(isNowInPip, newConfig);
    }

}
