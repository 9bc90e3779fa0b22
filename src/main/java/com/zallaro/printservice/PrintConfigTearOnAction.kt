package com.zallaro.printservice

internal object PrintConfigTearOnAction {
    operator fun invoke(conn: XprinterTcpClient): Boolean {
        // Profilo tear-off: disattiva peeler/cutter prima di attivare il tear.
        conn.send("SET TEAR OFF\r\n"); Thread.sleep(80)
        conn.send("SET PEEL OFF\r\n"); Thread.sleep(80)
        conn.send("SET CUTTER OFF\r\n"); Thread.sleep(80)
        return conn.send("SET TEAR ON\r\n")
    }
}
