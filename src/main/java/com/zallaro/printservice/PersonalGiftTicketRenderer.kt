/*
 * Turns a gift message into a white 800×1200-dot portrait bitmap for a 100×150 mm label at 8 dots
 * per millimetre, with a brand footer under the message. render validates the message and clamps
 * and cleans the options. It then lays out and draws a 1200×800 landscape page and rotates that
 * page to portrait. Layout first picks margins and spacing from the message length, then places
 * the footer upward from the bottom margin, and finally shrinks the message font until the wrapped
 * lines fit above the footer. One Paint is shared by all measuring helpers and each overwrites its
 * text size, so callers set the size they need right before measuring or drawing.
 */
package com.zallaro.printservice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.util.Locale
import kotlin.math.roundToInt

object PersonalGiftTicketRenderer {
    /**
     * Print resolution; sizes given in millimetres are multiplied by this, so 7 mm becomes 56
     * dots.
     */
    private const val DOTS_PER_MM = 8

    private const val LABEL_WIDTH_MM = 100
    private const val LABEL_HEIGHT_MM = 150

    /**
     * The page is drawn sideways: the 150 mm side is the 1200-dot width and the 100 mm side the
     * 800-dot height, and the portrait sizes below swap them back for the final bitmap.
     */
    private const val LANDSCAPE_WIDTH = LABEL_HEIGHT_MM * DOTS_PER_MM
    private const val LANDSCAPE_HEIGHT = LABEL_WIDTH_MM * DOTS_PER_MM

    private const val PORTRAIT_WIDTH = LABEL_WIDTH_MM * DOTS_PER_MM
    private const val PORTRAIT_HEIGHT = LABEL_HEIGHT_MM * DOTS_PER_MM

    const val MESSAGE_MAX_LENGTH = 1000
    const val MESSAGE_READABILITY_WARNING_LENGTH = 750
    const val GIFT_MESSAGE_BASE_FONT = 45
    const val GIFT_MESSAGE_MIN_FONT = 16
    const val BRAND_TEXT_FONT = 22
    const val BRAND_NOTE_FONT = 15
    const val BRAND_TEXT_DEFAULT = "zallaro.ai"

    /**
     * 56 dots; used as both horizontal and vertical margin for messages up to
     * DENSE_LAYOUT_START_LENGTH characters and as the start of the margin interpolation.
     */
    const val PRINT_SAFE_MARGIN_DOTS = DOTS_PER_MM * 7
    private const val FOOTER_LINE_GAP_DOTS = 8
    private const val MESSAGE_FOOTER_GAP_DOTS = DOTS_PER_MM * 4 + 2

    /**
     * Above this length the tighter line spacing is used, and margins and footer gap shrink
     * linearly toward the dense values, reaching them at MESSAGE_MAX_LENGTH.
     */
    private const val DENSE_LAYOUT_START_LENGTH = 500

    /**
     * Matches lowercase letter or digit groups joined by single hyphens, with at least one hyphen,
     * so "da-tavola" matches while "datavola", "Da-Tavola" and "da--tavola" do not.
     */
    private val PARTNER_SLUG_REGEX = Regex("^[a-z0-9]+(?:-[a-z0-9]+)+$")

    /**
     * Spacing and font limits picked from the message length by buildLayoutPolicy; margins and gap
     * are in dots, rounded to whole dots.
     */
    private data class LayoutPolicy(
        val horizontalMargin: Float,
        val verticalMargin: Float,
        val footerGap: Float,
        val minimumMessageFont: Int,
        val emergencyMinimumMessageFont: Int,
        val lineHeightMultiplier: Float
    )

