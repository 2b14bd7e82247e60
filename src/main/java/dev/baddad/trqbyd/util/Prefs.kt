/*
 * Provides typed getters and setters over one private SharedPreferences file, "trqbyd_prefs",
 * which is separate from the "trqbyd" file that LocaleManager uses. They cover voice, overlay and
 * cast geometry, the HUD, pinned apps, the online gateway, the AI speaker and cinema apps. Each
 * getter passes its own default for an absent key, and each setter writes through apply(), so a
 * later read sees the change at once while the disk write happens in the background. Each key is a
 * literal repeated in its getter and setter, so renaming one side alone makes stored values look
 * lost.
 */
package dev.baddad.trqbyd.util

import android.content.Context

object Prefs {
    /**
     * Every access calls getSharedPreferences again; the platform keeps one instance per name, so
     * reads see earlier apply() writes.
     */
    private val Context.sp get() = getSharedPreferences("trqbyd_prefs", Context.MODE_PRIVATE)

    /**
     * Hands-free defaults to on until a value is stored.
     */
    fun handsFreeOn(c: Context): Boolean = c.sp.getBoolean("handsfree_on", true)
    fun setHandsFreeOn(c: Context, v: Boolean) = c.sp.edit().putBoolean("handsfree_on", v).apply()

    /**
     * Voice language is kept apart from LocaleManager's app language, so the two can differ.
     */
    fun voiceLang(c: Context): String = c.sp.getString("voice_lang", "en") ?: "en"
    fun setVoiceLang(c: Context, v: String) = c.sp.edit().putString("voice_lang", v).apply()

    /** Gemma variant, default "e2b". */
    fun gemmaVariant(c: Context): String = c.sp.getString("gemma_variant", "e2b") ?: "e2b"
    fun setGemmaVariant(c: Context, v: String) = c.sp.edit().putString("gemma_variant", v).apply()

    /**
     * Until setOverlayPos runs, the overlay position reads as (24, 96).
     */
    fun overlayX(c: Context): Int = c.sp.getInt("ovl_x", 24)
    fun overlayY(c: Context): Int = c.sp.getInt("ovl_y", 96)
    /**
     * Both coordinates go through one editor, so a reader never sees x updated without y.
     */
    fun setOverlayPos(c: Context, x: Int, y: Int) =
        c.sp.edit().putInt("ovl_x", x).putInt("ovl_y", y).apply()

    fun clusterDisplayId(c: Context): Int = c.sp.getInt("cluster_disp", -1) // -1 = not set
    fun setClusterDisplayId(c: Context, v: Int) =
        c.sp.edit().putInt("cluster_disp", v).apply()

    /** Reliable cast mode, default off. */
    fun reliableCast(c: Context): Boolean = c.sp.getBoolean("reliable_cast", false)
    fun setReliableCast(c: Context, v: Boolean) = c.sp.edit().putBoolean("reliable_cast", v).apply()

    /**
     * Live data defaults to on.
     */
    fun liveData(c: Context): Boolean = c.sp.getBoolean("live_data", true)
    fun setLiveData(c: Context, v: Boolean) = c.sp.edit().putBoolean("live_data", v).apply()

    // ---- cast layout ----
    // Default is "full".
    fun castLayout(c: Context): String = c.sp.getString("cast_layout", "full") ?: "full"
    fun setCastLayout(c: Context, v: String) = c.sp.edit().putString("cast_layout", v).apply()

    fun castW(c: Context): Int = c.sp.getInt("cast_w", 0)     // 0 = unset
    fun setCastW(c: Context, v: Int) = c.sp.edit().putInt("cast_w", v).apply()
    /**
     * castH, castX and castY also default to 0, so a stored 0 cannot be told apart from an unset
     * value.
     */
    fun castH(c: Context): Int = c.sp.getInt("cast_h", 0)
    fun setCastH(c: Context, v: Int) = c.sp.edit().putInt("cast_h", v).apply()
    fun castX(c: Context): Int = c.sp.getInt("cast_x", 0)
    fun setCastX(c: Context, v: Int) = c.sp.edit().putInt("cast_x", v).apply()
    fun castY(c: Context): Int = c.sp.getInt("cast_y", 0)
    fun setCastY(c: Context, v: Int) = c.sp.edit().putInt("cast_y", v).apply()
    // Cast display density, 0 = unset.
    fun castDpi(c: Context): Int = c.sp.getInt("cast_dpi", 0)
    fun setCastDpi(c: Context, v: Int) = c.sp.edit().putInt("cast_dpi", v).apply()

