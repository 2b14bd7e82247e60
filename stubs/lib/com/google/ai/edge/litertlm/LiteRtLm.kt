// Stand-in for Google's LiteRT-LM runtime (com.google.ai.edge.litertlm; the registry does not
// serve it): not the real library, and no model runs here. It keeps the API that
// voice/GemmaEngine calls: initialize() fails when the model file is missing, and with a file
// present a conversation answers with a plain reply saying that no on-device model runs in this
// build.
package com.google.ai.edge.litertlm

import java.io.File

/** Where inference would run; only the CPU backend is used. */
sealed class Backend { class CPU : Backend() }

class EngineConfig(val modelPath: String, val backend: Backend, val cacheDir: String? = null)

/** One conversation; [sendMessage] returns the reply. */
class Conversation : AutoCloseable {
    fun sendMessage(message: String): Any =
        "No on-device model runs in this build (LiteRT-LM stand-in), so I can't answer that here."
    override fun close() {}
}

class Engine(private val config: EngineConfig) : AutoCloseable {
    private var ready = false

    /** Opens the model file; throws when it is missing. */
    fun initialize() {
        val f = File(config.modelPath)
        if (!f.isFile) throw IllegalStateException("Model file not found: ${config.modelPath}")
        ready = true
    }

    fun createConversation(): Conversation {
        check(ready) { "Engine not initialized" }
        return Conversation()
    }

    override fun close() { ready = false }
}
