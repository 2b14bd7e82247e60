package dev.baddad.trqbyd.voice

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.util.Prefs
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The voice engines: Vosk model loading, the model download, and the Gemma chat. */
@RunWith(RobolectricTestRunner::class)
class VoiceEnginesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun missingVoskModelIsReportedThroughOnError() {
        var error: String? = null
        VoiceController(File(app.filesDir, "no-model").path)
            .start(null, onPartial = {}, onFinal = {}, onError = { error = it })
        assertTrue(error != null)
    }

    @Test fun ensureUsesAnExtractedModelAndFailsWithoutTheNetwork() {
        // Every connection goes to a proxy port that nothing listens on: the download fails.
        val dead = ServerSocket(0).use { it.localPort }
        val saved = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", dead)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) {}
        })
        try {
            File(VoiceModels.modelDir(app, "ar"), "conf").apply { parentFile!!.mkdirs(); writeText("x") }
            assertEquals(VoiceModels.modelDir(app, "ar"), runBlocking { VoiceModels.ensure(app, "ar") })
            assertNull(runBlocking { VoiceModels.ensure(app, "en") })
        } finally { ProxySelector.setDefault(saved) }
    }

    @Test fun chatNeedsTheModelAndRunsGemmaThroughTheRuntime() {
        VoiceBrain.reset()
        assertTrue(runBlocking { VoiceBrain.chat(app, "hi", "", false) }.contains("not loaded"))
        // A sparse file of the variant's size counts as a downloaded model.
        val key = Prefs.gemmaVariant(app)
        RandomAccessFile(GemmaModels.modelFile(app, key), "rw").use { it.setLength(GemmaModels.variant(key).minBytes) }
        val reply = runBlocking { VoiceBrain.chat(app, "how far can I drive?", "Battery: 80", false) }
        assertTrue(reply, reply.contains("No on-device model runs"))
        VoiceBrain.reset()
    }
}
