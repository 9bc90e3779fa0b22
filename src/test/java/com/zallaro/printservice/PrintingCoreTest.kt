package com.zallaro.printservice

import android.graphics.Bitmap
import android.graphics.Color
import androidx.preference.PreferenceManager
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.FakePrinter

/** Rules and error paths of the printing core: TSPL layout, recovery, TCP and port fallbacks, official TSPL, history. */
class PrintingCoreTest : RobolectricRig() {
    override val printerAddress = "127.0.0.50"
    private val deadAddress = "127.0.0.59"

    /**
     * Writes the three label sizes as strings with commit(), so an EscPosFormatter built on the
     * next line already sees them.
     */
    private fun labelPrefs(width: String, height: String, gap: String) =
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("custom_width_mm", width).putString("custom_height_mm", height).putString("custom_gap_mm", gap).commit()

    /**
     * Expected TSPL text is built as ASCII bytes so it can be joined with the raw bitmap bytes,
     * which are not text.
     */
    private fun bytes(text: String) = text.toByteArray(Charsets.US_ASCII)

    @Test
    fun bitmapTsplUsesLabelSizeScalesCentresAndPacksWhiteAsOne() {
        // 4 x 2 mm = 32 x 16 dots: a 16 x 8 page doubles; its black top-left quadrant fills 16 x 8 dots.
        labelPrefs("4", "2", "0")
        val page = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            for (x in 0 until 8) for (y in 0 until 4) setPixel(x, y, Color.BLACK)
        }
        // Each dot row is 4 bytes (32 dots) and there are 16 rows, so 64 bytes in all. Index i is
        // at row i / 4 and byte i % 4. Rows 0 to 7 and bytes 0 to 1 (dots 0 to 15) are black and
        // so 0, and every other byte is 0xFF, all white.
        val rows = ByteArray(4 * 16) { i -> if (i / 4 < 8 && i % 4 < 2) 0 else 0xFF.toByte() }
        // Expected BITMAP arguments are x 0 and y 0, a width of 4 bytes, a height of 16 rows and
        // mode 0, then the 64 raw bytes. Two copies give PRINT 2.
        assertArrayEquals(
            bytes("SIZE 4 mm,2 mm\r\nGAP 0 mm,0 mm\r\nCLS\r\nBITMAP 0,0,4,16,0,") + rows + bytes("\r\nPRINT 2\r\n"),
            EscPosFormatter(app).formatBitmapTSPL(page, copies = 2)
        )

        // 1 x 1 mm = 8 x 8 dots: a tall 6 x 16 page halves to 3 x 8, centred at x 2; unused bits stay white.
        labelPrefs("1", "1", "2")
        val tall = Bitmap.createBitmap(6, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // The one-byte row holds three black bits followed by five white bits, so every row is
        // 0x1F. A copies value of 0 is still expected to print once, as PRINT 1.
        assertArrayEquals(
            bytes("SIZE 1 mm,1 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nBITMAP 2,0,1,8,0,") + ByteArray(8) { 0x1F } + bytes("\r\nPRINT 1\r\n"),
            EscPosFormatter(app).formatBitmapTSPL(tall, copies = 0)
        )
    }

    @Test
    fun textLabelWrapsEscapesAndAddsBarcodeAndSubtitleOnlyWhenGivenAfterRepairedDefaults() {
        // Missing width, unreadable height (an int), a kept 0 mm gap: the repair restores only what is broken.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .remove("custom_width_mm").putInt("custom_height_mm", 150).putString("custom_gap_mm", "0").commit()
        // Repairs run before any formatter is built, so the layout below uses the repaired width
        // of 100 mm.
        EscPosFormatter.repairDefaultLabelPreferences(app)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The gap of "0" survives, so a zero value is not taken as missing.
        assertEquals(listOf("100", "150", "0"), listOf("custom_width_mm", "custom_height_mm", "custom_gap_mm").map { prefs.getString(it, null) })

        // Each double quote inside the text becomes \["] in the TSPL string. The output is read
        // back as UTF-8 for the comparison.
        val full = String(EscPosFormatter(app).formatLabel4x6TSPL("Hi \"A\"", "12345", "Sub", 3), Charsets.UTF_8)
        // The title uses font "4" at scale 2 on a 24-dot margin. The barcode is Code 128 at y 112,
        // and the subtitle uses font "3" at y 280.
        assertEquals(
            "SIZE 100 mm,150 mm\r\nGAP 0 mm,0 mm\r\nCLS\r\n" +
                "TEXT 24,24,\"4\",0,2,2,\"Hi \\[\"]A\\[\"]\"\r\n" +
                "BARCODE 24,112,\"128\",120,1,0,2,4,\"12345\"\r\n" +
                "TEXT 24,280,\"3\",0,2,2,\"Sub\"\r\n" +
                "PRINT 3\r\n",
            full
        )
        // 15 characters a line on a 100 mm label; blank barcode and no subtitle add nothing.
        val plain = String(EscPosFormatter(app).formatLabel4x6TSPL("ABCDEFGHIJKLMNOPQ", " ", null, 1), Charsets.UTF_8)
        // "ABCDEFGHIJKLMNOPQ" has 17 characters, so it splits into 15 and 2. The second line sits
        // 72 dots lower, at y 96.
        assertTrue(plain.endsWith("TEXT 24,24,\"4\",0,2,2,\"ABCDEFGHIJKLMNO\"\r\nTEXT 24,96,\"4\",0,2,2,\"PQ\"\r\nPRINT 1\r\n"))
        assertFalse(plain.contains("BARCODE"))
    }

