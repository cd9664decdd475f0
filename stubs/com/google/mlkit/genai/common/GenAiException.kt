// Stand-in for ML Kit GenAI's common types (com.google.mlkit:genai-common, not served), as far as the
// speech recognition stand-in beside it uses them.
package com.google.mlkit.genai.common

class GenAiException(message: String, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    object ErrorCode {
        const val NOT_AVAILABLE = 8
    }
}

object FeatureStatus {
    const val UNAVAILABLE = 0
}

sealed class DownloadStatus {
    class DownloadFailed(val e: GenAiException) : DownloadStatus()
}
