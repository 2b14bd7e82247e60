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
            val eng = engine ?: return@withContext null
            val conv = try {
                eng.createConversation()
            } catch (t: Throwable) {
                RemoteLogger.w("gemma", "chat_fail", mapOf("e" to (t.message ?: t.toString())))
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
            }
        }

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

    fun close() {
        runCatching { engine?.close() }
        engine = null
    }
}
