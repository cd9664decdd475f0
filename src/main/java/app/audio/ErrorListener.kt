package app.audio

import android.os.ParcelFileDescriptor
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.audio.AudioSource
import com.google.mlkit.genai.speechrecognition.SpeechRecognizer
import com.google.mlkit.genai.speechrecognition.speechRecognizerRequest
import kotlin.jvm.internal.Ref

/**
 * One ML Kit recognition of the audio that the worker feeds into the descriptor: the responses go
 * to a TranscriptCollector (partial text, final text, error text, trace).
 */
class ErrorListener(
    private val worker: Thread,
    private val session: SpeechRecognizer,
    private val descriptor: ParcelFileDescriptor,
    private val audioRef: Ref.ObjectRef<String>,
    private val transcript: StringBuilder,
    private val textRef: Ref.ObjectRef<String>,
    private val output: StringBuffer,
    private val durationMillis: Long,
) {
    suspend operator fun invoke(): Boolean {
        worker.start()
        session.startRecognition(speechRecognizerRequest { audioSource = AudioSource.fromPfd(descriptor) })
            .collect(TranscriptCollector(audioRef, transcript, textRef, output, durationMillis))
        return true
    }
}

/** Downloads the recognizer's model; a failed download throws its error. */
suspend fun SpeechRecognizer.triggerDownload() = download().collect { if (it is DownloadStatus.DownloadFailed) throw it.e }