    // Last cast target; null when unset.
    fun lastCastComponent(c: Context): String? = c.sp.getString("last_cast", null)
    /**
     * Takes a non-null String, so once it is set, nothing here returns lastCastComponent to null.
     */
    fun setLastCastComponent(c: Context, v: String) = c.sp.edit().putString("last_cast", v).apply()

    // ---- instrument HUD ----
    fun hudOnCluster(c: Context): Boolean = c.sp.getBoolean("hud_cluster", false)
    fun setHudOnCluster(c: Context, v: Boolean) = c.sp.edit().putBoolean("hud_cluster", v).apply()
    /**
     * Cluster and glass flags are stored separately, so both can be on at the same time.
     */
    fun hudOnGlass(c: Context): Boolean = c.sp.getBoolean("hud_glass", false)
    fun setHudOnGlass(c: Context, v: Boolean) = c.sp.edit().putBoolean("hud_glass", v).apply()
    /** HUD safety gate, default on. */
    fun hudSanitize(c: Context): Boolean = c.sp.getBoolean("hud_sanitize", true)
    fun setHudSanitize(c: Context, v: Boolean) = c.sp.edit().putBoolean("hud_sanitize", v).apply()

    /** Maneuver-icon map (JSON) and the time it was stored.
     *  Empty string = nothing stored yet. */
    fun hudIconMap(c: Context): String = c.sp.getString("hud_iconmap", "") ?: ""
    /**
     * Reads 0L until setHudIconMap has stored a map.
     */
    fun hudIconMapAt(c: Context): Long = c.sp.getLong("hud_iconmap_at", 0L)
    /**
     * The map and its timestamp go through one editor, so they are always read as a matching pair.
     */
    fun setHudIconMap(c: Context, json: String, at: Long) =
        c.sp.edit().putString("hud_iconmap", json).putLong("hud_iconmap_at", at).apply()

    /** Projection comfort mode, default on. */
    fun projectionComfort(c: Context): Boolean = c.sp.getBoolean("proj_comfort", true)
    fun setProjectionComfort(c: Context, v: Boolean) = c.sp.edit().putBoolean("proj_comfort", v).apply()

    // ---- pinned apps ----
    fun pinnedApps(c: Context): Set<String> =
        c.sp.getStringSet("pinned_apps", emptySet())?.toSet() ?: emptySet()

    /**
     * Set.add returns false when pkg is already present, and that case removes it: toggling "a" on
     * {} gives {a}, and toggling again gives {}.
     */
    fun togglePinned(c: Context, pkg: String): Set<String> {
        // pinnedApps returns a read-only copy, so a mutable copy is made before editing.
        val s = pinnedApps(c).toMutableSet()
        if (!s.add(pkg)) s.remove(pkg)
        c.sp.edit().putStringSet("pinned_apps", s).apply()
        // Returns the new set, so callers do not need to read the preferences again.
        return s
    }

    // ---- TRQ BYD online mode ----
    // Off by default. Opt-in.
    fun onlineEnabled(c: Context): Boolean = c.sp.getBoolean("online_on", false)
    fun setOnlineEnabled(c: Context, v: Boolean) = c.sp.edit().putBoolean("online_on", v).apply()

    fun gatewayUrl(c: Context): String = c.sp.getString("gw_url", "https://gateway.example") ?: ""
    /**
     * Input is trimmed before storing, so " host " is saved as "host".
     */
    fun setGatewayUrl(c: Context, v: String) = c.sp.edit().putString("gw_url", v.trim()).apply()

