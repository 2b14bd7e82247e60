/*
 * Drives the cluster cast flow under Robolectric. ClusterCast.cast asks for capture consent
 * through CaptureRequestActivity, and the result starts ProjectionService, which builds a virtual
 * display named "trq_cast" at the Prefs size, shows it in a window on the cluster display and
 * launches the chosen component onto it. The test then recasts, hands over a fresh consent and
 * stops, checking the display and the cluster window after each step. Robolectric only records
 * started services, so each start intent is run by hand on one service instance through
 * startCommand with rising start ids. A second test checks that the ClusterHud edges land on the
 * cluster display only.
 */
package dev.baddad.trqbyd.cast

import android.app.Activity
import android.app.ActivityOptions
import android.app.Application
import android.content.Intent
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.executor.CarChannel
import dev.baddad.trqbyd.hud.ClusterHud
import dev.baddad.trqbyd.util.Prefs
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ClusterCastTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val dm get() = app.getSystemService(DisplayManager::class.java)

    /**
     * Each display has its own WindowManager, reached through a display context, and the shadow
     * keeps the views added through it, so this lists the windows of one display id.
     */
    private fun windowsOn(id: Int): List<View> = Shadow.extract<ShadowWindowManagerImpl>(
        app.createDisplayContext(dm.getDisplay(id)).getSystemService(WindowManager::class.java)).views

    /**
     * Filled by the proxy in consent() with every IMediaProjectionCallback passed to a fake token,
     * in call order; the first entry belongs to the first projection started.
     */
    private val systemCallbacks = mutableListOf<IMediaProjectionCallback>()

    /**
     * The data of an accepted screen-capture consent. Robolectric has no projection service, so
     * the token behind it is a bare IMediaProjection that accepts every call.
     */
    private fun consent(): Intent {
        // The same Binder is put in the Intent and returned by asBinder, and attachInterface makes
        // a local lookup of the IMediaProjection descriptor on it return impl, so the app's code
        // talks to the proxy.
        val token = Binder()
        val impl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, a ->
            // The system's stop callback, handed over when the projection starts.
            (a?.singleOrNull() as? IMediaProjectionCallback)?.let { systemCallbacks += it }
            // Primitive return types need a real value, because a null would fail when unboxed, so
            // booleans get false and ints get 0. Every other call returns null, except asBinder,
            // which returns the token.
            when (m.returnType) {
                Boolean::class.javaPrimitiveType -> false
                Int::class.javaPrimitiveType -> 0
                else -> if (m.name == "asBinder") token else null
            }
        } as IMediaProjection
        token.attachInterface(impl, IMediaProjection.Stub.DESCRIPTOR)
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
    }

    /** Cluster page with reliable cast: consent, cast at the set size and place, recast, stop. */
    @Test fun reliableCastRunsTheAppOnAVirtualDisplayShownOnTheCluster() {
        // The qualifier string makes a 400x200 dp second display; addDisplay returns its id, used
        // below as the cluster.
        val cluster = ShadowDisplayManager.addDisplay("w400dp-h200dp")
        Prefs.setReliableCast(app, true)
        Prefs.setCastW(app, 320); Prefs.setCastH(app, 160); Prefs.setCastDpi(app, 120)
        Prefs.setCastLayout(app, "window"); Prefs.setCastX(app, 40); Prefs.setCastY(app, 20)
        val car = CarChannel(app)

        // No projection yet: the consent is asked, and its result starts the service.
        runBlocking { ClusterCast.cast(app, car, "com.maps/.Main") }
        // The consent activity is built from the intent ClusterCast started. It asks the system
        // for capture for a result, and receiveResult answers that request with RESULT_OK and the
        // fake consent.
        val ask = Robolectric.buildActivity(CaptureRequestActivity::class.java, shadowOf(app).nextStartedActivity).create().get()
        shadowOf(ask).receiveResult(shadowOf(ask).nextStartedActivityForResult.intent, Activity.RESULT_OK, consent())
        assertTrue(ask.isFinishing)
        // startCommand(0, 1) passes flags 0 and start id 1; later intents reuse this service
        // through withIntent with ids 2, 3 and 4.
        val svc = Robolectric.buildService(ProjectionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        val vd = dm.displays.single { it.name == "trq_cast" }
        // The virtual display takes its width, height and dpi straight from Prefs: 320x160 at 120
        // dpi.
        assertEquals(Point(320, 160), Point().also { vd.getRealSize(it) })
        assertEquals(120, DisplayMetrics().also { vd.getRealMetrics(it) }.densityDpi)
        val lp = windowsOn(cluster).single().layoutParams as WindowManager.LayoutParams
        // With the "window" layout, the cluster window has the cast's size and sits at the stored
        // place: 320x160 at x 40, y 20.
        assertEquals(listOf(320, 160, 40, 20), listOf(lp.width, lp.height, lp.x, lp.y))
        val run = shadowOf(app).nextStartedActivityForResult
        assertEquals("com.maps/.Main", run.intent.component!!.flattenToShortString())
        // The component is launched with ActivityOptions whose launch display is the virtual
        // display, not the cluster itself.
        assertEquals(vd.displayId, ActivityOptions.fromBundle(run.options).launchDisplayId)

        // A second cast reuses the live projection and replaces the first.
        assertTrue(ProjectionService.isActive)
        runBlocking { ClusterCast.cast(app, car, "com.music/.Play") }
        // The recast reaches the live service as a new start intent. The display is looked up
        // again afterwards, and the cluster must still hold exactly one window.
        svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val vd2 = dm.displays.single { it.name == "trq_cast" }
        assertEquals(1, windowsOn(cluster).size)
        val run2 = shadowOf(app).nextStartedActivityForResult
        assertEquals("com.music/.Play", run2.intent.component!!.flattenToShortString())
        assertEquals(vd2.displayId, ActivityOptions.fromBundle(run2.options).launchDisplayId)
        // The component of the last cast is kept in Prefs.
        assertEquals("com.music/.Play", Prefs.lastCastComponent(app))

        // A fresh consent replaces the live projection; the system stopping the old one leaves the new cast.
        ProjectionService.start(app, Activity.RESULT_OK, consent(), "com.nav/.Go")
        svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        // Fires the stop callback of the first projection, as the system would after replacing it;
        // the newer cast must survive this.
        systemCallbacks.first().onStop()
        // Runs anything the callback posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ProjectionService.isActive)
        assertEquals(1, windowsOn(cluster).size)

        // Stop releases the display, the window and the projection.
        ProjectionService.stop(app)
        svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 4)
        assertTrue(dm.displays.none { it.name == "trq_cast" })
        assertTrue(windowsOn(cluster).isEmpty())
        assertFalse(ProjectionService.isActive)
    }

    @Test fun hudEdgesShowOnTheClusterDisplayOnly() {
        val cluster = ShadowDisplayManager.addDisplay("w400dp-h200dp")
        // The edges are shown on the display id passed in; idling the looper finishes any posted
        // window add.
        ClusterHud.showEdges(app, cluster)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, windowsOn(cluster).size)
        assertTrue(windowsOn(Display.DEFAULT_DISPLAY).isEmpty())
        ClusterHud.hideEdges()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(windowsOn(cluster).isEmpty())
    }
}
