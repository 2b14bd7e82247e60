package com.google.ai.edge.litertlm

// SKELETON: replaced by the stand-in (issue 6).
sealed class Backend { class CPU : Backend() }
class EngineConfig(val modelPath: String, val backend: Backend, val cacheDir: String? = null)
class Conversation : AutoCloseable {
    fun sendMessage(message: String): Any = TODO()
    override fun close() {}
}
class Engine(private val config: EngineConfig) : AutoCloseable {
    fun initialize() { TODO() }
    fun createConversation(): Conversation = TODO()
    override fun close() {}
}
