/*
 * Runs the app's car calls end to end against CarStandIn, whose `values` map holds what the car
 * reports, keyed as "dev:fid" or by a device name, and whose `commands` list records what it
 * received. Each test first starts and resets CarStandIn, so it begins from the reset values, and
 * closes its CarChannel afterwards. Tests set map entries before a call to steer what the car
 * reports, then check both the reply text and the map to see what was written.
 */
package dev.baddad.trqbyd

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.automation.Signals
import dev.baddad.trqbyd.executor.CarChannel
import dev.baddad.trqbyd.executor.Commands
import dev.baddad.trqbyd.hud.HudNav
import dev.baddad.trqbyd.hud.TrqNavListener
import dev.baddad.trqbyd.standin.CarStandIn
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The car jobs through the app's own calls, against the car stand-in. */
@RunWith(RobolectricTestRunner::class)
class CarChannelTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val car = CarChannel(ctx)
    /**
     * An alias of CarStandIn.values: a write here sets what the car reports, and a read shows what
     * a call wrote.
     */
    private val v = CarStandIn.values

    /**
     * start() comes before every test, so a test that stops the car (carGoneGivesAnErrorReply)
     * does not leave the next one without a car.
     */
    @Before fun up() { CarStandIn.start(); CarStandIn.reset() }
    @After fun down() = car.close()

    @Test fun catalogueActionsAreSentAndVerified() = runBlocking {
        // A dev/fid write, and a whitelisted setter, each read back by the car.
        val light = Commands.CONTROLS.first { it.name == "Interior light" }
        assertEquals("Interior light: On (confirmed)", sendActionCall(car, light, light.actions.first { it.label == "On" }))
        // The reply text alone does not show the write; the map entry at that dev:fid key does.
        assertEquals(2.0, v["1023:1330643002"])
        val drl = Commands.CONTROLS.first { it.name == "Daytime lights" }
        assertEquals("Daytime lights: Off (confirmed)", sendActionCall(car, drl, drl.actions.first { it.label == "Off" }))
        assertEquals(2.0, v["1004:1125122118"])
    }

    @Test fun acTemperatureStepsWithinItsRange() = runBlocking {
        // One step below the top: 29 goes to 30, and the second plus leaves it at 30, so the step
        // holds at the upper end.
        v["1000:1077936168"] = 29.0
        assertEquals("A/C temp: 30°C", acTempPlusCall(car))
        assertEquals("A/C temp: 30°C", acTempPlusCall(car))
        v["1000:1077936168"] = 16.0
        // At 16 the minus step keeps 16, and the map still holds 16, so nothing below the range
        // was written.
        assertEquals("A/C temp: 16°C", acTempMinusCall(car))
        assertEquals(16.0, v["1000:1077936168"])
    }

    @Test fun acAirReadsAndSwitchesTheMode() = runBlocking {
        // The reset state reads as "Fresh"; the switch writes 1.0 to the same key.
        assertEquals("Fresh", readAcAir(car))
        assertEquals("Recirculate", acAirOnCall(car))
        assertEquals(1.0, v["1000:1077936148"])
    }

    @Test fun karaokeModeSwitches() = runBlocking {
        assertEquals("Karaoke mode on", karaokeModeCall(car, true))
        assertEquals(1.0, v["audio.karaoke"])
    }

    @Test fun hudTestFrameReachesTheGlass() {
        HudNav.test(ctx, car)
        // HudNav.test does not finish before it returns, so the command log is polled every 100 ms
        // for up to 5 s. The match covers kind 1, segment 200, route 5400, time 0:08 and test flag
        // 1; the road follows the last ':' and is left open.
        val end = System.currentTimeMillis() + 5_000
        while (CarStandIn.commands.none { "hud:frame:1:200:5400:0:8:1:" in it } && System.currentTimeMillis() < end) Thread.sleep(100)
        // Checked after the wait whether or not it timed out; 1.0 here means the HUD was switched
        // on along with the frame.
        assertEquals(1.0, v["instrument.hud"])
        assertTrue(CarStandIn.commands.any { "hud:frame:1:200:5400:0:8:1:" in it })
    }

    @Test fun navListenerAndDumps() = runBlocking {
        assertEquals("Navigation listener allowed", enableNav(car))
        assertTrue(TrqNavListener.COMPONENT in CarStandIn.listeners)
        // The reset value 22 at this dev:fid appears as one dump line in dev:fid=value form.
        assertTrue("1000:1077936168=22" in dumpFids(car).lines())
        assertEquals("HUD_OFF=0\nHUD_ON=1", car.dumpHudConsts())
    }

    @Test fun dashboardIsKeyedByCatalogueKey() = runBlocking {
        val dash = mutableStateOf<Map<String, String>>(emptyMap())
        val extra = mutableStateOf<Map<String, String>>(emptyMap())
        v["gearbox.gear"] = 2.0
        loadDashboard(ctx, mutableStateOf(false), car, dash, extra, this, SnackbarHostState())
        assertEquals(Commands.DASHBOARD.map { Commands.key(it.dev, it.fid) }.toSet(), dash.value.keys)
        // Whole numbers show without decimals ("22", and "2" for gear below), while 80.5 keeps its
        // fraction.
        assertEquals("22", dash.value[Commands.key(1000, 1077936168)])
        assertEquals("80.5", dash.value[Commands.key(1014, 1246777400)])
        assertEquals(Signals.ALL.map { it.key }.toSet(), extra.value.keys)
        assertEquals("2", extra.value["gear"])
    }

    @Test fun setterOffTheWhitelistIsRefused() = runBlocking {
        // The instrument device has setHudState, but no catalogue action names it.
        val reply = car.sendAction("HUD", Commands.Action("On", 0, 0, 1, "instrument", "setHudState"), false)
        // Nothing reached the HUD: its map entry is still unset.
        assertEquals("error: setter not allowed: instrument.setHudState", reply)
        assertNull(v["instrument.hud"])
    }

    @Test fun typedGetterReadsARoutineSignal() = runBlocking {
        v["gearbox.gear"] = 1.0
        assertEquals(1.0, readSignalValue(car, Signals.byKey("gear")!!))
        assertEquals(1.0, readSignalValue(car, Signals.byKey("reverse")!!))
        // Lock is not set by this test, so its 2.0 comes from the reset state.
        assertEquals(2.0, readSignalValue(car, Signals.byKey("lock")!!))
    }

    @Test fun carGoneGivesAnErrorReply() = runBlocking {
        CarStandIn.stop()
        // Hold the port so no other car answers; each connection is dropped at once.
        CarStandIn.bind().use { s ->
            thread(isDaemon = true) { while (true) runCatching { s.accept().close() }.getOrElse { break } }
            // The two failure shapes differ: an action replies with text starting "error: ", while
            // a signal read gives null.
            assertTrue(acPowerOnCall(car).startsWith("error: "))
            assertNull(readSignalValue(car, Signals.byKey("speed")!!))
        }
    }

    companion object {
        /**
         * Called once after the whole class, because up() only ever starts the car.
         */
        @AfterClass @JvmStatic fun stopCar() = CarStandIn.stop()
    }
}
