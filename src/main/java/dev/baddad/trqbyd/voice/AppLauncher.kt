package dev.baddad.trqbyd.voice

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import dev.baddad.trqbyd.logging.RemoteLogger

/**
 * App launching by spoken name. Looks up an installed launcher app whose display label
 * matches the spoken name (case-insensitive) and starts it.
 */
object AppLauncher {

    /** @return true if an app was launched */
    fun launch(context: Context, query: String): Boolean {
        val pm = context.packageManager
        // A blank query must stop here, because contains("") is true for every label and would
        // launch the first app listed.
        val q = query.lowercase().trim()
        if (q.isBlank()) return false

        val launchers = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
        )

        // Priority: exact label match, then label contains query, then query contains label.
        val match = launchers.firstOrNull { it.loadLabel(pm).toString().lowercase() == q }
            ?: launchers.firstOrNull { it.loadLabel(pm).toString().lowercase().contains(q) }
            ?: launchers.firstOrNull { q.contains(it.loadLabel(pm).toString().lowercase()) }

        val pkg = match?.activityInfo?.packageName
        if (pkg == null) {
            // Logs the raw query, not the trimmed lowercase form.
            RemoteLogger.i("voice", "app_not_found", mapOf("q" to query))
            return false
        }

        val intent = pm.getLaunchIntentForPackage(pkg) ?: return false
        // Needed because the context may not be an Activity, and starting an activity from such a
        // context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any failure to start is logged and reported as false, never thrown.
        return try {
            context.startActivity(intent)
            RemoteLogger.i("voice", "app_launch", mapOf("pkg" to pkg))
            true
        } catch (t: Throwable) {
            RemoteLogger.w("voice", "app_launch_fail", mapOf("e" to (t.message ?: "?")))
            false
        }
    }
}
