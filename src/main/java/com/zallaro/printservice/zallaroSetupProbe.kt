/*
 * Probes the printer through PrinterRecoveryCoordinator with a 4-second limit.
 */
package com.zallaro.printservice

internal suspend fun MainActivity.zallaroSetupProbe(): PrinterRecoveryCoordinator.Result? = PrinterRecoveryCoordinator.probe(this, timeoutMs = 4000)
