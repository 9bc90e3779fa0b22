/*
 * Turns either a bitmap or plain text into a TSPL byte job for the label printer. Each job starts
 * with a SIZE/GAP/CLS header built from the label size, which is read from the preferences on
 * every call, so a settings change applies to the next job. The bitmap path scales the image into
 * label dots and packs it one bit per dot. The text path places TEXT and BARCODE commands down the
 * label from the top margin. The companion writes defaults back for size preferences that cannot
 * be read.
 */
package com.zallaro.printservice

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.preference.PreferenceManager

/**
 * Builds TSPL jobs (203 dpi, 8 dots/mm) for the label size kept in the preferences
 * custom_width_mm, custom_height_mm and custom_gap_mm (100 x 150 mm, gap 3 mm by default).
 */
class EscPosFormatter(private val context: Context) {

    /**
     * All three values are in millimetres. The width and height are positive, and the gap may be
     * 0.
     */
    private data class LabelSize(val widthMm: Int, val heightMm: Int, val gapMm: Int)

    /**
     * The page is scaled to fit the label, keeping its proportions, and centred on it. In TSPL a
     * 1 bit stays white and a 0 bit prints black.
     */
    fun formatBitmapTSPL(bitmap: Bitmap, copies: Int = 1): ByteArray {
        val size = labelSize()
        val labelWidth = size.widthMm * DOTS_PER_MM
        val labelHeight = size.heightMm * DOTS_PER_MM
        /**
         * Takes the smaller ratio so both sides fit. With the default label of 800 x 1200 dots, a
         * 1600 x 2000 bitmap gives min(0.5, 0.6) = 0.5, so it becomes 800 x 1000 and is placed 100
         * dots from the top.
         */
        val scale = minOf(labelWidth.toFloat() / bitmap.width, labelHeight.toFloat() / bitmap.height)
        /**
         * The clamp keeps at least one dot for a tiny source and keeps float rounding from
         * exceeding the label.
         */
        val width = (bitmap.width * scale).toInt().coerceIn(1, labelWidth)
        val height = (bitmap.height * scale).toInt().coerceIn(1, labelHeight)
        /**
         * Rows are padded to whole bytes: a width of 801 dots needs 101 bytes per row.
         */
        val widthBytes = (width + 7) / 8
        /**
         * The buffer starts all white (1 bits). The loop below only clears bits for dark pixels.
         */
        val data = ByteArray(widthBytes * height) { 0xFF.toByte() }
        val row = IntArray(bitmap.width)
        for (y in 0 until height) {
            // Nearest-neighbour sampling: output row y reads source row y * sourceHeight / height.
            // The Long arithmetic keeps the product from overflowing Int.
            bitmap.getPixels(row, 0, bitmap.width, 0, (y.toLong() * bitmap.height / height).toInt(), bitmap.width, 1)
            for (x in 0 until width) {
                if (isDark(row[(x.toLong() * bitmap.width / width).toInt()])) {
                    val index = y * widthBytes + x / 8
                    // Bit 7 is the leftmost dot of each byte. For x = 10 the byte is 1 and the
                    // mask 0x80 ushr 2 = 0x20 is cleared.
                    data[index] = (data[index].toInt() and (0x80 ushr (x % 8)).inv()).toByte()
                }
            }
        }
        /**
         * The raw bitmap bytes go right after the trailing comma of BITMAP
         * x,y,widthBytes,height,mode. The PRINT line then starts with CRLF to end the binary
         * block.
         */
        val header = header(size) +
            "BITMAP ${(labelWidth - width) / 2},${(labelHeight - height) / 2},$widthBytes,$height,0,"
        return header.toByteArray(Charsets.US_ASCII) + data +
            "\r\nPRINT ${copies.coerceAtLeast(1)}\r\n".toByteArray(Charsets.US_ASCII)
    }

