/*
 * Returns applyZallaroSetupPrinterName's result for the given setup profile.
 */
package com.zallaro.printservice

internal suspend fun MainActivity.zallaroSetupName(setupProfile: XprinterPrinterProfile): XprinterUdpClient.NetworkConfigResult? = applyZallaroSetupPrinterName(setupProfile)
