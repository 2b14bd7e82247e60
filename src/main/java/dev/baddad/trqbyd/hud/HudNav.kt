package dev.baddad.trqbyd.hud

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.icu.text.Transliterator
import android.os.Build
import android.util.Base64

import dev.baddad.trqbyd.executor.CarChannel
import dev.baddad.trqbyd.logging.RemoteLogger
import dev.baddad.trqbyd.util.Prefs

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Pushes navigation maneuvers to the car's HUD glass and to the AMAP
 * cluster broadcast, republishing the last frame while navigation is active.
 */
object HudNav {
    // AMAP cluster icon codes.
    private const val AMAP_DEST = 15
    private const val AMAP_LEFT = 2
    private const val AMAP_RB_ENTER = 11
    private const val AMAP_RIGHT = 3
    private const val AMAP_SHARP_LEFT = 6
    private const val AMAP_SHARP_RIGHT = 7
    private const val AMAP_SLIGHT_LEFT = 4
    private const val AMAP_SLIGHT_RIGHT = 5
    private const val AMAP_STRAIGHT = 9
    private const val AMAP_UTURN_LEFT = 8
    private const val AMAP_UTURN_RIGHT = 19

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var active = false
    @Volatile private var lastKey: String? = null
    @Volatile private var lastLoggedKind = -1
    // Last emitted frame, republished by the heartbeat.
    @Volatile private var lastFrame: Frame? = null
    private var heartbeatJob: Job? = null

    private data class Frame(val kind: Int, val seg: Int, val routeM: Int, val hour: Int, val min: Int, val road: String)

    private const val HEARTBEAT_MS = 1300L
    // Maneuver stabilization: show a new maneuver only when it is a DIFFERENT kind
    // than the one on screen AND seen in CONFIRM_N consecutive frames AND the
    // current one has held for MIN_DWELL_MS.
    private const val MIN_DWELL_MS = 3000L
    private const val CONFIRM_N = 2
    @Volatile private var shownKind = -1
    @Volatile private var shownAt = 0L
    @Volatile private var pendingKind = -1
    @Volatile private var pendingCount = 0

    private fun stabilizeKind(m: Maneuver.Result): Int {
        val now = System.currentTimeMillis()
        if (shownKind < 0) { shownKind = m.kind; shownAt = now; return shownKind }
        if (m.kind == shownKind) { pendingKind = -1; pendingCount = 0; return shownKind }
        if (m.kind == pendingKind) pendingCount++ else { pendingKind = m.kind; pendingCount = 1 }
        if (pendingCount >= CONFIRM_N && now - shownAt >= MIN_DWELL_MS) {
            shownKind = m.kind; shownAt = now; pendingKind = -1; pendingCount = 0
        }
        return shownKind
    }

    // Icon hash → maneuver kind map: seeded from the prefs copy, refreshed from the server.
    @Volatile private var iconMap: Map<String, Int> = mapOf()
    @Volatile private var iconMapLoaded = false
    @Volatile private var lastMapFetch = 0L

    // Logs each new maneuver icon hash once, with the icon as a 24x24 base64 PNG.
    private val seenHashes = HashSet<String>()
    private fun reportIcon(nav: NavState.NavInfo, m: Maneuver.Result, road: String) {
        val h = m.hash ?: return
        if (m.src == "map") return
        if (!synchronized(seenHashes) { seenHashes.add(h) }) return
        val b64 = runCatching {
            val bmp = nav.icon ?: return@runCatching null
            val small = Bitmap.createScaledBitmap(bmp, 24, 24, true)
            try {
                val out = ByteArrayOutputStream()
                small.compress(Bitmap.CompressFormat.PNG, 100, out)
                Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            } finally {
                if (small !== bmp) small.recycle()
            }
        }.getOrNull()
        RemoteLogger.i("", "icon_new", mapOf(
            "hash" to h, "kind" to m.kind, "src" to m.src, "pkg" to nav.pkg,
            "title" to nav.title?.take(40), "text" to nav.text?.take(60),
            "road" to road.take(24), "png" to b64))
    }

