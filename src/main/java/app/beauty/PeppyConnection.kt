/*
 * Models one self-managed Telecom call from ringing to its end. Telecom drives it through the
 * overridden callbacks: onShowIncomingCallUi posts the incoming notification, both onAnswer
 * overloads go through handleAnswer, and onReject, onDisconnect, onAbort and the missed-call
 * timeout all end in finishCall. handleAnswer and finishCall both cancel the timeout and the
 * incoming UI. The disconnected flag makes finishCall run only once and stops promptToJoin after
 * the call has ended. TelecomRingManager's connection registry and call-id sets are shared state,
 * and route changes go on to Dart through invokeDart.
 */
package app.beauty

import app.core.DispatchRunnable
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import platform.NotificationHelper
import renvevex.com.android.MainActivity

/**
 * One incoming self-managed Telecom call: posts the incoming-call notification,
 * handles answer and reject, and reports audio route changes.
 */
class PeppyConnection(
    @JvmField val context: Context,
    @JvmField val callId: String,
    private val callerName: String,
    @JvmField val mediaType: String,
    private val payloadJson: String,
) : Connection() {

    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Only the low eight bits of the hash are added, so the id stays between the base and base +
     * 255; a hash of -1 gives 991600 + 255 = 991855. The incoming and join notifications share
     * this id, so the join notice replaces the incoming one.
     */
    private val notificationId: Int = NOTIFICATION_ID_BASE + (callId.hashCode() and 0xFF)
    /**
     * Set only by finishCall and never cleared, so later endings, timeouts and promptToJoin calls
     * do nothing.
     */
    private var disconnected = false

    // Ring start time (elapsedRealtime); lets [handleAnswer] ignore an answer
    // that arrives too early in the ring.
    @JvmField var ringStartMillis: Long = 0

    // Audio route the app wants for this call; applied by [assertAppRoute].
    @JvmField var audioRoute: Int? = null
    /**
     * Ends a still-ringing call as MISSED; handleAnswer and finishCall remove it from handler, so
     * an answered or ended call is not marked missed later.
     */
    @JvmField val timeoutRunnable =
        Runnable {
            if (!disconnected) {
                DispatchRunnable(this, 17).run()
            }
        }

    /**
     * Self-managed means the app supplies its own incoming UI through onShowIncomingCallUi; VoIP
     * mode puts audio in communication mode.
     */
    init {
        connectionProperties = connectionProperties or Connection.PROPERTY_SELF_MANAGED
        setAudioModeIsVoip(true)
    }

    private fun getAnswerPendingIntent(): PendingIntent {
        val intent =
            Intent(context, MainActivity::class.java).apply {
                action = ACTION_ANSWER
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("pendingCallAction", "accept")
                putExtra("callId", callId)
                putExtra("payloadJson", payloadJson)
            }
        // The request code hashes the call id plus ACTION_ANSWER, so each call gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and an
        // explicit mutability flag is required when targeting Android 12 or later.
        return PendingIntent.getActivity(
                context, "${callId}${ACTION_ANSWER}".hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
    }

    // Moves Telecom's audio route to [audioRoute] when it is supported and not already active.
    fun assertAppRoute(reason: String) {
        val route = audioRoute ?: return
        // If callAudioState is null or throws, the checks below are skipped and the route change
        // is attempted anyway.
        val currentAudioState: CallAudioState? = runCatching { this.callAudioState }.getOrNull()
        if (currentAudioState != null) {
            if (currentAudioState.route == route) return // already in place
            // supportedRouteMask is a bit set of route constants. For example, ROUTE_SPEAKER (8)
            // against a mask of earpiece plus wired headset (1 or 4 = 5) gives 8 and 5 = 0, so
            // nothing is requested now.
            if (currentAudioState.supportedRouteMask and route == 0) {
                Log.i(TAG, "assertAppRoute($reason): route $route not available yet callId=$callId")
                return
            }
        }
        runCatching {
            Log.i(TAG, "assertAppRoute($reason): setAudioRoute($route) callId=$callId")
            setAudioRoute(route)
        }.onFailure {
            Log.w(TAG, "assertAppRoute($reason): setAudioRoute($route) failed callId=$callId: $it")
        }
    }

    fun finishCall(cause: DisconnectCause) {
        // Repeated endings do nothing, such as onDisconnect arriving after the timeout already
        // fired.
        if (disconnected) return
        disconnected = true
        // Removing the timeout first keeps a pending missed-call runnable from firing after this
        // ending.
        handler.removeCallbacks(timeoutRunnable)
        cancelIncomingUi()
        // Telecom gets the cause before destroy releases the connection. Each step is wrapped so
        // that one failure does not skip the registry cleanup below.
        runCatching { setDisconnected(cause) }
            .onFailure { Log.w(TAG, "setDisconnected failed callId=$callId: $it") }
        runCatching { destroy() }
            .onFailure { Log.w(TAG, "destroy failed callId=$callId: $it") }
        TelecomRingManager.connections.remove(callId)
        // The answered and declined id sets are not pruned per call; each is emptied whole once it
        // holds more than 64 entries, which bounds its size.
        TelecomRingManager.answeredCallIds.let { if (it.size > 64) it.clear() }
        TelecomRingManager.declinedCallIds.let { if (it.size > 64) it.clear() }
        TelecomRingManager.tapCallIds.remove(callId)
    }

    /**
     * Channels exist only from Android 8.0. An existing incoming channel is left as it is, since
     * its sound and vibration cannot be changed after creation.
     */
    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (NotificationHelper.getIncomingChannel(nm) != null) return
        val ch = NotificationHelper.createIncomingChannel()
        ch.setSound(null, null)
        ch.enableVibration(false)
        nm.createNotificationChannel(ch)
    }

    private fun createJoinIntent(): Intent =
        Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("pendingCallAction", "join")
            putExtra("callId", callId)
        }

    private fun handleAnswer() {
        // If ringStartMillis was never set, it is 0 and this is the time since boot, which is
        // under five seconds only right after boot.
        val sinceRing = SystemClock.elapsedRealtime() - ringStartMillis
        val tapInitiated = TelecomRingManager.tapCallIds.contains(callId)
        // An answer is ignored only when it comes within five seconds of ringing and no tap is
        // recorded in tapCallIds. For example, ringing from 10000 and answered at 12000 gives 2000
        // < 5000, so the call keeps ringing; the same timing after a tap goes through.
        if (!tapInitiated && sinceRing < MIN_RING_BEFORE_TRUSTED_ANSWER_MS) {
            Log.w(TAG, "early system answer ignored (${sinceRing}ms into ring) callId=$callId")
            return
        }
        handler.removeCallbacks(timeoutRunnable)
        cancelIncomingUi()
        // Kind 0 makes this callback run promptToJoin on this connection; TelecomRingManager
        // decides when to call it.
        val joinApp: () -> Unit = JoinPromptTask(0, this)
        TelecomRingManager.reportAnswered(callId, payloadJson, joinApp)
        setActive()
        // Enforce app route asap on the system-answer path
        assertAppRoute("handleAnswer")
    }

    // Posts the "Call answered" notification and opens the app so the user can join.
    fun promptToJoin() {
        if (disconnected) return
        ensureNotificationChannel()
        val joinPi = PendingIntent.getActivity(
            context, "${callId}join".hashCode(), createJoinIntent(),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Posted on the incoming channel under notificationId, so it replaces the incoming
        // notification. It is shown full screen and removed by the system after 45 seconds.
        val notification: Notification = NotificationCompat.Builder(context, INCOMING_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Call answered")
            .setContentText("Tap to join ${callerName.ifEmpty { "the call" }}")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(true)
            .setContentIntent(joinPi)
            .setFullScreenIntent(joinPi, true)
            .setTimeoutAfter(45000L)
            .build()
        runCatching {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, notification)
        }.onFailure { Log.w(TAG, "postJoinNotification failed callId=$callId: $it") }
        // The app is also opened directly; if that launch fails, the notification is still the way
        // in.
        runCatching {
            context.startActivity(createJoinIntent())
        }.onFailure { Log.w(TAG, "open app to join failed callId=$callId: $it") }
    }

    /**
     * Answer and Decline are action buttons. Tapping the notification or showing it full screen
     * opens the app with pendingCallAction "show" instead of answering.
     */
    fun postIncomingNotification() {
        ensureNotificationChannel()
        val answerPi = getAnswerPendingIntent()
        val declinePi = TelecomRingManager.INSTANCE.createDeclinePendingIntent(context, callId)
        val fullScreenPi = getAnswerPendingIntent()
        val openPi = PendingIntent.getActivity(context, "${callId}fs".hashCode(), Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("pendingCallAction", "show")
            putExtra("callId", callId)
            putExtra("payloadJson", payloadJson)
        }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Any media type containing "video" in any letter case, such as "VIDEO", gets the video
        // title.
        val title = if (mediaType.contains("video", ignoreCase = true)) "Incoming video call" else "Incoming call"

        // From Android 12, CallStyle supplies the system's answer and decline buttons; an empty
        // caller name becomes "Caller" for the Person.
        val notification: Notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val caller = Person.Builder()
                .setName(callerName.ifEmpty { "Caller" })
                .setImportant(true)
                .build()
            NotificationCompat.Builder(context, INCOMING_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title)
                .setContentText(callerName)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setFullScreenIntent(openPi, true)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, answerPi))
                .build()
        } else {
            NotificationCompat.Builder(context, INCOMING_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title)
                .setContentText(callerName)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setFullScreenIntent(openPi, true)
                .addAction(0, "Decline", declinePi)
                .addAction(0, "Answer", answerPi)
                .build()
        }
        runCatching {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, notification)
        }.onFailure { Log.w(TAG, "postIncomingNotification failed callId=$callId: $it") }
    }

    /**
     * Failures in both steps are ignored, so answering or ending the call goes on even if the
     * ringing or the notification cannot be stopped.
     */
    private fun cancelIncomingUi() {
        runCatching { CallRingerController.stopRinging(context, callId) }
        runCatching {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId)
        }
    }

    override fun onAnswer() {
        Log.i(TAG, "onAnswer callId=$callId")
        handleAnswer()
    }

    override fun onAnswer(videoState: Int) {
        Log.i(TAG, "onAnswer(video=$videoState) callId=$callId")
        handleAnswer()
    }

    override fun onReject() {
        Log.i(TAG, "onReject callId=$callId")
        TelecomRingManager.reportDeclined(callId)
        finishCall(DisconnectCause(DisconnectCause.REJECTED))
    }

    /**
     * Dart hears of the system-side disconnect before the call is torn down with cause LOCAL.
     */
    override fun onDisconnect() {
        Log.i(TAG, "onDisconnect callId=$callId")
        TelecomRingManager.invokeDart("telecomSystemDisconnected", mapOf("callId" to callId), null)
        finishCall(DisconnectCause(DisconnectCause.LOCAL))
    }

    /**
     * An abort ends the call as CANCELED without reporting anything to TelecomRingManager or Dart.
     */
    override fun onAbort() {
        Log.i(TAG, "onAbort callId=$callId")
        finishCall(DisconnectCause(DisconnectCause.CANCELED))
    }

    override fun onCallAudioStateChanged(state: CallAudioState?) {
        Log.i(TAG, "onCallAudioStateChanged callId=$callId state=$state")
        // A null state or any route outside these four returns without sending anything to Dart.
        val route = when (state?.route) {
            CallAudioState.ROUTE_BLUETOOTH -> "bluetooth"
            CallAudioState.ROUTE_SPEAKER -> "speaker"
            CallAudioState.ROUTE_WIRED_HEADSET -> "wired-headset"
            CallAudioState.ROUTE_EARPIECE -> "earpiece"
            else -> null
        } ?: return

        TelecomRingManager.invokeDart("telecomAudioRoute", mapOf("callId" to callId, "route" to route), null)
    }

    override fun onShowIncomingCallUi() {
        postIncomingNotification()
    }

    /**
     * This only stops the ringer; the call stays ringing in Telecom and its notification remains.
     */
    override fun onSilence() {
        CallRingerController.stopRinging(context, callId)
    }

    companion object {
        private const val NOTIFICATION_ID_BASE = 991600
        private const val MIN_RING_BEFORE_TRUSTED_ANSWER_MS = 5000L
        private const val TAG = "PeppyConnection"
        private const val INCOMING_CHANNEL_ID = "peppy_telecom_incoming"
        private const val ACTION_ANSWER = "renvevex.telecom.ANSWER"
    }
}
