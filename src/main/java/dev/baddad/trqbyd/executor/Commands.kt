/*
 * Describes the car's controllable and readable features as fixed lists of plain data. Each action
 * can carry a numeric target (dev, fid, value), a named setter, or both. The whitelist is built
 * from those setters. batchArg and key turn dev/fid pairs into colon-separated strings. Several
 * reads share their dev/fid with a control or stepper: "A/C set" matches the "A/C temp" stepper,
 * "A/C on" matches "A/C power", and "Air mode" matches "A/C air". So key(1000, 1077936168) names
 * both the value a stepper writes and the value the dashboard reads back.
 */
package dev.baddad.trqbyd.executor

/**
 * The static vehicle catalog (controls, steppers, dashboard reads) plus the setter whitelist.
 * Each [Commands.Action] may name a ([Action.sdev], [Action.smethod]) setter pair, and
 * [ALLOWED_SETTERS] is derived from [CONTROLS], so it always matches the catalog.
 */
object Commands {

    /** A control: name + group + ordered actions + verify flag. */
    data class Control(val name: String, val group: String, val actions: List<Action>, val verify: Boolean = false)

    /**
     * A catalog action with dev 0 and fid 0 always carries both sdev and smethod. In that case the
     * setter pair is its only usable target. sval defaults to value, and every catalog entry that
     * names a setter passes the same number for both.
     */
    data class Action(val label: String, val dev: Int, val fid: Int, val value: Int, val sdev: String? = null, val smethod: String? = null, val sval: Int = value)

    /** A stepper: name + dev/fid + [min,max] range + unit. */
    data class Stepper(val name: String, val group: String, val dev: Int, val fid: Int, val min: Int, val max: Int, val unit: String)

    /** A dashboard read: name + dev/fid + kind (int|float) + presentation unit and scale. */
    data class Read(val label: String, val dev: Int, val fid: Int, val kind: String, val unit: String = "", val scale: Double = 1.0)

    /**
     * The action codes differ from control to control, so callers must send each Action's own
     * value rather than assume a convention. For example, "Driver window" opens with 1, but "Rear
     * left" opens with 100 and closes with 0. "Steering heat" turns on with 2 and off with 1, the
     * reverse of "Welcome light". Four controls set verify = true: A/C power, A/C air, Interior
     * light and Daytime lights.
     */
    val CONTROLS: List<Control> = listOf(
        // Windows.
        Control("Driver window", "Windows", listOf(Action("Open", 1001, 1125122104, 1), Action("Close", 1001, 1125122104, 2))),
        Control("Passenger window", "Windows", listOf(Action("Open", 1001, 1125122107, 1), Action("Close", 1001, 1125122107, 2))),
        Control("Rear left", "Windows", listOf(Action("Open", 1001, 1276219416, 100), Action("Close", 1001, 1276219416, 0))),
        Control("Rear right", "Windows", listOf(Action("Open", 1001, 1276219432, 100), Action("Close", 1001, 1276219432, 0))),
        // Roof (sunshade via bodywork).
        Control("Sunroof", "Roof", listOf(Action("Open", 1001, 1125122056, 1), Action("Close", 1001, 1125122056, 2), Action("Tilt", 1001, 1125122056, 3), Action("Stop", 1001, 1125122056, 4))),
        Control("Sunshade", "Roof", listOf(Action("Open", 0, 0, 100, "bodywork", "setSunshadeState", 100), Action("Close", 0, 0, 0, "bodywork", "setSunshadeState", 0))),
        // Locks / body.
        Control("Doors", "Locks", listOf(Action("Unlock", 1001, 1276141590, 1, "setting", "setDoorLock", 1), Action("Lock", 1001, 1276141590, 2, "setting", "setDoorLock", 2))),
        Control("Trunk", "Locks", listOf(Action("Open", 1001, 1125122080, 1, "setting", "setBackDoorElectricMode", 1), Action("Close", 1001, 1125122080, 3, "setting", "setBackDoorElectricMode", 3))),
        // Mirrors: 1=Fold 2=Unfold.
        Control("Mirrors", "Locks", listOf(Action("Fold", 0, 0, 1, "setting", "setRearViewMirrorFlip", 1), Action("Unfold", 0, 0, 2, "setting", "setRearViewMirrorFlip", 2))),
        // Climate.
        Control("A/C power", "Climate", listOf(Action("On", 1000, 1077936144, 1, "ac", "setAcStartState", 1), Action("Off", 1000, 1077936144, 0, "ac", "setAcStartState", 0)), verify = true),
        Control("A/C air", "Climate", listOf(Action("Recirculate", 1000, 1077936148, 1), Action("Fresh", 1000, 1077936148, 2)), verify = true),
        // Comfort.
        Control("Steering heat", "Comfort", listOf(Action("On", 0, 0, 2, "setting", "setSteeringWheelHeatingState", 2), Action("Off", 0, 0, 1, "setting", "setSteeringWheelHeatingState", 1))),
        // Lights.
        Control("Interior light", "Lights", listOf(Action("On", 1023, 1330643002, 2), Action("Off", 1023, 1330643002, 1)), verify = true),
        Control("Ambient light", "Lights", listOf(Action("On", 1023, 1069547536, 5), Action("Off", 1023, 1069547536, 1))),
        Control("Daytime lights", "Lights", listOf(Action("On", 1004, 1125122118, 1, "light", "setDayTimeLightState", 1), Action("Off", 1004, 1125122118, 2, "light", "setDayTimeLightState", 2)), verify = true),
        // Welcome light: 1=On 2=Off.
        Control("Welcome light", "Lights", listOf(Action("On", 0, 0, 1, "setting", "setSmartWelcomeLightState", 1), Action("Off", 0, 0, 2, "setting", "setSmartWelcomeLightState", 2))),
        // Sentry.
        Control("Lock-replay (Sentry)", "Sentry", listOf(Action("On", 0, 0, 1, "setting", "setLockReplayAvmVideo", 1), Action("Off", 0, 0, 2, "setting", "setLockReplayAvmVideo", 2))),
        Control("Dashcam", "Sentry", listOf(Action("Record", 0, 0, 1, "setting", "setCarRecorderRecording", 1), Action("Stop", 0, 0, 2, "setting", "setCarRecorderRecording", 2))),
        Control("360 recorder", "Sentry", listOf(Action("On", 0, 0, 1, "setting", "setAvmDrivingRecorderSwitchState", 1), Action("Off", 0, 0, 2, "setting", "setAvmDrivingRecorderSwitchState", 2))),
    )

