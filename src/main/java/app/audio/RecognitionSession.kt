package app.audio

import android.os.ParcelFileDescriptor
import app.session.SpeechModelManager
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.audio.AudioSource
import com.google.mlkit.genai.speechrecognition.SpeechRecognizerResponse
import com.google.mlkit.genai.speechrecognition.speechRecognizerRequest
import kotlinx.coroutines.flow.flowOf
import kotlin.jvm.internal.Ref

class RecognitionSession(
    private val options: SpeechModelManager,
    private val thread: Thread,
    private val textSink: Ref.ObjectRef<String>,
    private val transcriptBuffer: StringBuffer,
    private val statusSink: Ref.ObjectRef<String>,
    private val transcriptBuilder: StringBuilder,
    private val audioSource: ParcelFileDescriptor?,
    private val startMillis: Long,
) {
    suspend fun recognize() : Boolean {
        // Started before the availability check, so it runs on both paths; a Thread can be started
        // only once, so calling recognize() again on this session throws
        // IllegalThreadStateException.
        thread.start()
        // The return value is always true; failures reach the collector as error events instead.
        if (!options.sbgVersionOk) {
            // Recognition is unavailable: deliver a single error result to the collector
            return flowOf(SpeechRecognizerResponse.ErrorResponse(GenAiException("not available", null, 8))).let { events ->
                TranscriptCollector(textSink, transcriptBuilder, statusSink, transcriptBuffer, startMillis).let { collector ->
                    events.collect(collector)
                }
            }.let{return true}
        }
        // Audio read from a file descriptor is handed to the recognizer instead of the microphone
        val request = speechRecognizerRequest {
            audioSource = this@RecognitionSession.audioSource?.let { AudioSource.fromPfd(it) } ?: AudioSource.fromMic()
        }
        // collect suspends until the whole chain completes, so this method returns only after
        // recognition ends.
        options.modelClient.startRecognition(request).let { events ->
            TranscriptCollector(textSink, transcriptBuilder, statusSink, transcriptBuffer, startMillis).let { collector ->
                events.collect(collector)
            }
        }
        return true
    }
}