    private fun refreshIconMap(ctx: Context) {
        if (!iconMapLoaded) {
            iconMapLoaded = true
            iconMap = parseIconMap(Prefs.hudIconMap(ctx)) ?: mapOf()
        }
        val now = System.currentTimeMillis()
        // Refetch at most every 3 h after the stored map, and at most every 10 min per attempt.
        if (now - Prefs.hudIconMapAt(ctx) < 3 * 60 * 60_000L || now - lastMapFetch < 10 * 60_000L) return
        lastMapFetch = now
        scope.launch {
            runCatching {
                val conn = (URL("https://api.example".trimEnd(*charArrayOf()) + "/api/hud/iconmap").openConnection() as HttpURLConnection)
                    .apply { connectTimeout = 10_000; readTimeout = 15_000; setRequestProperty("Accept", "application/json") }
                val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                val map = parseIconMap(body)
                if (map != null) {
                    iconMap = map
                    Prefs.setHudIconMap(ctx, body, System.currentTimeMillis())
                    RemoteLogger.i("", "iconmap", mapOf("" to map.size))
                }
            }
        }
    }

    internal fun parseIconMap(json: String?): Map<String, Int>? {
        if (json.isNullOrBlank()) return null
        return runCatching {
            val o = JSONObject(json).optJSONObject("map") ?: return null
            buildMap { o.keys().forEach { k -> put(k, o.getInt(k)) } }
        }.getOrNull()
    }

    private val NUM = Regex("", RegexOption.IGNORE_CASE)

    // Distance in meters from a text like "1,2 km" or "300 m", or null.
    private fun parseMeters(s: String?): Int? {
        if (s == null) return null
        val match = NUM.find(s) ?: return null
        val value = match.groupValues[1].replace(",", ".").toDoubleOrNull() ?: return null
        val unit = match.groupValues[2].lowercase(Locale.ROOT)
        return (if (unit.startsWith("") || unit == "") value * 1000 else value).toInt()
    }

    // Remaining route meters (or -1) and remaining minutes from the sub text.
    private fun parseSub(s: String?): Pair<Int, Int> {
        if (s == null) return -1 to 0
        val hours = Regex("", RegexOption.IGNORE_CASE).find(s)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val mins = Regex("", RegexOption.IGNORE_CASE).find(s)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        return (parseMeters(s) ?: -1) to hours * 60 + mins
    }

    private fun stripDistance(s: String): String = NUM.replace(s, "").trim().trim(*charArrayOf()).take(60)

    fun update(ctx: Context, car: CarChannel, nav: NavState.NavInfo) {
        if (!Prefs.hudOnGlass(ctx)) { if (active) stop(ctx, car); return }
        refreshIconMap(ctx)

        val m = parseMeters(nav.title) ?: parseMeters(nav.text) ?: -1
        val (routeM, min) = parseSub(nav.sub)
        val hour = min / 60; val minute = min % 60
        val road = stripDistance(nav.text ?: nav.title ?: "")
            .let { if (Prefs.hudSanitize(ctx)) sanitize(it) else it }
        val classed = Maneuver.classify(nav.title, nav.text, nav.icon, iconMap, nav.iconResName)
        reportIcon(nav, classed, road)
        val kind = stabilizeKind(classed)
        // De-dupe: skip if nothing to show changed.
        val key = "$kind|${if (m >= 0) m / 10 else -1}|$road|$routeM|$min"

        if (key != lastKey) {
            lastKey = key
            // Log a frame only when the shown kind changes.
            if (kind != lastLoggedKind) {
                lastLoggedKind = kind
                RemoteLogger.i("", "frame",
                    mapOf("kind" to kind, "amap" to toAmapIcon(kind),
                          "src" to classed.src, "raw" to classed.kind, "hash" to classed.hash?.take(16),
                          "pkg" to nav.pkg.substringAfterLast('.'), "road" to road.take(24)))
            }
            val f = Frame(kind, m, routeM, hour, minute, road)
            lastFrame = f
            scope.launch {
                if (!active) { car.hudOn(); active = true }
                car.hudFrame(f.kind, f.seg, f.routeM, f.hour, f.min, f.road)
                broadcastAmap(ctx, f.kind, f.seg, f.road, f.routeM, (f.hour * 60 + f.min) * 60)
            }
            ensureHeartbeat(ctx.applicationContext, car)
        }
    }

    /**
     * Republishes the last frame every HEARTBEAT_MS while active, to both the
     * glass and the AMAP broadcast. Started on the first new frame and
     * cancelled by `stop()`.
     */
    private fun ensureHeartbeat(ctx: Context, car: CarChannel) {
        if (heartbeatJob?.isActive == true) return
        heartbeatJob = scope.launch {
            // The first frame's coroutine may not have set active yet: it is checked after the delay.
            while (isActive) {
                delay(HEARTBEAT_MS)
                val f = lastFrame ?: continue
                if (!active) break
                runCatching { car.hudFrame(f.kind, f.seg, f.routeM, f.hour, f.min, f.road) }
                runCatching { broadcastAmap(ctx, f.kind, f.seg, f.road, f.routeM, (f.hour * 60 + f.min) * 60) }
            }
        }
    }

