package com.zallaro.printservice

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.FakePrinter
import standin.LoopbackOnly
import java.time.Duration

/**
 * Base of the app's tests: a printer stand-in on its own loopback address, UDP discovery pointed
 * at it (never at the broadcast address) and helpers to wait for work done off the main thread.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class RobolectricRig {
    protected lateinit var app: Application
    protected lateinit var printer: FakePrinter

    /** Loopback address of this class's printer stand-in. */
    protected open val printerAddress = "127.0.0.10"

    @Before
    fun startRig() {
        LoopbackOnly.install()
        app = RuntimeEnvironment.getApplication()
        printer = FakePrinter(printerAddress).start()
        XprinterPrinterStore.prefs(app).edit()
            .putString(XprinterUdpClient.PREF_BROADCAST_ADDRESS, printerAddress).commit()
    }

    @After
    fun stopRig() {
        printer.close()
    }

    /** Saves the stand-in as the configured printer, as the setup screen would. */
    protected fun savePrinter(port: Int = printer.tcpPort, mac: String = printer.state.mac) =
        XprinterPrinterStore.save(app, XprinterPrinterProfile(printerAddress, port, mac, name = printer.state.name))

    /** Runs the main looper (and its clock) until [done] holds or [timeoutMs] passes. */
    protected fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        // The deadline uses the wall clock, because idleFor moves only the looper's clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // This advances the paused main looper by 50 ms and runs the tasks due by then,
            // including delayed ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            // Gives worker threads real time to progress between looper steps.
            Thread.sleep(20)
        }
        // One last check after the deadline.
        return done()
    }
}
