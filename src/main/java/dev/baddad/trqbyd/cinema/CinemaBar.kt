package dev.baddad.trqbyd.cinema

import android.content.Context
import android.content.Intent
import dev.baddad.trqbyd.executor.CarChannel
import dev.baddad.trqbyd.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Overlay shown while cinema is on: exit ends the session (clears the running
 *  flag, stops the cinema process, returns to the app); the app button only
 *  returns to the app. */
object CinemaBar {

    fun show(ctx: Context) {
        val appCtx = ctx.applicationContext
        CinemaOverlay.show(
            ctx = appCtx,
            onExit = {
                CinemaOverlay.hide()
                Prefs.setCinemaRunning(appCtx, false)
                // Stop the cinema process in the background, then bring the app back.
                CoroutineScope(Dispatchers.IO).launch {
                    // Capped at 20 seconds with errors swallowed; toApp runs without waiting for
                    // this.
                    withTimeoutOrNull(20_000) { runCatching { CarChannel(appCtx).cinemaStopRunAs() } }
                }
                toApp(appCtx)
            },
            onApp = {
                // Hide the overlay and bring the app back; cinema keeps running
                // until Exit is pressed.
                CinemaOverlay.hide()
                toApp(appCtx)
            },
        )
    }

    /** Bring this app's launch activity back to the foreground. */
    private fun toApp(appCtx: Context) = runCatching {
        // NEW_TASK is needed to start from the application context; REORDER_TO_FRONT reuses a
        // running activity instead of stacking a new one.
        appCtx.packageManager.getLaunchIntentForPackage(appCtx.packageName)?.let { ai ->
            appCtx.startActivity(
                ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            )
        }
    }
}
