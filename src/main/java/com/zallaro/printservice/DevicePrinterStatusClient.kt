/*
 * Reports this device's printer status to a remote HTTPS endpoint as a JSON POST, authenticated
 * with a Firebase ID token. sync loads the stored printer profile and prefers the profile from an
 * optional recovery probe. It builds the body with buildPayload, then blocks while it fetches the
 * token and runs the HTTP call. It returns true only on a successful response. Because Tasks.await
 * and OkHttp's execute both block, sync must run off the main thread.
 */
package com.zallaro.printservice

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber
import java.util.concurrent.TimeUnit

object DevicePrinterStatusClient {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private const val REPORT_URL =
        "https://functions.example/devicePrinterHeartbeatV1"
    /**
     * Created on first use and shared by every sync; callTimeout caps the whole call, including
     * connect, write and read, at 12 seconds.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    fun sync(
        context: Context,
        snapshot: DeviceSessionManager.Snapshot = DeviceSessionManager.getSnapshot(context),
        probe: PrinterRecoveryCoordinator.Result? = null,
        reason: String,
    ): Boolean {
        val appContext = context.applicationContext
        val configuredProfile = XprinterPrinterStore.loadConfigured(appContext)
        // A probe profile wins so that a newly discovered address is what gets reported; without
        // one, the stored profile is used.
        val effectiveProfile = probe?.profile ?: configuredProfile
        // Unlinked devices send nothing, and sync returns false before any token or network work.
        if (!snapshot.isLinked) {
            Timber.d("DevicePrinterStatusClient: skip sync, device non collegato state=%s", snapshot.state)
            return false
        }

        val payload = buildPayload(
            snapshot = snapshot,
            profile = effectiveProfile,
            configured = configuredProfile,
            probe = probe,
            reason = reason,
            appVersion = readAppVersion(appContext),
        )
        // A blank token covers both "no signed-in user" and a failed or timed-out fetch; in either
        // case no request is sent.
        val idToken = readFirebaseIdToken()
        if (idToken.isBlank()) {
            Timber.w("DevicePrinterStatusClient: sync saltato, Firebase ID token non disponibile")
            return false
        }
        val request = Request.Builder()
            .url(REPORT_URL)
            .header("Authorization", "Bearer $idToken")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        // Timeouts and I/O errors surface as exceptions and map to false, the same as a non-2xx
        // status.
        return try {
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    Timber.w(
                        "DevicePrinterStatusClient: sync fallito status=%s body=%s",
                        response.code,
                        body.take(180),
                    )
                    // This return exits sync itself, and use closes the response before it does.
                    return false
                }
                Timber.d(
                    "DevicePrinterStatusClient: sync ok reason=%s reachable=%s ip=%s",
                    reason,
                    probe?.reachable,
                    effectiveProfile?.ipAddress.orEmpty(),
                )
                true
            }
        } catch (error: Exception) {
            Timber.w(error, "DevicePrinterStatusClient: sync non riuscito")
            false
        }
    }

    fun buildPayload(
        snapshot: DeviceSessionManager.Snapshot,
        profile: XprinterPrinterProfile?,
        configured: XprinterPrinterProfile?,
        probe: PrinterRecoveryCoordinator.Result?,
        reason: String,
        appVersion: String,
    ): JSONObject {
        return JSONObject().apply {
            put("deviceCode", snapshot.deviceCode)
            put("partnerId", snapshot.partnerId)
            put("printerId", snapshot.printerId)
            put("platform", "android")
            put("appVersion", appVersion)
            put("reason", reason)
            put("deviceSessionState", snapshot.state.name)
            put("printerConfigured", configured != null)
            // A missing probe reads as unreachable and not recovered, since a null compared with
            // true gives false.
            put("printerReachable", probe?.reachable == true)
            put("recoveredAutomatically", probe?.recoveredAutomatically == true)
            put("profileUpdated", probe?.profileUpdated == true)
            put("recoveryOutcome", probe?.outcome?.name ?: "")
            put("recoveryDetail", probe?.detail ?: "")
            put("errorMessage", probe?.userMessage ?: "")
            // Carries the same value as errorMessage.
            put("lastError", probe?.userMessage ?: "")
            if (profile != null) {
                put("printerName", profile.displayName())
                put("printerIp", profile.ipAddress)
                put("printerPort", profile.tcpPort)
                put("printerMac", profile.macAddress)
                put("printerSubnetMask", profile.subnetMask)
                put("printerGateway", profile.gateway)
                put("printerDhcp", profile.dhcp)
                put("printerSource", profile.source)
            }
            if (configured != null && profile != null) {
                put("previousPrinterIp", configured.ipAddress)
                put("ipChanged", configured.ipAddress != profile.ipAddress)
            } else {
                put("ipChanged", false)
            }
        }
    }

    private fun readFirebaseIdToken(): String {
        return try {
            val user = FirebaseAuth.getInstance().currentUser ?: return ""
            // Passing false reuses a cached token unless it has expired; a wait longer than 8
            // seconds throws and falls through to "".
            Tasks.await(user.getIdToken(false), 8, TimeUnit.SECONDS)?.token.orEmpty()
        } catch (error: Exception) {
            Timber.w(error, "DevicePrinterStatusClient: impossibile leggere Firebase ID token")
            ""
        }
    }

    private fun readAppVersion(context: Context): String {
        // Any lookup failure, or a null versionName, yields an empty version string instead of
        // aborting the sync.
        return runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }.getOrDefault("")
    }
}