    fun stop(ctx: Context, car: CarChannel) {
        // Reset all state and turn the HUD off so the car shows its default display.
        if (!active && lastKey == null) return
        active = false; lastKey = null; lastLoggedKind = -1
        shownKind = -1; shownAt = 0L; pendingKind = -1; pendingCount = 0
        heartbeatJob?.cancel(); heartbeatJob = null; lastFrame = null
        scope.launch { car.hudOff() }
    }

    /** Sends a sample frame (road name, arrow, distance) regardless of
     *  active/lastKey. */
    fun test(ctx: Context, car: CarChannel) {
        scope.launch {
            car.hudOn()
            // Arabic-script sample road, sanitized like the live path when the pref is on.
            val road = if (Prefs.hudSanitize(ctx)) sanitize("\u0634\u0627\u0631\u0639 \u0627\u0644\u0627\u062e\u062a\u0628\u0627\u0631") else "Test Street"
            car.hudFrame(Maneuver.K_LEFT, 200, 5400, 0, 8, road, true)
            broadcastAmap(ctx, Maneuver.K_LEFT, 200, "Test Street", 5400, 480)
        }
    }

    // Cached Transliterator, created on first use.
    private var icu: Transliterator? = null

    internal fun sanitize(s: String): String {
        if (s.isBlank() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return s
        val i = icu ?: runCatching {
            Transliterator.getInstance("Any-Latin; Latin-ASCII")
        }.getOrNull()?.also { icu = it } ?: return s
        return runCatching {
            // Transliterate per character; CJK ideographs are kept as they are.
            buildString {
                s.forEach { c ->
                    if (c.code in 0x4E00..0x9FFF || c.code in 0x3400..0x4DBF) append(c)
                    else append(i.transliterate(c.toString()))
                }
            }.trim()
        }.getOrDefault(s)
    }

    /** Maps a Maneuver.Result kind to the AMAP cluster icon code. */
    private fun toAmapIcon(kind: Int): Int = when (kind) {
        Maneuver.K_LEFT -> AMAP_LEFT
        Maneuver.K_RIGHT -> AMAP_RIGHT
        Maneuver.K_SLIGHT_LEFT -> AMAP_SLIGHT_LEFT
        Maneuver.K_SLIGHT_RIGHT -> AMAP_SLIGHT_RIGHT
        Maneuver.K_SHARP_LEFT -> AMAP_SHARP_LEFT
        Maneuver.K_SHARP_RIGHT -> AMAP_SHARP_RIGHT
        Maneuver.K_UTURN_LEFT -> AMAP_UTURN_LEFT
        Maneuver.K_UTURN_RIGHT -> AMAP_UTURN_RIGHT
        Maneuver.K_ROUNDABOUT_L, Maneuver.K_ROUNDABOUT_R, Maneuver.K_ROUNDABOUT_STRAIGHT -> AMAP_RB_ENTER
        Maneuver.K_DEST -> AMAP_DEST
        else -> AMAP_STRAIGHT
    }

    /**
     * Sends the AUTONAVI_STANDARD_BROADCAST_SEND navigation broadcast with the
     * current maneuver icon, segment distance, next road and route remaining.
     */
    internal fun broadcastAmap(ctx: Context, kind: Int, seg: Int, road: String, routeM: Int, routeSec: Int) {
        runCatching {
            ctx.sendBroadcast(Intent("AUTONAVI_STANDARD_BROADCAST_SEND").apply {
                putExtra("KEY_TYPE", 10001)
                putExtra("TYPE", 8)
                putExtra("EXTRA_STATE", 8)
                putExtra("EXTRA_IS_FOREGROUND", 0)
                putExtra("", true)
                putExtra("IS_BYD_BAIDU_MAP", false)
                putExtra("NEW_ICON", toAmapIcon(kind))
                putExtra("ICON", toAmapIcon(kind))
                putExtra("", seg)
                putExtra("NEXT_ROAD_NAME", road)
                putExtra("ROUTE_REMAIN_DIS", routeM)
                putExtra("ROUTE_REMAIN_TIME", routeSec)
            })
        }.onFailure {
            RemoteLogger.w("", "amap_bcast_fail", mapOf("" to it.message))
        }
    }
}
