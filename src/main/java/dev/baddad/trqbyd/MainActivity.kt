/*
 * Hosts the Compose home screen in a layout direction chosen by LocaleManager, and turns assist or
 * voice-command intents, whether at launch or arriving later, into a flag that HomeScreen
 * receives. Resuming hides the cinema overlay, and pausing shows the cinema bar while Prefs
 * reports cinema running. Key-down events are logged before normal dispatch.
 */
package dev.baddad.trqbyd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import dev.baddad.trqbyd.cinema.CinemaBar
import dev.baddad.trqbyd.cinema.CinemaOverlay
import dev.baddad.trqbyd.logging.RemoteLogger
import dev.baddad.trqbyd.ui.TrqbydTheme
import dev.baddad.trqbyd.util.LocaleManager
import dev.baddad.trqbyd.util.Prefs

class MainActivity : ComponentActivity() {

    /**
     * Compose state shared with HomeScreen; this class only ever sets it to true.
     */
    private val assistTrigger = mutableStateOf(false)

    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, so everything the activity resolves from its context goes
        // through the LocaleManager wrapper.
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RemoteLogger.i(
            "ui", "MainActivity.onCreate",
            mapOf("lang" to LocaleManager.getLang(this))
        )
        // Checked before setContent so that an assist launch already has the flag set at first
        // composition.
        handleAssist(intent)
        setContent {
            val isRtl = LocaleManager.isArabic(this)
            // The provider overrides the default direction: Arabic gives Rtl, and any other
            // language gives Ltr.
            val direction = if (isRtl) LayoutDirection.Rtl
                            else LayoutDirection.Ltr
            CompositionLocalProvider(
                LocalLayoutDirection provides direction
            ) {
                TrqbydTheme {
                    HomeScreen(assistTrigger)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        CinemaOverlay.hide()
    }

    override fun onPause() {
        super.onPause()
        if (Prefs.cinemaRunning(this)) {
            CinemaBar.show(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent instead of the launch
        // one.
        setIntent(intent)
        handleAssist(intent)
    }

    private fun handleAssist(i: Intent?) {
        if (i == null) return
        val action = i.action
        if (action == Intent.ACTION_ASSIST || action == Intent.ACTION_VOICE_COMMAND) {
            RemoteLogger.i(
                "key", "assist_launch", mapOf("action" to action)
            )
            assistTrigger.value = true
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down is logged, so a press is not logged again on release; super still receives
        // every event.
        if (event.action == KeyEvent.ACTION_DOWN) {
            RemoteLogger.i(
                "key", "keydown",
                mapOf(
                    "code" to event.keyCode,
                    "name" to KeyEvent.keyCodeToString(event.keyCode),
                    "dev" to event.deviceId,
                    "src" to event.source
                )
            )
        }
        return super.dispatchKeyEvent(event)
    }
}
