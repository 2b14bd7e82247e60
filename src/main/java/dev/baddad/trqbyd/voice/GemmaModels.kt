/*
 * Downloads, checks and deletes on-device model files, each chosen by a variant key. download
 * streams into a ".part" file beside the final file and resumes from its length with an HTTP Range
 * request. It follows redirects itself, calling open for each hop, and renames the part file onto
 * the final file only once the byte count and minimum size check out. Errors inside the download
 * are logged and turn into false.
 */
package dev.baddad.trqbyd.voice

import android.content.Context
import dev.baddad.trqbyd.logging.RemoteLogger
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-device Gemma (LiteRT-LM) model variants, downloaded on demand into app storage.
 */
object GemmaModels {
    data class Variant(
        val key: String,
        val label: String,
        val url: String,
        val fileName: String,
        val minBytes: Long,
    )

    val VARIANTS = listOf(
        Variant("e2b", "Gemma 4 E2B (~2.6 GB)", "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm", "gemma-4-E2B-it.litertlm", 2_400_000_000L),
        Variant("e4b", "Gemma 4 E4B (~3.7 GB)", "https://huggingface.co/litert-community/gemma-4-E4B-it-litert-lm/resolve/main/gemma-4-E4B-it.litertlm", "gemma-4-E4B-it.litertlm", 3_400_000_000L),
    )

    /**
     * Unknown keys fall back to the first variant, so any key maps to some file; "x" gives e2b.
     */
    fun variant(key: String): Variant = VARIANTS.firstOrNull { it.key == key } ?: VARIANTS[0]

    fun modelFile(c: Context, key: String): File = File(c.filesDir, variant(key).fileName)

    fun isReady(c: Context, key: String): Boolean {
        val v = variant(key); val f = modelFile(c, key)
        // A file shorter than minBytes counts as not ready, so a truncated copy is never reported
        // usable.
        return f.exists() && f.length() >= v.minBytes
    }

    fun delete(c: Context, key: String): Boolean {
        // The partial file goes too, so the next download starts from zero instead of resuming.
        File(modelFile(c, key).absolutePath + ".part").delete()
        // A missing file counts as deleted, so the result is true whenever no file is left.
        return modelFile(c, key).let { !it.exists() || it.delete() }.also {
            RemoteLogger.i("gemma", "delete", mapOf("key" to key, "ok" to it))
        }
    }

    internal fun open(u: String, from: Long): HttpURLConnection {
        val c = URL(u).openConnection() as HttpURLConnection
        c.connectTimeout = 30_000; c.readTimeout = 60_000
        // download handles redirects itself through open, so every hop gets the same Range header
        // and timeouts.
        c.instanceFollowRedirects = false
        // A from of 0 sends no Range, asking for the whole file.
        if (from > 0) c.setRequestProperty("Range", "bytes=$from-")
        return c
    }

    /** suspend download with HTTP byte-range resume and manual redirect following. */
    suspend fun download(c: Context, key: String, onProgress: (Int) -> Unit): Boolean = withContext(Dispatchers.IO) {
        val v = variant(key)
        val dest = modelFile(c, key)
        val partFile = File(dest.absolutePath + ".part")
        var resumeFrom = if (partFile.exists()) partFile.length() else 0L
        RemoteLogger.i("gemma", "download_start", mapOf("key" to key, "resume_from" to resumeFrom))
        return@withContext try {
            var url = v.url; var conn = open(url, resumeFrom); var hops = 0
            while (conn.responseCode in 300..399) {
                url = conn.getHeaderField("Location"); conn.disconnect()
                // hops counts redirects taken, so six are followed and a seventh, or a reply
                // without Location, ends the download.
                if (url == null || ++hops > 6) { RemoteLogger.w("gemma", "download_redirect"); return@withContext false }
                conn = open(url, resumeFrom)
            }

            // A 416 means the requested range is past the end: the part file becomes the final
            // file if it meets minBytes, otherwise it is deleted and the download restarts from
            // zero.
            val code = conn.responseCode
            val append: Boolean
            val totalBytes: Long
            // On 206 the new bytes are appended and the total adds what is already held, so 1,000
            // held plus 500 sent gives 1,500. Any other reply holds the whole file, so the part
            // file is overwritten and counting restarts at 0.
            if (resumeFrom > 0 && code == 206) { append = true; totalBytes = resumeFrom + conn.contentLengthLong }
            else if (code == 416) { return@withContext run { conn.disconnect(); if (partFile.length() >= v.minBytes) { dest.delete(); partFile.renameTo(dest); RemoteLogger.i("gemma", "download_done", mapOf("key" to key, "bytes" to dest.length())); true } else { partFile.delete(); RemoteLogger.w("gemma", "download_416_restart"); download(c, key, onProgress) } } }
            else { append = false; totalBytes = conn.contentLengthLong; resumeFrom = 0L }

            if (code in 200..299) {
                var downloaded = resumeFrom; var lastProg = -1
                conn.inputStream.use { inp ->
                    FileOutputStream(partFile, append).use { out ->
                        val buf = ByteArray(64 * 1024); var r: Int
                        while (inp.read(buf).also { r = it } >= 0) { out.write(buf, 0, r); downloaded += r
                            // contentLengthLong is -1 when the length is unknown, so no progress
                            // is reported then; 1,200 of 2,400 gives 50, and onProgress fires only
                            // when the whole percentage changes.
                            if (totalBytes > 0) { val p = (downloaded * 100 / totalBytes).toInt()
                                if (p != lastProg) { lastProg = p; onProgress(p) } } }
                    }
                }
                conn.disconnect()
                // The part file is kept, so a later call resumes from where this stream stopped.
                if (totalBytes > 0 && downloaded < totalBytes) { RemoteLogger.w("gemma", "download_incomplete", mapOf("read" to downloaded, "total" to totalBytes)); return@withContext false }
                if (partFile.length() < v.minBytes) { RemoteLogger.w("gemma", "download_too_small", mapOf("len" to partFile.length())); return@withContext false }
                dest.delete(); partFile.renameTo(dest)
                RemoteLogger.i("gemma", "download_done", mapOf("key" to key, "bytes" to dest.length()))
                true
            } else { conn.disconnect(); RemoteLogger.w("gemma", "download_http", mapOf("code" to code)); false }
        } catch (t: Throwable) { RemoteLogger.w("gemma", "download_fail", mapOf("e" to (t.message ?: t.toString()), "have" to partFile.length())); false }
    }
}
