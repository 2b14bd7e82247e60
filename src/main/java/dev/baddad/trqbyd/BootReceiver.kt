/*
 * Starts the assistant service when the device finishes booting, including locked-boot and
 * quick-boot power-on broadcasts, and logs which action arrived.
 */
package dev.baddad.trqbyd

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.baddad.trqbyd.logging.RemoteLogger
import dev.baddad.trqbyd.voice.AssistantService

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or one with no action stops here; any action not listed below falls
        // through the when and does nothing.
        val action = intent?.action ?: return
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "com.htc.intent.action.QUICKBOOT_POWERON",
            "android.intent.action.QUICKBOOT_POWERON" -> {
                RemoteLogger.i("app", "boot", mapOf("action" to action))
                // Start the assistant service after boot; failures are ignored.
                runCatching { AssistantService.start(context.applicationContext) }
            }
        }
    }
}