    @Test
    fun resolverConnectsDirectlyOrFindsTheMovedPrinterByUdpAndSavesIt() {
        // Nothing is saved yet, so the resolver fails with a reason and returns no connection,
        // without trying the network.
        val none = PrinterConnectionResolver.connect(app, 2000)
        assertEquals("printer_not_configured", none.failureReason)
        assertNull(none.connection)

        savePrinter()
        val direct = PrinterConnectionResolver.connect(app, 2000)
        assertTrue(direct.connection!!.isConnected())
        // The saved address answers on TCP, so no UDP search takes place and the saved profile
        // stays as it was.
        assertFalse(direct.recoveredViaUdp || direct.profileUpdated)
        direct.connection!!.disconnect()

        // The saved address is dead: the printer is found by its MAC over UDP and its new address saved.
        XprinterPrinterStore.save(app, XprinterPrinterProfile(deadAddress, 9100, printer.state.mac, name = "Cassa"))
        val moved = PrinterConnectionResolver.connect(app, 2000)
        assertTrue(moved.recoveredViaUdp && moved.profileUpdated)
        assertEquals(printerAddress, XprinterPrinterStore.loadConfigured(app)!!.ipAddress)
        // The name from the old profile is kept when only the address is rewritten.
        assertEquals("Cassa", XprinterPrinterStore.loadConfigured(app)!!.name)
        assertTrue(moved.connection!!.send("CLS\r\nPRINT 1\r\n"))
        moved.connection!!.disconnect()
        assertTrue(printer.awaitText("PRINT 1"))
    }

    @Test
    fun resolverFailsWithoutSavingWhenNothingAnswersOrOnlyUdpAnswers() {
        // The printer answers UDP on the saved address but not on the saved TCP port.
        savePrinter(port = 9107)
        // UDP finds the printer at its saved address, but TCP still fails on port 9107, so the
        // attempt ends unreachable and nothing is saved.
        val udpOnly = PrinterConnectionResolver.connect(app, 1000)
        assertEquals("printer_unreachable", udpOnly.failureReason)
        assertFalse(udpOnly.profileUpdated)

        val dead = XprinterPrinterProfile(deadAddress, 9100, printer.state.mac)
        XprinterPrinterStore.save(app, dead)
        printer.close()
        val nothing = PrinterConnectionResolver.connect(app, 1000)
        assertEquals("printer_unreachable", nothing.failureReason)
        assertNull(nothing.connection)
        // A failed recovery leaves the saved dead address in place.
        assertEquals(deadAddress, XprinterPrinterStore.loadConfigured(app)!!.ipAddress)
    }

    @Test
    fun candidateSelectorTriesMacThenIpThenNameAndNeedsAUniqueMatch() {
        val saved = XprinterPrinterProfile("10.0.0.5", macAddress = "aa:bb:cc:dd:ee:01", name = "Cassa")
        val byMac = XprinterPrinterProfile("10.0.0.9", macAddress = "AA:BB:CC:DD:EE:01")
        val sameIp = XprinterPrinterProfile("10.0.0.5", macAddress = "AA:BB:CC:DD:EE:02")
        val named = XprinterPrinterProfile("10.0.0.7", macAddress = "AA:BB:CC:DD:EE:03", name = "cassa")
        val other = XprinterPrinterProfile("10.0.0.8", macAddress = "AA:BB:CC:DD:EE:04", name = "Cassa")
        // The MAC match is found despite the different case, and it wins over the same-IP
        // candidate listed before it.
        assertEquals(byMac, PrinterCandidateSelector.pickProfile(saved, listOf(sameIp, byMac, named)))
        // When no MAC matches, the candidate with the saved IP wins over a name match.
        assertEquals(sameIp, PrinterCandidateSelector.pickProfile(saved, listOf(named, sameIp)))
        // With a blank saved IP and no MAC match, the name is compared without regard to case, and
        // the one match is taken.
        assertEquals(named, PrinterCandidateSelector.pickProfile(saved.copy(ipAddress = ""), listOf(named, other.copy(name = "Banco"))))
        // Two candidates with the same name make the choice ambiguous, so none is picked.
        assertNull(PrinterCandidateSelector.pickProfile(saved.copy(ipAddress = ""), listOf(named, other)))
        // With no saved profile, the only candidate is returned.
        assertEquals(other, PrinterCandidateSelector.pickProfile(null, listOf(other)))
        assertNull(PrinterCandidateSelector.pickProfile(saved, emptyList()))
    }

