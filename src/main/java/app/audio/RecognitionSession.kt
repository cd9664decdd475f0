/*
 * Runs one speech recognition session and streams its text into the supplied holders and buffers.
 * It starts the given thread, then either sends a single error result with code 8 to a
 * TranscriptCollector, or builds call metadata and wraps SessionBody in a ProducerFlow as the
 * input to the recognizer flow. The recognizer output then passes through RecognitionFlow,
 * ResultFlow, a MergedFlow with ResultHandler, and a HandledFlow with ErrorHandler(3) before the
 * collector gets it. RecognitionFlow and ResultHandler share the start time, three timing counters
 * and the error reference, so one can see what the other records.
 */
package app.audio

import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import platform.BuilderHelper
import compat.ContextParamsBuilders
import holders.StringHolder
import app.session.ErrorHandler
import app.session.ErrorResult
import app.session.RecognitionFlow
import app.session.ResultHandler
import app.session.SessionBody
import app.session.SpeechModelManager
import errors.ApiError
import fallback.ErrorFlow
import handling.HandledFlow
import results.ResultFlow
import flows.MergedFlow
import flows.ProducerFlow
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import com.google.android.gms.internal.mlkit_genai_speech.zzabg
import com.google.android.gms.internal.mlkit_genai_speech.zzach
import com.google.android.gms.internal.mlkit_genai_speech.zzaci
import com.google.android.gms.internal.mlkit_genai_speech.zzaxq
import com.google.android.gms.internal.mlkit_genai_speech.zzbj
import com.google.android.gms.internal.mlkit_genai_speech.zzbn
import com.google.android.gms.internal.mlkit_genai_speech.zzbnz
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class RecognitionSession(
    private val options: SpeechModelManager,
    private val thread: Thread,
    private val textSink: StringHolder,
    private val transcriptBuffer: StringBuffer,
    private val statusSink: StringHolder,
    private val transcriptBuilder: StringBuilder,
    private val audioSource: ParcelFileDescriptor?,
    private val startMillis: Long,
) {
    /**
     * Suspends until the chosen flow has been fully collected. Both paths return true, so the
     * Boolean result never reports failure.
     */
    suspend fun recognize() : Boolean {
        // The thread is started before the version check, so it runs in both paths. A Thread can
        // only be started once, so each session needs a new Thread.
        thread.start()
        if (!options.sbgVersionOk) {
            // Recognition is unavailable: deliver a single error result to the collector
            return ErrorFlow(ErrorResult(ApiError(8, null))).let { events ->
                TranscriptCollector(textSink, transcriptBuilder, statusSink, transcriptBuffer, startMillis).let { collector ->
                    events.collect(collector)
                }
            }.let{return true}
        }
        val callMetadata = zzaxq()
        // This block runs only on VANILLA_ICE_CREAM and later. On older releases the metadata gets
        // no attribution source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val context = options.context.createContext(ContextParamsBuilders.from(BuilderHelper.newContextParamsBuilder()).build())
            val attributionSource = context.attributionSource
            val binder = zzbn.zza().zza()
            callMetadata.zzf(binder, attributionSource)
        }
        // Audio read from a file descriptor is handed to the recognizer instead of the microphone
        if (audioSource != null) {
            callMetadata.zzf(zzbn.zza.zza(), audioSource)
        }
        val sessionBody = SessionBody(options)
        val flowContext = EmptyCoroutineContext
        // -2 is the value kotlinx.coroutines uses for Channel.BUFFERED. Together with SUSPEND, a
        // full buffer makes the producer wait rather than drop items.
        val sessionFlow = ProducerFlow(sessionBody, flowContext, -2, BufferOverflow.SUSPEND)
        // elapsedRealtime is monotonic. RecognitionFlow and ResultHandler both get this one value,
        // so their timings share an origin.
        val recognitionStartTimeMs = SystemClock.elapsedRealtime()
        val audioSourcePreparedEvent = zzabg()
        val eventHeader = zzach()
        eventHeader.zze(options.recognizerOptions)
        // The source type follows the same null check as the descriptor above. For example, a null
        // audioSource gives SOURCE_MIC.
        val sourceType = if (audioSource != null) {
            zzaci.SOURCE_PFD
        } else {
            zzaci.SOURCE_MIC
        }
        eventHeader.zzf(sourceType)
        // All three counters start at 0 and are passed as the same objects to RecognitionFlow and
        // ResultHandler. A value one of them stores can be read by the other.
        val speechStartedTimeMs: AtomicInteger = AtomicInteger(0)
        val speechEndedTimeMs: AtomicInteger = AtomicInteger(0)
        val audioSourceStartTimeMs: AtomicInteger = AtomicInteger(0)
        val isFirstTimeRunningModelCheck = true
        // Starts as true for every new session, because the local check value above is a constant.
        val isFirstTimeRunningModel: AtomicBoolean = AtomicBoolean(isFirstTimeRunningModelCheck)
        // Stays null until one of the flows that share it stores a value.
        val errorCode: AtomicReference<Any?> = AtomicReference<Any?>(null)
        val modelClient = options.modelClient
        // sessionFlow is the only flow passed in. The recognizer's input therefore comes from
        // SessionBody.
        val recognizerFlow = zzbnz.zza(
            modelClient.zzc(),
            zzbj.zzc(),
            sessionFlow,
            modelClient.zzb(),
            callMetadata
        )
        // The flows are nested from the inside out. Nothing is collected until the events.collect
        // call at the innermost level.
        RecognitionFlow(recognizerFlow, null, options, isFirstTimeRunningModel, audioSourcePreparedEvent, recognitionStartTimeMs, speechStartedTimeMs, speechEndedTimeMs, audioSourceStartTimeMs, errorCode).let{ recognitionFlow ->
            ResultFlow(recognitionFlow).let{ resultFlow ->
                ResultHandler(audioSourcePreparedEvent, eventHeader, errorCode, options, recognitionStartTimeMs, audioSourceStartTimeMs, speechStartedTimeMs, speechEndedTimeMs).let { resultHandler ->
                    MergedFlow(resultFlow, resultHandler).let { mergedFlow ->
                        HandledFlow(mergedFlow, ErrorHandler(3)).let { events ->
                            TranscriptCollector(textSink, transcriptBuilder, statusSink, transcriptBuffer, startMillis).let { collector ->
                                events.collect(collector)
                            }
                        }
                    }
                }
            }
        }
        // Reached only after collection of the full chain finishes without throwing.
        return true
    }
}
