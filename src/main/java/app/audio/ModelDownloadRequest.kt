package app.audio

import app.stt.MlKitSttEngine
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class ModelDownloadRequest(
    private val service: MlKitSttEngine,
    private val modelName: String,
) {
    suspend fun run() {
        val speech = service.sessionFor(modelName)
        // Without sbgVersionOk no request is built. The flow is made from a DownloadFailure
        // instead, and the same callback below collects it.
        val download: Flow<*> = if (!speech.sbgVersionOk) {
            flowOf(DownloadStatus.DownloadFailed(GenAiException("not available", null, 8)))
        } else {
            speech.modelClient.download()
        }

        // Both branches end here, so SessionCallback receives either the real download or the
        // failure flow.
        download.collect { status -> if (status is DownloadStatus.DownloadFailed) throw status.e }
    }
}
