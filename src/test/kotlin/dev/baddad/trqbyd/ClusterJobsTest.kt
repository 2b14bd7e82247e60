/*
 * Drives the cluster and HUD features through their public entry points against CarStandIn, with
 * Robolectric's display manager, package manager and broadcast log providing the car's extra
 * screens, launchable apps and navigation broadcasts. Each test gets a freshly started and reset
 * CarStandIn and its own CarChannel, and both are torn down afterwards. say() sends a phrase down
 * the voice command path, CommandParser.match then CommandRunner.run, and returns the runner's
 * reply. Checks read CarStandIn.running, which maps a component to the display it runs on (0 for
 * the main screen), and CarStandIn.commands, the commands received in order. until() waits for
 * work that finishes off the test thread.
 */
package dev.baddad.trqbyd

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.hardware.bydauto.instrument.BYDAutoInstrumentDevice
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.cast.ClusterCast
import dev.baddad.trqbyd.executor.CarChannel
import dev.baddad.trqbyd.executor.ClusterApps
import dev.baddad.trqbyd.executor.CommandRunner
import dev.baddad.trqbyd.hud.HudNav
import dev.baddad.trqbyd.hud.NavState
import dev.baddad.trqbyd.hud.TrqNavListener
import dev.baddad.trqbyd.standin.CarStandIn
import dev.baddad.trqbyd.util.Prefs
import dev.baddad.trqbyd.voice.CommandParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

