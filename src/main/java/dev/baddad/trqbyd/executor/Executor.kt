package dev.baddad.trqbyd.executor

import android.content.Context
import android.os.Looper
import dev.baddad.trqbyd.automation.Signal
import dev.baddad.trqbyd.automation.Signals
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier

/**
 * The app's car-side program. BYD's vehicle API needs shell rights, so [CarChannel] has the shell
 * run this class from the app's APK:
 * `CLASSPATH=<apk> app_process / dev.baddad.trqbyd.executor.Executor <op> <op>…`.
 * Each op prints one `op=value` line, in order; a failed op prints `op=ERR:<reason>`.
 *  - `r:<dev>:<fid>:<kind>` read by id/type (kind int|float), `w:<dev>:<fid>:<value>` write.
 *  - `g:<deviceShort>:<getter>[:<arg>]` typed getter, e.g. `g:gearbox.BYDAutoGearboxDevice:getCurrentGear`.
 *  - `c:<sdev>:<smethod>:<sval>` setter on `<sdev>.BYDAuto<Sdev>Device`, refused unless
 *    [Commands.isAllowedSetter].
 *  - `hud:on`, `hud:off`, `hud:frame:<kind>:<seg>:<routeM>:<hour>:<min>:<test 0|1>:<road>` on the
 *    instrument device; `ess:<0|1>`, `karaoke:<0|1>` on the audio device.
 *  - `status`: every [Signals.ALL] signal as `key:value`, comma separated (unreadable ones left out).
 *  - `dump:fids`: the feature ids the car holds for each catalogue device, as `dev:fid=value`;
 *    `dump:hud`: the instrument device's int constants, as `NAME=value`.
 * The vendor classes `android.hardware.bydauto.<deviceShort>` are reached by reflection, each
 * instance from its static `getInstance(Context)`.
 */
object Executor {
    private const val VENDOR = "android.hardware.bydauto."
    // The id/type path, the HUD and the ESS/karaoke switches each sit on one vendor device.
    private const val FEATURES = "AutoFeature"
    private const val INSTRUMENT = "instrument.BYDAutoInstrumentDevice"
    private const val AUDIO = "audio.BYDAutoAudioDevice"

    /** Entry point under app_process: the system context is the one the vendor devices take. */
    @JvmStatic fun main(args: Array<String>) = run(args, System.out, systemContext())

    /** Runs [args] as ops against the vendor devices, printing one line per op to [out]. */
    fun run(args: Array<String>, out: PrintStream, ctx: Context? = null) {
        val devices = HashMap<String, Any>()
        fun dev(short: String): Any = devices.getOrPut(short) {
            Class.forName(VENDOR + short).getMethod("getInstance", Context::class.java).invoke(null, ctx)
                ?: error("no $short")
        }
        for (op in args) {
            val v = runCatching { op(op, ::dev) }.getOrElse { e ->
                val c = if (e is InvocationTargetException) e.targetException else e
                "ERR:" + (c.message ?: c.javaClass.simpleName)
            }
            // One line per op, whatever the value holds.
            out.println("$op=" + v.replace('\n', ' '))
        }
        out.flush()
    }

    private fun op(op: String, dev: (String) -> Any): String {
        val p = op.split(":")
        return when (p[0]) {
            "r" -> read(dev, p[1].toInt(), p[2].toInt(), p.getOrNull(3))
            "w" -> num(call(dev(FEATURES), "setInt", p[1].toInt(), p[2].toInt(), p[3].toInt()))
            "g" -> num(call(dev(p[1]), p[2], *listOfNotNull(p.getOrNull(3)?.toInt()).toTypedArray()))
            "c" -> {
                if (!Commands.isAllowedSetter(p[1], p[2])) return "ERR:setter not allowed: ${p[1]}.${p[2]}"
                num(call(dev("${p[1]}.BYDAuto${p[1].replaceFirstChar { it.uppercase() }}Device"), p[2], p[3].toInt()))
            }
            "hud" -> when (p[1]) {
                "on" -> num(call(dev(INSTRUMENT), "setHudState", 1))
                "off" -> num(call(dev(INSTRUMENT), "setHudState", 0))
                "frame" -> {
                    // The road comes last and may itself hold ':'.
                    val road = op.split(":", limit = 9)[8]
                    val r = call(dev(INSTRUMENT), "sendHudFrame", p[2].toInt(), p[3].toInt(), p[4].toInt(), p[5].toInt(), p[6].toInt(), road)
                    // A test frame reports the frame as the HUD now holds it.
                    if (p[7] == "1") call(dev(INSTRUMENT), "getHudFrame").toString() else num(r)
                }
                else -> "ERR:unknown op"
            }
            "ess" -> num(call(dev(AUDIO), "setEssState", p[1].toInt()))
            "karaoke" -> num(call(dev(AUDIO), "setKaraokeMode", p[1].toInt()))
            "status" -> Signals.ALL.mapNotNull { s -> runCatching { "${s.key}:${signal(dev, s)}" }.getOrNull() }
                .joinToString(",")
            "dump" -> when (p[1]) {
                "fids" -> dumpFids(dev)
                "hud" -> dev(INSTRUMENT).javaClass.fields
                    .filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType && '$' !in it.name }
                    .joinToString(", ") { "${it.name}=${it.getInt(null)}" }
                else -> "ERR:unknown op"
            }
            else -> "ERR:unknown op"
        }
    }

    private fun read(dev: (String) -> Any, d: Int, fid: Int, kind: String?): String =
        num(call(dev(FEATURES), if (kind == "float") "getFloat" else "getInt", d, fid))

    private fun signal(dev: (String) -> Any, s: Signal): String =
        if (s.getter != null && s.deviceShort != null) num(call(dev(s.deviceShort), s.getter, *listOfNotNull(s.arg).toTypedArray()))
        else read(dev, s.dev, s.fid, s.kind)

    /** Every feature id the car holds for the devices the catalogue names, with its int value. */
    private fun dumpFids(dev: (String) -> Any): String {
        val f = dev(FEATURES)
        val devs = (Commands.DASHBOARD.map { it.dev } + Commands.STEPPERS.map { it.dev } +
            Commands.CONTROLS.flatMap { c -> c.actions.map { it.dev } }).filter { it != 0 }.toSortedSet()
        return devs.flatMap { d ->
            (call(f, "fids", d) as IntArray).map { fid -> "$d:$fid=" + runCatching { num(call(f, "getInt", d, fid)) }.getOrElse { "?" } }
        }.joinToString(", ")
    }

    private fun call(target: Any, name: String, vararg args: Any): Any? {
        val m = target.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == args.size }
            ?: throw NoSuchMethodException("${target.javaClass.simpleName}.$name")
        return m.invoke(target, *args)
    }

    /** A whole number prints without decimals, a boolean as 1/0. */
    private fun num(v: Any?): String = when (v) {
        is Boolean -> if (v) "1" else "0"
        is Float, is Double -> (v as Number).toDouble().let { d -> if (d == Math.rint(d)) d.toLong().toString() else v.toString() }
        is Number -> v.toLong().toString()
        else -> v.toString()
    }

    private fun systemContext(): Context? = runCatching {
        if (Looper.myLooper() == null) Looper.prepareMainLooper()
        val at = Class.forName("android.app.ActivityThread")
        at.getMethod("getSystemContext").invoke(at.getMethod("systemMain").invoke(null)) as Context
    }.getOrNull()
}