    // ---- steppers: dev/fid with their [min,max] range. ----
    val STEPPERS: List<Stepper> = listOf(
        Stepper("A/C temp", "Climate", 1000, 1077936168, 16, 30, "°C"),
        Stepper("Fan", "Climate", 1000, 1077936156, 0, 7, ""),
    )

    // ---- dashboard reads. kind int|float. ----
    val DASHBOARD: List<Read> = listOf(
        Read("Battery", 1014, 1246777400, "float", "%"),
        Read("Health", 1014, 1145045032, "int", "%"),
        Read("Odometer", 1014, 1246765072, "int", " km", 0.1),
        Read("Power", 1012, 339738656, "int", " kW"),
        Read("Speed", 1013, -1807745016, "float", " km/h"),
        Read("Gear", 1011, 555745336, "int"),
        Read("12V", 1001, 1128267816, "float", " V"),
        Read("Cabin", 1000, 1031798832, "int", " °C"),
        Read("Outside", 1000, 1077936184, "int", " °C"),
        Read("A/C set", 1000, 1077936168, "int", " °C"),
        Read("A/C on", 1000, 1077936144, "int"),
        Read("Air mode", 1000, 1077936148, "int"),
        Read("Fan", 1000, 1077936156, "int"),
    )

    /**
     * Built on first access and then reused. CONTROLS is a fixed listOf, so the set cannot drift
     * from the catalog. Actions that name only one of sdev or smethod add nothing, and controls
     * with no setters (such as the windows or "Ambient light") add no entries.
     */
    val ALLOWED_SETTERS: Set<String> by lazy {
        // Each pair is flattened to "sdev.smethod". For example, "Doors" yields
        // "setting.setDoorLock" from both Unlock and Lock, and toSet keeps it once.
        CONTROLS.flatMap { it.actions }
            .mapNotNull { a -> if (a.sdev != null && a.smethod != null) "${a.sdev}.${a.smethod}" else null }
            .toSet()
    }
    /**
     * Joins the two arguments with the same dot used to build the set, so the check is an exact
     * string match. For example, ("ac", "setAcStartState") is accepted, while ("ac",
     * "setDoorLock") is rejected even though both parts appear somewhere in the catalog.
     */
    fun isAllowedSetter(dev: String, method: String): Boolean = "$dev.$method" in ALLOWED_SETTERS

    // Dashboard batch arg: "r:<dev>:<fid>:<kind>".
    fun batchArg(r: Read): String = "r:${r.dev}:${r.fid}:${r.kind}"
    // Key in the form "<dev>:<fid>".
    fun key(dev: Int, fid: Int): String = "$dev:$fid"
}
