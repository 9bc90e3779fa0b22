package com.zallaro.printservice

import android.content.Context
import androidx.preference.PreferenceManager
import java.util.Locale
import java.util.UUID

/**
 * The device code: made once, kept in the default preferences under "device_code", and used as
 * the tablet's key by the backend and the print queue.
 */
object DeviceIdentity {
    private const val PREF_DEVICE_CODE = "device_code"

    fun getStableDeviceId(context: Context): String = ensureStableDeviceId(context)

    /**
     * Synchronized so concurrent first calls in this process get one shared code.
     */
    @Synchronized
    fun ensureStableDeviceId(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A blank stored code counts as missing and is replaced.
        prefs.getString(PREF_DEVICE_CODE, null)?.takeIf { it.isNotBlank() }?.let { return it }
        // 12 uppercase hex characters (48 bits) taken from a random UUID.
        val deviceCode = UUID.randomUUID().toString().replace("-", "").take(12).uppercase(Locale.US)
        prefs.edit().putString(PREF_DEVICE_CODE, deviceCode).apply()
        return deviceCode
    }
}