/** The cluster jobs that reach the car: cast, bring back, open on main, tasks, and the HUD glass. */
@RunWith(RobolectricTestRunner::class)
class ClusterJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Made in up(), after the car is started and reset, so every test has its own channel.
     */
    private lateinit var car: CarChannel

    @Before fun up() { CarStandIn.start(); CarStandIn.reset(); car = CarChannel(app) }
    /**
     * Unlike CarChannelTest, the car is stopped after every test and started again in up().
     */
    @After fun down() { car.close(); CarStandIn.stop() }

    /** What VoiceBrain.handle runs for a parsed phrase, with the runner's own reply. */
    private fun say(text: String) = runBlocking { CommandRunner.run(app, car, CommandParser.match(text)!!) }

    /**
     * Polls every 20 ms; after 15 s the check throws "timed out", so a stuck job fails the test
     * instead of hanging it.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    /**
     * Registers a launcher activity named "$pkg.Main", which the checks below see in short form:
     * "com.waze" becomes "com.waze/.Main".
     */
    private fun install(label: String, pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply {
                packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg }
            }
        })

    @Test fun voiceCastNeedsAClusterThenCastsTheLastAppAndBringsItBack() {
        Prefs.setLastCastComponent(app, "com.music/.Play")
        assertEquals("No cluster screen found.", say("cast to dashboard"))
        // With only the main display there is no cluster, and no command reaches the car.
        assertTrue(CarStandIn.commands.isEmpty())

        val cluster = ShadowDisplayManager.addDisplay("w400dp-h200dp")
        // The "w400dp-h200dp" display yields its id and the "(400x200)" size in the reply.
        assertEquals("Cast com.music/.Play to display $cluster (400x200)", say("cast to dashboard"))
        assertEquals(cluster, CarStandIn.running["com.music/.Play"])
        say("restore dashboard")
        // Bringing it back puts the component on display 0, the main screen.
        assertEquals(0, CarStandIn.running["com.music/.Play"])
    }

    @Test fun voiceMapsPicksAMapsAppByKeywordPinnedAppsFirst() {
        install("Google Maps", "com.google.android.apps.maps"); install("Waze", "com.waze"); install("Music", "com.music")
        val cluster = ShadowDisplayManager.addDisplay("w400dp-h200dp")
        say("show maps on the dashboard")
        // Without pins, Google Maps is chosen among the three; "Music" is never a candidate for
        // this phrase.
        assertEquals(cluster, CarStandIn.running["com.google.android.apps.maps/.Main"])
        Prefs.togglePinned(app, "com.waze")
        assertEquals("com.waze", ClusterApps.apps(app).first().pkg)
        say("show maps on the dashboard")
        assertEquals(cluster, CarStandIn.running["com.waze/.Main"])
        // The cast also records Waze as the last cast component, the one "cast to dashboard"
        // reuses.
        assertEquals("com.waze/.Main", Prefs.lastCastComponent(app))
    }

    /** The cluster display: the one chosen in the settings while it exists, else the first other one. */
    @Test fun clusterDisplayIsTheChosenOneElseTheFirstOther() {
        val first = ShadowDisplayManager.addDisplay("w400dp-h200dp")
        val second = ShadowDisplayManager.addDisplay("w800dp-h300dp")
        Prefs.setClusterDisplayId(app, second)
        // The chosen second display wins, with the size taken from its qualifiers.
        assertEquals(ClusterApps.ClusterDisp(second, 800, 300), ClusterApps.clusterDisp(app))
        ShadowDisplayManager.removeDisplay(second)
        // Once the chosen display is gone, the first remaining one is used.
        assertEquals(ClusterApps.ClusterDisp(first, 400, 200), ClusterApps.clusterDisp(app))
    }

    /** Cluster page without reliable cast: cast in the chosen layout, task list, bring back, open on main. */
    @Test fun clusterPageCastsListsBringsBackAndOpensOnMain() = runBlocking {
        val cluster = ShadowDisplayManager.addDisplay("w400dp-h200dp")
        Prefs.setCastLayout(app, "window")
        ClusterCast.cast(app, car, "com.waze/.Main")
        // The "window" layout shows up as the display id followed by the windowing-mode flag at
        // the end of the command.
        assertTrue(CarStandIn.commands.last().endsWith("--display $cluster --windowingMode 5"))
        // Tasks are listed as "component displayId=N".
        assertTrue(clusterTasks(car).contains("com.waze/.Main displayId=$cluster"))
        bringBackCluster(car, mutableStateOf("com.waze/.Main"))
        assertEquals(0, CarStandIn.running["com.waze/.Main"])
        openApp(car, ClusterApps.AppEntry("Music", "com.music", "com.music/.Play"))
        // Opening on main puts the entry's component, not "$pkg.Main", on display 0.
        assertEquals(0, CarStandIn.running["com.music/.Play"])
    }

    /**
     * HUD glass. HudNav's distance pattern is a hidden (blank) string, so a notification's title
     * or text cannot be parsed: the listener stores the navigation and the parse throws before a
     * frame. The frame path that runs is an entry with neither; the removal then turns the HUD off.
     */
    @Test fun hudTestFrameNavigationFramesAndRemoval() {
        Prefs.setHudOnGlass(app, true)
        // A fresh icon map, so no fetch leaves the host.
        Prefs.setHudIconMap(app, "{\"map\":{}}", System.currentTimeMillis())
        // The same instrument device the car side answers from; getHudFrame gives the frame it
        // last received.
        val hud = BYDAutoInstrumentDevice.getInstance(null)
        // The navigation broadcasts the app has sent so far, filtered by action.
        fun amap() = shadowOf(app).broadcastIntents.filter { it.action == "AUTONAVI_STANDARD_BROADCAST_SEND" }

        HudNav.test(app, car)
        // Both the frame and the first broadcast must arrive; the frame fields match the test
        // frame's kind 1, 200 m segment, 5400 m route and 0:08.
        until { hud.getHudFrame().startsWith("kind=1 seg=200m route=5400m eta=0:08") && amap().size == 1 }
        assertEquals(1.0, CarStandIn.values["instrument.hud"])
        assertEquals("Test Street", amap()[0].getStringExtra("NEXT_ROAD_NAME"))

        val pkg = "com.google.android.apps.maps"
        val n = Notification.Builder(app, "nav").setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle("200 m").setContentText("Main Street").build()
        val sbn = StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L)
        val listener = Robolectric.buildService(TrqNavListener::class.java).create().get()
        assertThrows(IndexOutOfBoundsException::class.java) { listener.onNotificationPosted(sbn) }
        // NavState holds the title even though the handler threw, so the store comes before the
        // parse.
        assertEquals("200 m", NavState.flow.value?.title)

        HudNav.update(app, car, NavState.update(pkg, null, null, null, null))
        // An entry with no distances gives -1 for both lengths and 0:00 for the time; at least two
        // broadcasts allows for more than one being sent.
        until { hud.getHudFrame().contains("seg=-1m route=-1m eta=0:00") && amap().size >= 2 }

        listener.onNotificationRemoved(sbn)
        assertNull(NavState.flow.value)
        // Removing the notification clears NavState, and the HUD value then drops to 0.0, meaning
        // off.
        until { CarStandIn.values["instrument.hud"] == 0.0 }
    }
}
