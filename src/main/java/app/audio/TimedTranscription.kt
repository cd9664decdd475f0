package app.audio

import android.os.ParcelFileDescriptor
import app.core.IncidentBuffer
import app.session.SpeechModelManager
import kotlinx.coroutines.withTimeoutOrNull
import Q7.r_2

class TimedTranscription(
    private val timeoutMillis: Long,
    private val worker: Thread,
    private val session: SpeechModelManager,
    private val descriptor: ParcelFileDescriptor,
    private val audioRef: r_2,
    private val transcript: StringBuilder,
    private val textRef: r_2,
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
        IncidentBuffer.recordEvent(output, durationMillis, "timeout")
        // Failures of this follow-up call are ignored; a timeout always yields false.
        runCatching { session.triggerDownload() }
        false
    }
}
