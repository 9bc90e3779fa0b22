/*
 * Sends one SOUND command and returns the Boolean from send.
 */
package com.zallaro.printservice

internal object SoundTestAction {
    operator fun invoke(conn: XprinterTcpClient): Boolean {
        return conn.send("SOUND 5,500\r\n")
    }
}
