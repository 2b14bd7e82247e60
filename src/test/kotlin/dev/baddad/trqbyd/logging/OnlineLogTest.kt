package dev.baddad.trqbyd.logging

import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.TrqbydApp
import dev.baddad.trqbyd.standin.ServerStandIn
import dev.baddad.trqbyd.util.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnlineLogTest {
    private val server = ServerStandIn().apply { token = "car-1" }

    private fun got(text: String) = server.logs.any { text in it }

    /** Flushes until [text] reached the server (the queue may hold earlier lines), up to 5 s. */
    private fun flushUntil(text: String) = runBlocking {
        val end = System.currentTimeMillis() + 5_000
        while (!got(text) && System.currentTimeMillis() < end) RemoteLogger.flushNow()
        assertTrue(text, got(text))
    }

    @Test fun onlineStartSendsLogsWithTokenRequeuesRefusedAndFlushesCrash() {
        val app = ApplicationProvider.getApplicationContext<TrqbydApp>()
        Prefs.setOnlineEnabled(app, true)
        Prefs.setGatewayUrl(app, server.start())
        Prefs.setGatewayToken(app, "car-1")
        app.onCreate() // the process start again, now in online mode
        try {
            RemoteLogger.i("test", "first")
            flushUntil("first")

            server.token = "changed"
            RemoteLogger.i("test", "while-refused")
            runBlocking { RemoteLogger.flushNow() }
            assertFalse(got("while-refused"))
            server.token = "car-1"
            flushUntil("while-refused")

            // An uncaught exception is logged and sent at once, before the previous handler runs.
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            assertTrue(server.logs.any { "CRASH" in it && "boom" in it })

            // Records kept while no server is set (more than one batch) all go with a crash, its
            // own record last; the wait lets a send running beside it end.
            Prefs.setGatewayUrl(app, ""); TrqbydApp.initRemoteLogger(app)
            repeat(300) { RemoteLogger.i("test", "waiting $it") }
            Prefs.setGatewayUrl(app, server.base); TrqbydApp.initRemoteLogger(app)
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("bang"))
            val end = System.currentTimeMillis() + 2_000
            while (!got("bang") && System.currentTimeMillis() < end) Thread.sleep(50)
            assertTrue(got("bang"))
        } finally {
            server.stop()
        }
    }
}
