/*
 * Loads per-partner label rendering settings for a linked device and turns them into a Settings
 * value, including a Typeface for gift messages. load checks the session with
 * DeviceSessionManager, gets a Firebase ID token and calls the settings endpoint. It then parses
 * the font catalog and resolves the chosen font to a built-in family or to an uploaded TTF/OTF
 * cached under the app cache dir. An unlinked device, a blank token, a non-success reply, bad JSON
 * or an exception during the request all yield fallback settings with renderer defaults. Both HTTP
 * calls share one lazily built OkHttp client.
 */
package com.zallaro.printservice

import android.content.Context
import android.graphics.Typeface
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

object DeviceLabelSettingsClient {

    /**
     * Defaults come from the renderer's constants, so a fallback Settings differs only in the two
     * partner fields. giftMessageTypeface stays null only on fallback, because resolveTypeface
     * always returns a Typeface.
     */
    data class Settings(
        val partnerId: String = "",
        val partnerName: String = "",
        val giftMessageBaseFont: Int = PersonalGiftTicketRenderer.GIFT_MESSAGE_BASE_FONT,
        val brandPrimaryFontSize: Int = PersonalGiftTicketRenderer.BRAND_TEXT_FONT,
        val brandSecondaryText: String = "",
        val brandSecondaryFontSize: Int = PersonalGiftTicketRenderer.BRAND_NOTE_FONT,
        val giftMessageTypeface: Typeface? = null,
    )

    /**
     * Runs on Dispatchers.IO because the request uses blocking execute() and font loading reads
     * and writes files.
     */
    suspend fun load(context: Context): Settings = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val snapshot = DeviceSessionManager.ensureAuthenticated(appContext)
        /**
         * A remote fetch is attempted only for a linked session with a non-blank partner id.
         */
        if (!snapshot.isLinked || snapshot.partnerId.isBlank()) {
            return@withContext fallbackSettings(snapshot)
        }

        val firebaseUser = FirebaseAuth.getInstance().currentUser
        /**
         * getIdToken(false) reuses a cached token when possible. A failed token task resumes with
         * an exception; that happens before the try below, so it reaches the caller.
         */
        val token = firebaseUser?.getIdToken(false)?.await()?.token.orEmpty()
        if (token.isBlank()) {
            return@withContext fallbackSettings(snapshot)
        }

