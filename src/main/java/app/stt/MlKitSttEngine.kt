package app.stt

import android.os.ParcelFileDescriptor
import android.os.SystemClock
import app.audio.AudioFeeder
import app.audio.ModelLookup
import app.audio.TimedTranscription
import app.audio.triggerDownload
import app.tasks.PiiModelTask
import com.google.mlkit.genai.speechrecognition.SpeechRecognition
import com.google.mlkit.genai.speechrecognition.SpeechRecognizer
import com.google.mlkit.genai.speechrecognition.SpeechRecognizerOptions
import com.google.mlkit.genai.speechrecognition.speechRecognizerOptions
import kotlinx.coroutines.runBlocking
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/** ML Kit GenAI speech: one basic-mode recognizer per locale tag ("hi-IN"), which is the model's name. */
class MlKitSttEngine {
    @JvmField
    val handles = ConcurrentHashMap<String, SpeechRecognizer>()

    @JvmField
    val downloadingLanguages: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    fun sessionFor(model: String): SpeechRecognizer = handles.getOrPut(model) {
        SpeechRecognition.getClient(speechRecognizerOptions {
            locale = Locale.forLanguageTag(model)
            preferredMode = SpeechRecognizerOptions.Mode.MODE_BASIC
        })
    }

    /** The first model that is on the device (status 3), or null. */
    fun pickModel(models: List<String>): String? = models.firstOrNull { runBlocking { ModelLookup(this@MlKitSttEngine, it).run() } == 3 }

    /** Starts a download of each model that can be downloaded (status 1) and isn't downloading. */
    fun prepareModels(models: List<String>) {
        for (model in models) {
            if (runBlocking { ModelLookup(this@MlKitSttEngine, model).run() } == 1 && downloadingLanguages.add(model)) {
                Thread(PiiModelTask(13, model, this), "audioturn-mlkit-download").start()
            }
        }
    }

    suspend fun downloadModel(model: String) = sessionFor(model).triggerDownload()

    /** Streams 16 kHz mono PCM through the model in real time; the value is null on an error or timeout. */
    fun recognize(pcm: ByteArray, model: String, timeoutMs: Long): Transcript {
        val start = SystemClock.elapsedRealtime()
        val pipe = ParcelFileDescriptor.createPipe()
        val trace = StringBuffer()
        val partial = Ref.ObjectRef<String>().apply { element = "" }
        val error = Ref.ObjectRef<String>()
        val text = StringBuilder()
        val feeder = Thread(AudioFeeder(pipe[1], this, pcm, trace, start, 1), "audioturn-mlkit-feed")
        val ok = runBlocking { TimedTranscription(timeoutMs, feeder, sessionFor(model), pipe[0], partial, text, error, trace, start).run() }
        runCatching { pipe[0].close() }
        val value = text.toString().trim().ifEmpty { partial.element.trim() }
        return Transcript(if (ok && error.element == null) value else null, error.element, trace.toString().trim())
    }

    class Transcript(@JvmField val value: String?, @JvmField val error: String?, @JvmField val trace: String)

    companion object {
        /** The locales tried for a language: its Indian variant, and US English for English. */
        @JvmStatic
        fun languageCandidates(language: String): List<String> =
            if (language.contains('-')) listOf(language) else listOfNotNull("$language-IN", if (language == "en") "en-US" else null)
    }
}
