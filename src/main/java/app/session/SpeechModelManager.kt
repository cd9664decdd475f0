package app.session

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.util.Log

import com.google.mlkit.genai.speechrecognition.SpeechRecognition
import com.google.mlkit.genai.speechrecognition.SpeechRecognizer
import com.google.mlkit.genai.speechrecognition.SpeechRecognizerOptions

import java.io.Closeable

class SpeechModelManager(
    val config: SpeechRecognizerOptions,
    val context: Context,
) : Closeable {

    val modelClient: SpeechRecognizer = SpeechRecognition.getClient(config)
    var downloadAction: suspend () -> Unit = {}

    // Recognition needs a recent enough build of the Google speech services package.
    val sbgVersionOk: Boolean = Build.VERSION.SDK_INT > 29 && try {
        val packageInfo: PackageInfo? = context.packageManager.getPackageInfo("com.google.android.tts", 0)
        if (packageInfo != null) {
            (if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode else packageInfo.versionCode.toLong()) >= 210592173L
        } else {
            false
        }
    } catch (e: Exception) {
        Log.e("SpeechRecognizer", "Failed to check SBG version code", e)
        false
    }

    // 0: unavailable, 1: downloadable, 2: downloading, 3: downloaded
    suspend fun modelStatus(): Int =
        if (!sbgVersionOk) {
            0b0
        } else {
            modelClient.checkStatus()
        }

    /**
     * This is a no-op when the version check failed.
     */
    suspend fun download() {
        if (sbgVersionOk) {
            downloadAction()
        }
    }

    override fun close() {
        modelClient.close()
    }

}
