package dev.baddad.trqbyd.hud

import android.graphics.Bitmap
import kotlinx.coroutines.flow.MutableStateFlow

/** Latest active turn-by-turn navigation reported by any app.
 *  The icon is the largeIcon if available, else the small icon. */
object NavState {
    data class NavInfo(
        val pkg: String, val title: String?, val text: String?, val sub: String?,
        val icon: Bitmap?,
        val iconResName: String?,   // icon resource entry name (turn arrow)
        val at: Long,
    )
    /**
     * This holds at most one entry, and each update replaces it whichever package sent it.
     */
    val flow = MutableStateFlow<NavInfo?>(null)

    fun update(pkg: String, title: String?, text: String?, sub: String?, icon: Bitmap?, iconResName: String? = null): NavInfo {
        val n = NavInfo(pkg, title, text, sub, icon, iconResName, System.currentTimeMillis()); flow.value = n; return n
    }
    /**
     * The entry is cleared only when it belongs to pkg, so an app's removal cannot erase a newer
     * entry from another app.
     */
    fun clear(pkg: String) { if (flow.value?.pkg == pkg) flow.value = null }
}
