// A stand-in for the app's server (Prefs.gatewayUrl), not the real one: a small HTTP server on a
// free loopback port. It serves by path the files it is given (the update offer /api/update and
// its APK, the cinema list /cinema/apks, APKs /cinema/apk/<id> and /cinema/start.sh) and takes
// POST /api/logs only with the X-Log-Token it is given, keeping each body it accepts.
// It also stands in for the public model hubs the voice and chat models come from: a file is
// sent with its Content-Length, a "Range: bytes=N-" request gets 206 and the rest of the file
// (416 when N is past the end), and a path can answer with a 302 redirect.
package dev.baddad.trqbyd.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ServerStandIn {

    private val files = ConcurrentHashMap<String, File>()
    private val redirects = ConcurrentHashMap<String, String>()
    private var server: HttpServer? = null

    /** The X-Log-Token that POST /api/logs accepts; any other gets 401 and is not kept. */
    @Volatile var token = ""

    /** The accepted log batches, each the JSON body as sent, oldest first. */
    val logs: MutableList<String> = CopyOnWriteArrayList()

    /** http://127.0.0.1:<port> once started: what Prefs.setGatewayUrl takes. */
    var base = ""
        private set

    /** The Range header of each request that carried one, oldest first. */
    val ranges: MutableList<String> = CopyOnWriteArrayList()

    /** Serves [file] at GET [path] (e.g. "/cinema/start.sh"), replacing what was there. */
    fun put(path: String, file: File) { files[path] = file }
    fun put(path: String, body: ByteArray) = put(path, File.createTempFile("standin", null).apply { deleteOnExit(); writeBytes(body) })
    fun put(path: String, text: String) = put(path, text.toByteArray())

    /** GET [path] answers 302 with [location]. */
    fun redirect(path: String, location: String) { redirects[path] = location }

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "POST" && path == "/api/logs") {
            if (ex.requestHeaders.getFirst("X-Log-Token") != token) return ex.sendResponseHeaders(401, -1)
            logs.add(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            return ex.sendResponseHeaders(200, -1)
        }
        val range = ex.requestHeaders.getFirst("Range")?.also { ranges.add(it) }
        redirects[path]?.let { ex.responseHeaders.add("Location", it); return ex.sendResponseHeaders(302, -1) }
        val file = files[path]
        if (ex.requestMethod != "GET" || file == null) return ex.sendResponseHeaders(404, -1)
        val size = file.length()
        val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull()
        if (from != null && from >= size) {
            ex.responseHeaders.add("Content-Range", "bytes */$size")
            return ex.sendResponseHeaders(416, -1)
        }
        from?.let { ex.responseHeaders.add("Content-Range", "bytes $it-${size - 1}/$size") }
        val start = from ?: 0L
        ex.sendResponseHeaders(if (from != null) 206 else 200, if (size == start) -1 else size - start)
        file.inputStream().use { it.skip(start); it.copyTo(ex.responseBody) }
    }
}
