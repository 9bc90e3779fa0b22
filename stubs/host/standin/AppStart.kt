// The start (not a test): runs the app under Robolectric as its launcher would, against the printer
// and backend stand-ins. Run it with the README's start command:
//   mvn -B test -Dtest=AppStart -Dstart.seconds=0
// It starts FakePrinter on 127.0.0.1 (TCP 9100, UDP 22368) and FakeBackend, saves that printer,
// creates and resumes MainActivity, runs the services it starts, saves a picture of the home
// screen to target/home.png and keeps the web API answering on localhost:8080 until it is
// stopped (Ctrl-C), or for start.seconds seconds when that is above 0.
package standin

import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.zallaro.printservice.DeviceIdentity
import com.zallaro.printservice.MainActivity
import com.zallaro.printservice.XprinterPrinterProfile
import com.zallaro.printservice.XprinterPrinterStore
import com.zallaro.printservice.XprinterUdpClient
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        LoopbackOnly.install()
        val app = RuntimeEnvironment.getApplication()
        val printer = FakePrinter("127.0.0.1").start()
        val backend = FakeBackend().apply { start() }
        backend.registerDevice(DeviceIdentity.ensureStableDeviceId(app), "partner-demo", "Partner demo")
        XprinterPrinterStore.save(app, XprinterPrinterProfile("127.0.0.1", 9100, printer.state.mac, name = printer.state.name))
        XprinterPrinterStore.prefs(app).edit()
            .putString(XprinterUdpClient.PREF_BROADCAST_ADDRESS, "127.0.0.1").commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        startServices(app)
        idle(3000)

        val root = activity.window.decorView.rootView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        val picture = Bitmap.createBitmap(root.measuredWidth, root.measuredHeight, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File(System.getProperty("start.picture", "target/home.png"))
        file.parentFile?.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppStart: home screen saved to ${file.absolutePath}; web API on http://localhost:8080/")

        val seconds = System.getProperty("start.seconds", "0").toLong()
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        var shown = printer.jobs.size
        while (System.currentTimeMillis() < end) {
            idle(200)
            printer.jobs.drop(shown).forEach { job ->
                println("AppStart: printer received ${job.size} bytes: " + String(job, Charsets.ISO_8859_1).take(160).replace(Regex("[^\\x20-\\x7e]+"), " "))
            }
            shown = maxOf(shown, printer.jobs.size)
        }
        printer.close()
        backend.stop()
    }

    /** Creates and starts each service that the activity asked for, as Android would. */
    private fun startServices(app: android.app.Application) {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            // Each started intent builds a new service and calls create() with startId 1. Android
            // instead reuses a running service and raises startId on each start.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
