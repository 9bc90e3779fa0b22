/*
 * Appends each printer it receives to the caller's list, keeping order and duplicates.
 */
package com.zallaro.printservice

internal class WifiScanPrinterCollector(
    private val foundPrinters: MutableList<NetworkPrinter>
) : (NetworkPrinter) -> Unit {
    override fun invoke(printer: NetworkPrinter) {
        foundPrinters.add(printer)
    }
}
