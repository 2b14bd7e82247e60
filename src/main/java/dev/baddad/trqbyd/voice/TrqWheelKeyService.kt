package dev.baddad.trqbyd.voice

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import dev.baddad.trqbyd.logging.RemoteLogger
import dev.baddad.trqbyd.util.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Captures the steering-wheel voice button and fires the assistant directly.
 *
 * Key events are observed at input dispatch through this accessibility
 * service with [AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS].
 * Handled events are **consumed** (return `true` from [onKeyEvent]).
 *
 * Two paths, decided per-event:
 *  - **Learn mode** ([learnMode]): the next key-down is captured, logged and
 *    handed to [captured]; every key event is consumed while learning.
 *  - **Trigger mode** (default): if the wheel is enabled, the keycode is set
 *    (>= 0) and matches [Prefs.wheelKeycode], fire
 *    [AssistantService.listenNow] on key-down.
 */
class TrqWheelKeyService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Enable key-event filtering in code as well as via the service config.
        val info = serviceInfo ?: AccessibilityServiceInfo()
        // OR the flag into the existing flags so the ones from the service config survive. Without
        // FLAG_REQUEST_FILTER_KEY_EVENTS, onKeyEvent is never called.
        info.flags = info.flags or AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
        serviceInfo = info
        isConnected = true
        RemoteLogger.i("wheel", "a11y_connected")
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        val isDown = event.action == KeyEvent.ACTION_DOWN
        if (learnMode) {
            if (isDown) {
                RemoteLogger.i(
                    "wheel", "learn_capture",
                    mapOf("code" to event.keyCode, "name" to KeyEvent.keyCodeToString(event.keyCode))
                )
                captured.value = event.keyCode
                // Cleared on the first key-down, so only one key is captured. Its matching key-up
                // then goes through the trigger path below.
                learnMode = false
            }
            // Consume both up and down while learning.
            return true
        }

        // Prefs are read on every event, so a change to the keycode or the enabled flag takes
        // effect without reconnecting.
        val target = Prefs.wheelKeycode(applicationContext)
        val enabled = Prefs.wheelEnabled(applicationContext)
        // Returning false passes the event on to the system. A negative keycode means none is set.
        if (!enabled || target < 0 || event.keyCode != target) return false

        // Only the down edge fires. The up is also consumed, so nothing else receives an unpaired
        // key-up.
        if (isDown) {
            RemoteLogger.i("wheel", "trigger", mapOf("code" to event.keyCode))
            AssistantService.listenNow(applicationContext)
        }
        // The wheel key is consumed on both down and up.
        return true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        // Cleared in both onUnbind and onDestroy, since either one ends the connection.
        isConnected = false
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        isConnected = false
        super.onDestroy()
    }

    companion object {
        /**
         * Flattened ComponentName form, package/class.
         */
        const val COMPONENT = "dev.baddad.trqbyd/dev.baddad.trqbyd.voice.TrqWheelKeyService"

        /** True between onServiceConnected and onUnbind/onDestroy. */
        @Volatile var isConnected = false
            private set

        /** The keycode most recently captured in learn mode, or null. */
        val captured = MutableStateFlow<Int?>(null)

        /** When set, the next key-down is captured instead of triggering. */
        @Volatile var learnMode = false
    }
}