        /**
         * Encoding keeps characters such as '&' or spaces in the id from splitting the query
         * string; a space becomes '+'.
         */
        val encodedPartnerId = URLEncoder.encode(snapshot.partnerId, "UTF-8")
        val endpoint = "https://label-functions.example/portalLabelSettingsV1?partnerId=$encodedPartnerId"
        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        return@withContext try {
            // use closes the response, and its body, on every return path out of the lambda.
            httpClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val json = runCatching { JSONObject(raw) }.getOrNull()
                // The reply counts only if HTTP status is 2xx, the body parses as a JSON object
                // and "success" is explicitly true; a missing "success" key means fallback.
                if (!response.isSuccessful || json == null || !json.optBoolean("success", false)) {
                    // Only the first 180 characters of the body are logged.
                    Timber.w("DeviceLabelSettingsClient: fallback settings status=%s body=%s", response.code, raw.take(180))
                    return@use fallbackSettings(snapshot)
                }

                val partner = json.optJSONObject("partner")
                val effectiveConfig = json.optJSONObject("effectiveConfig")
                val fontCatalog = parseFontCatalog(json.optJSONArray("fonts"))
                val giftMessageFontId = effectiveConfig?.optString("giftMessageFontId").orEmpty()
                // For each numeric field, optInt supplies the default when the key is missing, and
                // the elvis covers a missing effectiveConfig. partnerId falls back to the session
                // value only when the key is absent; a blank partner name also falls back.
                Settings(
                    partnerId = json.optString("partnerId", snapshot.partnerId),
                    partnerName = partner?.optString("name").orEmpty().ifBlank { snapshot.partnerName },
                    giftMessageBaseFont = effectiveConfig?.optInt("giftMessageBaseFont", PersonalGiftTicketRenderer.GIFT_MESSAGE_BASE_FONT)
                        ?: PersonalGiftTicketRenderer.GIFT_MESSAGE_BASE_FONT,
                    brandPrimaryFontSize = effectiveConfig?.optInt("brandPrimaryFontSize", PersonalGiftTicketRenderer.BRAND_TEXT_FONT)
                        ?: PersonalGiftTicketRenderer.BRAND_TEXT_FONT,
                    brandSecondaryText = effectiveConfig?.optString("brandSecondaryText").orEmpty(),
                    brandSecondaryFontSize = effectiveConfig?.optInt("brandSecondaryFontSize", PersonalGiftTicketRenderer.BRAND_NOTE_FONT)
                        ?: PersonalGiftTicketRenderer.BRAND_NOTE_FONT,
                    giftMessageTypeface = resolveTypeface(appContext, fontCatalog, giftMessageFontId),
                )
            }
        } catch (e: Exception) {
            Timber.w(e, "DeviceLabelSettingsClient: uso fallback locale")
            fallbackSettings(snapshot)
        }
    }

    private fun fallbackSettings(snapshot: DeviceSessionManager.Snapshot): Settings = Settings(
        partnerId = snapshot.partnerId,
        partnerName = snapshot.partnerName,
    )

    /**
     * Skips entries that are not objects, have a blank fontId, are marked deleted, or have active
     * set to false; a missing "active" counts as active. Lowercasing format lets "TTF" match
     * ANDROID_FONT_FORMATS.
     */
    private fun parseFontCatalog(fontsJson: JSONArray?): List<LabelFontEntry> {
        if (fontsJson == null) return emptyList()
        return buildList {
            for (index in 0 until fontsJson.length()) {
                val item = fontsJson.optJSONObject(index) ?: continue
                val fontId = item.optString("fontId").trim()
                if (fontId.isBlank() || item.optBoolean("deleted", false) || !item.optBoolean("active", true)) continue
                add(
                    LabelFontEntry(
                        fontId = fontId,
                        sourceType = item.optString("sourceType", "system").trim().ifBlank { "system" },
                        format = item.optString("format").trim().lowercase(Locale.ROOT),
                        version = item.optString("version").trim(),
                    )
                )
            }
        }
    }

    /**
     * Example: an empty fontId becomes "system-arial"; if the catalog has no such entry,
     * systemTypeface returns sans-serif. An "upload" entry in "woff2" format logs a warning and
     * falls to systemTypeface, whose else branch gives sans-serif.
     */
    private fun resolveTypeface(context: Context, fonts: List<LabelFontEntry>, fontId: String): Typeface {
        val normalizedFontId = fontId.trim().ifBlank { SYSTEM_FONT_DEFAULT_ID }
        val matchedFont = fonts.firstOrNull { it.fontId == normalizedFontId } ?: return systemTypeface(normalizedFontId)
        if (matchedFont.sourceType == "system") return systemTypeface(normalizedFontId)
        if (matchedFont.sourceType == "upload") {
            if (matchedFont.format !in ANDROID_FONT_FORMATS) {
                Timber.w("DeviceLabelSettingsClient: font %s formato %s non supportato nativamente", normalizedFontId, matchedFont.format)
                return systemTypeface(normalizedFontId)
            }
            // Any exception from download or file I/O is logged and replaced by the system
            // fallback, so load never fails on a bad font.
            return runCatching { loadUploadedTypeface(context, matchedFont) }
                .onFailure { Timber.w(it, "DeviceLabelSettingsClient: font %s non caricato", normalizedFontId) }
                .getOrNull()
                ?: systemTypeface(normalizedFontId)
        }
        return systemTypeface(normalizedFontId)
    }

    /**
     * Only these ids map to monospace or serif; every other id, including the default, gets
     * sans-serif.
     */
    private fun systemTypeface(fontId: String): Typeface = when (fontId) {
        "system-courier-new" -> Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        "system-times-new-roman",
        "system-georgia",
            -> Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        else -> Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    }

    /**
     * Cache path is label-fonts/<id>-<version>.<format>; for example fontId "My Font" with blank
     * version and format "ttf" gives "My_Font-v0.ttf". A file under 64 bytes is treated as
     * missing.
     */
    private fun loadUploadedTypeface(context: Context, font: LabelFontEntry): Typeface? {
        val fontsDir = File(context.cacheDir, "label-fonts").apply {
            if (!exists()) mkdirs()
        }
        val safeVersion = font.version.ifBlank { "v0" }.sanitizeFileSegment()
        val safeFontId = font.fontId.sanitizeFileSegment()
        val localFile = File(fontsDir, "$safeFontId-$safeVersion.${font.format}")
        if (!localFile.exists() || localFile.length() < 64L) {
            if (!downloadFontFile(font, localFile)) return null
        }
        // A cached file that fails to load is downloaded once more.
        return loadTypefaceFromFile(localFile) ?: run {
            // Deleting first means a failed re-download leaves no broken file for the next call.
            localFile.delete()
            if (!downloadFontFile(font, localFile)) return null
            loadTypefaceFromFile(localFile)
        }
    }

    /**
     * Returns false for a non-2xx status, a null body or a size outside the limits. Network
     * exceptions propagate to resolveTypeface's runCatching. The version parameter is added only
     * when non-blank.
     */
    private fun downloadFontFile(font: LabelFontEntry, localFile: File): Boolean {
        val encodedFontId = URLEncoder.encode(font.fontId, "UTF-8")
        val versionParam = font.version.takeIf { it.isNotBlank() }?.let { "&v=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        val url = "https://label-functions.example/portalLabelFontAssetV1?fontId=$encodedFontId$versionParam"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return false
            val bytes = response.body?.bytes() ?: return false
            // Accept only files between 64 bytes and 8 MiB.
            if (bytes.size < 64 || bytes.size > 8_388_608) return false
            // writeBytes replaces any earlier content of the cached file.
            localFile.writeBytes(bytes)
            return true
        }
    }

    /**
     * Turning a load exception into null lets loadUploadedTypeface take its re-download path.
     */
    private fun loadTypefaceFromFile(file: File): Typeface? = runCatching {
        Typeface.createFromFile(file)
    }.getOrNull()

    /**
     * Each character outside letters, digits, '.', '_' and '-' becomes '_', so "a/b c" becomes
     * "a_b_c" and no path separator reaches the file name.
     */
    private fun String.sanitizeFileSegment(): String = replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "font" }

    /**
     * The 12-second callTimeout bounds the whole call, from connect through reading the body.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    private val ANDROID_FONT_FORMATS = setOf("ttf", "otf")
    private const val SYSTEM_FONT_DEFAULT_ID = "system-arial"

    private data class LabelFontEntry(
        val fontId: String,
        val sourceType: String,
        val format: String,
        val version: String,
    )

    /**
     * Bridges a Play services Task into a coroutine by resuming from its success or failure
     * listener.
     */
    private suspend fun <T> Task<T>.await(): T = suspendCoroutine { continuation ->
        addOnSuccessListener { continuation.resume(it) }
        addOnFailureListener { continuation.resumeWithException(it) }
    }
}
