package com.zallaro.printservice

/**
 * pages and copies default to 1, matching the fallback used when stored entries lack them.
 */
data class PrintRecord(
    val timestamp: Long,
    val type: String,
    val source: String,
    val details: String,
    val success: Boolean,
    val pages: Int = 1,     // numero di pagine stampate
    val copies: Int = 1     // numero di copie
)
