/*
 * Wraps Android system services for small device tasks: vibration, showing and hiding the soft
 * keyboard, a short beep, fingerprint hardware and accessibility checks, and a text summary of
 * device and app versions. The methods keep no state. Each one looks up the service it needs from
 * the given context, so they can be called in any order.
 */
package com.renneza.ilockersecurenotes.utils

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.renneza.ilockersecurenotes.services.AppMonitorService

object DeviceUtils {

    @Suppress("MissingPermission", "DEPRECATION")
    fun vibrate(context: Context) {
        val v = (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // A one-shot 50 ms vibration through the older API that takes only a duration.
        v.vibrate(50)
    }

    fun hideSoftKeyboard(activity: Activity) {
        // Without a focused view there is no window token to hide from, so nothing is done.
        val view = activity.currentFocus ?: return
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun isFingerprintSupport(context: Context): Boolean {
        // Below API 23 the check is skipped and false is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) FingerprintManagerCompat.from(context).isHardwareDetected else false
    }

    fun hideSoftKeyboard(context: Context, view: View) {
        val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun forceShowSoftKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput toggles, so when the keyboard is already shown this call can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT)
    }

    fun getSystemInfo(context: Context): String {
        var systemInfo = ""
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val version = pInfo.versionName
            val verCode = pInfo.versionCode
            // Each line ends with a semicolon and a newline taken from the raw string, except the
            // last.
            systemInfo += """Device: ${getDeviceName()};
"""
            systemInfo += """Android version: ${Build.VERSION.RELEASE};
"""
            systemInfo += """Product: ${getApplicationName(context)};
"""
            systemInfo += """App version: $version ($verCode);"""
        } catch (e: PackageManager.NameNotFoundException) {
            // Without package info the version line is left out, and Product ends the text.
            systemInfo += """Device: ${getDeviceName()};
"""
            systemInfo += """Android version: ${Build.VERSION.RELEASE};
"""
            systemInfo += """Product: ${getApplicationName(context)};"""
        }

        return systemInfo
    }

    fun playBeepSound() {
        ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME).apply {
            // The release delay equals the tone length, 150 ms.
            startTone(ToneGenerator.TONE_PROP_BEEP2, 150)
            // Released once the tone is over, so no native audio track is left behind.
            Handler(Looper.getMainLooper()).postDelayed({ release() }, 150)
        }
    }

    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val accessibilityService = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        // FEEDBACK_ALL_MASK lists enabled services of every feedback type; only this app's own
        // AppMonitorService counts as a match.
        for (enabledService in accessibilityService.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            val enabledServiceInfo = enabledService.resolveInfo.serviceInfo
            if (enabledServiceInfo.packageName.equals(context.packageName) && enabledServiceInfo.name.equals(AppMonitorService::class.java.name))
                return true
        }

        return false
    }

    fun hasQ(): Boolean {
        // Q is API 29.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    private fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // labelRes 0 means the label is a plain string rather than a resource.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
    }

    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // For manufacturer abc and model abc X1 the result is Abc X1; for model Z2 it is Abc Z2.
        return if (model.startsWith(manufacturer))
            capitalize(model)
        else
            capitalize(manufacturer) + " " + model
    }

    private fun capitalize(s: String?): String {
        // Null or empty input gives an empty string.
        if (s == null || s.isEmpty())
            return ""

        val first = s[0]

        return if (Character.isUpperCase(first))
            s
        else
            Character.toUpperCase(first) + s.substring(1)
    }
}
