/*
 * Flips the guide between VISIBLE and GONE, so repeated taps alternate showing it.
 */
package com.zallaro.printservice

import android.view.View
import android.widget.TextView

internal class GuideToggleAction(private val guide: TextView) {
    operator fun invoke() {
        guide.visibility = if (guide.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }
}
