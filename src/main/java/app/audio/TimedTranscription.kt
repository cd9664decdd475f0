/*
 * Runs one PipeRecognition under a time limit and reports the result. If withTimeoutOrNull yields
 * null, as it does on timeout, the run writes "timeout" to the trace, asks the recognizer for a
 * download and returns false.
 */
package app.audio

import android.os.ParcelFileDescriptor
import com.google.mlkit.genai.speechrecognition.SpeechRecognizer
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

class TimedTranscription(
    private val timeoutMillis: Long,
    private val feeder: Thread,
    private val recognizer: SpeechRecognizer,
    private val descriptor: ParcelFileDescriptor,
    private val partialRef: Ref.ObjectRef<String>,
    private val transcript: StringBuilder,
    private val errorRef: Ref.ObjectRef<String>,
    private val trace: StringBuffer,
    private val startTime: Long,
) {
    /**
     * With timeoutMillis 5000, a recognition still running after 5000 ms is cancelled and the
     * fallback block supplies the result.
     */
    suspend fun run(): Boolean = withTimeoutOrNull(timeoutMillis) {
        PipeRecognition(
            feeder = feeder,
            recognizer = recognizer,
            descriptor = descriptor,
            partialRef = partialRef,
            transcript = transcript,
            errorRef = errorRef,
            trace = trace,
            startTime = startTime,
        )()
    } ?: run {
        // The timeout is written to trace before the download is requested.
        SpeechService.appendTrace(trace, startTime, "timeout")
        // Failures of this follow-up call are ignored; a timeout always yields false.
        runCatching { recognizer.triggerDownload() }
        false
    }
}
