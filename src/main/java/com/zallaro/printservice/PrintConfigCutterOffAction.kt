/*
 * Turns tear, peel, then the cutter off; returns only the last send's result.
 */
package com.zallaro.printservice

internal object PrintConfigCutterOffAction {
    operator fun invoke(conn: XprinterTcpClient): Boolean {
        conn.send("SET TEAR OFF\r\n"); Thread.sleep(80)
        conn.send("SET PEEL OFF\r\n"); Thread.sleep(80)
        return conn.send("SET CUTTER OFF\r\n")
    }
}
