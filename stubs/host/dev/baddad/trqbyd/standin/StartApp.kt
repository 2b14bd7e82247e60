// The start (not part of the app): boots the Robolectric host, starts the car and server
// stand-ins, launches MainActivity as the launcher would and saves a screenshot of the home
// screen. Run by the README's start command (`mvn -q test -Dtest=StartApp`).
package dev.baddad.trqbyd.standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.MainActivity
import dev.baddad.trqbyd.util.Prefs
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land") // a head unit's landscape screen
class StartApp {
    @Test fun start() {
        CarStandIn.start()
        val server = ServerStandIn()
        Prefs.setGatewayUrl(ApplicationProvider.getApplicationContext(), server.start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Let the first frames and the car's first replies land.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File(System.getProperty("shot", "target/home-screen.png")).absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen screenshot: $out")
        server.stop(); CarStandIn.stop()
    }
}
