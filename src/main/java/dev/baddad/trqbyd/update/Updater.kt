package dev.baddad.trqbyd.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import dev.baddad.trqbyd.logging.RemoteLogger
import dev.baddad.trqbyd.util.Prefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * App updates from the server (Prefs.gatewayUrl). GET /api/update answers
 * {versionCode, versionName, url}; the APK at url is fetched to the cache and handed to a
 * PackageInstaller session, whose status goes to [InstallResultReceiver].
 */
object Updater {

    data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String)

    /**
     * The server's offer when its versionCode is above the installed app's, else null. A server that
     * can't be read or answers garbage also gives null (logged). A relative url is resolved
     * against the check's address.
     */
    suspend fun check(ctx: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val api = URL(Prefs.gatewayUrl(ctx).trimEnd('/') + "/api/update")
            val o = JSONObject(read(api) { it.inputStream.use { s -> s.readBytes().toString(Charsets.UTF_8) } })
            UpdateInfo(o.getInt("versionCode"), o.optString("versionName"), URL(api, o.getString("url")).toString())
        }.onFailure { RemoteLogger.w("update", "check failed", mapOf("error" to it.toString())) }
            .getOrNull()
            ?.takeIf { it.versionCode > ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode }
    }

    /**
     * Fetches the APK to cache/update.apk, calling [onProgress] with the bytes so far and the size
     * the server gave (-1 when it gave none) after each chunk. Null on any failure.
     */
    suspend fun download(ctx: Context, info: UpdateInfo, onProgress: (Long, Long) -> Unit): File? =
        withContext(Dispatchers.IO) {
            runCatching {
                val f = File(ctx.cacheDir, "update.apk")
                read(URL(info.url)) { c ->
                    val total = c.contentLengthLong
                    var done = 0L
                    c.inputStream.use { input ->
                        f.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                onProgress(done, total)
                            }
                        }
                    }
                }
                f
            }.onFailure { RemoteLogger.w("update", "download failed", mapOf("error" to it.toString())) }
                .getOrNull()
        }

    /**
     * Writes [file] into a new PackageInstaller session and commits it. The outcome (installed,
     * user confirmation needed, failed) arrives at [InstallResultReceiver]; a failure before the
     * commit is shown the same way the receiver shows one.
     */
    fun install(ctx: Context, file: File) {
        runCatching {
            val pi = ctx.packageManager.packageInstaller
            val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            pi.openSession(id).use { s ->
                s.openWrite("update.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    s.fsync(out)
                }
                // Mutable, because the installer adds the status extras to this intent.
                val status = PendingIntent.getBroadcast(
                    ctx, id, Intent(ctx, InstallResultReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                s.commit(status.intentSender)
            }
        }.onFailure {
            RemoteLogger.e("update", "install failed", mapOf("error" to it.toString()))
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(ctx, "Install failed: " + it.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Opens [url] with the server timeouts, hands the connection to [body] and disconnects. */
    internal fun <T> read(url: URL, body: (HttpURLConnection) -> T): T {
        val c = url.openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 12_000
            c.readTimeout = 30_000
            // getInputStream throws for a 4xx/5xx status.
            return body(c)
        } finally {
            c.disconnect()
        }
    }
}
