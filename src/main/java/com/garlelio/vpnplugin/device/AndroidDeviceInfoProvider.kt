/*
 * Builds device identity from the platform's ANDROID_ID setting and a readable name from the
 * manufacturer and model.
 */
package com.garlelio.vpnplugin.device

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

object AndroidDeviceInfoProvider {
    @SuppressLint("HardwareIds")
    fun get(context: Context): AndroidDeviceInfo {
        val androidId = Settings.Secure.getString(
            context.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.trim().orEmpty()
        // A null, empty or whitespace-only ID ends up empty here, and require then throws
        // IllegalArgumentException.
        require(androidId.isNotEmpty()) { "ANDROID_ID不可用" }
        return AndroidDeviceInfo(
            deviceId = androidId,
            deviceName = formatDeviceName(Build.MANUFACTURER, Build.MODEL)
        )
    }

    /**
     * Trims both inputs and treats null as empty. A missing part falls back to the other part, and
     * if both are missing the result is "Android".
     */
    internal fun formatDeviceName(manufacturer: String?, model: String?): String {
        val normalizedManufacturer = manufacturer.orEmpty().trim()
        val normalizedModel = model.orEmpty().trim()
        return when {
            normalizedModel.isEmpty() && normalizedManufacturer.isEmpty() -> "Android"
            normalizedModel.isEmpty() -> normalizedManufacturer
            normalizedManufacturer.isEmpty() -> normalizedModel
            // This check ignores case. For example, "samsung" with "Samsung SM-X" returns "Samsung
            // SM-X", while "Google" with "Pixel 7" goes to the else branch and returns "Google
            // Pixel 7".
            normalizedModel.startsWith(normalizedManufacturer, ignoreCase = true) -> normalizedModel
            else -> "$normalizedManufacturer $normalizedModel"
        }
    }
}
