/*
 * Holds a screen-capture projection inside a foreground service and feeds it to ClusterCast.
 * Callers go through the companion: start passes the consent result code and Intent, recast reuses
 * the projection kept in the static liveProjection, and stop sends ACTION_STOP. Except for a stop
 * request, onStartCommand enters the foreground before either cast path. It then builds a
 * projection from the extras, releases any earlier one, and registers a callback whose onStop
 * calls teardown. teardown is the single exit: it stops ClusterCast, unregisters and stops the
 * projection, clears both references, removes the notification and stops the service.
 */
package dev.baddad.trqbyd.cast

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import dev.baddad.trqbyd.logging.RemoteLogger

/**
 * Long-lived MediaProjection owner, running as a foreground service. Receives the ONE-SHOT consent
 * result (resultCode + the "start" Intent from MediaProjectionManager), builds a MediaProjection,
 * and hands it to [ClusterCast]. Re-castable while the projection stays live.
 */
class ProjectionService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    private var projection: MediaProjection? = null
    private var projectionCallback: MediaProjection.Callback? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop is checked before startForegroundCompat, so a stop request never posts the
        // notification; this is why the companion's stop can use plain startService.
        if (intent?.action == ACTION_STOP) { teardown(); return START_NOT_STICKY }
        // Recast and start both launch the service with startForegroundService, so startForeground
        // must be called promptly on those paths.
        startForegroundCompat()

        // Re-cast without re-consent, reusing the live projection.
        if (intent?.action == ACTION_RECAST) {
            val component = intent?.getStringExtra(EXTRA_COMPONENT).orEmpty()
            // The static copy is tried first, since it can still be set when this instance's field
            // is not; teardown clears both together.
            val live = liveProjection ?: projection
            if (live != null) {
                RemoteLogger.i("cast", "projection_reuse", mapOf("component" to component))
                ClusterCast.start(applicationContext, live, component)
                return START_STICKY
            }
            RemoteLogger.w("cast", "recast_no_projection")
            // With no live projection, a recast cannot continue without fresh consent, so the
            // service shuts itself down.
            teardown(); return START_NOT_STICKY
        }

        // A missing intent or extra yields 0, which is not RESULT_OK (-1), so it ends in teardown
        // below.
        val resultCode = intent?.getIntExtra(EXTRA_CODE, 0) ?: 0
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        val component = intent?.getStringExtra(EXTRA_COMPONENT).orEmpty()
        if (resultCode != Activity.RESULT_OK || data == null) { teardown(); return START_NOT_STICKY }

        val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // An exception from getMediaProjection is caught and handled the same way as a null
        // result.
        val mp = runCatching { mpm.getMediaProjection(resultCode, data) }.getOrNull()
            ?: run { RemoteLogger.e("cast", "mp_null"); teardown(); return START_NOT_STICKY }

        // A fresh consent replaces a live projection: the old one is released first, so its onStop
        // cannot tear down the new cast.
        projectionCallback?.let { runCatching { projection?.unregisterCallback(it) } }
        runCatching { projection?.stop() }
        // Tear down when the system stops the projection.
        val cb = object : MediaProjection.Callback() { override fun onStop() { teardown() } }
        mp.registerCallback(cb, null)
        // All three are set together, so teardown and isActive see either the old projection or
        // the new one.
        projection = mp; liveProjection = mp; projectionCallback = cb

        RemoteLogger.i("cast", "projection_ready", mapOf("component" to component))
        ClusterCast.start(applicationContext, mp, component)
        return START_STICKY
    }

    private fun teardown() {
        ClusterCast.stop()
        // The callback is unregistered before stop(), so the projection's own onStop does not call
        // back into teardown.
        projectionCallback?.let { runCatching { projection?.unregisterCallback(it) } }
        projectionCallback = null
        runCatching { projection?.stop() }
        projection = null; liveProjection = null
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    /**
     * A second teardown finds both references already null, so it only repeats ClusterCast.stop
     * and stopSelf.
     */
    override fun onDestroy() { teardown(); super.onDestroy() }

    private fun startForegroundCompat() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH, "Dashboard cast", NotificationManager.IMPORTANCE_LOW))
        val notif = Notification.Builder(this, CH)
            .setContentTitle("Casting to the dashboard")
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .build()
        if (Build.VERSION.SDK_INT >= 34) {
            // From API 34, a media-projection foreground service must declare this type when it
            // starts.
            startForeground(NOTIF, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIF, notif)
        }
    }

    companion object {
        private const val CH = "trq_cast"; private const val NOTIF = 124
        private const val EXTRA_CODE = "code"; private const val EXTRA_DATA = "data"
        private const val EXTRA_COMPONENT = "component"
        private const val ACTION_STOP = "dev.baddad.trqbyd.cast.STOP"
        private const val ACTION_RECAST = "dev.baddad.trqbyd.cast.RECAST"

        @Volatile private var liveProjection: MediaProjection? = null

        /** Re-cast without re-consent, from the live projection. */
        fun recast(ctx: Context, component: String) {
            val i = Intent(ctx, ProjectionService::class.java).setAction(ACTION_RECAST)
                .putExtra(EXTRA_COMPONENT, component)
            ctx.startForegroundService(i)
        }

        /**
         * True from a successful consent or recast until the next teardown.
         */
        val isActive: Boolean get() = liveProjection != null

        /** Hand the consent result, start the (foreground) cast pipeline for [component]. */
        fun start(ctx: Context, code: Int, data: Intent, component: String) {
            val i = Intent(ctx, ProjectionService::class.java)
                .putExtra(EXTRA_CODE, code).putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_COMPONENT, component)
            ctx.startForegroundService(i)
        }

        /** Stop casting now (stop the cast and end the projection). */
        fun stop(ctx: Context): ComponentName? =
            ctx.startService(Intent(ctx, ProjectionService::class.java).setAction(ACTION_STOP))
    }
}
