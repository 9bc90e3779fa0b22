/*
 * Hands the plain HTTP client socket to the service's handleClient.
 */
package com.zallaro.printservice

import java.net.Socket

internal suspend fun serveHttpClient(service: PrintWebService, client: Socket) {
    service.handleClient(client)
}
