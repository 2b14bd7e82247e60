package dev.baddad.trqbyd.automation

import dev.baddad.trqbyd.executor.CarChannel

/**
 * Catalogue of live car signals + a uniform reader. A signal is read EITHER via a typed getter on a
 * wrapper device ([getter] + [deviceShort]), OR via the id/type read path ([dev]/[fid]/[kind]).
 */
data class Signal(
    val key: String,
    val label: String,
    val dev: Int, val fid: Int, val kind: String?,   // read-path fallback (when getter==null)
    val deviceShort: String? = null,                 // typed getter (wins when set)
    val getter: String? = null,
    val arg: Int? = null,
    val isNumber: Boolean = true,
    val unit: String = "",
    val states: String? = null,                      // state-labelled discrete values, "name=int, …"
)

/**
 * Lookup table for signals, plus parsing of the "name=int, …" state hints they carry.
 */
object Signals {
    /**
     * Keys should stay unique, because byKey returns only the first match.
     */
    val ALL: List<Signal> = listOf(
        // ── state-labelled discrete (typed getters) ──
        Signal("gear", "Gear", 0, 0, null, "gearbox.BYDAutoGearboxDevice", "getCurrentGear", null,
            isNumber = false, states = "P=3, D=2, N=0, R=1"),
        Signal("reverse", "In reverse", 0, 0, null, "gearbox.BYDAutoGearboxDevice", "isInReverseGear", null,
            isNumber = false, states = "yes=1, no=0"),
        Signal("parkbrake", "Parking brake", 0, 0, null, "gearbox.BYDAutoGearboxDevice", "getEPBState", null,
            isNumber = false, states = "applied=3, released=1"),
        Signal("trunk", "Trunk (tailgate)", 0, 0, null, "bodywork.BYDAutoBodyworkDevice", "getDoorState", 6,
            isNumber = false, states = "open=1, closed=0"),
        Signal("hood", "Hood / bonnet", 0, 0, null, "bodywork.BYDAutoBodyworkDevice", "getDoorState", 5,
            isNumber = false, states = "open=1, closed=0"),
        Signal("door_lf", "Driver door", 0, 0, null, "bodywork.BYDAutoBodyworkDevice", "getDoorState", 1,
            isNumber = false, states = "open=1, closed=0"),
        Signal("lock", "Doors locked (driver)", 0, 0, null, "doorlock.BYDAutoDoorLockDevice", "getDoorLockStatus", 1,
            isNumber = false, states = "locked=2, unlocked=1"),
        // ── read via the id/type path ──
        Signal("speed", "Speed", 1013, -1807745016, "float", unit = " km/h"),
        Signal("ac_on", "A/C on/off", 1000, 1077936144, "int", isNumber = false),
        Signal("battery", "Battery", 1014, 1246777400, "float", unit = "%"),
        Signal("cabin", "Cabin temp", 1000, 1031798832, "int", unit = "°C"),
        Signal("outside", "Outside temp", 1000, 1077936184, "int", unit = "°C"),
        Signal("power", "Power", 1012, 339738656, "int", unit = " kW"),
    )

    /**
     * A null or unknown key returns null, since every key is non-null.
     */
    fun byKey(k: String?): Signal? = ALL.firstOrNull { it.key == k }

    /** Current value of [s]: typed getter when set, else the id/type read path. */
    suspend fun read(car: CarChannel, s: Signal): Double =
        if (s.getter != null && s.deviceShort != null) car.readGetter(s.deviceShort, s.getter, s.arg)
        else car.readNumber(s.dev, s.fid, s.kind)

    /** Parse a "name=int, …" state hint into label→code pairs, or null if absent/malformed. */
    fun states(hint: String): List<Pair<String, Int>>? {
        // Blank or empty input returns null, not an empty list.
        if (hint.isBlank()) return null
        // The name part is lazy and anchored, so spaces around "=" are dropped and only a signed
        // integer may follow. For example, "P = 3" gives ("P", 3).
        val re = Regex("^(.+?)\\s*=\\s*(-?\\d+)$")
        // Empty segments (from ", ," or a trailing comma) are skipped. A single unmatched entry
        // makes the whole call return null. For example, "yes=1, no" gives null, and "open=1,
        // closed=0," gives [("open",1), ("closed",0)].
        return hint.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            .map { s -> val mm = re.find(s) ?: return null; mm.groupValues[1].trim() to mm.groupValues[2].toInt() }
            .takeIf { it.isNotEmpty() }
    }
}