    /**
     * A partner name that is a slug is turned into readable words, for example "da-tavola" becomes
     * "zallaro.ai x Da tavola". A blank name gives the plain default brand.
     */
    fun buildPartnerBrandText(partnerName: String = ""): String {
        // The name is cut to 42 characters before the slug test, so a long slug cut just after a
        // hyphen no longer matches the pattern and is printed as it is.
        val sanitizedPartnerName = normalizePartnerNameForBrand(partnerName, maxLength = 42)

        return if (sanitizedPartnerName.isNotBlank()) {
            "zallaro.ai x $sanitizedPartnerName"
        } else {
            BRAND_TEXT_DEFAULT
        }
    }
    private const val DENSE_VERTICAL_MARGIN_DOTS = DOTS_PER_MM * 3 + 6
    private const val DENSE_HORIZONTAL_MARGIN_DOTS = DOTS_PER_MM * 3
    private const val DENSE_MESSAGE_FOOTER_GAP_DOTS = DOTS_PER_MM * 2 + 2
    private const val DENSE_LINE_HEIGHT_MULTIPLIER = 1.20f
    private const val DEFAULT_LINE_HEIGHT_MULTIPLIER = 1.35f
    private const val GIFT_MESSAGE_EMERGENCY_MIN_FONT = 9
    private const val GIFT_MESSAGE_OVERFLOW_MIN_FONT = 12

    /**
     * Caller-side styling; normalizeOptions clamps every size and cleans both texts before use, so
     * out-of-range values here are accepted but not drawn as given.
     */
    data class RenderOptions(
        val giftMessageBaseFont: Int = GIFT_MESSAGE_BASE_FONT,
        val brandPrimaryText: String = BRAND_TEXT_DEFAULT,
        val brandPrimaryFontSize: Int = BRAND_TEXT_FONT,
        val brandSecondaryText: String = "",
        val brandSecondaryFontSize: Int = BRAND_NOTE_FONT,
        val typeface: Typeface? = null
    )

    /**
     * Snapshot of one computed layout returned by measureLayoutForTest; positions are landscape
     * canvas coordinates in dots, with y growing downward.
     */
    data class LayoutDebug(
        val messageLength: Int,
        val fontSize: Int,
        val lineCount: Int,
        val horizontalMargin: Float,
        val verticalMargin: Float,
        val footerGap: Float,
        val lineHeightMultiplier: Float,
        val footerTop: Float,
        val messageDrawBottom: Float,
        val messageFitsBeforeFooter: Boolean
    )

    /**
     * True when the text is the brand prefix followed by a suffix still in slug form, such as
     * "zallaro.ai x da-tavola". "zallaro.ai x Da tavola" gives false because the capital and the
     * space break the pattern. The prefix test ignores case, but the slug test does not.
     */
    internal fun isSlugBasedPartnerBrandText(value: String): Boolean {
        val cleanValue = sanitizeFooterText(value, maxLength = 80)
        if (!cleanValue.startsWith("zallaro.ai x ", ignoreCase = true)) return false

        val suffix = cleanValue.substring("zallaro.ai x ".length).trim()
        return looksLikePartnerSlug(suffix)
    }

    /**
     * One trial of the message at a given font size: the wrapped lines, the baseline-to-baseline
     * step, and the height from the first line's ascent to the last line's descent.
     */
    private data class MessageLayoutCandidate(
        val fontSize: Int,
        val lines: List<String>,
        val lineHeight: Float,
        val totalHeight: Float
    )

    /**
     * Footer positions in dots. top is the highest ascent line of the footer block and bounds the
     * message from below. Without a secondary line both baselines are equal.
     */
    private data class FooterLayout(
        val top: Float,
        val primaryBaseline: Float,
        val secondaryBaseline: Float
    )

    /**
     * Everything drawLandscapePage needs, computed once by buildPageLayout so that drawing and
     * measureLayoutForTest work from the same result.
     */
    private data class PageLayout(
        val policy: LayoutPolicy,
        val footerLayout: FooterLayout,
        val primaryFooterSize: Float,
        val secondaryFooterSize: Float,
        val secondaryText: String,
        val fontSize: Int,
        val lines: List<String>,
        val lineHeight: Float,
        val messageBaselineStart: Float,
        val messageDrawBottom: Float
    )

    /**
     * Line endings are normalised before trimming, and the 1000-character limit counts the trimmed
     * text, so surrounding whitespace does not use it up. Blank or over-long input throws
     * IllegalArgumentException with an Italian message.
     */
    fun validateMessage(message: String): String {
        val normalized = normalizeMessage(message).trim()
        require(normalized.isNotBlank()) { "Inserisci un messaggio da stampare" }
        require(normalized.length <= MESSAGE_MAX_LENGTH) {
            "Il messaggio deve restare entro $MESSAGE_MAX_LENGTH caratteri"
        }
        return normalized
    }

