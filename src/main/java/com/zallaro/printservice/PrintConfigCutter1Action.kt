/*
 * Turns tear and peel off, then sets CUTTER 1; returns only the last send's result.
 */
package com.zallaro.printservice

internal object PrintConfigCutter1Action {
    operator fun invoke(conn: XprinterTcpClient): Boolean {
        conn.send("SET TEAR OFF\r\n"); Thread.sleep(80)
        conn.send("SET PEEL OFF\r\n"); Thread.sleep(80)
        return conn.send("SET CUTTER 1\r\n")
    }
}
