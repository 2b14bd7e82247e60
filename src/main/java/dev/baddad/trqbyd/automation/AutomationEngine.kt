package dev.baddad.trqbyd.automation

import android.content.Context
import dev.baddad.trqbyd.executor.CarChannel
import dev.baddad.trqbyd.executor.CommandRunner
import dev.baddad.trqbyd.logging.RemoteLogger
import dev.baddad.trqbyd.voice.CommandParser
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Automation loop.
 * Polls the car every [POLL_MS] for the union of trigger/guard signal
 * keys, evaluates each routine, and fires actions on rising edge by
 * dispatching each action's control through [CommandRunner].
 *
 * Per-routine last condition state prevents the same condition from
 * re-firing while it stays true (must transition false→true to fire).
 */
object AutomationEngine {

    private const val POLL_MS = 2_000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var running = false
    private val lastCond = ConcurrentHashMap<String, Boolean>()
    private var job: Job? = null

    fun start(ctx: Context) {
        if (running) return
        running = true
        val app = ctx.applicationContext
        RemoteLogger.i("auto", "engine_start")
        job = scope.launch { loop(app) }
    }

    /**
     * Cancels the loop, also in its delay, so a start() right after runs one loop only.
     */
    fun stop() { running = false; job?.cancel() }

    private suspend fun loop(app: Context) {
        val car = CarChannel(app)
        while (running) {
            // A load failure is treated like having no enabled routines, which also clears edge
            // state.
            val routines = runCatching { RoutineStore.load(app).filter { it.enabled } }
                .getOrDefault(emptyList())
            if (routines.isEmpty()) {
                // Clearing state here means each routine's first sample after re-enabling only
                // records state and cannot fire.
                lastCond.clear()
                delay(5_000); continue
            }
            // Collect needed signal keys (triggers + guards).
            val keys = routines
                .flatMap { listOfNotNull(it.trigger.signal, it.guardSignal) }
                .toSet()
            val readings = HashMap<String, Double?>()
            for (k in keys) {
                val def = Signals.byKey(k) ?: continue
                readings[k] = runCatching { Signals.read(car, def) }.getOrNull()
            }
            for (r in routines) {
                // An unreadable or unknown trigger signal skips the routine without touching
                // lastCond, so a failed read is not counted as false.
                val tv = readings[r.trigger.signal] ?: continue
                val now = Ops.eval(tv, r.trigger.op, r.trigger.value)
                val prevExists = lastCond.containsKey(r.id)
                val prev = lastCond[r.id] ?: false
                lastCond[r.id] = now
                // lastCond is updated before the guard check, so a rise blocked by the guard is
                // consumed; the trigger must go false and then true again to fire.
                if (!prevExists || !now || prev) continue  // only rising edges (ignore first sample)
                // Optional guard must also hold at fire time.
                if (r.guardSignal != null) {
                    val gv = readings[r.guardSignal]
                    if (gv == null || !Ops.eval(gv, r.guardOp, r.guardValue)) {
                        RemoteLogger.i("auto", "guard_block",
                            mapOf("routine" to r.name)); continue
                    }
                }
                fire(app, car, r, tv)
            }
            delay(POLL_MS)
        }
        RemoteLogger.i("auto", "engine_stopped")
    }

    private suspend fun fire(app: Context, car: CarChannel, r: Routine, triggerVal: Double) {
        RemoteLogger.i("auto", "fire", mapOf("routine" to r.name,
            "trigger" to r.trigger.signal, "val" to triggerVal, "n" to r.actions.size))
        for (a in r.actions) {
            // Each action's failure becomes an "error: ..." result, and the remaining actions
            // still run.
            val res = runCatching {
                CommandParser.Match(a.control, a.label, null, "")
            }.mapCatching { CommandRunner.run(app, car, it) }
                .getOrElse { "error: ${it.message}" }
            RemoteLogger.i("auto", "action", mapOf(
                "routine" to r.name, "control" to a.control, "label" to a.label,
                "res" to res.take(80)))
        }
    }

    /** Manual fire. Bypasses trigger and guard evaluation;
     *  the trigger value is reported as -1. */
    fun runNow(ctx: Context, r: Routine) {
        val app = ctx.applicationContext
        // This does not read or update lastCond, so edge detection is unaffected.
        scope.launch { fire(app, CarChannel(app), r, -1.0) }
    }
}
