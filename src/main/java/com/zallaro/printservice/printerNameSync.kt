/*
 * Asks DevicePrinterStatusClient to sync status, tagged with a printer-name-config reason.
 */
package com.zallaro.printservice

internal suspend fun MainActivity.printerNameSync() {
    DevicePrinterStatusClient.sync(this, reason = "home_printer_name_config")
}
