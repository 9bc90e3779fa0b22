/*
 * Hands the client socket to handleClient, the same call serveHttpClient makes.
 */
package com.zallaro.printservice

import java.net.Socket

internal suspend fun serveHttpsClient(service: PrintWebService, client: Socket) {
    service.handleClient(client)
}
