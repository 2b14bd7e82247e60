// A stand-in for the app's server (Prefs.gatewayUrl), not the real one: a small HTTP server on a
// free loopback port. It serves by path the files it is given (the update offer /api/update and
// its APK, the cinema list /cinema/apks, APKs /cinema/apk/<id> and /cinema/start.sh) and takes
// POST /api/logs only with the X-Log-Token it is given, keeping each body it accepts.
package dev.baddad.trqbyd.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ServerStandIn {

    private val files = ConcurrentHashMap<String, ByteArray>()
    private var server: HttpServer? = null

    /** The X-Log-Token that POST /api/logs accepts; any other gets 401 and is not kept. */
    @Volatile var token = ""

    /** The accepted log batches, each the JSON body as sent, oldest first. */
    val logs: MutableList<String> = CopyOnWriteArrayList()

    /** http://127.0.0.1:<port> once started: what Prefs.setGatewayUrl takes. */
    var base = ""
        private set

    /** Serves [body] at GET [path] (e.g. "/cinema/start.sh"), replacing what was there. */
    fun put(path: String, body: ByteArray) { files[path] = body }
    fun put(path: String, text: String) = put(path, text.toByteArray())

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
        val body = files[path]
        if (ex.requestMethod != "GET" || body == null) return ex.sendResponseHeaders(404, -1)
        ex.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }
}