    /**
     * Validation runs first, so invalid input throws before any bitmap is allocated.
     */
    fun render(message: String, options: RenderOptions = RenderOptions()): Bitmap {
        val safeMessage = validateMessage(message)
        val safeOptions = normalizeOptions(options)
        val landscape = drawLandscapePage(safeMessage, safeOptions)
        return rotateToPortrait(landscape)
    }

    /**
     * Rotating the portrait result by -90 degrees undoes rotateToPortrait, so the preview shows
     * the 1200×800 page exactly as it was drawn.
     */
    fun renderLandscapePreview(message: String, options: RenderOptions = RenderOptions()): Bitmap {
        return rotateToLandscape(render(message, options))
    }

    /**
     * Clamps the base font to 24..72, the primary footer to 14..40 and the secondary footer to
     * 10..28. A primary text that is blank after cleaning falls back to the default brand, while a
     * blank secondary text stays empty and is skipped when drawing.
     */
    private fun normalizeOptions(options: RenderOptions): RenderOptions =
        RenderOptions(
            giftMessageBaseFont = options.giftMessageBaseFont.coerceIn(24, 72),
            brandPrimaryText = sanitizeFooterText(options.brandPrimaryText, maxLength = 60).ifBlank {
                BRAND_TEXT_DEFAULT
            },
            brandPrimaryFontSize = options.brandPrimaryFontSize.coerceIn(14, 40),
            brandSecondaryText = sanitizeFooterText(options.brandSecondaryText, maxLength = 90),
            brandSecondaryFontSize = options.brandSecondaryFontSize.coerceIn(10, 28),
            typeface = options.typeface
        )

    private fun normalizeMessage(message: String): String =
        message.replace("\r\n", "\n").replace("\r", "\n")

    /**
     * Flattens text to one line. Each line is trimmed and its inner whitespace runs collapse to
     * one space; blank lines are dropped and the rest are joined with " - ", then cut to
     * maxLength. Example: "Grazie\n\n  a  tutti " gives "Grazie - a tutti". The final trim removes
     * a space left at the cut.
     */
    private fun sanitizeFooterText(value: String, maxLength: Int): String =
        value.replace("\r\n", "\n")
            .replace("\r", "\n")
            .split("\n")
            .map { line -> line.trim().replace(Regex("\\s+"), " ") }
            .filter { it.isNotBlank() }
            .joinToString(" - ")
            .take(maxLength)
            .trim()

    /**
     * Only text matching the slug pattern is rewritten; any other text passes through as
     * sanitised.
     */
    private fun normalizePartnerNameForBrand(value: String, maxLength: Int): String {
        val sanitized = sanitizeFooterText(value, maxLength)
        return if (looksLikePartnerSlug(sanitized)) {
            prettifyPartnerSlug(sanitized)
        } else {
            sanitized
        }
    }

    private fun looksLikePartnerSlug(value: String): Boolean {
        val cleanValue = value.trim()
        return PARTNER_SLUG_REGEX.matches(cleanValue)
    }

    private fun prettifyPartnerSlug(value: String): String {
        val humanReadable = value.trim()
            .lowercase(Locale.ITALIAN)
            .split("-")
            .filter { it.isNotBlank() }
            .joinToString(" ")

        if (humanReadable.isBlank()) return ""

        // Solo la prima lettera diventa maiuscola: "da-tavola" -> "Da tavola".
        return humanReadable.substring(0, 1).uppercase(Locale.ITALIAN) + humanReadable.drop(1)
    }

    /**
     * Paints a white 1200×800 canvas: the message lines centred at x = 600 from the computed first
     * baseline, then the secondary and primary footer lines. buildPageLayout leaves the shared
     * paint at whatever size it measured last, so each block sets its own text size before
     * drawing.
     */
    private fun drawLandscapePage(message: String, options: RenderOptions): Bitmap {
        val bitmap = Bitmap.createBitmap(LANDSCAPE_WIDTH, LANDSCAPE_HEIGHT, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)

        val canvas = Canvas(bitmap)
        // Center alignment makes the x passed to drawText the middle of each line, so no width
        // measuring is needed while drawing.
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            typeface = options.typeface ?: Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }

