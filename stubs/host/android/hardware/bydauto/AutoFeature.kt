// A stand-in for the car's vendor vehicle API (not the real thing): the id/type access path, under
// names of the stand-in's own, and the one store every stand-in device keeps its values in.
// Values live in memory, so a write is read back.
package android.hardware.bydauto

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/** Feature values by device id and feature id. */
class AutoFeature private constructor() {
    fun getInt(dev: Int, fid: Int): Int = get("$dev:$fid").toInt()
    fun getFloat(dev: Int, fid: Int): Float = get("$dev:$fid").toFloat()
    fun setInt(dev: Int, fid: Int, value: Int): Int = set("$dev:$fid", value)
    /** The feature ids held for [dev]. */
    fun fids(dev: Int): IntArray =
        values.keys.filter { it.startsWith("$dev:") }.map { it.substringAfter(':').toInt() }.sorted().toIntArray()

    companion object {
        private val instance = AutoFeature()
        @JvmStatic fun getInstance(ctx: Context?): AutoFeature = instance

        /** The car's state: "dev:fid" features, and the typed devices' own values as "<device>.<name>". */
        val values = ConcurrentHashMap<String, Double>()

        // A parked car with the A/C off: the dashboard's reads, the door lock, gear and parking brake.
        private val DEFAULTS = mapOf(
            "1014:1246777400" to 80.5, "1014:1145045032" to 97.0, "1014:1246765072" to 123456.0,
            "1012:339738656" to 0.0, "1013:-1807745016" to 0.0, "1011:555745336" to 3.0,
            "1001:1128267816" to 12.6, "1000:1031798832" to 24.0, "1000:1077936184" to 31.0,
            "1000:1077936168" to 22.0, "1000:1077936144" to 0.0, "1000:1077936148" to 2.0,
            "1000:1077936156" to 3.0, "1001:1276141590" to 2.0,
            "gearbox.gear" to 3.0, "gearbox.epb" to 3.0,
        )
        init { reset() }

        /** Back to a parked car with default values. */
        fun reset() { values.clear(); values.putAll(DEFAULTS) }
        fun get(key: String): Double = values[key] ?: throw IllegalArgumentException("no value for $key")
        fun set(key: String, v: Int): Int { values[key] = v.toDouble(); return 0 }
    }
}
