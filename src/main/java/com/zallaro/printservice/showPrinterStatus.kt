/*
 * Updates the status pill from a recovery result. It refreshes the summary if the profile changed,
 * then sets the text, colours and background from connected.
 */
package com.zallaro.printservice

import android.graphics.Color

internal fun showPrinterStatus(
    activity: MainActivity,
    result: PrinterRecoveryCoordinator.Result,
    connected: Boolean
) {
    if (result.profileUpdated) {
        activity.updatePrinterSummary()
    }

    activity.binding.statusConnection.text = when {
        // Checked first because recovery only matters when connected; a recovery without a
        // connection still reads as unreachable.
        connected && result.recoveredAutomatically -> "Ricollegata"
        connected -> "Connessa"
        else -> "Non raggiungibile"
    }
    activity.binding.statusConnection.setTextColor(
        if (connected) Color.parseColor("#1D1D1F") else Color.parseColor("#EEFFFFFF")
    )
    activity.binding.statusConnectionIcon.setBackgroundColor(
        if (connected) 0xFF30D158.toInt() else 0xFFFF453A.toInt()
    )
    activity.binding.pillStatus.setBackgroundResource(
        if (connected) R.drawable.pill_white else R.drawable.pill_disconnected
    )
}
