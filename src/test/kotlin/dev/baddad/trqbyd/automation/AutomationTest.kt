package dev.baddad.trqbyd.automation

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.standin.CarStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The automation loop the app starts. It is one per process and keeps the first app context, so
 * this class asks for its own sandbox (a fresh process) through a Config of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["dev.baddad.trqbyd.automation"])
class AutomationTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun waitFor(ms: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!cond()) { if (System.currentTimeMillis() > end) return false; Thread.sleep(100) }
        return true
    }

    @Test fun routineFiresOnARisingEdgeWhenItsGuardHolds() {
        CarStandIn.start(); CarStandIn.reset()
        val v = CarStandIn.values
        v["gearbox.gear"] = 2.0   // D
        val speed = "r:1013:-1807745016"
        RoutineStore.save(ctx, listOf(
            // True from the first sample (battery 80.5): no edge, never fires.
            Routine("r3", "Battery", true, Trigger("battery", ">", 50.0), listOf(ActRef("Welcome light", "On"))),
            // Rises with r1, but its guard (gear P) is false.
            Routine("r2", "Parked", true, Trigger("speed", ">", 30.0), listOf(ActRef("Mirrors", "Fold")), "gear", "==", 3.0),
            Routine("r1", "Drive", true, Trigger("speed", ">", 30.0), listOf(ActRef("Doors", "Unlock")), "gear", "==", 2.0),
        ))
        // Two samples at speed 0 before the rise.
        assertTrue(waitFor(15_000) { CarStandIn.commands.count { speed in it } >= 2 })
        assertEquals(2.0, v["1001:1276141590"])
        v["1013:-1807745016"] = 50.0
        assertTrue(waitFor(10_000) { v["1001:1276141590"] == 1.0 })
        assertNull(v["setting.setRearViewMirrorFlip"])
        assertNull(v["setting.setSmartWelcomeLightState"])
        // Stopped and started again while the loop waits: one loop polls, one speed read a poll.
        AutomationEngine.stop(); AutomationEngine.start(ctx)
        val reads = CarStandIn.commands.count { speed in it }
        Thread.sleep(5_000)
        assertTrue(CarStandIn.commands.count { speed in it } - reads <= 3)
        RoutineStore.save(ctx, emptyList())
    }

    companion object {
        @AfterClass @JvmStatic fun stopCar() = CarStandIn.stop()
    }
}
