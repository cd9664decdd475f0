package app.audio

import android.util.Log
import app.core.DispatchRunnable
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/** Wraps the model-file cache for the whisper.cpp path: downloads (and resumes)
 *  the model in the background and reports once the file is in place. */
class WhisperModelManager(
    @JvmField val modelDir: File,
    val cancelCheck: () -> Boolean,
    val onReady: () -> Unit,
) {
    // Describes the model to fetch; the built-in model is used when it is missing or unreadable.
    @JvmField val specFile = File(modelDir, "whisper_spec.json")

    @Volatile @JvmField
    var spec: ModelSpec = runCatching {
        val json = JSONObject(specFile.readText())
        ModelSpec(json.getLong("size"), json.getString("name"), json.getString("url"), json.getString("sha256"))
    }.getOrNull() ?: ModelSpec(
        MODEL_SIZE, MODEL_FILE, DOWNLOAD_URLS.first(), MODEL_SHA256,
    )


    @JvmField val downloading = AtomicBoolean(false)

    @Volatile @JvmField
    var downloadRequested = false

    /** True once the model file has the expected size and a matching hash; if so,
     *  and not cancelled, deletes the other `ggml-` files in the model directory. */
    fun isModelReady(): Boolean {
        val current = spec
        val file = File(modelDir, current.name)
        // The size is checked first, so a wrong-length file is rejected without reading the
        // sidecar.
        if (!file.isFile || file.length() != current.size) return false
        val storedHash = runCatching { File(modelDir, "${current.name}.sha256").readText().trim() }.getOrNull()
        val verified = storedHash == current.sha256 ||
                current.sha256 == MODEL_SHA256 // the built-in model is accepted without a stored hash
        if (verified && !cancelCheck()) deleteOtherModels(current.name)
        return verified
    }

    fun deleteOtherModels(keep: String) {
        // Keeps the model itself, its `.sha256` sidecar and its `.part` file.
        modelDir.listFiles()?.filter {
            // Only files named with the `ggml-` prefix are ever deleted.
            it.name.startsWith("ggml-") && it.name != keep && it.name != "$keep.sha256" && it.name != "$keep.part"
        }?.forEach { it.delete() }
    }

    /** Starts a background download of the model unless it is already present,
     *  cancelled, or a download is already in flight. */
    fun requestDownload() {
        downloadRequested = true
        if (isModelReady() || cancelCheck()) return
        // compareAndSet lets only one caller start the thread while a download is in flight.
        if (!downloading.compareAndSet(false, true)) return
        Thread(
            DispatchRunnable(this, 22),
            "audioturn-model-download",
        ).apply { priority = Thread.MIN_PRIORITY; isDaemon = true }.start()
    }

    // Resumes a partial download with an HTTP Range request; stops early once
    // [cancelCheck] returns true.
    @Throws(IOException::class)
    fun downloadFile(dest: File, urlString: String) {
        // A missing file reports length 0, so a fresh download sends no Range header.
        val existing = dest.length()
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            if (existing > 0) setRequestProperty("Range", "bytes=$existing-")
        }
        try {
            val code = connection.responseCode
            // A 200 reply means the whole file is coming. append stays false, and the stream
            // truncates the `.part` instead of appending to it.
            val append = code == 206 && existing > 0
            if (code != 200 && !append) error("HTTP $code")
            connection.inputStream.use { input ->
                FileOutputStream(dest, append).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    // On cancellation this returns normally and leaves a short `.part` for the
                    // next call to resume.
                    while (!cancelCheck()) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun downloadModel() {
        modelDir.mkdirs()
        val current = spec
        val dest = File(modelDir, "${current.name}.part")
        val target = File(modelDir, current.name)

        // A `.part` larger than the model can never become valid, since
        // downloads only ever append to it.
        if ((if (dest.isFile) dest.length() else 0L) > current.size) dest.delete()

        // Room for what's left to download, plus a safety margin.
        val needed = current.size - dest.length() + 200L * 1024 * 1024
        if (modelDir.usableSpace < needed) {
            Log.w(TAG, "[STT][whisper-download] not enough space: ${modelDir.usableSpace / (1024 * 1024)} MB free, need ${needed / (1024 * 1024)} MB")
            return
        }

        // Extra mirrors are tried only for the built-in model. A custom spec uses its own URL
        // alone.
        val urls = listOf(current.url) +
                if (current.sha256 == MODEL_SHA256) DOWNLOAD_URLS.filter { it != current.url } else emptyList()

        if (dest.length() < current.size) {
            var lastError: Throwable? = null
            // any stops at the first URL that completes without throwing. Each later URL resumes
            // from whatever the earlier ones wrote.
            val downloaded = urls.any { url ->
                try {
                    downloadFile(dest, url)
                    true
                } catch (t: Throwable) {
                    Log.w(TAG, "[STT][whisper-download] $url: ${t.message}")
                    lastError = t
                    false
                }
            }
            if (!downloaded) throw lastError ?: IllegalStateException("no download URL")
        }
        // Skips hashing if the spec changed during the download or the file is still short, for
        // example after a cancel.
        if (current != spec || dest.length() != current.size) return

        val digest = MessageDigest.getInstance("SHA-256")
        dest.inputStream().use { input ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces lowercase hex, so the spec hash must be lowercase to match.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        if (hash != current.sha256) {
            Log.e(TAG, "[STT][whisper-download] checksum mismatch ($hash), discarding and starting over next time")
            // Deleting the part makes the next attempt start again from byte 0.
            dest.delete()
            return
        }
        if (!dest.renameTo(target)) {
            Log.e(TAG, "[STT][whisper-download] could not move the model into place")
            return
        }
        // Without this sidecar a model that is not built in fails isModelReady. Write errors are
        // ignored.
        runCatching { File(modelDir, "${current.name}.sha256").writeText(current.sha256) }
        if (!cancelCheck()) deleteOtherModels(current.name)
        onReady()
    }

    companion object {
        private const val TAG = "AUDIOTURN"
        private const val MODEL_FILE = "ggml-small-q5_1.bin"
        private const val MODEL_SIZE = 190085487L
        private const val MODEL_SHA256 = "ae85e4a935d7a567bd102fe55afc16bb595bdb618e11b2fc7591bc08120411bb"

        // Primary mirror first, the second URL as the fallback.
        val DOWNLOAD_URLS = listOf(
            "https://models.example/app-packaage/$MODEL_FILE",
            "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/$MODEL_FILE",
        )
    }
}
