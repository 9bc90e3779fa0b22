/*
 * Queries a printer over TCP for its details and stored file list. Each read opens an
 * XprinterTcpClient inside use, so it is closed afterwards, and returns null when the query yields
 * nothing. parseOfficialInfo pulls fields out by regex and leaves unmatched ones empty.
 */
package com.zallaro.printservice

import android.content.Context

object XprinterOfficialTspl {
    private val codepageRegex = Regex("((?:437|737|775|850|852|857|860|861|862|863|864|865|866|869|UTF-8|8859-1|8859-2|8859-15|1250|1252),\\d{3})")
    /**
     * Both figures must appear, each ended by a carriage return, or both sizes stay empty.
     */
    private val memoryRegex = Regex("DRAM:(\\d+)\\rFLASH:(\\d+)\\r")
    /**
     * Takes the digit run after the last carriage return at the reply's very end.
     */
    private val mileageRegex = Regex("\\r(\\d+)\\r?$")

    fun readOfficialInfo(context: Context, ipAddress: String, port: Int): XprinterOfficialInfo? {
        val response = XprinterTcpClient(context, ipAddress, port).use { client ->
            client.queryAscii(
                commands = listOf("~!T\r\n", "~!I\r\n", "~!A\r\n", "~!@\r\n"),
                totalTimeoutMs = 3_500,
                idleGapMs = 350,
                initialTimeoutMs = 120L,
                commandGapMs = 260L
            )
        } ?: return null
        return parseOfficialInfo(response)
    }

    fun readFileList(context: Context, ipAddress: String, port: Int): List<String>? {
        val response = XprinterTcpClient(context, ipAddress, port).use { client ->
            client.queryRaw(
                commands = listOf("~!F\r\n"),
                totalTimeoutMs = 3_000,
                idleGapMs = 300,
                initialTimeoutMs = 80L,
                commandGapMs = 220L
            )
        } ?: return null
        // Drops 0 and 26 bytes before decoding, so they never appear in names.
        val filtered = response.filter { it != 0.toByte() && it != 26.toByte() }.toByteArray()
        // An empty filtered reply gives an empty list, unlike null for no reply.
        if (filtered.isEmpty()) return emptyList()
        return String(filtered, Charsets.US_ASCII)
            .split('\r', '\n')
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    private fun parseOfficialInfo(response: String): XprinterOfficialInfo {
        val codepageMatch = codepageRegex.find(response)
        val memoryMatch = memoryRegex.find(response)
        val mileageMatch = mileageRegex.find(response)
        // The model name is the text before the codepage section, or before the memory section if no codepage was found.
        val modelEnd = codepageMatch?.range?.first
            ?: memoryMatch?.range?.first
            ?: response.length
        // For example, "Name 850,123DRAM:64\rFLASH:4096\r1234" gives model "Name", codepage
        // "850,123", sizes 64 and 4096, mileage 1234.
        return XprinterOfficialInfo(
            model = response.substring(0, modelEnd).trim(),
            codepage = codepageMatch?.groupValues?.getOrNull(1).orEmpty(),
            dramKb = memoryMatch?.groupValues?.getOrNull(1).orEmpty(),
            flashKb = memoryMatch?.groupValues?.getOrNull(2).orEmpty(),
            mileage = mileageMatch?.groupValues?.getOrNull(1).orEmpty()
        )
    }
}
