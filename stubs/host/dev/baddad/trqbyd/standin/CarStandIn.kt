// A stand-in for the car's head unit (not the real thing): an adbd on 127.0.0.1:5555 speaking the
// part of the adb protocol dadb uses (connect, shell v2, package install). Its shell (CarShell)
// runs the app's Executor for the app_process line, against the android.hardware.bydauto
// stand-ins, and answers the am/cmd lines from its own state. A device: no canned replies.
package dev.baddad.trqbyd.standin

import android.hardware.bydauto.AutoFeature
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The car for tests and the start: [start] it, drive the app, then read what the car saw.
 * Only one process can hold the port: a test class that starts it stops it in its @AfterClass.
 */
object CarStandIn {
    private const val CNXN = 0x4e584e43
    private const val OPEN = 0x4e45504f
    private const val OKAY = 0x59414b4f
    private const val WRTE = 0x45545257
    private const val CLSE = 0x45534c43
    private const val MAXDATA = 256 * 1024
    // No trailing NUL: dadb keeps the banner as it comes.
    private const val BANNER = "device::ro.product.name=car;ro.product.model=car;ro.product.device=car;features=shell_v2,cmd"
    private const val INSTALL = "exec:cmd package install -S "

    private var server: ServerSocket? = null
    private val clients = CopyOnWriteArrayList<Socket>()

    /** Every shell command line received, in order, with each line an `sh -c` script ran. */
    val commands: MutableList<String> = CopyOnWriteArrayList()

    /** The vendor values: "dev:fid" features and the typed devices' "<device>.<name>" values; a write is read back. */
    val values: MutableMap<String, Double> get() = AutoFeature.values

    /** The components `am start` started and still run, each with its display id. */
    val running: MutableMap<String, Int> = java.util.concurrent.ConcurrentHashMap()

    /** The components allowed by `cmd notification allow_listener`. */
    val listeners: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** The APK bytes of every `cmd package install` (dadb's install), in order. */
    val installs: MutableList<ByteArray> = CopyOnWriteArrayList()

    /** Starts listening on 127.0.0.1:5555; does nothing when already up. Waits up to 2 min for the port. */
    @Synchronized fun start() {
        if (server != null) return
        val s = bind()
        server = s
        thread(isDaemon = true, name = "car-adbd") {
            while (!s.isClosed) {
                val c = runCatching { s.accept() }.getOrNull() ?: break
                clients += c
                thread(isDaemon = true, name = "car-adbd-conn") { serve(c) }
            }
        }
    }

    /** Stops listening and drops every connection (the car goes away); its state stays. */
    @Synchronized fun stop() {
        server?.close(); server = null
        clients.forEach { runCatching { it.close() } }; clients.clear()
    }

    /** A fresh car: default vendor values, nothing running, no log, listeners or installs. */
    fun reset() {
        AutoFeature.reset(); commands.clear(); running.clear(); listeners.clear(); installs.clear()
    }

    /** Binds the adb port, retrying while another process holds it. */
    internal fun bind(): ServerSocket {
        val end = System.currentTimeMillis() + 120_000
        while (true) {
            val s = ServerSocket()
            try {
                s.reuseAddress = true
                s.bind(InetSocketAddress("127.0.0.1", 5555))
                return s
            } catch (e: BindException) {
                s.close()
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(500)
            }
        }
    }

    private fun serve(sock: Socket) {
        val inp = DataInputStream(sock.getInputStream().buffered())
        val out = BufferedOutputStream(sock.getOutputStream())
        // Open install streams: our id -> (expected size, bytes so far).
        val installing = HashMap<Int, Pair<Int, ByteArrayOutputStream>>()
        var nextId = 1
        try {
            while (true) {
                val h = ByteArray(24).also { inp.readFully(it) }
                val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
                val cmd = b.int; val peer = b.int; val ours = b.int
                val data = ByteArray(b.int).also { inp.readFully(it) }
                when (cmd) {
                    CNXN -> out.send(CNXN, 0x01000000, MAXDATA, BANNER.toByteArray())
                    OPEN -> {
                        val svc = String(data).trimEnd('\u0000')
                        val id = nextId++
                        when {
                            svc.startsWith("shell,v2,raw:") -> {
                                out.send(OKAY, id, peer)
                                val r = CarShell.run(svc.substringAfter("raw:"))
                                val reply = ByteArrayOutputStream()
                                if (r.out.isNotEmpty()) reply.write(packet(1, r.out.toByteArray()))
                                if (r.err.isNotEmpty()) reply.write(packet(2, r.err.toByteArray()))
                                reply.write(packet(3, byteArrayOf(r.code.toByte())))
                                out.send(WRTE, id, peer, reply.toByteArray())
                                out.send(CLSE, id, peer)
                            }
                            svc.startsWith(INSTALL) -> {
                                out.send(OKAY, id, peer)
                                installing[id] = svc.removePrefix(INSTALL).trim().toInt() to ByteArrayOutputStream()
                                // An empty APK is complete at once.
                                installed(installing, id, peer, out)
                            }
                            else -> out.send(CLSE, 0, peer)
                        }
                    }
                    // Only install streams take data; a late WRTE after the reply is ignored.
                    WRTE -> installing[ours]?.let { (_, buf) ->
                        out.send(OKAY, ours, peer)
                        buf.write(data)
                        installed(installing, ours, peer, out)
                    }
                }
            }
        } catch (_: IOException) {
        } finally {
            clients -= sock; runCatching { sock.close() }
        }
    }

    /** When stream [id] has all its bytes: keeps the APK, answers Success and closes. */
    private fun installed(installing: HashMap<Int, Pair<Int, ByteArrayOutputStream>>, id: Int, peer: Int, out: OutputStream) {
        val (size, buf) = installing[id] ?: return
        if (buf.size() < size) return
        installing.remove(id)
        installs += buf.toByteArray()
        out.send(WRTE, id, peer, "Success\n".toByteArray())
        out.send(CLSE, id, peer)
    }

    /** A shell v2 packet: id, little-endian length, data. */
    private fun packet(id: Int, data: ByteArray): ByteArray =
        ByteBuffer.allocate(5 + data.size).order(ByteOrder.LITTLE_ENDIAN).put(id.toByte()).putInt(data.size).put(data).array()

    private fun OutputStream.send(cmd: Int, a0: Int, a1: Int, data: ByteArray = ByteArray(0)) {
        val b = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(cmd).putInt(a0).putInt(a1).putInt(data.size).putInt(data.sumOf { it.toInt() and 0xff }).putInt(cmd.inv()).put(data)
        write(b.array()); flush()
    }
}