    /**
     * Computed getter that yields a constant; gatewayToken returns it whenever no non-blank token
     * is stored.
     */
    val CAR_DEVICE_TOKEN: String
        get() = "YOUR_CAR_DEVICE_TOKEN"

    // Falls back to the built-in device token when no token is stored.
    fun gatewayToken(c: Context): String =
        c.sp.getString("gw_token", "")?.takeIf { it.isNotBlank() } ?: CAR_DEVICE_TOKEN
    /**
     * Trimming means a whitespace-only input is stored blank, and gatewayToken then returns
     * CAR_DEVICE_TOKEN instead.
     */
    fun setGatewayToken(c: Context, v: String) = c.sp.edit().putString("gw_token", v.trim()).apply()

    /**
     * Reads 0 until a token version has been stored.
     */
    fun tokenVer(c: Context): Int = c.sp.getInt("gw_token_ver", 0)
    fun setTokenVer(c: Context, v: Int) = c.sp.edit().putInt("gw_token_ver", v).apply()
    fun carId(c: Context): String = c.sp.getString("car_id", "") ?: ""
    /**
     * The car id is trimmed the same way as the gateway URL and token.
     */
    fun setCarId(c: Context, v: String) = c.sp.edit().putString("car_id", v.trim()).apply()

    // ---- AI speaker ----
    fun speakerVolume(c: Context): Int = c.sp.getInt("speaker_vol", 60)   // 0–100, default 60
    /**
     * Clamps before storing, so 150 is saved as 100 and -5 as 0; the getter does not clamp, so
     * only values written here are sure to be in range.
     */
    fun setSpeakerVolume(c: Context, v: Int) = c.sp.edit().putInt("speaker_vol", v.coerceIn(0, 100)).apply()
    fun speakerBoost(c: Context): Boolean = c.sp.getBoolean("speaker_boost", false)
    fun setSpeakerBoost(c: Context, v: Boolean) = c.sp.edit().putBoolean("speaker_boost", v).apply()
    fun speakerHold(c: Context): Boolean = c.sp.getBoolean("speaker_hold", false)
    fun setSpeakerHold(c: Context, v: Boolean) = c.sp.edit().putBoolean("speaker_hold", v).apply()

    // ---- AI speaker: wheel button ----
    fun wheelKeycode(c: Context): Int = c.sp.getInt("wheel_key", -1)       // -1 = unbound
    /**
     * Storing -1 makes wheelKeycode read the same as when no key was ever bound.
     */
    fun setWheelKeycode(c: Context, v: Int) = c.sp.edit().putInt("wheel_key", v).apply()
    /**
     * The enabled flag is stored apart from the keycode, so it can be on while no key is bound.
     */
    fun wheelEnabled(c: Context): Boolean = c.sp.getBoolean("wheel_enabled", false)
    fun setWheelEnabled(c: Context, v: Boolean) = c.sp.edit().putBoolean("wheel_enabled", v).apply()

    // ---- cinema ----
    // JSON of pinned cinema apps.
    fun cinemaAppsJson(c: Context): String = c.sp.getString("cinema_apps", "") ?: ""
    /**
     * The JSON is stored as given, with no parsing or validation here.
     */
    fun setCinemaAppsJson(c: Context, v: String) = c.sp.edit().putString("cinema_apps", v).apply()
    fun cinemaLauncher(c: Context): String = c.sp.getString("cinema_launcher", "") ?: ""
    fun setCinemaLauncher(c: Context, v: String) = c.sp.edit().putString("cinema_launcher", v).apply()
    /**
     * A persisted flag that defaults to false; it holds whatever setCinemaRunning last wrote, even
     * across process restarts.
     */
    fun cinemaRunning(c: Context): Boolean = c.sp.getBoolean("cinema_running", false)
    fun setCinemaRunning(c: Context, v: Boolean) = c.sp.edit().putBoolean("cinema_running", v).apply()
}
