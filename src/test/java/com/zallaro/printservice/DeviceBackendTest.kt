/*
 * Tests the device's link with the partner backend: the session state, the printer heartbeat, the
 * label settings and the home screen's device card. BackendRig starts a FakeBackend before each
 * test and stops it after. Its offMain helper runs the suspending client calls on a worker thread
 * while idleUntil drives the main looper, which keeps the test thread free to pump the callbacks
 * those calls wait for. Most tests first call the client while the device is unknown, then
 * register deviceCode with the backend and call again, so the order of steps inside each test
 * matters.
 */
package com.zallaro.printservice

import android.content.ClipboardManager
import android.graphics.Typeface
import com.zallaro.printservice.DeviceSessionManager.State
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import standin.FakeBackend

/** Base of the tests that talk to the backend stand-in, started before each test and stopped after. */
abstract class BackendRig : RobolectricRig() {
    /**
     * JUnit builds a new test instance for every test, so each test gets its own backend with no
     * devices, partners, fonts or heartbeats left over from another test.
     */
    protected val backend = FakeBackend()
    /**
     * Read again on every use instead of cached; the tests register this code and compare it with
     * what the backend received, so it must match the id the app itself sends.
     */
    protected val deviceCode: String get() = DeviceIdentity.ensureStableDeviceId(app)

    @Before
    fun startBackend() = backend.start()

    @After
    fun stopBackend() = backend.stop()

    /** Runs [block] on another thread while the main looper runs (Task callbacks and snapshots come back on it). */
    protected fun <T> offMain(block: suspend () -> T): T {
        // A null value means the block has not finished yet; a Result carries either the value or
        // the thrown exception back to the test thread.
        val result = AtomicReference<Result<T>>()
        // runCatching also catches failures inside runBlocking, so a failing block still sets the
        // reference and ends the wait below.
        thread { result.set(runCatching { runBlocking { block() } }) }
        // The main looper is pumped until the worker stores its result; if idleUntil gives up
        // first, the test fails with "timed out".
        assertTrue("timed out", idleUntil { result.get() != null })
        // getOrThrow rethrows on the test thread any exception the block raised.
        return result.get().getOrThrow()
    }
}

class DeviceBackendTest : BackendRig() {
    override val printerAddress = "127.0.0.41"

    @Test
    fun sessionStateFollowsTheBackendAnswerAndIsKept() {
        // Checks that each answer is also what getSnapshot returns afterwards, so the state is
        // kept; partnerId defaults to "" for states that carry no partner.
        fun expect(state: State, partnerId: String = "") {
            val snapshot = offMain { DeviceSessionManager.ensureAuthenticated(app) }
            assertEquals(state, snapshot.state)
            assertEquals(snapshot, DeviceSessionManager.getSnapshot(app))
            assertEquals(partnerId, snapshot.partnerId)
        }
        // Nothing answers while the backend is stopped, so the first call must end in
        // NETWORK_ERROR.
        backend.stop()
        expect(State.NETWORK_ERROR)
        backend.start()
        expect(State.NOT_LINKED)
        // A disabled registration gives DISABLED with an empty partner id, even though the backend
        // knows the partner.
        backend.registerDevice(deviceCode, "partner-d1", disabled = true)
        expect(State.DISABLED)
        // Registering the same code again replaces the earlier disabled entry, and the device
        // moves to LINKED.
        backend.registerDevice(deviceCode, "partner-d1", "Fiori D1", "printer-d1")
        expect(State.LINKED, "partner-d1")
        assertEquals("printer-d1", DeviceSessionManager.getSnapshot(app).printerId)
    }

    @Test
    fun printerHeartbeatReachesTheBackendOnlyOnceLinked() {
        // With a printer saved but no registered device, sync returns false.
        savePrinter()
        assertFalse(offMain { DevicePrinterStatusClient.sync(app, reason = "test") })
        backend.registerDevice(deviceCode, "partner-d2", printerId = "printer-d2")
        // The session must be refreshed after registering before sync succeeds.
        offMain { DeviceSessionManager.ensureAuthenticated(app) }
        assertTrue(offMain { DevicePrinterStatusClient.sync(app, reason = "test") })
        // single() also checks that exactly one heartbeat arrived, so the rejected first sync sent
        // none.
        val beat = backend.heartbeats.single()
        assertEquals(deviceCode, beat.getString("deviceCode"))
        assertEquals("partner-d2", beat.getString("partnerId"))
        assertEquals(printerAddress, beat.getString("printerIp"))
        assertEquals(printer.state.mac, beat.getString("printerMac"))
        assertEquals("test", beat.getString("reason"))
        assertEquals("1.6.34", beat.getString("appVersion"))
    }

    @Test
    fun labelSettingsBringThePartnerSizesAndUploadedFont() {
        // With no registered device, load returns the default Settings().
        assertEquals(DeviceLabelSettingsClient.Settings(), offMain { DeviceLabelSettingsClient.load(app) })
        val font = app.assets.open("com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf").use { it.readBytes() }
        backend.registerDevice(deviceCode, "partner-d3")
        backend.setPartnerSettings(
            "partner-d3", "Fiori D3",
            mapOf("giftMessageBaseFont" to 52, "brandPrimaryFontSize" to 30, "brandSecondaryText" to "Grazie", "giftMessageFontId" to "script")
        )
        // The font is stored under id "script" and version "2", which the client caches as
        // label-fonts/script-2.ttf.
        backend.addFont("partner-d3", "script", "ttf", "2", font)
        val settings = offMain { DeviceLabelSettingsClient.load(app) }
        assertEquals(
            DeviceLabelSettingsClient.Settings("partner-d3", "Fiori D3", 52, 30, "Grazie", 15, settings.giftMessageTypeface),
            settings
        )
        assertArrayEquals(font, File(app.cacheDir, "label-fonts/script-2.ttf").readBytes())
        // A typeface that differs from plain sans-serif shows that the downloaded font was
        // actually loaded.
        assertNotEquals(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL), settings.giftMessageTypeface)
    }

    @Test
    fun homeScreenCopiesTheDeviceCodeAndLinksToThePartnerHub() {
        val binding = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding
        // Before registration, the status card reports that the code is not linked.
        assertTrue(idleUntil { binding.tvDeviceStatus.text.toString() == "Codice non collegato nel Partner Hub" })
        binding.btnCopyDeviceId.performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(deviceCode, clip.getItemAt(0).text.toString())

        // The device is registered only after the screen is up, so the linked text can only come
        // from the refresh that follows the Partner Hub click.
        backend.registerDevice(deviceCode, "partner-h10", "Fiori H10")
        binding.btnPartnerHub.performClick()
        assertTrue(idleUntil { binding.tvDeviceStatus.text.toString() == "Tablet collegato al Partner Hub" })
        assertEquals(deviceCode, binding.tvDeviceId.text.toString())
    }
}
