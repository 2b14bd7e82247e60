package dev.baddad.trqbyd.hud

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import dev.baddad.trqbyd.executor.CarChannel
import dev.baddad.trqbyd.logging.RemoteLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Captures turn-by-turn notifications from map apps into NavState.
 * Accepted: the navigation category, the known map packages, and packages whose
 * name looks like a map app. The title, text or sub text must contain a digit.
 */
class TrqNavListener : NotificationListenerService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val car by lazy { CarChannel(applicationContext) }
    /** Keys of the notifications taken as navigation; only their removal ends it. */
    private val navKeys = mutableSetOf<String>()

    override fun onListenerConnected() {
        isConnected = true
        RemoteLogger.i("hud", "connected")
        // Notifications posted before the listener connected are replayed, so navigation already
        // running is picked up. Failures are ignored.
        runCatching { activeNotifications?.forEach { handle(it) } }
    }
    override fun onListenerDisconnected() { isConnected = false }
    override fun onNotificationPosted(sbn: StatusBarNotification?) = handle(sbn)

    private fun handle(sbn: StatusBarNotification?) {
        sbn ?: return
        val n = sbn.notification ?: return
        val pkg = sbn.packageName
        // Accept the navigation category, known map apps and map-like package names.
        if (n.category != Notification.CATEGORY_NAVIGATION && pkg !in MAP_PKGS &&
            !pkg.contains("maps", true) && !pkg.contains("navi", true) && !pkg.contains("waze", true) && !pkg.contains("karta", true)) return
        val e = n.extras ?: return
        val title = e.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val text = e.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        val sub = e.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()
        // Need a title or text, and a digit in title, text or sub text.
        if (title.isNullOrBlank() && text.isNullOrBlank()) return
        // For example, a text of "200 m" passes this check, while a title of "Navigating" alone
        // with no digit anywhere is dropped.
        val hasDigit = listOf(title, text, sub).any { s -> s?.any { it.isDigit() } == true }
        if (!hasDigit) return
        val smallRaw = n.smallIcon
        val largeRaw = runCatching { n.getLargeIcon() }.getOrNull()
        val largeBmp = runCatching { largeRaw?.loadDrawable(this)?.let { drawableToBitmap(it) } }.getOrNull()
        // Prefer the largeIcon; fall back to the small icon.
        val bmp = largeBmp ?: runCatching { smallRaw?.loadDrawable(this)?.let { drawableToBitmap(it) } }.getOrNull()
        // source of the rendered icon bitmap, for diag
        val iconSrc = if (largeBmp != null) "large" else if (bmp != null) "small" else "none"
        // resource entry name of each icon (turn arrow), to match a raster
        val smallRn = iconResName(pkg, smallRaw)
        val largeRn = iconResName(pkg, largeRaw)
        // Prefer whichever name Maneuver recognises, checking the small icon first. Otherwise use
        // the small icon's name, then the large one's.
        val rn = listOfNotNull(smallRn, largeRn).firstOrNull { Maneuver.nameToKind(it) != null } ?: smallRn ?: largeRn
        val nav = NavState.update(pkg, title, text, sub, bmp, rn)
        navKeys.add(sbn.key)
        // diag: which icon sources we have
        RemoteLogger.i("hud", "nav", mapOf("pkg" to pkg, "title" to title, "text" to text, "sub" to sub, "icon" to iconSrc, "resS" to smallRn, "resL" to largeRn))
        HudNav.update(applicationContext, car, nav)
    }

    /** Resource entry name of a resource icon, read through the hidden
     *  Icon.getType()/getResId() via reflection. Returns null for non-resource
     *  icons (bitmap/data) and on any failure. */
    private fun iconResName(pkg: String, icon: Icon?): String? = runCatching {
        if (icon == null) return@runCatching null
        // Only resource-backed icons carry an id that can be looked up.
        if (Icon::class.java.getMethod("getType").invoke(icon) as Int != Icon.TYPE_RESOURCE) return@runCatching null
        val resId = Icon::class.java.getMethod("getResId").invoke(icon) as Int
        // A resource id of 0 cannot be resolved, so it is treated as having no name.
        if (resId == 0) return@runCatching null
        // The id belongs to the posting app, so its entry name must be read from that package's
        // resources, not this app's.
        createPackageContext(pkg, 0).resources.getResourceEntryName(resId)
    }.getOrNull()

    private fun drawableToBitmap(d: Drawable): Bitmap? = runCatching {
        // A drawable with no intrinsic size, which reports -1, is rendered at 96x96.
        val w = d.intrinsicWidth.takeIf { it > 0 } ?: 96; val h = d.intrinsicHeight.takeIf { it > 0 } ?: 96
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, w, h); d.draw(Canvas(bmp)); bmp
    }.getOrNull()

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        sbn ?: return
        if (!navKeys.remove(sbn.key)) return
        NavState.clear(sbn.packageName)
        // The HUD stops only when no entry remains, so another package's current navigation keeps
        // it running.
        if (NavState.flow.value == null) HudNav.stop(applicationContext, car)
    }

    override fun onDestroy() { HudNav.stop(applicationContext, car); scope.cancel(); super.onDestroy() }

    companion object {
        const val COMPONENT = "dev.baddad.trqbyd/dev.baddad.trqbyd.hud.TrqNavListener"
        /**
         * This is written by the connect and disconnect callbacks and may be read from other
         * threads.
         */
        @Volatile var isConnected: Boolean = false
            private set
        val MAP_PKGS = setOf(
            "com.google.android.apps.maps", "app.revanced.android.apps.maps",
            "com.waze",
            "ru.yandex.yandexnavi", "ru.yandex.yandexmaps",
            "com.sygic.aura",
            "com.byd.maps",
            "com.autonavi.minimap",
        )
    }
}
