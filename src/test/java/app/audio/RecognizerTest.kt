package app.audio

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.os.ParcelFileDescriptor
import com.google.mlkit.genai.speechrecognition.SpeechRecognition
import com.google.mlkit.genai.speechrecognition.speechRecognizerOptions
import kotlinx.coroutines.runBlocking
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The on-device Android recognizer fed from a pipe, and ML Kit's branch when Speech Services is missing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RecognizerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun androidRecognizerFallsBackToThePartialOnNoMatch() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        val service = SpeechService(context)
        service.installedLanguages = setOf("hi-IN")
        assertEquals("HI-in", service.pickInstalledLanguage(listOf("en-IN", "HI-in")))
        var result: RecognitionResult? = null
        val worker = Thread { result = service.recognize(ByteArray(6400), "hi-IN", 10_000) }
        worker.start()
        var poked = false
        while (worker.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            if (!poked && recognizer != null) {
                poked = true
                val partial = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("mera number")) }
                shadowOf(recognizer).triggerOnPartialResults(partial)
                shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
            }
            Thread.sleep(20)
        }
        assertEquals("mera number", result!!.text)
        assertEquals(0f, result!!.confidence)
        assertNull(result!!.error)
        assertEquals("hi-IN", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
    }

    @Test
    fun mlKitWithoutSpeechServicesEndsInAnError() = runBlocking {
        val session = SpeechRecognition.getClient(speechRecognizerOptions { locale = Locale.forLanguageTag("hi-IN") })
        val pipe = ParcelFileDescriptor.createPipe()
        val partial = Ref.ObjectRef<String>().apply { element = "" }
        val error = Ref.ObjectRef<String>()
        val text = StringBuilder()
        val trace = StringBuffer()
        assertTrue(TimedTranscription(5_000, Thread {}, session, pipe[0], partial, text, error, trace, 0L).run())
        assertEquals("code 8: speech services not available", error.element)
        assertEquals("", text.toString())
        assertTrue(trace.startsWith("error@"))
        pipe.forEach { it.close() }
    }
}
