package app.audio

import android.os.ParcelFileDescriptor
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.audio.AudioSource
import com.google.mlkit.genai.speechrecognition.SpeechRecognizer
import com.google.mlkit.genai.speechrecognition.speechRecognizerRequest
import kotlin.jvm.internal.Ref

/**
 * One ML Kit recognition of the audio that the feeder writes into the descriptor: the responses go
 * to a TranscriptCollector (partial text, final text, error text, trace).
 */
class PipeRecognition(
    private val feeder: Thread,
    private val recognizer: SpeechRecognizer,
    private val descriptor: ParcelFileDescriptor,
    private val partialRef: Ref.ObjectRef<String>,
    private val transcript: StringBuilder,
    private val errorRef: Ref.ObjectRef<String>,
    private val trace: StringBuffer,
    private val startTime: Long,
) {
    suspend operator fun invoke(): Boolean {
        feeder.start()
        recognizer.startRecognition(speechRecognizerRequest { audioSource = AudioSource.fromPfd(descriptor) })
            .collect(TranscriptCollector(partialRef, transcript, errorRef, trace, startTime))
        return true
    }
}

/** Downloads the recognizer's model; a failed download throws its error. */
suspend fun SpeechRecognizer.triggerDownload() = download().collect { if (it is DownloadStatus.DownloadFailed) throw it.e }
