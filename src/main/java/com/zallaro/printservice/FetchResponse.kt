/*
 * Issues a blocking GET for the given URL and returns the OkHttp response, which the caller must
 * close.
 */
package com.zallaro.printservice

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal suspend fun fetchResponse(client: OkHttpClient, resolvedPdfUrl: String): Response {
    return client.newCall(
        Request.Builder()
            .url(resolvedPdfUrl)
            .build(),
    ).execute()
}