    /** A text label: the wrapped text, then the optional Code 128 barcode and subtitle. */
    fun formatLabel4x6TSPL(text: String, barcode: String?, subtitle: String?, copies: Int): ByteArray {
        val size = labelSize()
        // The margin of 24 dots on each side leaves 752 usable dots on the default 800-dot width.
        val usableWidth = size.widthMm * DOTS_PER_MM - 2 * MARGIN_DOTS
        val job = StringBuilder(header(size))
        var y = MARGIN_DOTS
        // 752 / 48 gives 15 characters per line. Each line moves y down by 72 dots.
        wrap(text, usableWidth / 48).forEach { line ->
            job.append("TEXT $MARGIN_DOTS,$y,\"4\",0,2,2,\"${escape(line)}\"\r\n")
            y += 72
        }
        if (!barcode.isNullOrBlank()) {
            // The barcode starts 16 dots below the last text line. Afterwards y moves past the
            // 120-dot bars plus another 64 dots.
            job.append("BARCODE $MARGIN_DOTS,${y + 16},\"128\",$BARCODE_HEIGHT_DOTS,1,0,2,4,\"${escape(barcode)}\"\r\n")
            y += BARCODE_HEIGHT_DOTS + 64
        }
        if (!subtitle.isNullOrBlank()) {
            // The subtitle gets 752 / 32 = 23 characters per line and 56 dots per line.
            wrap(subtitle, usableWidth / 32).forEach { line ->
                job.append("TEXT $MARGIN_DOTS,$y,\"3\",0,2,2,\"${escape(line)}\"\r\n")
                y += 56
            }
        }
        job.append("PRINT ${copies.coerceAtLeast(1)}\r\n")
        // The whole text job is encoded as UTF-8, so a non-ASCII character goes out as more than
        // one byte.
        return job.toString().toByteArray(Charsets.UTF_8)
    }

    private fun labelSize(): LabelSize {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return LabelSize(
            readSize(prefs, PREF_WIDTH_MM) ?: DEFAULT_WIDTH_MM,
            readSize(prefs, PREF_HEIGHT_MM) ?: DEFAULT_HEIGHT_MM,
            readSize(prefs, PREF_GAP_MM) ?: DEFAULT_GAP_MM
        )
    }

    private fun header(size: LabelSize): String =
        "SIZE ${size.widthMm} mm,${size.heightMm} mm\r\nGAP ${size.gapMm} mm,0 mm\r\nCLS\r\n"

    private fun isDark(pixel: Int): Boolean {
        // A pixel that is more than half transparent counts as white, whatever its colour.
        if ((pixel ushr 24) and 0xFF < 128) return false
        // Weighted luminance with 299/587/114. Pure red gives 255 * 299 / 1000 = 76, which is
        // below 128, so it prints black.
        val luminance = (((pixel shr 16) and 0xFF) * 299 + ((pixel shr 8) and 0xFF) * 587 + (pixel and 0xFF) * 114) / 1000
        return luminance < 128
    }

    /**
     * Splits at a fixed character count, not at word boundaries. Empty lines stay in the list so
     * they still take vertical space.
     */
    private fun wrap(text: String, maxChars: Int): List<String> =
        text.lines().flatMap { line -> if (line.isEmpty()) listOf("") else line.chunked(maxChars.coerceAtLeast(1)) }

    /**
     * Replaces each double quote with TSPL's \["] sequence, so a quote in the content cannot end
     * the quoted string.
     */
    private fun escape(value: String): String = value.replace("\"", "\\[\"]")

    companion object {
        private const val DOTS_PER_MM = 8
        private const val MARGIN_DOTS = 3 * DOTS_PER_MM
        private const val BARCODE_HEIGHT_DOTS = 120
        private const val PREF_WIDTH_MM = "custom_width_mm"
        private const val PREF_HEIGHT_MM = "custom_height_mm"
        private const val PREF_GAP_MM = "custom_gap_mm"
        private const val DEFAULT_WIDTH_MM = 100
        private const val DEFAULT_HEIGHT_MM = 150
        private const val DEFAULT_GAP_MM = 3

        /** Millimetres, or null when missing, unreadable or out of range (the gap may be 0). */
        private fun readSize(prefs: SharedPreferences, key: String): Int? =
            runCatching { prefs.getString(key, null) }.getOrNull()?.toIntOrNull()
                ?.takeIf { it > 0 || (key == PREF_GAP_MM && it == 0) }

        /** Puts the default back where a label size preference is missing or unreadable. */
        fun repairDefaultLabelPreferences(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            // Only keys whose current value fails readSize are written. Values are stored as
            // strings because readSize reads them with getString.
            mapOf(PREF_WIDTH_MM to DEFAULT_WIDTH_MM, PREF_HEIGHT_MM to DEFAULT_HEIGHT_MM, PREF_GAP_MM to DEFAULT_GAP_MM)
                .forEach { (key, default) ->
                    if (readSize(prefs, key) == null) editor.putString(key, default.toString())
                }
            // Writes every repaired key in one asynchronous commit. If every value is valid, the
            // editor holds no changes.
            editor.apply()
        }
    }
}
