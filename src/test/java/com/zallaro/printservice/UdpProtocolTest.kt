package com.zallaro.printservice

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The UDP packets on port 22368: discovery replies, config queries and the stages that write the network. */
class UdpProtocolTest : RobolectricRig() {
    override val printerAddress = "127.0.0.52"

    private fun profile(mac: String = printer.state.mac) = XprinterPrinterProfile(printerAddress, 9100, mac)

    @Test
    fun discoveryAndConfigQueriesReadTheReplyFields() {
        printer.state.name = "Cassa 1"
        val found = XprinterUdpClient(app).discover(timeoutMs = 600, attempts = 1).single()
        assertEquals(listOf(printerAddress, printer.state.mac, "Cassa 1"), listOf(found.ipAddress, found.macAddress, found.name))

        val udp = XprinterUdpClient(app)
        assertEquals(found, udp.discoverByMac(printer.state.mac.lowercase().replace(":", "-"), timeoutMs = 600))
        assertNull(udp.discoverByMac("not-a-mac"))
        // A blank IP returns null.
        assertNull(udp.discoverByIp("  "))

        synchronized(printer.state) { printer.state.mask = "255.255.0.0"; printer.state.gateway = "127.0.0.2" }
        val static = udp.readNetworkConfig(profile())!!
        assertEquals(listOf(printerAddress, "255.255.0.0", "127.0.0.2"), listOf(static.ipAddress, static.subnetMask, static.gateway))
        assertFalse(static.dhcp)
        printer.state.dhcp = true
        assertTrue(udp.readNetworkConfig(profile())!!.dhcp)
        // Without a MAC, the config query is not answered and returns null.
        assertNull(udp.readNetworkConfig(profile(mac = "")))
    }

    @Test
    fun networkStagesMoveThePrinterThenSetDhcpAndInvalidInputsSendNothing() = runBlocking {
        val udp = XprinterUdpClient(app)
        // The MAC is checked first, and a bad one is reported with its own detail.
        assertEquals("MAC non valido", udp.applyNetworkConfig(profile(mac = "zz"), "127.0.0.53", "255.0.0.0", "127.0.0.1", false).detail)
        // "127.0.0" has only three octets.
        val badIp = udp.applyNetworkConfig(profile(), "127.0.0", "255.0.0.0", "127.0.0.1", false)
        assertEquals("IP, mask o gateway non validi", badIp.detail)
        assertFalse(badIp.sent)
        // An octet of 300 is out of range, so this one is not sent either.
        assertFalse(udp.applyNetworkConfig(profile(), "127.0.0.300", "255.0.0.0", "127.0.0.1", false).sent)
        assertEquals(printerAddress, printer.state.ip)
        // The stand-in keeps its address for 0.0.0.0: answering on the old address is not verified.
        val kept = udp.applyNetworkConfig(profile(), "0.0.0.0", "255.0.0.0", "127.0.0.1", false, verifyTimeoutMs = 3000)
        assertEquals(listOf(true, false), listOf(kept.sent, kept.verified))
        // The detail names the address the printer answered from.
        assertEquals("La stampante ha risposto ma con IP $printerAddress", kept.detail)

        val moved = udp.applyNetworkConfig(profile(), "127.0.0.53", "255.255.0.0", "127.0.0.3", false, verifyTimeoutMs = 5000)
        assertTrue(moved.sent && moved.verified)
        // The resolved profile carries the new address, found after the move.
        assertEquals("127.0.0.53", moved.resolvedProfile!!.ipAddress)
        synchronized(printer.state) {
            assertEquals(listOf("127.0.0.53", "255.255.0.0", "127.0.0.3"), listOf(printer.state.ip, printer.state.mask, printer.state.gateway))
        }

        // Discovery now has to look at the printer's new address.
        XprinterPrinterStore.prefs(app).edit().putString(XprinterUdpClient.PREF_BROADCAST_ADDRESS, "127.0.0.53").commit()
        // With dhcp set, the blank IP, mask and gateway are accepted, and the printer keeps the
        // address it has.
        val dhcp = udp.applyNetworkConfig(profile().copy(ipAddress = "127.0.0.53"), "", "", "", true, verifyTimeoutMs = 5000)
        assertTrue(dhcp.verified && dhcp.resolvedProfile!!.dhcp)
        assertTrue(printer.state.dhcp)
        assertEquals("127.0.0.53", printer.state.ip)
    }

    @Test
    fun printerNameIsSanitizedAndGenericNamesGetASetupName() = runBlocking {
        // The name is trimmed and its double spaces made single. "Bar Cassa Uno Due" is then cut
        // to 15 characters, which gives "Bar Cassa Uno D".
        assertEquals("Bar Cassa Uno D", XprinterUdpClient.sanitizeNetworkPrinterName(" Bar Cassa  Uno Due "))
        // A name of only spaces and tabs is refused with a detail message.
        assertEquals("Nome stampante non valido", XprinterUdpClient(app).applyPrinterName(profile(), " \t ").detail)
        assertEquals("Cassa", XprinterUdpClient.resolveZallaroSetupPrinterName("Cassa"))
        assertEquals("Zallaro STPAB1", XprinterUdpClient.resolveZallaroSetupPrinterName("Zallaro STPAB1"))
        listOf("XP-420B", "xp-365b", "", "Printer").forEach {
            // Model names, a blank name and "Printer" are each replaced by "Zallaro STP" followed
            // by three digits or capital letters.
            assertTrue(Regex("^Zallaro STP[0-9A-Z]{3}$").matches(XprinterUdpClient.resolveZallaroSetupPrinterName(it)))
        }
    }
}
