package app.audio

import app.core.IncidentBuffer

class ModelLookup(
    private val service: IncidentBuffer,
    private val modelName: String,
) {
    /**
     * The session is looked up on every call, and its model status is returned unchanged.
     */
    suspend fun run() = service.sessionFor(modelName).getModelStatus()
}
