package app.audio

import android.os.ParcelFileDescriptor
import com.google.mlkit.genai.speechrecognition.SpeechRecognizer
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

class TimedTranscription(
    private val timeoutMillis: Long,
    private val worker: Thread,
    private val session: SpeechRecognizer,
    private val descriptor: ParcelFileDescriptor,
    private val audioRef: Ref.ObjectRef<String>,
    private val transcript: StringBuilder,
    private val textRef: Ref.ObjectRef<String>,
    private val output: StringBuffer,
    private val durationMillis: Long,
) {
    /**
     * withTimeoutOrNull returns null only when the listener has not finished within timeoutMillis,
     * so the fallback branch below handles timeouts alone.
     */
    suspend fun run(): Boolean = withTimeoutOrNull(timeoutMillis) {
        ErrorListener(
            worker = worker,
            session = session,
            descriptor = descriptor,
            audioRef = audioRef,
            transcript = transcript,
            textRef = textRef,
            output = output,
            durationMillis = durationMillis,
        )()
    } ?: run {
        // The timeout is written to output before the download is requested.
        SpeechService.appendTrace(output, durationMillis, "timeout")
        // Failures of this follow-up call are ignored; a timeout always yields false.
        runCatching { session.triggerDownload() }
        false
    }
}
