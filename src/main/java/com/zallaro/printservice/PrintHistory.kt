/*
 * Keeps a newest-first list of print records in memory, mirrored to the default SharedPreferences
 * as one JSON string. init loads the saved entries first. add prepends a record, trims the list to
 * the cap and rewrites the whole array. Each public member takes the object's monitor, and readers
 * get a copy or a fresh JSONArray.
 */
package com.zallaro.printservice

import android.content.Context
import androidx.preference.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Storia delle stampe persistente (SharedPreferences come JSON).
 * Max [MAX_ENTRIES] record; i più vecchi vengono eliminati automaticamente.
 * Inizializzare con [init].
 */
object PrintHistory {

    private const val PREF_KEY = "print_history_json"
    private const val MAX_ENTRIES = 50

    /**
     * Index 0 holds the newest record because add inserts at the front.
     */
    private val records = mutableListOf<PrintRecord>()
    private var initialized = false

    /** Carica i record da SharedPreferences. Idempotente (sicuro da chiamare più volte). */
    @Synchronized
    fun init(context: Context) {
        if (initialized) return
        // The flag is set before parsing, so later calls skip loading whatever the stored JSON
        // contained.
        initialized = true
        val json = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            .getString(PREF_KEY, "[]") ?: "[]"
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                // Entries without pages or copies load as 1, while ts, type, source, details and
                // success are required.
                val obj = arr.getJSONObject(i)
                records.add(
                    PrintRecord(
                        timestamp = obj.getLong("ts"),
                        type      = obj.getString("type"),
                        source    = obj.getString("source"),
                        details   = obj.getString("details"),
                        success   = obj.getBoolean("success"),
                        pages     = obj.optInt("pages", 1),
                        copies    = obj.optInt("copies", 1)
                    )
                )
            }
        } catch (_: Exception) {}
    }

    @Synchronized
    fun add(context: Context, record: PrintRecord) {
        records.add(0, record)
        // add grows the list by one at a time, so dropping the last entry is enough: the 51st add
        // removes the oldest record and leaves 50.
        if (records.size > MAX_ENTRIES) records.removeAt(records.size - 1)
        persist(context)
    }

    @Synchronized
    fun getAll(): List<PrintRecord> = records.toList()

    @Synchronized
    fun getTotalCount(): Int = records.size

    @Synchronized
    fun getSuccessCount(): Int = records.count { it.success }

    /** Restituisce la cronologia serializzata come JSONArray. */
    fun toJsonArray(): JSONArray {
        val arr = JSONArray()
        // The monitor is reentrant, so persist can call this from inside add while the lock is
        // already held.
        synchronized(this) {
            for (r in records) {
                arr.put(JSONObject().apply {
                    put("ts",      r.timestamp)
                    // time is only for display; init reads ts back and ignores time.
                    put("time",    formatTimestamp(r.timestamp))
                    put("type",    r.type)
                    put("source",  r.source)
                    put("details", r.details)
                    put("success", r.success)
                    put("pages",   r.pages)
                    put("copies",  r.copies)
                })
            }
        }
        return arr
    }

    /** Formatta un timestamp in millisecondi come "dd/MM HH:mm". */
    fun formatTimestamp(ts: Long): String =
        SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(ts))

    private fun persist(context: Context) {
        try {
            // apply queues the write asynchronously, and any exception is swallowed so add still
            // returns normally.
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(PREF_KEY, toJsonArray().toString()).apply()
        } catch (_: Exception) {}
    }
}
