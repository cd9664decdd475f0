/*
 * Requests a download of one named model and collects the resulting flow into a SessionCallback.
 * run looks up the session once, then picks one of two flows: a single failure when the session's
 * version check fails, or one built from a request for that model. Both paths meet at one collect
 * call, so the callback sees either the failure or the download progress.
 */
package app.audio

import app.core.IncidentBuffer
import app.model.ApiError
import app.model.DownloadFailure
import app.session.DownloadProducer
import app.session.ErrorHandler
import app.session.SessionCallback
import app.session.SpeechModelManager
import com.google.android.gms.internal.mlkit_genai_speech.zzaxq
import com.google.android.gms.internal.mlkit_genai_speech.zzbj
import com.google.android.gms.internal.mlkit_genai_speech.zzbnz
import com.google.android.gms.internal.mlkit_genai_speech.zzbt
import com.google.android.gms.internal.mlkit_genai_speech.zzck
import com.google.android.gms.internal.mlkit_genai_speech.zzhk
import com.google.android.gms.internal.mlkit_genai_speech.zzp
import kotlinx.coroutines.flow.Flow
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class ModelDownloadRequest(
    private val service: IncidentBuffer,
    private val modelName: String,
) {
    suspend fun run() {
        val speech = service.sessionFor(modelName)
        // When the version check fails, no request is built; the flow carries a DownloadFailure
        // wrapping ApiError code 8.
        val download: Flow<*> = if (!speech.sbgVersionOk) {
            D4.f_2(DownloadFailure(ApiError(8, null)))
        } else {
            val request = zzck.zza()
            request.zzb(speech.buildClientInfo())
            request.zzc(true)

            val config = speech.config
            // A features set containing 1 picks the bundle branch; otherwise the request carries a
            // preset built from the session language.
            if ((config.features as zzhk).contains(1)) {
                val bundle = zzp.zza()
                bundle.zza(0)
                request.zza(bundle.zzn() as zzp)
            } else {
                val preset = zzbt.zza()
                // config.language must be a Locale or the cast throws; Locale("en", "US") gives
                // the tag "en-US".
                preset.zzb((config.language as Locale).toLanguageTag())
                preset.zza(SpeechModelManager.DEFAULT_MODE)
                preset.zzc(false)
                request.zzd(preset.zzn() as zzbt)
            }

            // Starts false and is handed to DownloadProducer, which is built for this one call.
            val monitorInitiated = AtomicBoolean(false)
            val modelClient = speech.modelClient
            val builtRequest = request.zzn() as zzck
            val headers = zzaxq()
            val responses = zzbnz.zzb(modelClient.zzc(), zzbj.zzb(), builtRequest, modelClient.zzb(), headers)
            val producer = DownloadProducer(responses, null, monitorInitiated)
            val errorHandler = ErrorHandler(3, null, 0)
            Z0.d_2(a7.j_2(producer), errorHandler)
        }

        // Runs for both branches, so the callback is told about version failures as well.
        download.collect(SessionCallback(service, modelName, 1))
    }
}
