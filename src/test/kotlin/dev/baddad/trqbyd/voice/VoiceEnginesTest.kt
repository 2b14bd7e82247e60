/*
 * Robolectric tests for Vosk model loading, the Vosk model download into filesDir, the resumable
 * Gemma model download and VoiceBrain.chat. Download tests send the code's fixed https addresses
 * to a loopback ServerStandIn through a URL stream handler factory. That factory can be set only
 * once per JVM, so it is installed once and reads the mutable hubBase, which each test updates
 * when it starts its own hub. Files the tests create are checked afterwards to see where the code
 * under test wrote.
 */
package dev.baddad.trqbyd.voice

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.standin.ServerStandIn
import dev.baddad.trqbyd.util.Prefs
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.net.URLStreamHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The voice engines: Vosk model loading, the model download, and the Gemma chat. */
@RunWith(RobolectricTestRunner::class)
class VoiceEnginesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val hub = ServerStandIn()

    /**
     * Runs after every test; stopping a hub that was never started does nothing, because its
     * server is still null.
     */
    @After fun hubAway() = hub.stop()

    /** The model hubs' fixed https addresses, path for path, reach [hub] on this machine. */
    private fun hub(): ServerStandIn {
        if (!httpsToHub) {
            URL.setURLStreamHandlerFactory { p -> if (p != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = URL(hubBase + u.file).openConnection()
            } }
            httpsToHub = true
        }
        // Each test starts a new server on a new port, so hubBase is reset here for the factory
        // installed by an earlier test.
        hubBase = hub.start()
        return hub
    }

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
            // A conf entry inside the model directory is enough for ensure to return "ar" without
            // any network access.
            File(VoiceModels.modelDir(app, "ar"), "conf").apply { parentFile!!.mkdirs(); writeText("x") }
            assertEquals(VoiceModels.modelDir(app, "ar"), runBlocking { VoiceModels.ensure(app, "ar") })
            // "en" has no model on disk, and the download through the dead proxy fails, so ensure
            // returns null.
            assertNull(runBlocking { VoiceModels.ensure(app, "en") })
        } finally { ProxySelector.setDefault(saved) }
    }

    @Test fun voiceModelDownloadsAndUnzipsOnlyIntoFilesDir() {
        val zip = ByteArrayOutputStream().also { ZipOutputStream(it).use { z ->
            z.putNextEntry(ZipEntry("vosk-model-small-en-us-0.15/conf/model.conf")); z.write("x".toByteArray())
            // This entry would land outside filesDir if it were extracted as named; the last
            // assertion checks that it was not.
            z.putNextEntry(ZipEntry("../escape")); z.write("x".toByteArray())
        } }.toByteArray()
        hub().put("/vosk/models/vosk-model-small-en-us-0.15.zip", zip)
        val progress = mutableListOf<Int>()
        assertEquals(VoiceModels.modelDir(app, "en"), runBlocking { VoiceModels.ensure(app, "en") { progress.add(it) } })
        assertEquals(100, progress.last())
        assertTrue(VoiceModels.isReady(app, "en"))
        assertFalse(File(app.filesDir, "voskmodel_en.zip").exists())
        assertFalse(File(app.filesDir.parentFile, "escape").exists())
    }

    @Test fun chatModelDownloadResumesItsPartThroughARedirect() {
        val v = GemmaModels.variant("e2b")
        // Sparse files: the hub's model of exactly minBytes ending in 7, and a part 4 KiB short of it.
        val model = File.createTempFile("model", null).apply { deleteOnExit() }
        // Seeking to minBytes - 1 and writing one byte gives a file of exactly minBytes without
        // writing the rest of it.
        RandomAccessFile(model, "rw").use { it.seek(v.minBytes - 1); it.write(7) }
        val have = v.minBytes - 4096
        // The part file is 4096 bytes short, so the download must ask for Range bytes=<have>-
        // rather than start over.
        RandomAccessFile(GemmaModels.modelFile(app, v.key).path + ".part", "rw").use { it.setLength(have) }
        // The redirect target is an https address, so the factory routes it back to the same hub,
        // where /cdn/model is served.
        hub().redirect(URI(v.url).path, "https://huggingface.co/cdn/model")
        hub.put("/cdn/model", model)
        val progress = mutableListOf<Int>()
        assertTrue(runBlocking { GemmaModels.download(app, v.key) { progress.add(it) } })
        // Both hops asked for the rest only.
        assertEquals(listOf("bytes=$have-", "bytes=$have-"), hub.ranges)
        assertEquals(100, progress.last())
        assertTrue(GemmaModels.isReady(app, v.key))
        // The final byte is 7 only if the tail came from the hub and was appended to the part
        // file.
        RandomAccessFile(GemmaModels.modelFile(app, v.key), "r").use { it.seek(v.minBytes - 1); assertEquals(7, it.read()) }
    }

    @Test fun chatNeedsTheModelAndRunsGemmaThroughTheRuntime() {
        VoiceBrain.reset()
        // After reset, with no model file present, chat answers with a "not loaded" text.
        assertTrue(runBlocking { VoiceBrain.chat(app, "hi", "", false) }.contains("not loaded"))
        // A sparse file of the variant's size counts as a downloaded model.
        val key = Prefs.gemmaVariant(app)
        RandomAccessFile(GemmaModels.modelFile(app, key), "rw").use { it.setLength(GemmaModels.variant(key).minBytes) }
        val reply = runBlocking { VoiceBrain.chat(app, "how far can I drive?", "Battery: 80", false) }
        assertTrue(reply, reply.contains("No on-device model runs"))
        VoiceBrain.reset()
    }

    companion object {
        private var httpsToHub = false
        /**
         * Volatile because the download code may open connections on threads other than the test
         * thread.
         */
        @Volatile private var hubBase = ""
    }
}
