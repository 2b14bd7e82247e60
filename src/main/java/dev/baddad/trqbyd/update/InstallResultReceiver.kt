/*
 * Handles the status broadcast from a PackageInstaller session: success and failure each show a
 * long toast, and a pending-user-action status starts the confirmation intent carried inside the
 * broadcast.
 */
package dev.baddad.trqbyd.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/** Status reporting from PackageInstaller sessions. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra reads as STATUS_FAILURE, so it ends in the failure toast.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS ->
                Toast.makeText(context, "Update installed", Toast.LENGTH_LONG).show()
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Uses the typed overload on API 33 and later, and the untyped one on older
                // releases.
                val confirm: Intent? = if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableExtra(
                        Intent.EXTRA_INTENT,
                        Intent::class.java
                    )
                else
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                // A receiver context is not an Activity, so starting the activity needs NEW_TASK;
                // without the extra, confirm is null and nothing starts.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                confirm?.let { context.startActivity(it) }
            }
            else -> Toast.makeText(context,
                "Install failed: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                Toast.LENGTH_LONG).show()
        }
    }
}
