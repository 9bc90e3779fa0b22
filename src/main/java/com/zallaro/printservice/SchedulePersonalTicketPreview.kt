/*
 * Waits delayMs, then renders the preview; cancelling the coroutine during the delay skips
 * rendering.
 */
package com.zallaro.printservice

import kotlinx.coroutines.delay

internal suspend fun MainActivity.schedulePersonalTicketPreview(delayMs: Long) {
    delay(delayMs)
    renderPersonalTicketPreview()
}
