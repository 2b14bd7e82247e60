package dev.baddad.trqbyd.update

import android.content.Context
import java.io.File

// SKELETON: replaced by the real implementation (issue 8).
object Updater {
    data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String)
    suspend fun check(ctx: Context): UpdateInfo? = TODO()
    suspend fun download(ctx: Context, info: UpdateInfo, onProgress: (Long, Long) -> Unit): File? = TODO()
    fun install(ctx: Context, file: File) { TODO() }
}