        val layout = buildPageLayout(textPaint, message, options)

        textPaint.textSize = layout.fontSize.toFloat()
        textPaint.typeface = options.typeface ?: Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)

        var y = layout.messageBaselineStart
        val centerX = LANDSCAPE_WIDTH / 2f

        // Each line moves down by lineHeight; a blank paragraph is an empty string here and still
        // takes one line step.
        layout.lines.forEach { line ->
            canvas.drawText(line, centerX, y, textPaint)
            y += layout.lineHeight
        }

        textPaint.typeface = options.typeface ?: Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)

        // The secondary line sits above the primary one, at the baselines from buildFooterLayout.
        if (layout.secondaryText.isNotBlank()) {
            textPaint.textSize = layout.secondaryFooterSize
            canvas.drawText(layout.secondaryText, centerX, layout.footerLayout.secondaryBaseline, textPaint)
        }

        if (options.brandPrimaryText.isNotBlank()) {
            textPaint.textSize = layout.primaryFooterSize
            canvas.drawText(options.brandPrimaryText, centerX, layout.footerLayout.primaryBaseline, textPaint)
        }

        return bitmap
    }

    /**
     * Runs the same validation, option cleaning and layout as render without drawing, so sizes and
     * fit can be checked; it throws on the same invalid messages.
     */
    internal fun measureLayoutForTest(
        message: String,
        options: RenderOptions = RenderOptions()
    ): LayoutDebug {
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            typeface = options.typeface ?: Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        val safeMessage = validateMessage(message)
        val layout = buildPageLayout(textPaint, safeMessage, normalizeOptions(options))

        // messageFitsBeforeFooter allows half a dot of slack when comparing the message bottom
        // with the footer top minus the gap.
        return LayoutDebug(
            messageLength = safeMessage.length,
            fontSize = layout.fontSize,
            lineCount = layout.lines.size,
            horizontalMargin = layout.policy.horizontalMargin,
            verticalMargin = layout.policy.verticalMargin,
            footerGap = layout.policy.footerGap,
            lineHeightMultiplier = layout.policy.lineHeightMultiplier,
            footerTop = layout.footerLayout.top,
            messageDrawBottom = layout.messageDrawBottom,
            messageFitsBeforeFooter =
                layout.messageDrawBottom <= layout.footerLayout.top - layout.policy.footerGap + 0.5f
        )
    }

    /**
     * Order matters: footer sizes and position are fixed first, and the message then gets the
     * height between the top margin and the footer top minus the gap.
     */
    private fun buildPageLayout(paint: Paint, message: String, options: RenderOptions): PageLayout {
        val policy = buildLayoutPolicy(message.length)
        val messageMaxWidth = LANDSCAPE_WIDTH - policy.horizontalMargin * 2f
        val secondaryText = options.brandSecondaryText
        // Footer lines shrink one point at a time to fit the message width. At the floor of 10 (9
        // for the secondary) they are kept even if still too wide.
        val primaryFooterSize = fitTextSizeToWidth(
            paint = paint,
            text = options.brandPrimaryText,
            requestedSize = options.brandPrimaryFontSize.toFloat(),
            minSize = 10f,
            maxWidth = messageMaxWidth
        )
        val secondaryFooterSize = if (secondaryText.isNotBlank()) {
            fitTextSizeToWidth(
                paint = paint,
                text = secondaryText,
                requestedSize = options.brandSecondaryFontSize.toFloat(),
                minSize = 9f,
                maxWidth = messageMaxWidth
            )
        } else {
            0f
        }

        val footerLayout = buildFooterLayout(
            paint = paint,
            primaryFontSize = primaryFooterSize,
            secondaryFontSize = secondaryFooterSize,
            hasSecondary = secondaryText.isNotBlank(),
            bottomMargin = policy.verticalMargin
        )

        val messageTopBoundary = policy.verticalMargin
        val messageBottomBoundary = footerLayout.top - policy.footerGap
        // Clamped to at least 1 dot so that a footer reaching the top margin still leaves a
        // positive target height.
        val usableMessageHeight = (messageBottomBoundary - messageTopBoundary).coerceAtLeast(1f)

        val candidate = chooseMessageLayout(
            paint = paint,
            message = message,
            maxTextWidth = messageMaxWidth,
            baseFontSize = options.giftMessageBaseFont,
            minFontSize = policy.minimumMessageFont,
            emergencyMinFontSize = policy.emergencyMinimumMessageFont,
            lineHeightMultiplier = policy.lineHeightMultiplier,
            usableHeight = usableMessageHeight
        )

        // Centres the block in the free space. When the chosen layout is taller than the space,
        // the offset clamps to 0, so the message starts at the top margin and runs past the footer
        // boundary.
        val centeredTop =
            messageTopBoundary + ((usableMessageHeight - candidate.totalHeight).coerceAtLeast(0f) / 2f)
        paint.textSize = candidate.fontSize.toFloat()
        val metrics = paint.fontMetrics
        // Android font ascent is negative, so subtracting it puts the first baseline one ascent
        // below the block top.
        val messageBaselineStart = centeredTop - metrics.ascent
        val messageDrawBottom = centeredTop + candidate.totalHeight

        return PageLayout(
            policy = policy,
            footerLayout = footerLayout,
            primaryFooterSize = primaryFooterSize,
            secondaryFooterSize = secondaryFooterSize,
            secondaryText = secondaryText,
            fontSize = candidate.fontSize,
            lines = candidate.lines,
            lineHeight = candidate.lineHeight,
            messageBaselineStart = messageBaselineStart,
            messageDrawBottom = messageDrawBottom
        )
    }

    /**
     * Two passes. First the message as written is tried from the base size down in steps of 2 to
     * the policy minimum, for example 45, 43, ..., 17, 16. If it still does not fit and contains
     * line breaks, all whitespace is collapsed and the search restarts at the base size, going
     * down to the emergency minimum of 9. The last candidate is returned even if it is still too
     * tall.
     */
    private fun chooseMessageLayout(
        paint: Paint,
        message: String,
        maxTextWidth: Float,
        baseFontSize: Int,
        minFontSize: Int,
        emergencyMinFontSize: Int,
        lineHeightMultiplier: Float,
        usableHeight: Float
    ): MessageLayoutCandidate {
        var fontSize = baseFontSize
        var candidate = measureMessageCandidate(
            paint = paint,
            message = message,
            maxTextWidth = maxTextWidth,
            fontSize = fontSize,
            lineHeightMultiplier = lineHeightMultiplier
        )

        while (fontSize > minFontSize && candidate.totalHeight > usableHeight) {
            fontSize = (fontSize - 2).coerceAtLeast(minFontSize)
            candidate = measureMessageCandidate(
                paint = paint,
                message = message,
                maxTextWidth = maxTextWidth,
                fontSize = fontSize,
                lineHeightMultiplier = lineHeightMultiplier
            )
        }

        // A message without newlines has nothing to compact, so it keeps the first-pass result
        // even when that result overflows.
        if (candidate.totalHeight <= usableHeight || !message.contains("\n")) {
            return candidate
        }

        // Se i ritorni a capo sono manuali e il testo non entra, qui serve bilanciare meglio
        // il contenuto: rimuoviamo gli a capo rigidi e lasciamo che le parole scorrano su righe naturali.
        val compactMessage = compactManualLineBreaks(message)
        var compactFontSize = baseFontSize
        candidate = measureMessageCandidate(
            paint = paint,
            message = compactMessage,
            maxTextWidth = maxTextWidth,
            fontSize = compactFontSize,
            lineHeightMultiplier = lineHeightMultiplier
        )

        while (compactFontSize > emergencyMinFontSize && candidate.totalHeight > usableHeight) {
            compactFontSize = (compactFontSize - 2).coerceAtLeast(emergencyMinFontSize)
            candidate = measureMessageCandidate(
                paint = paint,
                message = compactMessage,
                maxTextWidth = maxTextWidth,
                fontSize = compactFontSize,
                lineHeightMultiplier = lineHeightMultiplier
            )
        }

        return candidate
    }

    /**
     * Each line of the message is wrapped separately. A blank line is passed as a single space,
     * which wrapText turns into one empty line, so blank lines keep their height.
     */
    private fun measureMessageCandidate(
        paint: Paint,
        message: String,
        maxTextWidth: Float,
        fontSize: Int,
        lineHeightMultiplier: Float
    ): MessageLayoutCandidate {
        paint.textSize = fontSize.toFloat()

        val lines = message.split("\n").flatMap { paragraph ->
            val cleanParagraph = paragraph.ifBlank { " " }
            wrapText(paint, cleanParagraph, maxTextWidth)
        }

        val metrics = paint.fontMetrics
        val textHeight = metrics.descent - metrics.ascent
        val lineHeight = textHeight * lineHeightMultiplier
        // One full text height plus one lineHeight per extra line: 3 lines with text height 50 and
        // multiplier 1.35 give 50 + 2 × 67.5 = 185 dots.
        val totalHeight = textHeight + (lines.size - 1).coerceAtLeast(0) * lineHeight

        return MessageLayoutCandidate(
            fontSize = fontSize,
            lines = lines,
            lineHeight = lineHeight,
            totalHeight = totalHeight
        )
    }

    /**
     * Splits on any whitespace, including newlines, and rejoins with single spaces, so paragraph
     * breaks and blank lines disappear.
     */
    private fun compactManualLineBreaks(message: String): String =
        message.split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .joinToString(" ")

    /**
     * Density is 0 up to 500 characters and 1 at 1000, linear in between. At 750 characters
     * density is 0.5, giving a horizontal margin of 40, a vertical margin of 43 and a footer gap
     * of 26 dots.
     */
    private fun buildLayoutPolicy(messageLength: Int): LayoutPolicy {
        val rawDensity = ((messageLength - DENSE_LAYOUT_START_LENGTH).toFloat() /
            (MESSAGE_MAX_LENGTH - DENSE_LAYOUT_START_LENGTH).toFloat())
        val density = rawDensity.coerceIn(0f, 1f)

        return LayoutPolicy(
            horizontalMargin = interpolateDots(
                start = PRINT_SAFE_MARGIN_DOTS,
                end = DENSE_HORIZONTAL_MARGIN_DOTS,
                density = density
            ),
            verticalMargin = interpolateDots(
                start = PRINT_SAFE_MARGIN_DOTS,
                end = DENSE_VERTICAL_MARGIN_DOTS,
                density = density
            ),
            footerGap = interpolateDots(
                start = MESSAGE_FOOTER_GAP_DOTS,
                end = DENSE_MESSAGE_FOOTER_GAP_DOTS,
                density = density
            ),
            minimumMessageFont = if (messageLength > MESSAGE_READABILITY_WARNING_LENGTH) {
                // Above 750 characters the first pass may go down to 12 instead of 16.
                GIFT_MESSAGE_OVERFLOW_MIN_FONT
            } else {
                GIFT_MESSAGE_MIN_FONT
            },
            emergencyMinimumMessageFont = GIFT_MESSAGE_EMERGENCY_MIN_FONT,
            lineHeightMultiplier = if (messageLength > DENSE_LAYOUT_START_LENGTH) {
                DENSE_LINE_HEIGHT_MULTIPLIER
            } else {
                DEFAULT_LINE_HEIGHT_MULTIPLIER
            }
        )
    }
    /**
     * Linear blend from start to end, rounded to a whole dot.
     */
    private fun interpolateDots(start: Int, end: Int, density: Float): Float =
        (start + ((end - start) * density)).roundToInt().toFloat()

    /**
     * Builds the footer from the bottom up. The primary line's descent rests on the bottom margin,
     * and the secondary line is stacked above it with 8 dots between the primary ascent and the
     * secondary descent.
     */
    private fun buildFooterLayout(
        paint: Paint,
        primaryFontSize: Float,
        secondaryFontSize: Float,
        hasSecondary: Boolean,
        bottomMargin: Float
    ): FooterLayout {
        paint.textSize = primaryFontSize
        val primaryMetrics = paint.fontMetrics
        // With a 56-dot margin and a descent of 5, the primary baseline is 800 − 56 − 5 = 739.
        val primaryBaseline = LANDSCAPE_HEIGHT - bottomMargin - primaryMetrics.descent
        val primaryTop = primaryBaseline + primaryMetrics.ascent

        if (!hasSecondary) {
            return FooterLayout(
                top = primaryTop,
                primaryBaseline = primaryBaseline,
                secondaryBaseline = primaryBaseline
            )
        }

        paint.textSize = secondaryFontSize
        val secondaryMetrics = paint.fontMetrics
        val secondaryBase = primaryTop - FOOTER_LINE_GAP_DOTS - secondaryMetrics.descent

        return FooterLayout(
            top = secondaryBase + secondaryMetrics.ascent,
            primaryBaseline = primaryBaseline,
            secondaryBaseline = secondaryBase
        )
    }

    /**
     * Lowers the size one point at a time until the text fits. Blank text keeps the requested
     * size. minSize is returned without a final check, so text at the floor may still exceed
     * maxWidth, and a request at or below the floor comes back as minSize.
     */
    private fun fitTextSizeToWidth(
        paint: Paint,
        text: String,
        requestedSize: Float,
        minSize: Float,
        maxWidth: Float
    ): Float {
        if (text.isBlank()) return requestedSize

        var size = requestedSize
        while (size > minSize) {
            paint.textSize = size
            if (paint.measureText(text) <= maxWidth) {
                return size
            }
            size -= 1f
        }

        return minSize
    }

    /**
     * Greedy wrapping, with whitespace runs collapsed to single spaces. Words are added to the
     * current line while it fits, and a word that fits alone starts a new line. A word wider than
     * the whole line is cut by splitLongWord: every chunk but the last becomes a full line, and
     * the last continues as the current line.
     */
    private fun wrapText(paint: Paint, text: String, maxWidth: Float): List<String> {
        val words = text.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return listOf("")

        val lines = mutableListOf<String>()
        var current = ""

        for (word in words) {
            val candidate = if (current.isBlank()) word else "$current $word"
            if (paint.measureText(candidate) <= maxWidth) {
                current = candidate
            } else {
                if (current.isNotBlank()) {
                    lines += current
                    current = ""
                }

                if (paint.measureText(word) <= maxWidth) {
                    current = word
                } else {
                    val chunks = splitLongWord(paint, word, maxWidth)
                    if (chunks.isNotEmpty()) {
                        lines += chunks.dropLast(1)
                        current = chunks.last()
                    }
                }
            }
        }

        if (current.isNotBlank()) lines += current
        return lines.ifEmpty { listOf("") }
    }

    /**
     * Grows each chunk one character at a time while it fits and emits the longest fitting prefix.
     * For "abcdef" where four characters fit, the scan stops at end 5, emits "abcd" and restarts
     * at index 4.
     */
    private fun splitLongWord(paint: Paint, word: String, maxWidth: Float): List<String> {
        val result = mutableListOf<String>()
        var start = 0

        while (start < word.length) {
            var end = start + 1
            while (end <= word.length && paint.measureText(word.substring(start, end)) <= maxWidth) {
                end++
            }
            // When not even one character fits, this forces a one-character chunk so the loop
            // still advances.
            if (end == start + 1) end = start + 2
            result += word.substring(start, end - 1)
            start = end - 1
        }

        return result
    }

    /**
     * Translating by the portrait width and rotating 90 degrees maps landscape point (x, y) to
     * (800 − y, x). The landscape top edge lands on the portrait right edge, and the footer on the
     * left edge.
     */
    private fun rotateToPortrait(src: Bitmap): Bitmap {
        val bitmap = Bitmap.createBitmap(PORTRAIT_WIDTH, PORTRAIT_HEIGHT, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)

        val canvas = Canvas(bitmap)
        canvas.translate(PORTRAIT_WIDTH.toFloat(), 0f)
        canvas.rotate(90f)
        canvas.drawBitmap(src, 0f, 0f, null)

        return bitmap
    }

    private fun rotateToLandscape(src: Bitmap): Bitmap {
        val bitmap = Bitmap.createBitmap(LANDSCAPE_WIDTH, LANDSCAPE_HEIGHT, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)

        val canvas = Canvas(bitmap)
        // Translating by the landscape height and rotating −90 degrees maps portrait point (x, y)
        // to (y, 800 − x), the inverse of rotateToPortrait.
        canvas.translate(0f, LANDSCAPE_HEIGHT.toFloat())
        canvas.rotate(-90f)
        canvas.drawBitmap(src, 0f, 0f, null)

        return bitmap
    }
}
