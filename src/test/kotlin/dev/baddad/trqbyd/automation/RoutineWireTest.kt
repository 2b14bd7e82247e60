/*
 * Checks the JSON snapshot that RoutineWire builds from the stored routines. One routine is
 * upserted, then the test reads back its trigger, action and guard fields. It also compares the
 * signal, action and operator lists in the snapshot against the in-code tables (Signals.ALL,
 * Commands.CONTROLS, Ops.ALL), so adding entries to those tables does not break the counts checked
 * here.
 */
package dev.baddad.trqbyd.automation

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.executor.Commands
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutineWireTest {
    @Test fun snapshotListsRoutinesSignalsActionsAndOps() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        RoutineStore.upsert(ctx, Routine("a1", "Lock at speed", true, Trigger("speed", ">", 20.0),
            listOf(ActRef("Doors", "Lock")), "gear", "==", 2.0))
        val s = RoutineWire.snapshot(ctx)
        val r = s.getJSONArray("list").getJSONObject(0)
        // In each routine entry, "tsig" carries the trigger signal, "gsig" the guard signal, and
        // each action object's "c" the control name, so this one list checks all three links back
        // to the upserted routine.
        assertEquals(listOf("a1", "speed", "Doors", "gear"),
            listOf(r.getString("id"), r.getString("tsig"), r.getJSONArray("actions").getJSONObject(0).getString("c"), r.getString("gsig")))
        val signals = s.getJSONArray("signals")
        assertEquals(Signals.ALL.size, signals.length())
        assertEquals("P=3, D=2, N=0, R=1", signals.getJSONObject(0).getString("hint"))
        assertEquals(false, signals.getJSONObject(0).getBoolean("numeric"))
        // The action list is flat, with one entry for each action of every control, so its length
        // is the sum of the action counts over all controls.
        assertEquals(Commands.CONTROLS.sumOf { it.actions.size }, s.getJSONArray("actions").length())
        assertEquals(Ops.ALL, List(s.getJSONArray("ops").length()) { s.getJSONArray("ops").getString(it) })
    }
}
