/*
 * Builds one JSON object for a client that holds the stored routines in their wire format, plus
 * lists of signals, of the actions each control offers, and of the comparison operators, so that
 * routines can be both shown and edited.
 */
package dev.baddad.trqbyd.automation

import android.content.Context
import dev.baddad.trqbyd.executor.Commands
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the routine snapshot: routine list + signals + actions + ops.
 */
object RoutineWire {
    fun snapshot(ctx: Context): JSONObject = JSONObject().apply {
        put("list", JSONArray().also { a -> RoutineStore.load(ctx).forEach { a.put(RoutineStore.toJson(it)) } })
        put("signals", signalsJson())
        put("actions", actionsJson())
        put("ops", JSONArray().also { a -> Ops.ALL.forEach { a.put(it) } })
    }

    private fun signalsJson(): JSONArray = JSONArray().also { a ->
        Signals.ALL.forEach {
            a.put(JSONObject().put("key", it.key).put("label", it.label).put("numeric", it.isNumber).put("unit", it.unit).put("hint", it.states))
        }
    }

    /**
     * Flattens the controls into one entry per action, each tagged with its control name, the same
     * control and label pair that an ActRef holds.
     */
    private fun actionsJson(): JSONArray = JSONArray().also { a ->
        Commands.CONTROLS.forEach { ctrl ->
            ctrl.actions.forEach { act ->
                a.put(JSONObject().put("control", ctrl.name).put("label", act.label))
            }
        }
    }
}