    @Test
    fun portConfigFallsBackToDefaultAndConfiguredPortTakesTheRawPathWhileErrorsReportFailure() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // 70000 is above the TCP port range and "abc" is not a number, so both fall back to 9100.
        listOf("70000", "abc").forEach {
            prefs.edit().putString("printer_tcp_port", it).commit()
            assertEquals(9100, PrinterPortConfig.getTcpPort(app))
        }

        val second = FakePrinter("127.0.0.51", 9101).start()
        try {
            // The unusable port falls back to 9100, where 127.0.0.51 has no listener.
            assertFalse(LanPrinterConnection("127.0.0.51", 9100, 1000, app).connect())
            prefs.edit().putString("printer_tcp_port", "9101").commit()
            // The constructor still gets 9100, yet the connection succeeds, so the configured 9101
            // takes the place of the port passed in.
            val lan = LanPrinterConnection("127.0.0.51", 9100, 1000, app)
            assertTrue(lan.connect())
            assertEquals("XP-420B", lan.sendAndRead("~!T\r\n", 1500))
            assertTrue(lan.send("SOUND 1,100\r\n"))
            lan.disconnect()
            // After disconnect(), the connection reports itself closed and send returns false
            // instead of throwing.
            assertFalse(lan.isConnected() || lan.send("SOUND 1,100\r\n"))
            assertTrue(second.awaitText("SOUND 1,100"))
        } finally {
            second.close()
        }

        XprinterTcpClient(app, deadAddress, 9100, 1000).use {
            assertFalse(it.connect() || it.send("CLS\r\n"))
            // With no connection, the raw query returns null.
            assertNull(it.queryRaw(listOf("~!T\r\n"), 500, 100, 0L, 0L))
        }
        // Connected, but a command the printer does not answer reads as null.
        XprinterTcpClient(app, printerAddress, 9100, 1000).use { assertNull(it.sendAndReadAscii("~!Z\r\n", 400)) }
    }

    @Test
    fun officialTsplParsesPartialInfoAndTreatsFillerOnlyFileListAsEmpty() {
        synchronized(printer.state) {
            printer.state.codepage = "999"
            printer.state.printedMm = 42_000.0
        }
        val info = XprinterOfficialTspl.readOfficialInfo(app, printerAddress, 9100)!!
        // A codepage of "999" comes back blank while the other fields are still filled, and 42,000
        // printed mm read as a mileage of "42".
        assertEquals(listOf("", "8192", "4096", "42"), listOf(info.codepage, info.dramKb, info.flashKb, info.mileage))
        assertTrue(info.model.startsWith("XP-420B"))

        assertEquals(emptyList<String>(), XprinterOfficialTspl.readFileList(app, printerAddress, 9100))
        printer.state.files += listOf("LOGO.BMP", "A.TTF")
        assertEquals(listOf("LOGO.BMP", "A.TTF"), XprinterOfficialTspl.readFileList(app, printerAddress, 9100))
        // An unreachable printer gives null, which tells it apart from an empty list.
        assertNull(XprinterOfficialTspl.readFileList(app, deadAddress, 9100))
    }

    @Test
    fun historyKeepsTheNewestFiftyAndMonitorStreakResetsOnSuccess() {
        PrintHistory.init(app)
        // 51 records with times 1000 to 1050 and details r0 to r50, so one more than the cap.
        repeat(51) { PrintHistory.add(app, PrintRecord(1_000L + it, "text", "api", "r$it", it % 2 == 0, 1, 1)) }
        assertEquals(50, PrintHistory.getTotalCount())
        // Records in memory are newest first, and r0, the oldest, was dropped.
        assertEquals("r50", PrintHistory.getAll().first().details)
        assertTrue(PrintHistory.getAll().none { it.details == "r0" })
        val stored = JSONArray(PreferenceManager.getDefaultSharedPreferences(app).getString("print_history_json", null))
        assertEquals(50, stored.length())
        // The stored JSON also holds 50 entries with the newest first, so index 49 is r1, the
        // oldest one kept.
        assertEquals("r1", stored.getJSONObject(49).getString("details"))

        PrinterMonitor.recordCheck(true)
        PrinterMonitor.recordCheck(false)
        // One success and then two failures give a streak of 2, and the last reason given is kept.
        PrinterMonitor.recordCheck(false, "refused")
        assertEquals(2, PrinterMonitor.getReport()["consecutive_failures"])
        assertEquals("refused", PrinterMonitor.getReport()["last_failure_reason"])
        PrinterMonitor.recordCheck(true)
        assertEquals(0, PrinterMonitor.getReport()["consecutive_failures"])
        // A success resets the streak and replaces the reason with "nessuno".
        assertEquals("nessuno", PrinterMonitor.getReport()["last_failure_reason"])
    }
}
