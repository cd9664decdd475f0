/*
 * Drives SpeechService.recognize on a worker thread while the test thread runs the main looper and
 * fires the shadow recognizer's callbacks. It checks that a partial hypothesis followed by a
 * no-match error comes back as the result text, with zero confidence and no error, and that the
 * recognizer was asked for the given language.
 */
package app.audio

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The on-device Android recognizer fed from a pipe. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RecognizerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun androidRecognizerFallsBackToThePartialOnNoMatch() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        val service = SpeechService(context)
        service.installedLanguages = setOf("hi-IN")
        // The pick matches the installed "hi-IN" regardless of case and returns the candidate as
        // it was given.
        assertEquals("HI-in", service.pickInstalledLanguage(listOf("en-IN", "HI-in")))
        var result: RecognitionResult? = null
        // recognize blocks until it has an answer or the 10 000 ms limit passes. It runs off the
        // test thread, which must stay free to idle the main looper.
        val worker = Thread { result = service.recognize(ByteArray(6400), "hi-IN", 10_000) }
        worker.start()
        var poked = false
        while (worker.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            // The callbacks are fired once, on the first pass after a recognizer exists.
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
}
