/*
 * Fetches a per-language Vosk model archive over HTTP into app storage, extracts it there and
 * reports where the model lives. ensure first checks readiness and returns at once if the model is
 * present. Otherwise it streams the zip to a temporary file while reporting percent progress,
 * unpacks it into filesDir, deletes the archive and returns the model directory. Work runs on the
 * IO dispatcher, and any exception is logged and becomes a null result.
 */
package dev.baddad.trqbyd.voice

import android.content.Context
import dev.baddad.trqbyd.logging.RemoteLogger
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads, extracts and locates the Vosk speech models, one per language.
 */
object VoiceModels {
  data class Model(val lang: String, val url: String, val dir: String)

  private val MODELS = mapOf(
    "en" to Model("en", "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip", "vosk-model-small-en-us-0.15"),
    "ar" to Model("ar", "https://alphacephei.com/vosk/models/vosk-model-ar-mgb2-0.4.zip", "vosk-model-ar-mgb2-0.4"),
  )

  // Unknown languages fall back to the English model.
  private fun model(lang: String) = MODELS[lang] ?: MODELS.getValue("en")

  /**
   * The directory name must match the top folder inside the archive, because unzip writes into
   * filesDir itself.
   */
  fun modelDir(ctx: Context, lang: String = "en") = File(ctx.filesDir, model(lang).dir)

  /**
   * Readiness means only that a conf entry exists inside modelDir.
   */
  fun isReady(ctx: Context, lang: String = "en") = File(modelDir(ctx, lang), "conf").exists()

  suspend fun ensureEnglish(ctx: Context, onProgress: (Int) -> Unit = {}): File? = ensure(ctx, "en", onProgress)

  /** Download & unzip for lang if absent. Returns lang modelDir or null on failure. Security: safe unzip. */
  suspend fun ensure(ctx: Context, lang: String, onProgress: (Int) -> Unit = {}): File? = withContext(Dispatchers.IO) {
    if (isReady(ctx, lang)) return@withContext modelDir(ctx, lang)
    val m = model(lang)
    val zipFile = File(ctx.filesDir, "voskmodel_${lang}.zip")
    runCatching {
      RemoteLogger.i("voice", "model_download_start", mapOf("lang" to lang))
      val conn = (URL(m.url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 20000; readTimeout = 60000; instanceFollowRedirects = true
      }
      // This is -1 when the server sends no length, and then onProgress is never called.
      val total = conn.contentLengthLong
      try {
        conn.inputStream.use { input ->
          FileOutputStream(zipFile).use { out ->
            val buf = ByteArray(65536); var done = 0L; var n: Int
            while (input.read(buf).also { n = it } >= 0) {
              out.write(buf, 0, n); done += n
              // For example, 32768 bytes done of 65536 total reports 50.
              if (total > 0) onProgress((100 * done / total).toInt())
            }
          }
        }
      } finally { conn.disconnect() }
      unzip(zipFile, ctx.filesDir)
      zipFile.delete()
      RemoteLogger.i("voice", "model_ready", mapOf("lang" to lang, "ready" to isReady(ctx, lang)))
      modelDir(ctx, lang)
    }.onFailure {
      RemoteLogger.e("voice", "model_download_fail", mapOf("lang" to lang, "err" to it.message))
    }.getOrNull()
  }

  private fun unzip(zip: File, destDir: File) {
    // The trailing separator stops a sibling such as files2 from passing the prefix test against
    // files.
    val canonicalDest = destDir.canonicalPath + File.separator
    ZipInputStream(zip.inputStream().buffered()).use { zis ->
      var entry = zis.nextEntry
      while (entry != null) {
        val out = File(destDir, entry.name)
        val canonicalOut = out.canonicalPath
        // Entries whose resolved path falls outside destDir are skipped rather than written.
        if (!canonicalOut.startsWith(canonicalDest)) { entry = zis.nextEntry; continue } // reject ../ escape
        // copyTo stops at the end of the current entry, so each file receives only its own bytes.
        if (entry.isDirectory) out.mkdirs() else { out.parentFile?.mkdirs(); FileOutputStream(out).use { zis.copyTo(it) } }
        entry = zis.nextEntry
      }
    }
  }
}
