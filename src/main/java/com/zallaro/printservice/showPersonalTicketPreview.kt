/*
 * Renders a landscape gift ticket preview off the main thread. If the ticket still matches
 * previewKey, the bitmap and key are cached on the activity, shown inline and opened in a dialog.
 */
package com.zallaro.printservice

import android.view.View
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showPersonalTicketPreview(
    activity: MainActivity,
    previewKey: String,
    message: String,
    options: PersonalGiftTicketRenderer.RenderOptions
) {
    try {
        val bitmap = withContext(Dispatchers.Default) {
            PersonalGiftTicketRenderer.renderLandscapePreview(message, options)
        }
        // The ticket changed while rendering; this preview is stale.
        if (previewKey != activity.buildPersonalTicketPreviewKey()) return
        activity.personalTicketPreviewBitmap = bitmap
        activity.personalTicketPreviewKey = previewKey
        activity.binding.ivPersonalTicketPreview.setImageBitmap(bitmap)
        activity.binding.tvPersonalTicketPreviewHint.visibility = View.GONE
        activity.showPersonalTicketPreviewDialog(bitmap)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        // Any other error becomes a long toast, with fallback text when the exception has no
        // message.
        Toast.makeText(activity, error.message ?: "Anteprima non riuscita", Toast.LENGTH_LONG).show()
    }
}
