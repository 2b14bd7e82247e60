/*
 * Runs shell commands and installs APKs over one cached Dadb connection to adbd on loopback port
 * 5555, signing with a key pair kept in the app's files directory. shell and installApk each make
 * at most two attempts. Any failure closes and forgets the cached connection so the next attempt
 * opens a new one. An auth-looking failure returns AuthPending at once, and installApk also stops
 * early on package-manager errors. Both methods and close are synchronized on the instance, and
 * they are the only callers of connection and drop, so the cached field is touched by one thread
 * at a time.
 */
package dev.baddad.trqbyd.transport

import android.content.Context
import dadb.AdbKeyPair
import dadb.Dadb
import java.io.File

/**
 * Thin wrapper around Dadb that:
 *  - lazily opens a single Dadb connection to the local adbd at 127.0.0.1:5555
 *  - can reconnect after a broken socket
 *  - distinguishes an auth-pending failure from a generic transport error
 *
 * All calls are synchronous.
 */
class AdbConnection(private val ctx: Context) {

    /**
     * Outcome of shell or installApk: failures come back as values rather than being thrown to the
     * caller.
     */
    sealed class Result {
        data class Ok(val output: String, val exitCode: Int) : Result()
        data class AuthPending(val detail: String) : Result()      // adbd has not authorized our key yet
        data class Error(val detail: String) : Result()
    }

    /**
     * Null before the first call and after every drop; shared by shell and installApk.
     */
    private var cached: Dadb? = null

    private fun keyPair(): AdbKeyPair {
        val priv = File(ctx.filesDir, "adbkey")
        val pub = File(ctx.filesDir, "adbkey.pub")
        // If either file is missing, a new pair is generated into both paths, so a lone surviving
        // half is not reused.
        if (!priv.exists() || !pub.exists()) {
            AdbKeyPair.generate(priv, pub)
        }
        return AdbKeyPair.read(priv, pub)
    }

    private fun connection(): Dadb {
        val existing = cached
        if (existing != null) return existing
        val fresh = Dadb.create(HOST, PORT, keyPair())
        cached = fresh
        return fresh
    }

    private fun drop() {
        runCatching { cached?.close() }
        cached = null
    }

    @Synchronized
    fun shell(command: String): Result {
        var lastErr: Throwable? = null
        // The first attempt may hit a stale socket left from an earlier call; after drop, the
        // second opens a fresh connection. For example, if adbd restarts, attempt one throws,
        // attempt two reconnects and returns Ok.
        repeat(2) {
            try {
                val r = connection().shell(command)
                return Result.Ok(r.output, r.exitCode)
            } catch (t: Throwable) {
                lastErr = t
                val name = t.javaClass.simpleName.lowercase()
                val msg = (t.message ?: "").lowercase()
                // Auth is detected by substring match on the lowercased class name or message, so
                // any exception mentioning auth counts and is never retried.
                val isAuth = name.contains("auth") || msg.contains("auth") || msg.contains("unauthor")
                if (isAuth) {
                    drop()
                    return Result.AuthPending("${t.javaClass.simpleName}: ${t.message}")
                }
                drop()
            }
        }
        // Reached only after both attempts failed without auth; falls back to the throwable's
        // toString when its message is null.
        return Result.Error("${lastErr?.javaClass?.simpleName}: ${lastErr?.message ?: lastErr}")
    }

    @Synchronized
    fun installApk(apk: File): Result {
        var lastErr: Throwable? = null
        repeat(2) {
            try {
                connection().install(apk)
                return Result.Ok("installed ${apk.name}", 0)
            } catch (t: Throwable) {
                lastErr = t
                val name = t.javaClass.simpleName.lowercase()
                val msg = (t.message ?: "").lowercase()
                val isAuth = name.contains("auth") || msg.contains("auth") || msg.contains("unauthor")
                if (isAuth) {
                    drop(); return Result.AuthPending("${t.javaClass.simpleName}: ${t.message}")
                }
                // install-time errors (e.g. INSTALL_FAILED_*) are not retryable
                if (msg.contains("install_failed") || msg.contains("signature") || msg.contains("shared")) {
                    return Result.Error("${t.javaClass.simpleName}: ${t.message}")
                }
                drop()
            }
        }
        return Result.Error("${lastErr?.javaClass?.simpleName}: ${lastErr?.message ?: lastErr}")
    }

    @Synchronized
    fun close() = drop()

    companion object {
        private const val HOST = "127.0.0.1"
        private const val PORT = 5555
    }
}
