/*
 * Looks up the session for one model name and returns its status check.
 */
package app.audio

import app.stt.MlKitSttEngine

class ModelLookup(
    private val engine: MlKitSttEngine,
    private val modelName: String,
) {
    suspend fun run() = engine.sessionFor(modelName).checkStatus()
}
