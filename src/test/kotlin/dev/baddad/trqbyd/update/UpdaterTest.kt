/*
 * Tests the update path against ServerStandIn. Updater.check reads /api/update and returns info
 * only for a newer version code, with the URL resolved against the server base. downloadUpdate
 * reports percent into a MutableState, commits a PackageInstaller session and clears the pending
 * offer; a missing file keeps the offer and shows a snackbar. The last test installs a small file
 * and feeds status intents to the session's receiver to check the toast or activity each outcome
 * gives.
 */
package dev.baddad.trqbyd.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.R
import dev.baddad.trqbyd.downloadUpdate
import dev.baddad.trqbyd.standin.ServerStandIn
import dev.baddad.trqbyd.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val server = ServerStandIn()

    /** Keeps every value set, so the test sees the whole progress run. */
    private class Recorded(first: Int) : MutableState<Int> {
        val seen = mutableListOf<Int>()
        override var value = first
            set(v) { field = v; seen += v }
        override fun component1() = value
        override fun component2(): (Int) -> Unit = { value = it }
    }

    @Before fun up() { Prefs.setGatewayUrl(app, server.start()) }
    @After fun down() = server.stop()

    @Test fun newerUpdateIsOfferedDownloadedWithProgressAndCommitted() = runBlocking {
        val apk = ByteArray(300_000) { it.toByte() }
        server.put("/files/app.apk", apk)
        server.put("/api/update", """{"versionCode":1,"versionName":"1.0","url":"/files/app.apk"}""")
        assertNull("same version as the app", Updater.check(app))
        // Version code 2 is higher than the app's, so this time check returns info.
        server.put("/api/update", """{"versionCode":2,"versionName":"1.1","url":"/files/app.apk"}""")
        val info = Updater.check(app)!!
        // The relative "/files/app.apk" comes back as a full URL on the server.
        assertEquals(server.base + "/files/app.apk", info.url)

        val pct = Recorded(-1)
        val pending = mutableStateOf<Updater.UpdateInfo?>(info)
        downloadUpdate(app, info, pct, pending, this, SnackbarHostState())
        // The last value is the reset to -1 after the install; without it, the run must start at
        // 0, end at 100 and never go down.
        val run = pct.seen.dropLast(1)
        assertEquals(0, run.first()); assertEquals(100, run.last()); assertEquals(run.sorted(), run)
        assertEquals(-1, pct.value)
        assertNull(pending.value)
        val installer = app.packageManager.packageInstaller
        // Exactly one installer session exists after the download.
        assertEquals(1, installer.allSessions.size)
    }

    @Test fun failedDownloadKeepsPendingAndShowsSnackbar() = runBlocking {
        val info = Updater.UpdateInfo(2, "1.1", server.base + "/files/missing.apk")
        val pct = Recorded(-1)
        val pending = mutableStateOf<Updater.UpdateInfo?>(info)
        val snackbar = SnackbarHostState()
        // Unconfined runs the snackbar launch inline, so currentSnackbarData is already set when
        // downloadUpdate returns.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        downloadUpdate(app, info, pct, pending, scope, snackbar)
        // 0 when the download starts, then -1 on failure, with no progress between.
        assertEquals(listOf(0, -1), pct.seen)
        assertSame(info, pending.value)
        assertEquals(app.getString(R.string.snack_download_fail), snackbar.currentSnackbarData?.visuals?.message)
        // Cancelling ends the still-suspended snackbar call.
        scope.cancel()
    }

    /** The committed session reports through InstallResultReceiver: installed, confirm, failed. */
    @Test fun installResultReceiverOutcomes() {
        Updater.install(app, java.io.File(app.cacheDir, "u.apk").apply { writeBytes(ByteArray(10)) })
        val installer = app.packageManager.packageInstaller
        val session = installer.openSession(installer.allSessions.single().sessionId)
        // The status IntentSender the install passed when committing, read by reflection from the
        // shadow session.
        val status: android.content.IntentSender =
            ReflectionHelpers.getField(Shadow.extract<Any>(session), "statusReceiver")
        fun report(fill: Intent) {
            status.sendIntent(app, 0, fill, null, null)
            // The receiver's work runs on the main looper, so idling it makes the toast or started
            // activity visible.
            ShadowLooper.idleMainLooper()
        }
        report(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("Update installed", ShadowToast.getTextOfLatestToast())

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        report(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The confirm activity is started outside an activity, which needs FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        report(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"))
        // The status message is appended after "Install failed: ".
        assertEquals("Install failed: conflict", ShadowToast.getTextOfLatestToast())
    }
}
