/*
 * Turns a parsed voice command into a car operation and returns its text result. A special key
 * picks a fixed A/C action, a temperature step or a cluster cast. Otherwise the match's control
 * and action names are looked up in Commands.CONTROLS and sent through the CarChannel. Casting
 * picks a component, saves it, then projects it onto the cluster display.
 */
package dev.baddad.trqbyd.executor

import android.content.Context

import dev.baddad.trqbyd.util.Prefs
import dev.baddad.trqbyd.voice.CommandParser

/** Runs a parsed command match and returns the resulting message. */
object CommandRunner {

    /**
     * Each special branch returns at once. The generic lookup runs only when both control and
     * action are non-null; otherwise the result is "Unknown command".
     */
    suspend fun run(ctx: Context, car: CarChannel, m: CommandParser.Match): String {
        // Unrecognised special keys fall through to the control/action lookup
        m.special?.let { key ->
            when (key) {
                "ac_on" -> return act(car, "A/C power", "On")
                "ac_off" -> return act(car, "A/C power", "Off")
                "temp_up" -> return car.acTemp(true, 1)
                "temp_down" -> return car.acTemp(true, -1)
                "recirc" -> return act(car, "A/C air", "Recirculate")
                "fresh" -> return act(car, "A/C air", "Fresh")
                "cluster_cast" -> return castDashboard(ctx, car, null)
                "cluster_back" -> return car.clusterBringBack()
                "cluster_maps" -> return castDashboard(
                    ctx, car,
                    listOf("map", "navigation", "waze", "خريطة", "خرائط", "ملاحة")
                )
            }
        }
        val control = m.control
        val action = m.action
        return if (control != null && action != null) act(car, control, action) else "Unknown command"
    }

    private suspend fun act(car: CarChannel, control: String, label: String): String {
        // Names must match exactly. A missing control or label gives "Unknown command" rather than
        // an error, and the control's verify setting is passed along.
        val c = Commands.CONTROLS.firstOrNull { it.name == control } ?: return "Unknown command"
        val act = c.actions.firstOrNull { it.label == label } ?: return "Unknown command"
        return car.sendAction(c.name, act, c.verify)
    }

    /** Project the last-used cluster app (or a keyword-matched app) onto the cluster display. */
    private suspend fun castDashboard(ctx: Context, car: CarChannel, keywords: List<String>?): String {
        val cluster = ClusterApps.clusterDisp(ctx) ?: return "No cluster screen found."
        // With keywords, the app found by keyword is used and the saved choice is ignored. A null
        // from either path returns a message that fits the mode.
        val comp = if (keywords != null) {
            ClusterApps.findByKeyword(ctx, keywords)?.component
        } else {
            Prefs.lastCastComponent(ctx)
        } ?: return if (keywords != null) "No maps app found."
            else "Pick an app on the Dashboard first."

        // The component is saved before projecting, so a keyword match becomes the default for a
        // later plain cast even if projection fails.
        Prefs.setLastCastComponent(ctx, comp)
        val pkg = comp.substringBefore('/')  // package part of the component name
        // For example, "com.a.b/.Main" gives the package "com.a.b". The cluster's id, width and
        // height are passed along with "full".
        return car.clusterProject(pkg, comp, cluster.id, cluster.w, cluster.h, "full")
    }
}
