/*
 * Runs one of several unrelated one-shot jobs, chosen by taskId, on whatever thread or executor it
 * is handed to. The two untyped arguments are cast to the types each case expects. Several cases
 * finish their background work by posting a new PiiModelTask, such as 5 to 6 or 8 to 9, so the
 * reply reaches Flutter on the main or plugin handler thread. The jobs cover ringtone playback and
 * import, a device capability probe, call teardown, STT model downloads, stopping the face-scan
 * encoder and loading the PII models. An id that no case matches does nothing.
 */
package app.tasks

import app.audio.AudioChunkWriter
import app.audio.AudioTurnPlugin
import app.audio.CallSession
import app.audio.FileTask
import app.beauty.BackgroundTask
import app.beauty.CallRingerBridge
import app.beauty.ModerationPlugin
import app.beauty.PreviewPlayer
import app.beauty.ResultCallback
import app.beauty.NamedThreadFactory
import app.download.ModerationRegistry
import app.evidence.EvidenceManager
import app.evidence.IncidentTask
import app.evidence.TextLatinizer
import app.pii.PhoneticCodes
import app.pii.PiiDetector
import app.pii.PiiModel
import app.pii.PiiModelStore
import app.pii.SensitiveRedactor
import app.pii.YuvSegmenter
import app.facescan.FaceScanEncoderPlugin
import app.segmentation.SegmenterLoader
import app.sessions.JoinSeparatorFormatter
import app.storage.SessionStorage
import app.stt.MlKitSttEngine
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import renvevex.com.android.IncomingCallRingerService
import renvevex.com.android.MainActivity

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.ImageWriter
import android.media.MediaCodec
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.StrictMode
import android.util.Log
import android.view.Surface

import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The meaning and type of first and second depend entirely on taskId. Passing the wrong types
 * makes the cast in run throw ClassCastException.
 */
class PiiModelTask(@JvmField val taskId: Int, @JvmField val first: Any?, @JvmField val second: Any?) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {

