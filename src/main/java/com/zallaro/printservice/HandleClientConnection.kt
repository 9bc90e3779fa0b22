/*
 * Serves one HTTP/1.x request per socket. It reads the request line and the headers, then reads a
 * body of the declared length, and dispatches by method and path to the service's handlers. Only
 * Content-Length is kept, and every other header is read and dropped. Every route ends with the
 * socket closed, and any exception is logged before a quiet close.
 */
package com.zallaro.printservice

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket

import timber.log.Timber

internal suspend fun handleClientConnection(service: PrintWebService, socket: Socket) {
    try {
        // Each read blocks for at most 30 seconds, and a stalled client raises a timeout that the
        // catch below handles.
        socket.soTimeout = 30_000
        val input = BufferedReader(InputStreamReader(socket.getInputStream()))
        val output = PrintWriter(socket.getOutputStream(), true)

        // A client that disconnects before sending a line gives null and is closed without a
        // reply.
        val requestLine = input.readLine() ?: return socket.close()
        val parts = requestLine.split(" ")
        if (parts.size < 2) return socket.close()
        val method = parts[0]
        // Query strings are dropped, so "/status?x=1" is routed as "/status".
        val path = parts[1].substringBefore("?")

        val headers = mutableMapOf<String, String>()
        var line = input.readLine()
        while (!line.isNullOrEmpty()) {
            val lower = line.lowercase()
            if (lower.startsWith("content-length:")) {
                // Offset 15 is the length of "content-length:". Matching uses the lowercased line,
                // but the value comes from the original line.
                headers["content-length"] = line.substring(15).trim()
            }
            line = input.readLine()
        }

        // A missing, non-numeric or negative value means no body is read.
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val body = if (contentLength > 0) {
            val bodyBuilder = StringBuilder()
            val cbuf = CharArray(minOf(contentLength, 8192))
            var totalRead = 0
            while (totalRead < contentLength) {
                // Each read is capped at the remaining count, so a length of 10000 gives a read of
                // up to 8192 and then one of 1808.
                val read = input.read(cbuf, 0, minOf(cbuf.size, contentLength - totalRead))
                // If the stream ends early, the shorter body is passed on as it is.
                if (read == -1) break
                bodyBuilder.append(cbuf, 0, read)
                totalRead += read
            }
            bodyBuilder.toString()
        } else {
            ""
        }

        when {
            // OPTIONS goes to sendCors whatever the path.
            method == "OPTIONS" -> service.sendCors(output)
            method == "GET" && path == "/" -> service.sendHtml(output)
            method == "POST" && path == "/print" -> service.handlePrint(output, body)
            method == "GET" && path == "/status" -> service.handleStatus(output)
            method == "GET" && path == "/history" -> service.handleHistory(output)
            method == "GET" && path == "/api" -> service.handleApiDocs(output)
            else -> service.send(output, "404 Not Found", "application/json", """{"error":"Not found","path":"$path"}""")
        }

        // Closing the writer flushes it and closes the socket's output stream before the socket
        // itself is closed.
        output.close()
        socket.close()
    } catch (e: Exception) {
        Timber.e(e, "Errore client")
        try {
            socket.close()
        } catch (_: Exception) {
        }
    }
}
