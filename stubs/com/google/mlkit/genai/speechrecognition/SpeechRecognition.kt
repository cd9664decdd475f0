// Stand-in for ML Kit GenAI speech recognition (com.google.mlkit:genai-speech-recognition, not served):
// the on-device models run in Google's Speech Services, which can't be had here, so every recognizer
// reports the feature unavailable and its flows end with a "not available" failure.
package com.google.mlkit.genai.speechrecognition

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.FeatureStatus
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.audio.AudioSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import java.io.Closeable
import java.util.Locale

object SpeechRecognition {
    @JvmStatic
    fun getClient(options: SpeechRecognizerOptions): SpeechRecognizer = SpeechRecognizer(options)
}

class SpeechRecognizerOptions(val locale: Locale, val preferredMode: Int) {
    object Mode {
        const val MODE_BASIC = 0
    }

    class Builder {
        var locale: Locale = Locale.getDefault()
        var preferredMode: Int = Mode.MODE_BASIC
    }
}

fun speechRecognizerOptions(init: SpeechRecognizerOptions.Builder.() -> Unit): SpeechRecognizerOptions =
    SpeechRecognizerOptions.Builder().apply(init).let { SpeechRecognizerOptions(it.locale, it.preferredMode) }

class SpeechRecognizerRequest(val audioSource: AudioSource) {
    class Builder {
        lateinit var audioSource: AudioSource
    }
}

fun speechRecognizerRequest(init: SpeechRecognizerRequest.Builder.() -> Unit): SpeechRecognizerRequest =
    SpeechRecognizerRequest(SpeechRecognizerRequest.Builder().apply(init).audioSource)

sealed class SpeechRecognizerResponse {
    class PartialTextResponse(@JvmField val text: String) : SpeechRecognizerResponse()
    class FinalTextResponse(@JvmField val text: String) : SpeechRecognizerResponse()
    class ErrorResponse(@JvmField val e: GenAiException) : SpeechRecognizerResponse()
    object CompletedResponse : SpeechRecognizerResponse()
}

/**
 * The options are kept but nothing here reads them, so locale and mode change no result.
 */
class SpeechRecognizer(val options: SpeechRecognizerOptions) : Closeable {
    private fun unavailable() = GenAiException("speech services not available", null, GenAiException.ErrorCode.NOT_AVAILABLE)

    suspend fun checkStatus(): Int = FeatureStatus.UNAVAILABLE

    fun download(): Flow<DownloadStatus> = flowOf(DownloadStatus.DownloadFailed(unavailable()))

    /**
     * The request is ignored: its audio source's descriptor is never read.
     */
    fun startRecognition(request: SpeechRecognizerRequest): Flow<SpeechRecognizerResponse> =
        flowOf(SpeechRecognizerResponse.ErrorResponse(unavailable()))

    override fun close() {}
}
