/*
 * Authenticates this device with a backend and Firebase, using a stable device code as the key,
 * and remembers the outcome in the default shared preferences. ensureAuthenticated runs one caller
 * at a time on the IO dispatcher. It reuses an existing Firebase session when its uid equals the
 * device code and a partner id was stored. Otherwise it posts device details to the backend and
 * signs in with the returned custom token. Each reached outcome is saved as a Snapshot, which
 * getSnapshot later rebuilds from preferences without any network call.
 */
package com.zallaro.printservice

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber

/**
 * Gestisce l'autenticazione del tablet print service.
 *
 * Il tablet usa `deviceCode` come chiave stabile e chiede al backend
 * un custom token Firebase con cui autenticarsi.
 */
object DeviceSessionManager {

    /**
     * ensureAuthenticated never produces UNKNOWN; it appears only when getSnapshot finds no stored
     * state or an unrecognised name.
     */
    enum class State {
        UNKNOWN,
        LINKED,
        NOT_LINKED,
        DISABLED,
        AUTH_ERROR,
        NETWORK_ERROR,
    }

    /**
     * Partner fields default to empty strings, and an empty partnerId is what stops
     * ensureAuthenticated from reusing the current Firebase session.
     */
    data class Snapshot(
        val deviceCode: String,
        val state: State,
        val message: String,
        val partnerId: String = "",
        val partnerName: String = "",
        val printerId: String = "",
    ) {
        /**
         * This reflects the stored state only, not whether Firebase currently has a signed-in
         * user.
         */
        val isLinked: Boolean get() = state == State.LINKED
    }

    /**
     * deviceCode has no key because it is always recomputed from DeviceIdentity when a snapshot is
     * read.
     */
    private const val PREF_STATE = "device_session_state"
    private const val PREF_MESSAGE = "device_session_message"
    private const val PREF_PARTNER_ID = "device_session_partner_id"
    private const val PREF_PARTNER_NAME = "device_session_partner_name"
    private const val PREF_PRINTER_ID = "device_session_printer_id"

    private val auth by lazy { FirebaseAuth.getInstance() }

