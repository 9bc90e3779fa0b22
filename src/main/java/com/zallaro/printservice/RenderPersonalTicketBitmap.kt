/*
 * Renders the personal ticket message as a landscape preview bitmap through
 * PersonalGiftTicketRenderer.
 */
package com.zallaro.printservice

import android.graphics.Bitmap

internal fun renderPersonalTicketBitmap(message: String, options: PersonalGiftTicketRenderer.RenderOptions): Bitmap {
    return PersonalGiftTicketRenderer.renderLandscapePreview(message, options)
}
