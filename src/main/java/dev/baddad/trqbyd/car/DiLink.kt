package dev.baddad.trqbyd.car

import android.os.Build

/**
 * Device/feature detection, best-effort. Bases the guess on the Android API level and on model /
 * build strings. Uses android.os.SystemProperties reflectively (no hidden-API deps) so it
 * compiles/links off-device.
 */
object DiLink {

    /**
     * Any reflection failure or non-string result gives "", so callers treat a missing property
     * and an unreadable one alike.
     */
    fun prop(key: String): String = try {
        val c = Class.forName("android.os.SystemProperties")
        val s = c.getMethod("get", String::class.java).invoke(null, key) as? String
        s.orEmpty()
    } catch (_: Throwable) {
        ""
    }

    val model: String get() = Build.MODEL.orEmpty()
    val device: String get() = Build.DEVICE.orEmpty()
    val product: String get() = Build.PRODUCT.orEmpty()
    val androidApi: Int get() = Build.VERSION.SDK_INT

    /** Best-effort DiLink build/version string (first non-blank of a few properties) — informational. */
    val dilinkVersion: String
        get() = listOf("ro.byd.version", "ro.dilink.version", "ro.build.display.id")
            .map(::prop).firstOrNull { it.isNotBlank() } ?: ""

    /**
     * UNKNOWN covers units where no DiLink string matches and the API level is neither 29 nor 31+.
     */
    enum class Generation { DL2, DL3, DL4, DL5, UNKNOWN }

    /** Heuristic generation detection. Prefer explicit DiLink strings, then infer from Android API
     *  (API 31+ → DL5, API 29 → DL3). */
    val generation: Generation
        get() {
            // The blob is lowercased, so matching ignores case. The DL5 branch is tested first, so
            // API 31+ reports DL5 even when the strings say "dilink4".
            val blob = "$model $device $product $dilinkVersion".lowercase()
            return when {
                "dilink5" in blob || "dilink 5" in blob || androidApi >= 31 -> Generation.DL5
                "dilink4" in blob -> Generation.DL4
                "dilink3" in blob || androidApi == 29 -> Generation.DL3
                "dilink2" in blob -> Generation.DL2
                else -> Generation.UNKNOWN
            }
        }

    /** Is this a BYD head unit at all? */
    val isHeadUnit: Boolean
        get() = "byd" in "$model $device $product ${prop("ro.product.manufacturer")}".lowercase()

    /**
     * For example, on API 29 with a blank model this gives "DiLink DL3 · Android API 29".
     */
    fun summary(): String =
        "DiLink ${generation.name} · Android API $androidApi" + if (model.isNotBlank()) " · $model" else ""
}
