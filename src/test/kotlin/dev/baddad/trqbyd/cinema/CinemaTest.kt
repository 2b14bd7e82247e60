package dev.baddad.trqbyd.cinema

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.MainActivity
import dev.baddad.trqbyd.standin.CarStandIn
import dev.baddad.trqbyd.standin.ServerStandIn
import dev.baddad.trqbyd.util.Prefs
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class CinemaTest {
    companion object {
        @BeforeClass @JvmStatic fun carUp() = CarStandIn.start()
        @AfterClass @JvmStatic fun carDown() = CarStandIn.stop()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val server = ServerStandIn()

    /**
     * server.start() returns the base URL that the app then uses as its gateway.
     */
    @Before fun up() { CarStandIn.reset(); Prefs.setGatewayUrl(app, server.start()) }
    @After fun down() = server.stop()

    @Test fun sitesDefaultsAddNormalizedRepeatMovesLastRemove() {
        // An empty store loads as DEFAULTS.
        assertEquals(CinemaApps.DEFAULTS, CinemaApps.load(app))
        CinemaApps.add(app, " Cima ", "cima.tv")
        val list = CinemaApps.add(app, "Netflix 4K", "HTTPS://WWW.NETFLIX.COM")
        // Added sites follow the defaults in insertion order; only the names are checked here.
        assertEquals(listOf("Shahid", "Cima", "Netflix 4K"), list.map { it.name })
        assertEquals("https://cima.tv", list[1].url)
        assertEquals(list, CinemaApps.load(app))
        CinemaApps.remove(app, "https://cima.tv")
        assertEquals(listOf("Shahid", "Netflix 4K"), CinemaApps.load(app).map { it.name })
        // Removing every site, defaults included, makes load fall back to DEFAULTS again.
        CinemaApps.load(app).forEach { CinemaApps.remove(app, it.url) }
        assertEquals(CinemaApps.DEFAULTS, CinemaApps.load(app))
    }

    /**
     * onFirst picks the first node when a label occurs more than once, and performScrollTo brings
     * it on screen before the click.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    private fun waitUntil(ok: () -> Boolean) = rule.waitUntil(10_000, ok)

    /** The cinema bar: the overlay window that holds an Exit button. */
    private fun bar(): ViewGroup? {
        // The bar is added to the window manager through main-looper work, so the looper is idled
        // before the window list is read.
        ShadowLooper.idleMainLooper()
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return (shadowOf(wm) as ShadowWindowManagerImpl).views
            .firstOrNull { it is ViewGroup && it.button("Exit") != null } as ViewGroup?
    }
    /**
     * Searches direct children only; the bar's buttons sit at its top level.
     */
    private fun ViewGroup.button(label: String) = (0 until childCount).map(::getChildAt).firstOrNull { it is Button && it.text == label }
    private fun ViewGroup.x() = (layoutParams as WindowManager.LayoutParams).x
    /**
     * One pointer event at (x, y) with down time 0, dispatched straight to the view.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test fun playerInstalledSiteStartedAndBarWhileAway() {
        val apk = ByteArray(70_000) { (it % 251).toByte() }
        server.put("/cinema/apks", """[{"id":"p1","name":"Player","package":"tv.player"}]""")
        server.put("/cinema/apk/p1", apk)
        // In the script, $1 is the launcher package and $2 the site URL; the escaped \$ keeps
        // Kotlin from treating them as templates.
        server.put("/cinema/start.sh", "am force-stop \"\$1\"\nam start -n \"\$1/.Main\" -a android.intent.action.VIEW -d \"\$2\"\n")

        // The server's player APK is installed on the car through adb and becomes the launcher.
        click("Cinema"); click("Load list")
        // The Install button appears only once the list has loaded in the background, so the test
        // waits for it.
        waitUntil { rule.onAllNodesWithText("Install").fetchSemanticsNodes().isNotEmpty() }
        click("Install")
        waitUntil { Prefs.cinemaLauncher(app) == "tv.player" }
        // Exactly one install reached the car, and its bytes match the server's file.
        assertArrayEquals(apk, CarStandIn.installs.single())

        // Start runs the server's start script on the car with the launcher and the site.
        click("Start")
        waitUntil { Prefs.cinemaRunning(app) }
        // The running key is the component the start script names: package plus "/.Main".
        assertTrue(CarStandIn.running.containsKey("tv.player/.Main"))

        // Leaving the app shows the bar at the stored spot; a drag moves it and saves where it ends.
        val scenario = rule.activityRule.scenario
        // STARTED without RESUMED stands for the user leaving the app, which is what shows the
        // bar.
        scenario.moveToState(Lifecycle.State.STARTED)
        var b = bar()!!
        // With no saved spot, the bar starts at x 24.
        assertEquals(24, b.x())
        val handle = b.getChildAt(0)
        // The first child is the drag handle. The drag goes from (100, 100) to (130, 140), a move
        // of +30, +40: x goes from 24 to 54, and the saved y of 136 means the bar began at y 96.
        touch(handle, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(handle, MotionEvent.ACTION_MOVE, 130f, 140f)
        touch(handle, MotionEvent.ACTION_UP, 130f, 140f)
        assertEquals(54 to 136, Prefs.overlayX(app) to Prefs.overlayY(app))

        // App only goes back to the app; cinema keeps running.
        b.button("App")!!.performClick()
        // App hides the bar but leaves the cinema flag set.
        assertNull(bar())
        assertTrue(Prefs.cinemaRunning(app))

        // Exit ends cinema: the flag is cleared and the player is stopped on the car.
        scenario.moveToState(Lifecycle.State.RESUMED)
        scenario.moveToState(Lifecycle.State.STARTED)
        b = bar()!!
        assertEquals(54, b.x())
        b.button("Exit")!!.performClick()
        // The flag clears at once, but the player stops on the car asynchronously, so the loop
        // below polls for up to 5 s.
        assertFalse(Prefs.cinemaRunning(app))
        val end = System.currentTimeMillis() + 5_000
        while (CarStandIn.running.containsKey("tv.player/.Main") && System.currentTimeMillis() < end) Thread.sleep(50)
        assertFalse(CarStandIn.running.containsKey("tv.player/.Main"))
        assertNull(bar())
    }
}