    /**
     * The call timeout covers the whole exchange; when it expires, execute throws and the catch
     * below reports NETWORK_ERROR.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Serialises ensureAuthenticated, so a caller that waited may find the session just created
     * and take the fast path.
     */
    private val mutex = Mutex()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun ensureAuthenticated(context: Context): Snapshot = mutex.withLock {
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            val deviceCode = DeviceIdentity.getStableDeviceId(appContext)
            val currentUser = auth.currentUser
            // Example: uid equals the device code and the stored partnerId is "p1", so the stored
            // snapshot is returned as LINKED with no request; a null currentUser never matches.
            if (currentUser?.uid == deviceCode) {
                val snapshot = getSnapshot(appContext)
                if (snapshot.partnerId.isNotBlank()) {
                    return@withContext snapshot.copy(
                        deviceCode = deviceCode,
                        state = State.LINKED,
                        message = "Tablet collegato al Partner Hub"
                    ).also { persist(appContext, it) }
                }
                Timber.i("DeviceSessionManager: sessione Firebase presente ma partnerId assente, riautentico")
            }

            // Printer name and IP are sent only when a configured printer exists; otherwise the
            // body holds just deviceCode, platform and appVersion.
            val selectedPrinter = XprinterPrinterStore.loadConfigured(appContext)
            val body = JSONObject().apply {
                put("deviceCode", deviceCode)
                put("platform", "android")
                put("appVersion", readAppVersion(appContext))
                selectedPrinter?.let {
                    put("printerName", it.displayName())
                    put("printerIp", it.ipAddress)
                }
            }

            val endpoint = "https://print-backend.example/deviceAuthenticateV1"
            val request = Request.Builder()
                .url(endpoint)
                .post(body.toString().toRequestBody(jsonMediaType))
                .build()

            try {
                httpClient.newCall(request).execute().use { response ->
                    val responseText = response.body?.string().orEmpty()
                    // A body that is not JSON yields null, so every field read below falls back to
                    // an empty string.
                    val json = runCatching { JSONObject(responseText) }.getOrNull()
                    // Error codes map to NOT_LINKED or DISABLED; anything else becomes AUTH_ERROR
                    // with the server's "error" text or a default. Signing out keeps an old
                    // session from passing the uid check on the next call.
                    if (!response.isSuccessful) {
                        val code = json?.optString("code").orEmpty()
                        val snapshot = when (code) {
                            "DEVICE_NOT_REGISTERED" -> Snapshot(deviceCode, State.NOT_LINKED, "Codice non collegato nel Partner Hub")
                            "DEVICE_DISABLED" -> Snapshot(deviceCode, State.DISABLED, "Codice dispositivo disabilitato")
                            else -> Snapshot(deviceCode, State.AUTH_ERROR, json?.optString("error")?.ifBlank { "Errore autenticazione dispositivo" } ?: "Errore autenticazione dispositivo")
                        }
                        auth.signOut()
                        persist(appContext, snapshot)
                        return@withContext snapshot
                    }

                    // A successful response without a token is treated as an authentication error,
                    // not a link.
                    val customToken = json?.optString("firebaseCustomToken").orEmpty()
                    if (customToken.isBlank()) {
                        val snapshot = Snapshot(deviceCode, State.AUTH_ERROR, "Token dispositivo non ricevuto")
                        auth.signOut()
                        persist(appContext, snapshot)
                        return@withContext snapshot
                    }

                    // Suspends until the Firebase task finishes; a failed sign-in throws and is
                    // reported by the catch below as NETWORK_ERROR. If the response has no
                    // partnerId, the next call skips the fast path and asks the backend again.
                    auth.signInWithCustomToken(customToken).await()
                    val snapshot = Snapshot(
                        deviceCode = deviceCode,
                        state = State.LINKED,
                        message = "Tablet collegato al Partner Hub",
                        partnerId = json?.optString("partnerId").orEmpty(),
                        partnerName = json?.optString("partnerName").orEmpty(),
                        printerId = json?.optString("printerId").orEmpty(),
                    )
                    persist(appContext, snapshot)
                    snapshot
                }
            } catch (error: Exception) {
                // Any exception from the request, the body read or the sign-in ends here, and
                // unlike the error branches the current Firebase user is not signed out.
                Timber.e(error, "DeviceSessionManager: autenticazione dispositivo fallita")
                val snapshot = Snapshot(
                    deviceCode = deviceCode,
                    state = State.NETWORK_ERROR,
                    message = "Connessione al servizio di stampa non disponibile"
                )
                persist(appContext, snapshot)
                snapshot
            }
        }
    }

    /**
     * Reads only persisted values, so it is synchronous and works offline.
     */
    fun getSnapshot(context: Context): Snapshot {
        val appContext = context.applicationContext
        val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        val deviceCode = DeviceIdentity.getStableDeviceId(appContext)
        // A stored name that no longer matches an enum constant falls back to UNKNOWN instead of
        // throwing.
        val state = prefs.getString(PREF_STATE, State.UNKNOWN.name)
            ?.let { runCatching { State.valueOf(it) }.getOrNull() }
            ?: State.UNKNOWN
        val defaultMessage = when (state) {
            State.LINKED -> "Tablet collegato al Partner Hub"
            State.NOT_LINKED -> "Codice non collegato nel Partner Hub"
            State.DISABLED -> "Codice dispositivo disabilitato"
            State.AUTH_ERROR -> "Errore autenticazione dispositivo"
            State.NETWORK_ERROR -> "Connessione al servizio di stampa non disponibile"
            State.UNKNOWN -> "Copia questo codice nel Partner Hub per attivare il tablet"
        }
        // A stored blank message is replaced by the default text for the state.
        return Snapshot(
            deviceCode = deviceCode,
            state = state,
            message = prefs.getString(PREF_MESSAGE, defaultMessage).orEmpty().ifBlank { defaultMessage },
            partnerId = prefs.getString(PREF_PARTNER_ID, "").orEmpty(),
            partnerName = prefs.getString(PREF_PARTNER_NAME, "").orEmpty(),
            printerId = prefs.getString(PREF_PRINTER_ID, "").orEmpty(),
        )
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so an immediate
     * getSnapshot sees the new values.
     */
    private fun persist(context: Context, snapshot: Snapshot) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString(PREF_STATE, snapshot.state.name)
            .putString(PREF_MESSAGE, snapshot.message)
            .putString(PREF_PARTNER_ID, snapshot.partnerId)
            .putString(PREF_PARTNER_NAME, snapshot.partnerName)
            .putString(PREF_PRINTER_ID, snapshot.printerId)
            .apply()
    }

    /**
     * A lookup failure or a null versionName gives an empty string.
     */
    private fun readAppVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }.getOrDefault("")

    /**
     * Bridges a Play Services Task to a coroutine; the Task completes either successfully or with
     * a failure, so the continuation is resumed exactly once.
     */
    private suspend fun <T> Task<T>.await(): T = suspendCoroutine { continuation ->
        addOnSuccessListener { continuation.resume(it) }
        addOnFailureListener { continuation.resumeWithException(it) }
    }
}
