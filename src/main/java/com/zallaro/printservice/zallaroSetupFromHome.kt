/*
 * Runs the home-screen Zallaro setup in three bounded stages: config apply-and-verify (24 s),
 * printer naming (10 s), then a reachability probe (6 s). A stage that times out yields null
 * instead of throwing, and later stages still run. The results are shown on the main thread, then
 * passed to a status sync whose reason depends on the config being both sent and verified.
 */
package com.zallaro.printservice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

internal suspend fun MainActivity.zallaroSetupFromHome(setupProfile: XprinterPrinterProfile) {
    val applyResult = withTimeoutOrNull(24_000L) {
        zallaroSetupApply(setupProfile)
    }
    // A timed-out apply (null) counts as neither sent nor verified.
    val sent = applyResult?.sent == true
    val verified = applyResult?.verified == true
    Timber.i(
        "PRINTER_CONFIG_HOME_ZALLARO_SETUP ip=%s port=%s sent=%s verified=%s mismatches=%s",
        setupProfile.ipAddress,
        setupProfile.tcpPort,
        sent,
        verified,
        applyResult?.mismatches.orEmpty().joinToString("|")
    )
    val nameResult = withTimeoutOrNull(10_000L) {
        zallaroSetupName(setupProfile)
    }
    val probe = withTimeoutOrNull(6_000L) {
        zallaroSetupProbe()
    }
    withContext(Dispatchers.Main) {
        zallaroSetupUi(
            nameResult = nameResult,
            setupProfile = setupProfile,
            sent = sent,
            configVerified = verified,
            probe = probe,
            applyResult = applyResult
        )
    }
    DevicePrinterStatusClient.sync(
        this,
        probe = probe,
        reason = if (sent && verified) "home_zallaro_setup_verified" else "home_zallaro_setup_send_failed"
    )
}
