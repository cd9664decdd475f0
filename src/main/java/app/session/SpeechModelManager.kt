package app.session

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.util.Log

import app.compat.PackageInfoVersions
import app.models.containsModel
import app.options.ModelOptions
import app.runtime.ComponentRegistry
import app.runtime.Timer

import com.google.android.gms.internal.mlkit_genai_speech.zzacb
import com.google.android.gms.internal.mlkit_genai_speech.zzace
import com.google.android.gms.internal.mlkit_genai_speech.zzacl
import com.google.android.gms.internal.mlkit_genai_speech.zzacm
import com.google.android.gms.internal.mlkit_genai_speech.zzaco
import com.google.android.gms.internal.mlkit_genai_speech.zzaeb
import com.google.android.gms.internal.mlkit_genai_speech.zzaec
import com.google.android.gms.internal.mlkit_genai_speech.zzagg
import com.google.android.gms.internal.mlkit_genai_speech.zzakm
import com.google.android.gms.internal.mlkit_genai_speech.zzao
import com.google.android.gms.internal.mlkit_genai_speech.zzap
import com.google.android.gms.internal.mlkit_genai_speech.zzar
import com.google.android.gms.internal.mlkit_genai_speech.zzatz
import com.google.android.gms.internal.mlkit_genai_speech.zzaxd
import com.google.android.gms.internal.mlkit_genai_speech.zzaxq
import com.google.android.gms.internal.mlkit_genai_speech.zzbl
import com.google.android.gms.internal.mlkit_genai_speech.zzca
import com.google.android.gms.internal.mlkit_genai_speech.zzcc
import com.google.android.gms.internal.mlkit_genai_speech.zzcf
import com.google.android.gms.internal.mlkit_genai_speech.zzch
import com.google.android.gms.internal.mlkit_genai_speech.zzhh
import com.google.android.gms.internal.mlkit_genai_speech.zzhk
import com.google.android.gms.internal.mlkit_genai_speech.zzt
import com.google.android.gms.internal.mlkit_genai_speech.zzv
import com.google.android.gms.internal.mlkit_genai_speech.zzxb
import com.google.android.gms.internal.mlkit_genai_speech.zzxq
import com.google.android.gms.internal.mlkit_genai_speech.zzxr

import java.io.Closeable

/**
 * Wraps one recognizer setup. Construction builds the recognizer options and logs a create event.
 * modelStatus asks the model client about the configured locale. close releases the client and
 * logs a close event with the same options.
 */
