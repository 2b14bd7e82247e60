package dev.baddad.trqbyd.voice

import android.content.Context
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import dev.baddad.trqbyd.logging.RemoteLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-device Gemma via LiteRT-LM: open-ended chat with live car data as context.
 * Runs on the CPU backend.
 */
class GemmaEngine(private val modelPath: String) {

    private var engine: Engine? = null
    /** Chats using the engine now; close leaves the engine to the last of them. */
    private var running = 0

    @Synchronized
    fun ensureLoaded(context: Context): Boolean {
        // Already loaded, so repeat calls are cheap. @Synchronized keeps two callers from building
        // two engines.
        if (engine != null) return true
        var created: Engine? = null
        return try {
            val cfg = EngineConfig(
                modelPath = modelPath,
                backend = Backend.CPU(),
                cacheDir = context.cacheDir.path,
            )
            created = Engine(cfg)
            created.initialize()
            // The engine is published only after initialize succeeds, so chat never sees a
            // half-built one.
            engine = created
            RemoteLogger.i("gemma", "loaded", mapOf("path" to modelPath))
            true
        } catch (t: Throwable) {
            // Frees an engine that was built but not initialized. A failure while closing must not
            // hide the load error.
            runCatching { created?.close() }
            RemoteLogger.e("gemma", "load_fail", mapOf("e" to (t.message ?: t.toString())))
            false
        }
    }

    suspend fun chat(message: String, carContext: String, arabic: Boolean): String? =
        withContext(Dispatchers.Default) {
            // Returns null instead of loading, so callers must call ensureLoaded first.
            val eng = synchronized(this@GemmaEngine) { engine?.also { running++ } } ?: return@withContext null
            val conv = try {
                eng.createConversation()
            } catch (t: Throwable) {
                RemoteLogger.w("gemma", "chat_fail", mapOf("e" to (t.message ?: t.toString())))
                release(eng)
                return@withContext null
            }
            try {
                // Each call gets a fresh conversation that is closed afterwards, so no history
                // carries over between questions.
                conv.use {
                    val prompt = buildChatPrompt(message, carContext, arabic)
                    it.sendMessage(prompt).toString().trim()
                }
            } catch (t: Throwable) {
                RemoteLogger.w("gemma", "chat_fail", mapOf("e" to (t.message ?: t.toString())))
                null
            } finally { release(eng) }
        }

    /** Ends a chat's use of [eng]; an engine closed while chats ran is closed by the last of them. */
    @Synchronized
    private fun release(eng: Engine) { if (--running == 0 && engine !== eng) runCatching { eng.close() } }

    private fun buildChatPrompt(message: String, carContext: String, arabic: Boolean): String {
        val lang = if (arabic) "Reply in Arabic." else "Reply in English."
        return """
        You are TRQbyd, the in-car voice assistant for a BYD Song L 2024. Answer the driver's question
        helpfully and concisely (2-3 sentences max). $lang
        Use this live car data when relevant (ignore values that look invalid like 65535 or -10011):
        $carContext

        Question: "$message"
        Answer:
    """.trimIndent()
    }

    /** A running chat keeps the engine until it ends; the last one closes it. */
    @Synchronized
    fun close() {
        if (running == 0) runCatching { engine?.close() }
        engine = null
    }
}
