/*
 * Answers Flutter method-channel calls from Dart for one feature group, chosen once at
 * construction by the mode integer. The groups are device capability probes, the
 * full-screen-intent permission, system settings and background-state diagnostics,
 * picture-in-picture, speech recognition, or stopping the foreground service. onMethodCall
 * dispatches first on mode and then on the method name, and unknown names get notImplemented. Most
 * branches wrap platform calls in runCatching and reply with a fallback value instead of an error,
 * so Dart usually receives a boolean, string, map, list or null. State shared with MainActivity,
 * such as the PiP flags, the source rect, mic and speaker state and the speech helper, is read and
 * written directly on the activity. A SharedPreferences timestamp links getNewAppExits to
 * ackAppExits.
 */
package app.beauty

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.speech.SpeechRecognizer

import app.common.ExitInfoMapper
import app.compat.ProcessExitReasons
import app.tasks.PiiModelTask

import com.pravera.flutter_foreground_task.service.ForegroundService

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.webrtc.EglBase
import org.webrtc.HardwareVideoEncoderFactory

import renvevex.com.android.MainActivity

/**
 * mode is fixed for the object's life, so one instance serves one group. The activity supplies the
 * system services, the helper lookups and the PiP and speech state that the handlers use.
 */
class NativeMethodHandler(
    private val activity: MainActivity,
    private val mode: Int,
) : MethodChannel.MethodCallHandler {
    /**
     * Dispatches by mode, not by method name. Any mode value other than the five constants, for
     * example 5 or -1, is routed to handleStopServiceCall, which understands only
     * stopServiceDirect.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
            MODE_CAPS -> handleCapsCall(call, result)
            MODE_FULL_SCREEN_INTENT -> handleFullScreenIntentCall(call, result)
            MODE_SETTINGS -> handleSettingsCall(call, result)
            MODE_PIP -> handlePipCall(call, result)
            MODE_SPEECH -> handleSpeechCall(call, result)
            else -> handleStopServiceCall(call, result)
        }
    }

    /**
     * Capability probes. Two of them reply at once with a number or a nullable boolean; deviceCaps
     * hands the reply off to another thread.
     */
    private fun handleCapsCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "deviceCaps" -> {
                // This branch sends no reply itself. The result object is passed to PiiModelTask
                // along with 5 and the activity, and the task runs on a newly started thread.
                Thread(PiiModelTask(5, activity, result)).start()
            }

            "thermalLevel" -> {
                // Thermal status exists only from API 29 (Q). Older devices, and a service that is
                // not a PowerManager, report -1. Values are capped at 3, so EMERGENCY (5) and
                // SHUTDOWN (6) both report as 3.
                val level = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val pm = activity.getSystemService(Context.POWER_SERVICE)
                    if (pm is PowerManager) {
                        pm.currentThermalStatus.coerceAtMost(3)
                    } else {
                        -1
                    }
                } else {
                    -1
                }
                result.success(level)
            }

            "h264Hw" -> {
                // Looks for H264 among the hardware encoder factory's codecs via
                // reflection; reports null when the probe itself fails.
                val hasH264: Boolean? = try {
                    // The (EglBase.Context, boolean, boolean) constructor is looked up
                    // reflectively and called with a null EGL context and both flags false. If
                    // that signature is absent at runtime, getConstructor throws and the catch
                    // turns the throw into null.
                    val constructor = HardwareVideoEncoderFactory::class.java.getConstructor(
                        EglBase.Context::class.java,
                        Boolean::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType,
                    )
                    val factory = constructor.newInstance(null, false, false)
                    // getSupportedCodecs is invoked reflectively and cast to an array, and each
                    // element's public name field is read. A null element or a non-String name
                    // never matches. The result is true if any codec is named H264 in any letter
                    // case, and false if none is.
                    val codecs = factory.javaClass.getMethod("getSupportedCodecs")
                        .invoke(factory) as Array<*>
                    codecs.any { codec ->
                        codec != null &&
                            (codec.javaClass.getField("name").get(codec) as? String)
                                .equals("H264", ignoreCase = true)
                    }
                } catch (e: Throwable) {
                    // Any Throwable, including reflection errors and a failed cast, yields null,
                    // so Dart can tell an unknown result apart from a definite false.
                    null
                }
                result.success(hasH264)
            }

            else -> {
                // Only deviceCaps, thermalLevel and h264Hw are served in this mode.
                result.notImplemented()
            }
        }
    }

    /**
     * Full-screen-intent permission: a check that leans towards true, and a settings launcher that
     * reports whether the launch was attempted without error.
     */
    private fun handleFullScreenIntentCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "canUseFullScreenIntent" -> {
                result.success(
                    runCatching {
                        // The check exists only from API 34 (UPSIDE_DOWN_CAKE). Older versions
                        // report true, and so does any exception, including a failed
                        // NotificationManager cast.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                                .canUseFullScreenIntent()
                        } else {
                            true
                        }
                    }.getOrDefault(true)
                )
            }

            "openFullScreenIntentSettings" -> {
                result.success(
                    runCatching {
                        // API 34 and later open the dedicated full-screen-intent screen; older
                        // versions open the app's details page. Both intents carry a package: Uri
                        // for this app and NEW_TASK. The reply is false only if building or
                        // starting throws, for example when no activity handles the action.
                        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT")
                        } else {
                            Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        }
                        intent.data = Uri.parse("package:${activity.packageName}")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        true
                    }.getOrDefault(false)
                )
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Settings and diagnostics group. Check methods fall back to permissive defaults on error.
     * Open methods fall back to the app details page and return its boolean. Tier methods return a
     * string naming which screen opened.
     */
    private fun handleSettingsCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getManufacturer" -> {
                // The elvis fallback keeps the reply a non-null string.
                result.success(Build.MANUFACTURER ?: "")
            }

            "openAppDetailsSettings" -> {
                // The reply is whatever boolean the activity's openAppDetails returns.
                result.success(activity.openAppDetails())
            }

            "isAutoRevokeWhitelisted" -> {
                result.success(
                    runCatching {
                        // isAutoRevokeWhitelisted exists from API 30 (R). Below that, and on any
                        // exception, the reply is true.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            activity.packageManager.isAutoRevokeWhitelisted
                        } else {
                            true
                        }
                    }.getOrDefault(true)
                )
            }

            "openAutoStartSettings" -> {
                // openAutoStartSettings returns a tier string, and only "none" maps to false here.
                // Any other tier counts as opened. openAutoStartSettingsTier below passes the same
                // string through unchanged.
                result.success(activity.openAutoStartSettings() != "none")
            }

            "hasAutoStartSettings" -> {
                // True when either activity lookup finds an intent. Nothing is launched; this is a
                // presence check only.
                result.success(
                    activity.findAutoStartIntent() != null ||
                        activity.findOemManagerIntent() != null
                )
            }

            "isIgnoringBatteryOptimizations" -> {
                // A failing service lookup or cast reports true, the same answer as being exempt.
                result.success(runCatching {
                    val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    powerManager.isIgnoringBatteryOptimizations(activity.packageName)
                }.getOrDefault(true))
            }

            "requestIgnoreBatteryOptimizations" -> {
                // Three-step fallback. First comes the per-app request dialog with a package: Uri.
                // If starting it throws, the general battery-optimization list opens. If that also
                // throws, the app details page opens and its boolean becomes the reply.
                result.success(
                    runCatching {
                        val intent = Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:${activity.packageName}")
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        true
                    }.recoverCatching {
                        activity.startActivity(
                            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        true
                    }.getOrElse {
                        activity.openAppDetails()
                    }
                )
            }

            "openBatteryOptimizationSettings" -> {
                // Same chain as above minus the per-app dialog: the list screen first, then app
                // details.
                result.success(
                    runCatching {
                        activity.startActivity(
                            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        true
                    }.getOrElse {
                        activity.openAppDetails()
                    }
                )
            }

            "canDrawOverlays" -> {
                // Any exception reports true, as if overlay permission were granted.
                result.success(
                    runCatching {
                        Settings.canDrawOverlays(activity)
                    }.getOrDefault(true)
                )
            }

            "openOverlaySettings" -> {
                // Per-app overlay permission screen; if that launch throws, app details is opened
                // and its boolean is the reply.
                result.success(
                    runCatching {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:${activity.packageName}")
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        true
                    }.getOrElse {
                        activity.openAppDetails()
                    }
                )
            }

            "isAccessibilityServiceEnabled" -> {
                // serviceId is an optional substring to look for. The secure setting is a
                // colon-separated list of component names. Without an id, any entry containing
                // this package name counts. Matching uses contains, so an id "Foo" matches an
                // entry "com.x/.FooBar".
                val serviceId = call.argument<String>("service")
                result.success(
                    runCatching {
                        val enabledSettings = Settings.Secure.getString(
                            activity.contentResolver,
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                        )
                        // A missing setting means no service is enabled, which gives false. Any
                        // exception also gives false.
                        if (enabledSettings == null) {
                            false
                        } else if (serviceId.isNullOrEmpty()) {
                            enabledSettings
                                .split(":")
                                .any { it.contains(activity.packageName) }
                        } else {
                            enabledSettings
                                .split(":")
                                .any { it.contains(serviceId) }
                        }
                    }.getOrDefault(false)
                )
            }

            "openAccessibilitySettings" -> {
                // Opens the system accessibility list; if that launch throws, app details is
                // opened instead.
                result.success(
                    runCatching {
                        activity.startActivity(
                            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        true
                    }.getOrElse {
                        activity.openAppDetails()
                    }
                )
            }

            "isNotificationListenerEnabled" -> {
                result.success(
                    runCatching {
                        // Uses the same colon-split contains check as the accessibility branch,
                        // but always against this package name, because there is no per-service
                        // argument. A null setting or an exception gives false.
                        val enabledSettings = Settings.Secure.getString(
                            activity.contentResolver,
                            "enabled_notification_listeners"
                        )
                        if (enabledSettings == null) {
                            false
                        } else {
                            enabledSettings
                                .split(":")
                                .any { it.contains(activity.packageName) }
                        }
                    }.getOrDefault(false)
                )
            }

            "openNotificationListenerSettings" -> {
                result.success(
                    runCatching {
                        // The action is given as a literal string. A failed launch falls back to
                        // app details.
                        activity.startActivity(
                            Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        true
                    }.getOrElse {
                        activity.openAppDetails()
                    }
                )
            }

            "canScheduleExactAlarms" -> {
                result.success(
                    runCatching {
                        // canScheduleExactAlarms exists from API 31 (S). Older versions and
                        // exceptions report true.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            (activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                                .canScheduleExactAlarms()
                        } else {
                            true
                        }
                    }.getOrDefault(true)
                )
            }

            "openExactAlarmSettings" -> {
                result.success(
                    runCatching {
                        // On S and later, opens the exact-alarm request screen for this package
                        // and replies true. Below S, or if the launch throws, app details opens
                        // and its boolean is the reply.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            activity.startActivity(
                                Intent(
                                    "android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                                    Uri.parse("package:${activity.packageName}")
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            true
                        } else {
                            activity.openAppDetails()
                        }
                    }.getOrElse {
                        activity.openAppDetails()
                    }
                )
            }

            "openAutoStartSettingsTier" -> {
                // Returns the tier string from the activity as is, unlike openAutoStartSettings,
                // which reduces it to a boolean.
                result.success(activity.openAutoStartSettings())
            }

            "openLockScreenDisplayTier" -> {
                // Reply is "specific_activity" for the MIUI permission editor, "oem_manager" for
                // the activity's OEM manager intent, "app_details", or "none" when even app
                // details fails. Each step runs only if the previous one did not start.
                result.success(
                    run {
                        val toSpecificManagedScreen =
                            Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                                setClassName(
                                    "com.miui.securitycenter",
                                    "com.miui.permcenter.permissions.PermissionsEditorActivity"
                                )
                                putExtra("extra_pkgname", activity.packageName)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                        // The editor is launched only if the package manager resolves it, and a
                        // resolution exception counts as unresolved. Because && short-circuits,
                        // startActivity is never attempted for an intent that does not resolve.
                        if (
                            runCatching {
                                activity.packageManager.resolveActivity(
                                    toSpecificManagedScreen,
                                    PackageManager.MATCH_DEFAULT_ONLY
                                )
                            }.getOrNull() != null && runCatching {
                                activity.startActivity(toSpecificManagedScreen)
                            }.isSuccess
                        ) {
                            "specific_activity"
                        } else {
                            // A null OEM intent, or a start that throws, falls through to app
                            // details.
                            val toOemHome = activity.findOemManagerIntent()
                            if (toOemHome != null && runCatching {
                                    activity.startActivity(toOemHome)
                                }.isSuccess
                            ) {
                                "oem_manager"
                            } else if (activity.openAppDetails()) "app_details" else "none"
                        }
                    }
                )
            }

            "openBackgroundPopupTier" -> {
                // Tries, in order, the Vivo permission detail screen, the MIUI permission editor,
                // the PiP settings page on OPPO, realme or OnePlus, the OEM manager intent, then
                // app details. It returns the same tier strings as openLockScreenDisplayTier.
                result.success(
                    run {
                        val toVivoBgStart = Intent().apply {
                            setClassName(
                                "com.vivo.permissionmanager",
                                "com.vivo.permissionmanager.activity" +
                                    ".SoftPermissionDetailActivity"
                            )
                            putExtra("packagename", activity.packageName)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        if (runCatching {
                                activity.packageManager.resolveActivity(
                                    toVivoBgStart,
                                    PackageManager.MATCH_DEFAULT_ONLY
                                )
                            }.getOrNull() != null && runCatching {
                                activity.startActivity(toVivoBgStart)
                            }.isSuccess
                        ) {
                            "specific_activity"
                        } else {
                            // If the Vivo screen did not start, the MIUI editor is tried with the
                            // same resolve-then-start test.
                            val toXiaomiPerms =
                                Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                                    setClassName(
                                        "com.miui.securitycenter",
                                        "com.miui.permcenter.permissions" +
                                            ".PermissionsEditorActivity"
                                    )
                                    putExtra("extra_pkgname", activity.packageName)
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                            if (
                                runCatching {
                                    activity.packageManager.resolveActivity(
                                        toXiaomiPerms,
                                        PackageManager.MATCH_DEFAULT_ONLY
                                    )
                                }.getOrNull() != null && runCatching {
                                    activity.startActivity(toXiaomiPerms)
                                }.isSuccess
                            ) {
                                // return@run leaves the run block early with this tier and skips
                                // the later steps.
                                return@run "specific_activity"
                            }
                            // The manufacturer is lowercased and matched by substring, so
                            // "OnePlus" becomes "oneplus" and matches. The PiP settings action
                            // needs API 26 (O); on older versions toColorPip is null and this step
                            // is skipped.
                            val manufacturer =
                                Build.MANUFACTURER.orEmpty().lowercase()
                            val toColorPip =
                                if (
                                    (
                                        manufacturer.contains("oppo") ||
                                            manufacturer.contains("realme") ||
                                            manufacturer.contains("oneplus")
                                        ) &&
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ) {
                                    Intent(Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS).apply {
                                        // Uri.fromParts yields package:<this package>, the same
                                        // form as the package: strings used elsewhere.
                                        data = Uri.fromParts("package", activity.packageName, null)
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                } else {
                                    null
                                }
                            if (
                                toColorPip != null &&
                                runCatching {
                                    activity.packageManager.resolveActivity(
                                        toColorPip,
                                        PackageManager.MATCH_DEFAULT_ONLY
                                    )
                                }.getOrNull() != null &&
                                runCatching { activity.startActivity(toColorPip) }.isSuccess
                            ) {
                                return@run "specific_activity"
                            }
                            // Last two steps are the same as in openLockScreenDisplayTier.
                            val toOemHome = activity.findOemManagerIntent()
                            if (toOemHome != null && runCatching {
                                    activity.startActivity(toOemHome)
                                }.isSuccess
                            ) {
                                "oem_manager"
                            } else if (activity.openAppDetails()) "app_details" else "none"
                        }
                    }
                )
            }

            "setProcessState" -> {
                // A missing summary becomes an empty string. Below API 30 (R) the reply is false.
                // The text is encoded with the default charset and cut to 128 bytes, so 200 bytes
                // become the first 128.
                val summary = call.argument<String>("summary").orEmpty()
                result.success(
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        false
                    } else {
                        runCatching {
                            // A null ActivityManager returns false from the lambda without
                            // throwing.
                            val am = activity.getSystemService(ActivityManager::class.java)
                                ?: return@runCatching false
                            val bytes = summary.toByteArray()
                            am.setProcessStateSummary(
                                if (bytes.size > 128) bytes.copyOf(128) else bytes
                            )
                            true
                        }.getOrDefault(false)
                    }
                )
            }

            "getBackgroundState" -> {
                // The reply is an insertion-ordered map that always starts with sdkInt. Values
                // from nullable services may be null, for example backgroundRestricted when
                // ActivityManager is missing.
                val state = linkedMapOf<String, Any?>("sdkInt" to Build.VERSION.SDK_INT)
                // Each probe is guarded; a failing probe leaves its keys out.
                runCatching {
                    (activity.getSystemService(Context.POWER_SERVICE) as PowerManager).let { pm ->
                        state["ignoringBatteryOptimizations"] =
                            pm.isIgnoringBatteryOptimizations(activity.packageName)
                        state["powerSaveMode"] = pm.isPowerSaveMode
                        state["deviceIdle"] = pm.isDeviceIdleMode
                    }
                }
                // backgroundRestricted and standbyBucket need API 28 (P). On older versions both
                // keys are absent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    runCatching {
                        state["backgroundRestricted"] =
                            activity.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted
                    }
                    runCatching {
                        state["standbyBucket"] =
                            activity.getSystemService(UsageStatsManager::class.java)?.appStandbyBucket
                    }
                }
                runCatching {
                    // All of this is one guarded block, so an exception here drops both batteryPct
                    // and charging. charging is read from the sticky ACTION_BATTERY_CHANGED
                    // broadcast, which registerReceiver returns when given a null receiver.
                    val bm = activity.getSystemService(BatteryManager::class.java)
                    state["batteryPct"] =
                        bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                    val intent = activity.registerReceiver(
                        null,
                        IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                    )
                    // A missing intent or extra gives -1, which matches neither status, so
                    // charging is false. A FULL status counts as charging.
                    val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
                    state["charging"] =
                        status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL
                }
                // The map goes back as a plain platform-channel map of strings, ints, booleans and
                // nulls.
                result.success(state)
            }

            "getDeviceProfile" -> {
                // Reads each property key in order through reflection on
                // android.os.SystemProperties.get. It keeps the first value that is non-empty
                // after trimming, formatted as "key=value". A reflection failure counts as empty,
                // and if no key yields a value, romVersion is "".
                val rom = listOf(
                    "ro.mi.os.version.name",
                    "ro.miui.ui.version.name",
                    "ro.build.version.oplusrom",
                    "ro.build.version.opporom",
                    "ro.vivo.os.version",
                    "ro.build.version.emui",
                    "ro.build.version.magic",
                    "ro.build.version.oneui",
                    "ro.tranos.version"
                ).firstNotNullOfOrNull { key ->
                    val value = runCatching {
                        (Class.forName("android.os.SystemProperties")
                            .getMethod("get", String::class.java)
                            .invoke(null, key) as? String)?.trim().orEmpty()
                    }.getOrDefault("")
                    // For example, a trimmed value "14" under the first key gives
                    // "ro.mi.os.version.name=14".
                    if (value.isNotEmpty()) "$key=$value" else null
                }
                // Every value in this map is non-null; missing strings become "".
                result.success(
                    linkedMapOf<String, Any?>(
                        "manufacturer" to (Build.MANUFACTURER ?: ""),
                        "brand" to (Build.BRAND ?: ""),
                        "model" to (Build.MODEL ?: ""),
                        "sdkInt" to Build.VERSION.SDK_INT,
                        "release" to (Build.VERSION.RELEASE ?: ""),
                        "romVersion" to (rom ?: "")
                    )
                )
            }

            "getNewAppExits" -> {
                // Lists exits newer than acked_ts in the app_exit_reporter prefs; if nothing was
                // ever acknowledged the stored default is 0, so all exits are returned. Only
                // entries whose processName equals the package name are kept; they are sorted with
                // ExitInfoTimestampComparator and converted with ExitInfoMapper.toMap.
                result.success(
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        emptyList<Map<String, Any?>>()
                    } else {
                        runCatching {
                            // Below R, with a null ActivityManager, or on any exception, the reply
                            // is an empty list.
                            val am = activity.getSystemService(ActivityManager::class.java)
                                ?: return@runCatching emptyList<Map<String, Any?>>()
                            val prefs = activity.getSharedPreferences(
                                "app_exit_reporter", Context.MODE_PRIVATE
                            )
                            val ackedTs = prefs.getLong("acked_ts", 0L)
                            ProcessExitReasons.getHistoricalProcessExitReasons(am, activity.packageName)
                                .filter {
                                    // The comparison is strictly greater, so an exit whose
                                    // timestamp equals the acknowledged value counts as already
                                    // seen.
                                    it.timestamp > ackedTs &&
                                        it.processName == activity.packageName
                                }
                                .sortedWith(ExitInfoTimestampComparator())
                                .map { ExitInfoMapper.toMap(it) }
                        }.getOrDefault(emptyList<Map<String, Any?>>())
                    }
                )
            }

            "ackAppExits" -> {
                // upToTs may arrive as any Number, Int or Long, and is widened to Long; a missing
                // value means 0. The stored value only moves forward. With 1000 stored, upTo 900
                // leaves 1000 and upTo 1500 stores 1500.
                val upTo = (call.argument<Number>("upToTs"))?.toLong() ?: 0L
                val prefs = activity.getSharedPreferences(
                    "app_exit_reporter", Context.MODE_PRIVATE
                )
                if (
                    upTo > prefs.getLong("acked_ts", 0L)
                ) {
                    // apply writes asynchronously, and true is replied whether or not the value
                    // changed.
                    prefs.edit().putLong("acked_ts", upTo).apply()
                }
                result.success(true)
            }

            "getLastBgHeartbeatMs" -> {
                // pid defaults to this process. The value is read from the prefs file of Flutter's
                // shared_preferences plugin, whose keys carry the "flutter." prefix. A value of 0,
                // a missing key or any exception, such as a value stored with another type, gives
                // null.
                val pid = call.argument<Int>("pid") ?: Process.myPid()
                val heartbeat = runCatching {
                    val prefs = activity.getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_PRIVATE
                    )
                    val v =
                        prefs.getLong("flutter.kill_telemetry_hb_pid_$pid", 0L)
                    if (v > 0L) v else null
                }.getOrNull()
                result.success(heartbeat)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Speech recognition. Both start and stop act on the activity's speechHelper and always reply
     * true, whatever they do.
     */
    private fun handleSpeechCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isAvailable" -> {
                // Checks availability against the activity context, while start checks the
                // helper's context.
                result.success(SpeechRecognizer.isRecognitionAvailable(activity))
            }

            "start" -> {
                // preferOnDevice defaults to true. Nothing happens unless speechHelper exists and
                // is not already listening. The only error raised here, speech_unavailable, goes
                // to the helper's eventSink rather than to this reply.
                val locale = call.argument<String>("locale")
                val preferOffline = call.argument<Boolean>("preferOnDevice") ?: true
                val helper = activity.speechHelper
                if (helper != null) {
                    val context = helper.context
                    if (!helper.isListening) {
                        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                            helper.eventSink?.success(mapOf("error" to "speech_unavailable"))
                        } else {
                            // Any previous recognizer is destroyed before a new one is created and
                            // stored. The helper itself is registered as the recognition listener.
                            helper.recognizer?.destroy()
                            val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
                            helper.recognizer = recognizer
                            recognizer?.setRecognitionListener(helper)
                            // These literal strings match RecognizerIntent's action and extra
                            // keys: free-form model, partial results, calling package, offline
                            // preference and an optional language tag.
                            val intent = Intent("android.speech.action.RECOGNIZE_SPEECH")
                            intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                            intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true)
                            intent.putExtra("calling_package", context.packageName)
                            intent.putExtra("android.speech.extra.PREFER_OFFLINE", preferOffline)
                            // A null or blank locale leaves the language to the recognizer's
                            // default.
                            if (!locale.isNullOrBlank()) {
                                intent.putExtra("android.speech.extra.LANGUAGE", locale)
                            }
                            // isListening is set before startListening, and further start calls
                            // are ignored until stop clears it.
                            helper.isListening = true
                            helper.recognizer?.startListening(intent)
                        }
                    }
                }
                result.success(true)
            }

            "stop" -> {
                // stop acts only while isListening. It clears the flag first and asks the
                // recognizer to stop, but does not destroy it; the next start does that.
                val helper = activity.speechHelper
                if (helper != null && helper.isListening) {
                    helper.isListening = false
                    helper.recognizer?.stopListening()
                }
                result.success(true)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    private fun handleStopServiceCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "stopServiceDirect") {
            // Resets the foreground task plugin's stored state and stops its
            // service from the app's own context.
            val stopped = try {
                // Every write uses commit, which is synchronous, so the stop action is stored and
                // the option prefs are cleared before stopService runs.
                val ctx = activity.applicationContext
                ctx.getSharedPreferences(
                    "com.pravera.flutter_foreground_task.prefs.FOREGROUND_SERVICE_STATUS",
                    Context.MODE_PRIVATE,
                ).edit().putString(
                    "foregroundServiceAction",
                    "com.pravera.flutter_foreground_task.action.api_stop",
                ).commit()
                ctx.getSharedPreferences(
                    "com.pravera.flutter_foreground_task.prefs.FOREGROUND_SERVICE_TYPES",
                    Context.MODE_PRIVATE,
                ).edit().clear().commit()
                ctx.getSharedPreferences(
                    "com.pravera.flutter_foreground_task.prefs.NOTIFICATION_OPTIONS",
                    Context.MODE_PRIVATE,
                ).edit().clear().commit()
                ctx.getSharedPreferences(
                    "com.pravera.flutter_foreground_task.prefs.FOREGROUND_TASK_OPTIONS",
                    Context.MODE_PRIVATE,
                ).edit().clear().commit()
                ctx.getSharedPreferences(
                    "com.pravera.flutter_foreground_task.prefs.FOREGROUND_TASK_OPTIONS",
                    Context.MODE_PRIVATE,
                ).edit().clear().commit()
                ctx.getSharedPreferences(
                    "com.pravera.flutter_foreground_task.prefs.NOTIFICATION_OPTIONS",
                    Context.MODE_PRIVATE,
                ).edit().clear().commit()
                // The reply is stopService's Boolean, true when a running service matched and was
                // stopped. Any exception before that point gives false.
                ctx.stopService(Intent(ctx, ForegroundService::class.java))
            } catch (e: Throwable) {
                false
            }
            result.success(stopped)
            return
        }
        // This mode serves only stopServiceDirect.
        result.notImplemented()
    }


    /**
     * Picture-in-picture group. It stores settings on the activity and, where the platform allows,
     * pushes rebuilt PiP params immediately.
     */
    private fun handlePipCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isSupported" -> {
                // Support is exactly what MainActivity.isOreoOrLater reports.
                result.success(MainActivity.isOreoOrLater())
            }

            "setAutoEnter" -> {
                // A missing argument disables auto-enter. Failures of setPictureInPictureParams
                // are swallowed, and the reply is always true.
                activity.pipAutoEnterEnabled = call.argument<Boolean>("enabled") ?: false
                // Belt-and-suspenders: also update PiP params immediately
                if (MainActivity.isOreoOrLater() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    runCatching {
                        activity.setPictureInPictureParams(MainActivity.buildAutoPipParams(activity))
                    }
                }
                result.success(true)
            }

            "setSourceRect" -> {
                // The hint is kept only when all four edges are present and enclose a non-empty
                // area. For example, (0,0,100,50) is kept, while (10,0,10,50) has zero width and
                // clears the hint to null.
                val left = call.argument<Int>("left")
                val top = call.argument<Int>("top")
                val right = call.argument<Int>("right")
                val bottom = call.argument<Int>("bottom")
                activity.sourceRectHint = if (
                    left != null && top != null && right != null && bottom != null &&
                    right > left && bottom > top
                ) Rect(left, top, right, bottom) else null
                // Uses the same API 31 and later refresh as setAutoEnter, so the new hint takes
                // effect without waiting for the next params update.
                if (MainActivity.isOreoOrLater() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    runCatching {
                        activity.setPictureInPictureParams(MainActivity.buildAutoPipParams(activity))
                    }
                }
                result.success(true)
            }

            "enterPip" -> {
                // Without PiP support, replies false without building any params.
                if (!MainActivity.isOreoOrLater()) {
                    result.success(false)
                    return
                }
                // The aspect ratio defaults to 9:16 when either side is missing. The params also
                // carry the activity's current mic and speaker state. The reply is
                // enterPictureInPictureMode's boolean, or false on exception.
                val ax = call.argument<Int>("aspectRatioX") ?: 9
                val ay = call.argument<Int>("aspectRatioY") ?: 16
                val enterParams = activity.buildPipParams(
                    ax, ay,
                    activity.isMicMuted,
                    activity.isSpeakerOn,
                )
                val accepted = runCatching { activity.enterPictureInPictureMode(enterParams) }
                    .getOrDefault(false)
                result.success(accepted)
            }

            "updateActions" -> {
                // Each missing argument keeps the activity's current value, so sending only
                // micMuted changes just that flag.
                activity.isMicMuted = call.argument<Boolean>("micMuted") ?: activity.isMicMuted
                activity.isSpeakerOn = call.argument<Boolean>("speakerOn") ?: activity.isSpeakerOn
                activity.audioRoute = call.argument<String>("audioRoute") ?: activity.audioRoute

                if (MainActivity.isOreoOrLater()) {
                    // Params are rebuilt with the same 9:16 defaults as enterPip, so a call that
                    // omits the ratio resets it to 9:16. Errors are swallowed and the reply is
                    // true.
                    val ax = call.argument<Int>("aspectRatioX") ?: 9
                    val ay = call.argument<Int>("aspectRatioY") ?: 16
                    val params = activity.buildPipParams(ax, ay, activity.isMicMuted, activity.isSpeakerOn)
                    runCatching { activity.setPictureInPictureParams(params) }
                }
                result.success(true)
            }

            "bringToFront" -> {
                // NEW_TASK, SINGLE_TOP and CLEAR_TOP bring an existing MainActivity forward and
                // clear activities above it instead of stacking a new one. Launch errors are
                // ignored and the reply is always true.
                runCatching {
                    val intent = Intent(activity, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                 Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                 Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    activity.startActivity(intent)
                }
                result.success(true)
            }

            "exitPipIfActive" -> {
                // MainActivity is relaunched with SINGLE_TOP and CLEAR_TOP only while in PiP. The
                // reply says whether PiP was active before the relaunch, not whether the activity
                // actually left PiP.
                val active = MainActivity.isOreoOrLater() && activity.isInPictureInPictureMode
                if (active) {
                    runCatching {
                        val intent = Intent(activity, MainActivity::class.java).apply {
                            addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                        }
                        activity.startActivity(intent)
                    }
                }
                result.success(active)
            }

            "isInPip" -> {
                // Below the support check, the reply is false without reading the activity's PiP
                // state.
                result.success(MainActivity.isOreoOrLater() && activity.isInPictureInPictureMode)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Mode values given to the constructor; each picks one handler in onMethodCall.
     */
    private companion object {
        const val MODE_CAPS = 0
        const val MODE_FULL_SCREEN_INTENT = 1
        const val MODE_SETTINGS = 2
        const val MODE_PIP = 3
        const val MODE_SPEECH = 4
    }
}
