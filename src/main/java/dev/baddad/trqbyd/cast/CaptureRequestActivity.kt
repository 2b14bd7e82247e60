package dev.baddad.trqbyd.cast

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import dev.baddad.trqbyd.logging.RemoteLogger

/**
 * Transient Activity for the ONE step that needs an Activity context: the MediaProjection consent
 * dialog (startActivityForResult). It shows the system "share your screen?" dialog, hands the
 * result to [ProjectionService], and finishes immediately. All long-lived work lives in the Service.
 */
class CaptureRequestActivity : Activity() {

    /**
     * If building or launching the consent intent throws, the failure is logged and the activity
     * finishes, so no empty screen is left behind.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        runCatching { startActivityForResult(mpm.createScreenCaptureIntent(), REQ) }
            .onFailure { RemoteLogger.e("cast", "capture_req_fail", mapOf("e" to it.message)); finish() }
    }

    @Deprecated("startActivityForResult is fine for this one-shot consent flow")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an accepted consent that carries data starts the service. Cancelling logs the
        // result code and goes no further.
        if (requestCode == REQ && resultCode == RESULT_OK && data != null) {
            // The target component comes from the launching intent, and is "" when absent.
            val component = intent.getStringExtra(EXTRA_COMPONENT).orEmpty()
            ProjectionService.start(this, resultCode, data, component)
        } else {
            RemoteLogger.w("cast", "capture_denied", mapOf("code" to resultCode))
        }
        // Finishes on every path, because this activity only exists to host the dialog.
        finish()
    }

    companion object {
        private const val REQ = 7321
        const val EXTRA_COMPONENT = "component"

        /**
         * NEW_TASK is required because ctx may be a Service or application context rather than an
         * Activity.
         */
        fun start(ctx: Context, component: String) =
            ctx.startActivity(
                Intent(ctx, CaptureRequestActivity::class.java)
                    .putExtra(EXTRA_COMPONENT, component)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
    }
}
