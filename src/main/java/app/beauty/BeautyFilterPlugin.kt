/*
 * Serves the "renvevex/beauty" method channel, attaching, updating and removing GpuPixelBeauty
 * processors on local WebRTC video tracks. The processors map, keyed by track id, is the shared
 * state, and this class touches it only while holding the map's own monitor. An attach first
 * reuses an existing processor. Otherwise it retries the track lookup on the main handler and
 * hands creation to the single-thread executor through BeautyDispatchTask. Detaching from the
 * engine takes every processor off its track, disposes it and shuts the executor down, and any
 * call made without an attached engine answers false.
 */
package app.beauty

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.common.PeppyProcessor
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.video.LocalVideoTrack
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

/**
 * Flutter plugin on the "renvevex/beauty" channel that attaches beauty processors
 * to local WebRTC video tracks.
 */
class BeautyFilterPlugin(
    private val webRtcPlugin: FlutterWebRTCPlugin?,
) : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var methodChannel: MethodChannel? = null
    private var appContext: Context? = null

    /**
     * Main-thread handler that schedules attach retries while a track id does not yet resolve.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so processor creation tasks run one at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(0))
    @JvmField val processors = HashMap<String, GpuPixelBeauty>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "renvevex/beauty").apply {
            setMethodCallHandler(this@BeautyFilterPlugin)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        // Every processor is taken off its track and disposed, and the map emptied under the lock;
        // after that, the executor accepts no new work.
        synchronized(processors) {
            for ((trackId, processor) in processors) {
                runCatching { findLocalVideoTrack(trackId)?.removeProcessor(processor) }
                    .onFailure { Log.w(TAG, "removeProcessor failed", it) }
                processor.dispose()
            }
            processors.clear()
        }
        executor.shutdown()
        appContext = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val context = appContext
        // Before onAttachedToEngine or after detaching there is no context, so every method,
        // including unknown ones, answers false.
        if (context == null) {
            result.success(false)
            return
        }
        when (call.method) {
            "isSupported" -> result.success(CallRingerBridge.isSupported(context))

            "attach" -> {
                val trackId = call.argument<String>("trackId").orEmpty()
                // A missing trackId becomes an empty string and is rejected here.
                if (trackId.isBlank()) {
                    result.success(false)
                    return
                }
                attachProcessor(context, trackId, call.arguments.toSettings(), result, ATTACH_RETRIES)
            }

            "update" -> {
                // Settings apply to every attached processor, not to a single track.
                val settings = call.arguments.toSettings()
                synchronized(processors) {
                    for (processor in processors.values) {
                        processor.applySettings(settings)
                    }
                }
                result.success(true)
            }

            "detach" -> {
                val trackId = call.argument<String>("trackId").orEmpty()
                // The processor is removed under the lock before it is unhooked and disposed.
                // Detaching an unknown id still answers true.
                val processor = synchronized(processors) { processors.remove(trackId) }
                if (processor != null) {
                    runCatching {
                        findLocalVideoTrack(trackId)?.removeProcessor(processor)
                    }.onFailure { Log.w(TAG, "removeProcessor failed", it) }
                    processor.dispose()
                }
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Attaches a beauty processor to the track, retrying while the track is not yet registered.
     */
    fun attachProcessor(
        context: Context,
        trackId: String,
        settings: BeautySettings,
        result: MethodChannel.Result,
        attemptsLeft: Int,
    ) {
        // A track that already has a processor only takes the new settings, so a repeated attach
        // does not add a second processor.
        synchronized(processors) {
            val existing = processors[trackId]
            if (existing != null) {
                existing.applySettings(settings)
                result.success(true)
                return
            }
        }

        val track = findLocalVideoTrack(trackId)
        if (track == null) {
            if (attemptsLeft > 0) {
                // The retry runs BeautyInitTask on the main thread 150 ms later, carrying
                // attemptsLeft, which starts at ATTACH_RETRIES (8).
                mainHandler.postDelayed(BeautyInitTask(this, context, trackId, settings, result, attemptsLeft), ATTACH_RETRY_DELAY_MS)
                return
            }
            Log.w(
                TAG,
                "track $trackId never resolved to a LocalVideoTrack; beauty off " +
                    "(enginePlugin=${webRtcPlugin != null}, " +
                    "singleton=${FlutterWebRTCPlugin.sharedSingleton != null})",
            )
            result.success(false)
            return
        }

        // Once the track exists, processor creation moves from the calling thread to the executor.
        executor.execute(BeautyDispatchTask(context, this, result, trackId, settings, 0))
    }

    /**
     * Looks the track up in the engine's WebRTC plugin, falling back to the shared singleton.
     */
    fun findLocalVideoTrack(trackId: String): LocalVideoTrack? {
        // The engine's plugin is preferred; the shared singleton is used only when no plugin was
        // passed in.
        val plugin = webRtcPlugin ?: FlutterWebRTCPlugin.sharedSingleton
        // A lookup that throws is logged and treated as a missing track. A track that is not a
        // LocalVideoTrack also yields null.
        val track = runCatching { plugin?.getLocalTrack(trackId) }.getOrElse {
            Log.w(TAG, "getLocalTrack threw", it)
            null
        }
        return track as? LocalVideoTrack
    }

    private fun Any?.toSettings(): BeautySettings {
        // Call arguments must be a map; each of the six settings is read through
        // PeppyProcessor.readSetting.
        val map = this as Map<*, *>
        fun value(key: String): Float = PeppyProcessor.readSetting(key, map).toFloat()
        return BeautySettings(
            value("smooth"),
            value("whiten"),
            value("faceSlim"),
            value("eyeZoom"),
            value("lipstick"),
            value("blusher"),
        )
    }

    private companion object {
        const val TAG = "BeautyFilterPlugin"

        const val ATTACH_RETRIES = 8

        const val ATTACH_RETRY_DELAY_MS = 150L
    }
}
