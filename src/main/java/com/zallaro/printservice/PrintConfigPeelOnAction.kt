package com.zallaro.printservice

internal object PrintConfigPeelOnAction {
    operator fun invoke(conn: XprinterTcpClient): Boolean {
        // Profilo peeler: disattiva tear e cutter prima di attivare il peel.
        conn.send("SET TEAR OFF\r\n"); Thread.sleep(80)
        conn.send("SET CUTTER OFF\r\n"); Thread.sleep(80)
        return conn.send("SET PEEL ON\r\n")
    }
}
