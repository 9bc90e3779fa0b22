package com.zallaro.printservice

/**
 * Warns that TCP got no answer and logs the MAC and IP the UDP fallback will use.
 */
internal fun PrinterSetupActivity.networkTcpFallbackNotice(udpProfile: XprinterPrinterProfile) {
    toast("TCP non risponde, provo recupero UDP")
    appendLog("TCP netConfig fallito; fallback UDP con MAC=${udpProfile.macAddress} IP=${udpProfile.ipAddress}")
}