        // There is no else branch, so ids such as 1, 2 or 15 to 20 fall through silently.
        when (taskId) {

            // The identity check (===) restarts playback only if the service still holds the
            // player this task was created for. A callback from a player that was already replaced
            // is ignored.
            3 -> { val service = first as IncomingCallRingerService; val player = second as MediaPlayer?; if (service.player === player) { service.releasePlayer(); service.startPlayback(true) } }

            4 -> { CallRingerBridge.startFallbackPlayback(first as Context, second as String, true) }

            // Collects device, codec and front-camera capabilities, then replies on the UI thread
            // (null when collecting them failed).
            5 -> { val activity = first as MainActivity; val reply = second as MethodChannel.Result; var caps: HashMap<String, Any?>? = null; try {
                val sdk = Build.VERSION.SDK_INT
                caps = HashMap()
                caps["model"] = Build.MODEL
                caps["maker"] = Build.MANUFACTURER
                caps["sdk"] = sdk
                // Build.SOC_MODEL exists only from API 31, so older devices report Build.HARDWARE
                // instead.
                caps["soc"] = if (sdk >= Build.VERSION_CODES.S) Build.SOC_MODEL else Build.HARDWARE
                // mpc: media performance class, 0 before API 31.
                caps["mpc"] = if (sdk >= Build.VERSION_CODES.S) Build.VERSION.MEDIA_PERFORMANCE_CLASS else 0
                // headroom: only reported from API 30; null when unavailable or NaN.
                if (sdk >= Build.VERSION_CODES.R) {
                    // getThermalHeadroom takes a forecast in seconds, and 0 asks for the current
                    // headroom.
                    val headroom = (activity.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.getThermalHeadroom(0)
                    caps["headroom"] = headroom?.takeIf { !it.isNaN() }?.toDouble()
                }
                // Keeps every encoder that lists video/avc. From API 29 it keeps only
                // hardware-accelerated ones, because isHardwareAccelerated is not available
                // earlier.
                val avcCodecs = android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS).codecInfos
                        .filter { it.isEncoder && it.supportedTypes.any { type -> type.equals("video/avc", ignoreCase = true) } }
                        .filter { sdk < Build.VERSION_CODES.Q || it.isHardwareAccelerated }
                caps["avc720"] = MainActivity.maxAchievableFrameRate(avcCodecs, 1280, 720)
                caps["avc540"] = MainActivity.maxAchievableFrameRate(avcCodecs, 960, 540)
                // Gives the first front-facing camera's SurfaceTexture sizes up to 1920 wide, for
                // example "1280x720,640x480". Any failure here is caught by runCatching and yields
                // null, so a camera error does not null the whole map.
                caps["front"] = runCatching {
                    val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
                    cameraManager.cameraIdList.firstNotNullOfOrNull { id ->
                        id.takeIf { cameraManager.getCameraCharacteristics(it).get(android.hardware.camera2.CameraCharacteristics.LENS_FACING) == android.hardware.camera2.CameraMetadata.LENS_FACING_FRONT }
                    }?.let { id ->
                        cameraManager.getCameraCharacteristics(id).get(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                            ?.getOutputSizes(android.graphics.SurfaceTexture::class.java)
                            ?.filter { it.width <= 1920 }
                            ?.joinToString(",") { "${it.width}x${it.height}" }
                    }
                }.getOrNull()
            } catch (_: Throwable) { caps = null }
                // Case 6 sends the reply on the UI thread, because Flutter method-channel results
                // must be answered on the main thread.
                activity.runOnUiThread(PiiModelTask(6, reply, caps)) }

            // A null map here means the probe in case 5 threw.
            6 -> (first as MethodChannel.Result).success(second as HashMap<*, *>?)

            // Nothing is sent if eventSink is unset, and an exception from the sink is swallowed.
            7 -> { val plugin = first as ModerationPlugin; val event = second as Map<*, *>?; try { plugin.eventSink?.success(event) } catch (_: Throwable) {} }

            // Copies the picked file to <filesDir>/ringtones/custom_ringtone, but only if it is at most 15 MiB and
            // plays for at least a second; the reply is posted back on the plugin's handler.
            8 -> { val plugin = first as PreviewPlayer; val src = second as Uri; val ctx = plugin.context as Context
                // The copy goes to tmp first and becomes dst only after every check passes. A
                // rejected or failed import therefore leaves any existing custom_ringtone
                // untouched.
                val dir = File(ctx.filesDir, "ringtones"); val dst = File(dir, "custom_ringtone"); val tmp = File(dir, "custom_ringtone.tmp")
                val result = try {
                    dst.parentFile?.mkdirs()
                    val input = ctx.contentResolver.openInputStream(src)
                    if (input == null) PreviewPlayer.errorResult("failed") else {
                        var total = 0L
                        val copied: Map<String, Any?>? = input.use { ins ->
                            tmp.outputStream().use { out ->
                                val buf = ByteArray(64 * 1024); var n: Int
                                // read returns -1 at end of stream, which ends the loop. A read of
                                // 0 bytes just loops again.
                                while (ins.read(buf).also { n = it } >= 0) {
                                    total += n
                                    // The limit is 15 × 1024 × 1024 bytes. It is checked before
                                    // writing, so the chunk that crosses it is never written. For
                                    // example, 240 full 64 KiB chunks total exactly 15_728_640
                                    // bytes and pass, but one more byte fails. return@use leaves
                                    // with the error and closes both streams.
                                    if (total > 15_728_640L) return@use PreviewPlayer.errorResult("too_large")
                                    out.write(buf, 0, n)
                                }
                                // null signals that the copy finished within the limit.
                                null
                            }
                        }
                        if (copied != null) copied else {
                            val mp = MediaPlayer()
                            // A failed prepare or a duration of 0 or less becomes null, which
                            // means "unplayable". The probe player is released in every case.
                            val dur = try { mp.setDataSource(tmp.path); mp.prepare(); mp.duration.takeIf { it > 0 } } catch (_: Throwable) { null } finally { try { mp.release() } catch (_: Throwable) {} }
                            when {
                                dur == null -> PreviewPlayer.errorResult("unplayable")
                                // For example, a clip of 800 ms is rejected as too_short.
                                dur < 1000 -> PreviewPlayer.errorResult("too_short")
                                // After a successful rename tmp no longer exists, so the delete in
                                // finally does nothing.
                                !tmp.renameTo(dst) -> PreviewPlayer.errorResult("failed")
                                else -> {
                                    val name = plugin.displayName(src)
                                    // Stores the display name and marks the custom tone as
                                    // selected. apply writes asynchronously.
                                    ctx.applicationContext.getSharedPreferences("peppy_ringtone", Context.MODE_PRIVATE).edit()
                                        .putString("custom_name", name).putString("selected", "custom").apply()
                                    // Both divisions are integer divisions, so sizes and durations
                                    // are rounded down.
                                    Log.i("RingtoneBridge", "custom ringtone saved (${total / 1024} KB, ${dur / 1000}s)")
                                    mapOf("ok" to true, "name" to name)
                                }
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Any thrown error, including an I/O failure during the copy, is reported as
                    // "failed".
                    Log.w("RingtoneBridge", "importCustom failed: ${e.message}"); PreviewPlayer.errorResult("failed")
                } finally { tmp.delete() }
                (plugin.handler as Handler).post(PiiModelTask(9, plugin, result)) }
            // pendingResult is cleared before replying, so a result is answered at most once. If
            // none is pending, the result is dropped.
            9 -> { val plugin = first as PreviewPlayer; val result = second; (plugin.pendingResult as MethodChannel.Result?)?.let { plugin.pendingResult = null; it.success(result) } }

            // Ends a call: drains the session's executors, flushes the writer and queues the evidence and upload work.
            10 -> { val session = first as CallSession; val plugin = second as AudioTurnPlugin; try { (session.hostExecutor as ExecutorService).awaitTermination(5, TimeUnit.SECONDS); (session.userExecutor as ExecutorService).awaitTermination(5, TimeUnit.SECONDS) } catch (_: InterruptedException) {}
                (session.writer as AudioChunkWriter).flush()
                // This first evidence run covers the audio flushed just above.
                EvidenceManager.instance?.let { it.runAsync("call end", IncidentTask(it, session.id, 2)) }
                (session.closingExecutor as ExecutorService).shutdown(); try { (session.closingExecutor as ExecutorService).awaitTermination(10, TimeUnit.SECONDS) } catch (_: InterruptedException) {}
                // The STT file task for the session directory is queued only after the closing
                // executor has drained or timed out.
                plugin.sttProcessor?.let { processor -> val dir = (session.storage as SessionStorage).directory as File; processor.enqueue("call end " + dir.name, FileTask(processor, dir, 0)) }
                plugin.endingSession?.let { ending -> if (ending.active) ending.stop() }

                // Waits for the backlog to drain, unless the next call takes the writer over first.
                var deferred = false
                // The loop polls every 500 ms until both executors have terminated.
                // awaitTermination above only waited up to 5 seconds each and did not stop them.
                var interrupted = false
                var abandonedBacklog = false
                while (true) {
                    if ((session.hostExecutor as ExecutorService).isTerminated && (session.userExecutor as ExecutorService).isTerminated) break
                    // If the writer's handoff has been taken over by the next call, waiting stops.
                    // shutdownNow then discards any queued chunks.
                    if (!(session.writer as AudioChunkWriter).handoff.takenOver) {
                        // An interrupt ends the wait, and the flush below still runs.
                        try { Thread.sleep(500) } catch (_: InterruptedException) { interrupted = true; break }
                        deferred = true
                        continue
                    }
                    (session.hostExecutor as ExecutorService).shutdownNow()
                    (session.userExecutor as ExecutorService).shutdownNow()
                    Log.w("AUDIOTURN", "[AUDIOTURN] ${session.id}: dropped audio backlog after the next call took over")
                    abandonedBacklog = true
                    break
                }
                // A second flush and evidence run happen only if the loop actually waited or was
                // interrupted, and never after the backlog was dropped. If both executors were
                // already done at the first check, the earlier flush covered everything.
                if ((deferred || interrupted) && !abandonedBacklog) { (session.writer as AudioChunkWriter).flush(); EvidenceManager.instance?.let { it.runAsync("call end", IncidentTask(it, session.id, 2)) } }
            }
            // A null discovery list is answered as null. Otherwise the reply pairs the results
            // with the current model version.
            11 -> { val result = first as MethodChannel.Result; val discoveries = second as List<*>?; val ok: Map<String, Any?>? = discoveries?.let { mapOf("modelVersion" to PiiDetector.modelVersion, "results" to it) }; result.success(ok) }

            // Nothing is sent if the channel is unset, and no reply callback is registered.
            12 -> { val plugin = first as AudioTurnPlugin; val status = second as String; plugin.channel?.invokeMethod("packaged", status, null) }

            // runBlocking holds this thread until the suspend download ends. The finally block
            // always removes the label from downloadingLanguages, so a later request can retry
            // after a failure.
            13 -> { val label = first as String; val engine = second as MlKitSttEngine; val busy = engine.downloadingLanguages as ConcurrentHashMap.KeySetView<String, *>; try { runBlocking { engine.downloadModel(label) } } catch (e: Throwable) { Log.w("AUDIOTURN", "[STT][mlkit-$label] model download failed: ${e.message}") } finally { busy.remove(label) } }
            // Errors are logged under the job's name rather than rethrown, so the thread running
            // it is not killed.
            14 -> { val job = first as () -> Any?; val name = second as String; try { job.invoke() } catch (e: Throwable) { Log.e("AUDIOTURN", "[STT] $name failed", e) } }
            21 -> (first as MethodChannel.Result).success(second as String?)

            // Signals end of stream to the encoder, drains it, releases it and replies on the encoder's handler.
            22 -> { val encoder = first as FaceScanEncoderPlugin; val deliver = second as MethodChannel.Result; val outputPath = encoder.outputPath; val replySlot = Ref.ObjectRef<Any?>(); try { encoder.stopAudio(); val codec = encoder.videoEncoder; if (codec != null) { val bufferIndex = codec.dequeueInputBuffer(50_000); if (bufferIndex >= 0) { encoder.lastPtsUs += 1; codec.queueInputBuffer(bufferIndex, 0, 0, encoder.lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM) }; encoder.drainEncoder(codec, true) }; replySlot.element = encoder.finishedOutput } catch (_: Throwable) {}
                // dequeueInputBuffer waits up to 50 ms. The end-of-stream buffer gets a timestamp
                // one microsecond after the last frame, and draining still runs if no buffer was
                // free. release always runs. replySlot stays null if anything threw before
                // finishedOutput was read.
                encoder.release(); encoder.mainHandler.post(StopEncoderReply(deliver, outputPath, replySlot, 12)) }

            28 -> loadPiiModels()

        }
    }

    /**
     * Every step shares one try block, so the first failure skips all later steps and is only
     * logged.
     */
    private fun loadPiiModels() { val context = first as Context; val store = second as PiiModelStore
        try {
            PhoneticCodes.load(context.assets.open("pii/number_words.json").bufferedReader().use { it.readText() })
            SensitiveRedactor.loadConfig(context.assets.open("pii/chat_number_words.json").bufferedReader().use { it.readText() })
            // The mapper is set after the redactor config is loaded from the chat number-word
            // asset.
            SensitiveRedactor.mapper = TextLatinizer::toLatin

            with(PiiDetector.INSTANCE) {
                initEvidence(context)
                ModerationRegistry.register("pii-model", JoinSeparatorFormatter(23), JoinSeparatorFormatter(24))
                // The stored model is loaded only if none is loaded yet, and it is named from its
                // version, for example version 3 becomes "pii-v3". If readCurrent returns null,
                // loading is skipped.
                if (PiiDetector.model == null) store.readCurrent()?.let { PiiDetector.loadModel("pii-v${it.version}", it.file.readBytes()) }
                ModerationRegistry.register("pii-refusal", JoinSeparatorFormatter(25), JoinSeparatorFormatter(26))
                // Debug builds may take the refusal model from a file under moderation_test/.
                if (PiiDetector.debuggable) (File(context.getExternalFilesDir(null), "moderation_test/pii-refusal.bin").takeIf { it.exists() })
                    ?.let { f -> PiiModel(f.readBytes()).takeIf { it.labels == listOf("REFUSE") }?.let { PiiDetector.hostModel = it; Log.i("PII", "[PII] refusal model from $f (debug)") } }
                // The lock ensures concurrent loads create at most one cleanup scheduler. Its task
                // first runs after 5 seconds, then 5 seconds after each run ends.
                synchronized(PiiDetector.INSTANCE) {
                    if (PiiDetector.cleanupExecutor == null) Executors.newSingleThreadScheduledExecutor(NamedThreadFactory(10))
                        .also { it.scheduleWithFixedDelay(BackgroundTask(2), 5_000, 5_000, TimeUnit.MILLISECONDS) }.let { PiiDetector.cleanupExecutor = it }
                }
            }

            // In debug builds the file model is installed as YuvSegmenter.instance before the
            // previous interpreter is closed. Readers switch to the new segmenter before the old
            // one goes away.
            ModerationRegistry.register("segmentation-multiclass", JoinSeparatorFormatter(27), JoinSeparatorFormatter(20))
            // Debug builds may take the person mask model from a file under moderation_test/.
            if (PiiDetector.debuggable) (File(context.getExternalFilesDir(null), "moderation_test/segmentation-multiclass.tflite").takeIf { it.exists() })
                ?.let { f -> SegmenterLoader.load(f)?.let { val previous = YuvSegmenter.instance; YuvSegmenter.instance = it; previous?.interpreter?.close(); Log.i("PII", "[PII] person mask from $f (debug)") } }
        } catch (e: Throwable) { Log.e("PII", "[PII] model failed to load", e) }
    }
}
