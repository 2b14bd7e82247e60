package dev.baddad.trqbyd.logging

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Envoie les logs au serveur (POST /api/logs).
 *
 * - Capture tout ce que l'appli ajoute via d/i/w/e/crash.
 * - Toute requête réseau est NON BLOQUANTE (queue + flush toutes les ~FLUSH_MS),
 *   quitte à perdre les logs les plus anciens au-delà de MAX_QUEUE.
 * - Échecs silencieux : si l'envoi échoue, le lot est remis dans la queue, jamais
 *   d'exception remontée à l'appelant.
 * - Buffer en RAM ([recentLines]) des dernières lignes.
 */
object RemoteLogger {

    private const val MAX_QUEUE = 2000
    private const val BATCH = 50
    private const val FLUSH_MS = 4_000L
    private const val RECENT_MAX = 300

    private val queue = ConcurrentLinkedQueue<Rec>()
    private val recent = ArrayDeque<String>()
    private val seq = AtomicLong()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var started = false

    private var baseUrl = ""
    private var token = ""
    private var appVersion = ""
    private var dilink = ""
    private var deviceId = ""
    private val sessionId = UUID.randomUUID().toString()

    /** Dernières lignes formatées. */
    fun recentLines(): List<String> = synchronized(recent) { recent.toList() }
    val session: String get() = sessionId
    fun deviceId(): String = deviceId

    fun init(ctx: Context, baseUrl: String, token: String, appVersion: String, dilink: String) {
        // Dropping a trailing '/' keeps "$baseUrl/api/logs" from containing "//".
        this.baseUrl = baseUrl.trimEnd('/')
        this.token = token
        this.appVersion = appVersion
        this.dilink = dilink
        deviceId = stableDeviceId(ctx)
        // Only the first init starts the loop. Later calls just replace the settings it reads.
        if (!started) {
            started = true
            scope.launch {
                while (isActive) {
                    delay(FLUSH_MS)
                    // runCatching keeps one failed flush from ending the loop.
                    runCatching { flush() }
                }
            }
        }
        i("logger", "init", mapOf("session" to sessionId, "device" to deviceId, "version" to appVersion))
    }

    fun d(tag: String, msg: String, data: Map<String, Any?>? = null) = log("DEBUG", tag, msg, data)
    fun i(tag: String, msg: String, data: Map<String, Any?>? = null) = log("INFO", tag, msg, data)
    fun w(tag: String, msg: String, data: Map<String, Any?>? = null) = log("WARN", tag, msg, data)
    fun e(tag: String, msg: String, data: Map<String, Any?>? = null) = log("ERROR", tag, msg, data)

    private data class Rec(
        val ts: String,
        val level: String,
        val tag: String,
        val message: String,
        val data: Map<String, Any?>?,
        val seq: Long,
    )

    fun log(level: String, tag: String, msg: String, data: Map<String, Any?>? = null) {
        // Only String values over 4000 characters are cut, to 4000 plus an ellipsis. Other values
        // pass through unchanged.
        val safeData = data?.mapValues { (_, v) ->
            if (v is String && v.length > 4000) v.take(4000) + "…" else v
        }
        val rec = Rec(Instant.now().toString(), level, tag, msg, safeData, seq.incrementAndGet())
        queue.add(rec)
        // Drops the oldest records so the queue stays at MAX_QUEUE. Batches re-queued by a flush
        // are not trimmed until the next log call.
        while (queue.size > MAX_QUEUE) queue.poll()

        // Instant.toString is ISO-8601, so this keeps HH:mm:ss. An example line is "12:03:45 W/net
        // timeout {code=504}".
        val line = "${rec.ts.substringAfter('T').take(8)} ${level.first()}/$tag " +
            msg + (safeData?.let { " $it" } ?: "")
        synchronized(recent) {
            recent.addLast(line)
            while (recent.size > RECENT_MAX) recent.removeFirst()
        }

        Log.println(priority(level), "TRQbyd/$tag", if (safeData != null) "$msg $safeData" else msg)

        // Reaching BATCH starts an extra flush without waiting for the timer. Concurrent flushes
        // each drain different records, because poll hands a record to only one caller.
        if (queue.size >= BATCH) scope.launch { runCatching { flush() } }
    }

    /** Log CRASH + flush synchrone best-effort. */
    fun crash(t: Throwable, thread: String) {
        log(
            "CRASH", "crash", t.toString(),
            mapOf("thread" to thread, "stack" to Log.getStackTraceString(t)),
        )
        // Sent now and waited for, because the process may end before the periodic loop runs
        // again; on a thread of its own, since the platform forbids network on the main thread.
        runCatching { thread { runCatching { flushBlocking() } }.join() }
    }

    suspend fun flushNow() = flush()

    /**
     * Flush bloquant (utilisé par [crash]) : lot après lot jusqu'au dernier, qui porte le crash ;
     * s'arrête au premier échec. Le lot n'est remis en queue que si l'envoi lève une exception.
     */
    private fun flushBlocking() {
        while (true) {
            val batch = drain() ?: return
            val sent = runCatching { post(batch) }
            if (sent.exceptionOrNull() != null) batch.forEach(queue::add)
            if (!sent.getOrDefault(false)) return
        }
    }

    private suspend fun flush() {
        // Without a token or base URL nothing is drained, so records pile up to MAX_QUEUE until
        // init supplies both.
        if (token.isEmpty() || baseUrl.isEmpty()) return
        val batch = drain() ?: return
        val ok = runCatching { post(batch) }.getOrDefault(false)
        // A failed batch goes back at the tail, behind newer records, so the server can only
        // restore the original order from seq.
        if (!ok) batch.forEach(queue::add)
    }

    private fun drain(): List<Rec>? {
        if (queue.isEmpty()) return null
        val batch = ArrayList<Rec>(BATCH)
        while (batch.size < BATCH) batch.add(queue.poll() ?: break)
        return batch.ifEmpty { null }
    }

    private fun post(batch: List<Rec>): Boolean {
        val body = JSONObject().apply {
                put("device_id", deviceId)
                put("session_id", sessionId)
                put("app_version", appVersion)
                put("dilink", dilink)
                put("logs", JSONArray().apply { batch.forEach { put(recJson(it)) } })
            }.toString().toByteArray(Charsets.UTF_8)
        val c = (URL("$baseUrl/api/logs").openConnection() as HttpURLConnection)
        try {
            c.requestMethod = "POST"
            c.connectTimeout = 12_000
            c.readTimeout = 15_000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("X-Log-Token", token)
            c.outputStream.use { it.write(body) }
            // A non-2xx status returns false, so flush re-queues the batch.
            return c.responseCode in 200..299
        } finally {
            c.disconnect()
        }
    }

    private fun recJson(r: Rec): JSONObject = JSONObject().apply {
        put("ts", r.ts); put("level", r.level); put("tag", r.tag)
        put("message", r.message); put("seq", r.seq)
        r.data?.let { put("data", JSONObject(it)) }
    }

    private fun priority(level: String) = when (level) {
        "DEBUG" -> Log.DEBUG
        "INFO" -> Log.INFO
        "WARN" -> Log.WARN
        "ERROR" -> Log.ERROR
        "CRASH" -> Log.ERROR
        else -> Log.INFO
    }

    private fun stableDeviceId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("trqbyd", Context.MODE_PRIVATE)
        // The stored id survives restarts. A new one is made only when none is saved yet.
        prefs.getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", id).apply()
        return id
    }
}