class SpeechModelManager(
    private val config: ModelOptions,
    private val logger: zzaeb,
) : Closeable {

    companion object {
        private val DEFAULT_MODE = zzakm.AMBIENT_CONTINUOUS
    }

    private val appContext: Context = ComponentRegistry.getInstance().getApplicationContext()
    private val timer = Timer()
    private val clientLazy: Lazy<zzaxd> = lazy {
        val config = zzxb()
        val config2 = zzagg()
        config2.zzb(config.zza())
        config2.zza(appContext)
        config2.zzc()
        zzaxd(zzakm.AMBIENT_LATIN_THEN_CN, this@SpeechModelManager.timer, null)
    }

    private val clientLazyValue
        get() = clientLazy.value
    /**
     * Reading clientLazyValue here runs the lazy block during construction, so appContext and
     * timer must be declared above this line; if either were moved below, the block would read it
     * before it is set.
     */
    private val modelClient: zzbl = zzbl(clientLazyValue, zzatz.zza)
    /**
     * Assigned once in init and reused by close, so the create and close log events carry the same
     * options.
     */
    private val recognizerOptions: zzaco
    private var downloadAction: suspend () -> Unit = {}

    // Recognition needs a recent enough build of the Google speech services package.
    private val sbgVersionOk: Boolean = Build.VERSION.SDK_INT > 29 && try {
        // Any exception, such as the package not being installed, reaches the catch and yields
        // false. In that case modelStatus reports 0 and download does nothing.
        val packageInfo: PackageInfo? = appContext.packageManager.getPackageInfo("com.google.android.tts", 0)
        if (packageInfo != null) {
            (if (Build.VERSION.SDK_INT >= 28) PackageInfoVersions.getLongVersionCode(packageInfo) else packageInfo.versionCode.toLong()) >= 210592173L
        } else {
            false
        }
    } catch (e: Exception) {
        Log.e("SpeechRecognizer", "Failed to check SBG version code", e)
        false
    }

    init {
        val optionsBuilder = zzacl()
        optionsBuilder.zzc(zzhk.zzk(config.locale.toLanguageTag()))
        val modeBuilder = zzhh()
        // Modes map in list order: 0 to basic, 1 to advanced, and null or any other value to
        // unknown. For example, modes [0, 5] give basic then unknown.
        for (it in config.modes) {
            if (it != null && it == 0) {
                modeBuilder.zze(zzacm.MODE_BASIC)
            } else if (it != null && it == 1) {
                modeBuilder.zze(zzacm.MODE_ADVANCED)
            } else {
                modeBuilder.zze(zzacm.MODE_UNKNOWN)
            }
        }
        optionsBuilder.zzd(modeBuilder.zzg())
        recognizerOptions = optionsBuilder.zze()

        val configBuilder = zzxr()
        val builderB = zzace()
        builderB.zza(recognizerOptions)
        configBuilder.zzd(builderB.zzb())
        // Logged once per instance at construction and paired with the close event that close
        // logs.
        logger.zzc(zzaec.zzg(configBuilder, 1), zzxq.SPEECH_RECOGNITION_CREATE)
    }

    // 0: unavailable, 1: downloadable, 2: downloading, 3: downloaded
    suspend fun modelStatus(): Int =
        if (!sbgVersionOk) {
            0b0
        } else {
            val request: zzca = zzcc.zza()
            request.zzc(buildClientInfo())
            request.zzb(DEFAULT_MODE)
            // The advanced block is added only when mode 1 is requested. The same check decides
            // which field modelName reads, so the request and the name matching stay consistent.
            if (config.modes.contains(1)) {
                val advancedOptions: zzt = zzv.zza()
                advancedOptions.zza(0)
                request.zza(advancedOptions.zzn())
            }
            // The three lists in the response are each turned into names through modelName before
            // the locale is matched against them.
            val response: zzch = modelClient.zza(request.zzn(), zzaxq())
            val downloadedModels = response.zze().map { modelName(it) }
            val downloadableModels = response.zzd().map { modelName(it) }
            val downloadingModels = response.zzf().map { modelName(it) }

            val locale = config.locale.toLanguageTag()
            val advanced = config.modes.contains(1)

            // The lists are checked in this order: downloading, then downloadable, then
            // downloaded. A locale found in both the downloading and downloaded lists therefore
            // reports 2, and one found in no list reports 0.
            if (downloadingModels.containsModel(locale, advanced)) {
                0b10
            } else if (downloadableModels.containsModel(locale, advanced)) {
                0b1
            } else if (downloadedModels.containsModel(locale, advanced)) {
                0b11
            } else {
                0b0
            }
        }

    /**
     * Runs downloadAction only when the version check passed; otherwise it returns at once.
     */
    suspend fun download() {
        if (sbgVersionOk) {
            downloadAction()
        }
    }

    override fun close() {
        // The client is released before the close event is logged. The lazy value already exists
        // here because construction created it.
        clientLazyValue.zzd()
        val configBuilder = zzxr()
        val builderB = zzacb()
        builderB.zza(recognizerOptions)
        configBuilder.zzc(builderB.zzb())
        logger.zzc(zzaec.zzf(configBuilder), zzxq.SPEECH_RECOGNITION_CLOSE)
    }

    /**
     * Builds the caller identity from the app's package name; modelStatus sends it with each
     * request.
     */
    fun buildClientInfo(): zzar {
        val builder: zzao = zzar.zza()
        builder.zzb(appContext.packageName)
        builder.zza(zzap.MLKIT_SDK)
        return builder.zzn()
    }

    /**
     * With mode 1 the name is read from one field chain and converted to a string; otherwise it
     * comes from a different field. The same model can therefore produce different names depending
     * on the configured modes.
     */
    fun modelName(model: zzcf): String {
        return if (config.modes.contains(1)) {
            model.zza().zza().toString()
        } else {
            model.zzc().zzd()
        }
    }

}
