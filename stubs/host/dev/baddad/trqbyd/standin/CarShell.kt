// The car stand-in's shell (not a real shell): runs the lines the app sends over adb. It knows
// `app_process` (the app's Executor, run in this JVM), `am start`/`force-stop`/`stack list`,
// `cmd notification allow_listener`, `echo` and `sh -c` scripts; quotes, `$N`, `;`, `&&`, `&` and
// redirections are read as sh does. Answers come from CarStandIn's state.
package dev.baddad.trqbyd.standin

import dev.baddad.trqbyd.executor.Executor
import java.io.ByteArrayOutputStream
import java.io.PrintStream

internal object CarShell {
    class Result(val out: String, val err: String, val code: Int)

    /** Runs one command line received over adb. */
    @Synchronized fun run(line: String): Result {
        CarStandIn.commands += line
        val out = StringBuilder(); val err = StringBuilder()
        /**
         * Each command runs and the last one's exit code is returned. Unlike sh, a failure does
         * not stop an && chain, and & runs the command in the foreground instead of the
         * background.
         */
        val code = parse(line, emptyList()).fold(0) { _, argv -> exec(argv, out, err) }
        return Result(out.toString(), err.toString(), code)
    }

    private fun exec(cmd: List<String>, out: StringBuilder, err: StringBuilder): Int {
        // Leading NAME=value words are dropped and set nothing, unlike sh, which exports them to
        // the command.
        val argv = cmd.dropWhile { Regex("[A-Za-z_][A-Za-z0-9_]*=.*").matches(it) }
        return when (argv.firstOrNull()) {
            null -> 0
            "app_process" -> {
                if (argv.getOrNull(2) != Executor::class.java.name) { err.append("Error: class not found: ${argv.getOrNull(2)}\n"); return 1 }
                val buf = ByteArrayOutputStream()
                Executor.run(argv.drop(3).toTypedArray(), PrintStream(buf, true, "UTF-8"))
                out.append(buf.toString("UTF-8")); 0
            }
            "echo" -> { out.append(argv.drop(1).joinToString(" ")).append('\n'); 0 }
            "am" -> am(argv.drop(1), out)
            "cmd" -> if (argv.getOrNull(1) == "notification" && argv.getOrNull(2) == "allow_listener" && argv.size > 3) {
                CarStandIn.listeners += argv[3]; 0
            } else { err.append("cmd: unknown command: ${argv.drop(1).joinToString(" ")}\n"); 1 }
            // A script's commands take $0, $1, … from the words after it; each is logged as it ran.
            "sh" -> if (argv.getOrNull(1) == "-c" && argv.size > 2) {
                parse(argv[2], argv.drop(3)).fold(0) { _, a -> CarStandIn.commands += a.joinToString(" "); exec(a, out, err) }
            } else { err.append("sh: only -c is supported here\n"); 2 }
            else -> { err.append("sh: ${argv[0]}: not found\n"); 127 }
        }
    }

    private fun am(args: List<String>, out: StringBuilder): Int {
        val running = CarStandIn.running
        when (args.firstOrNull()) {
            "start" -> {
                var comp: String? = null; var target: String? = null; var display = 0
                var i = 1
                while (i < args.size) {
                    val a = args[i]
                    when {
                        a == "-n" -> comp = args.getOrNull(++i)
                        a == "--display" -> display = args.getOrNull(++i)?.toIntOrNull() ?: 0
                        a in ONE_ARG -> i++
                        a in TWO_ARGS -> i += 2
                        a.startsWith("-") -> {}
                        else -> target = a
                    }
                    i++
                }
                val c = comp ?: target ?: run { out.append("Error: no activity to start\n"); return 1 }
                // Started again, it moves to the top on its new display.
                running.remove(c); running[c] = display
                out.append("Starting: Intent { cmp=$c } on display $display\n")
            }
            "force-stop" -> { val pkg = args.getOrNull(1) ?: return 1; running.keys.removeIf { it.substringBefore('/') == pkg } }
            "stack" -> if (args.getOrNull(1) == "list") {
                running.entries.forEachIndexed { i, (c, d) -> out.append("taskId=${i + 1}: $c displayId=$d visible=true\n") }
            } else return 1
            else -> { out.append("Error: unknown am command: ${args.joinToString(" ")}\n"); return 1 }
        }
        return 0
    }

    private val ONE_ARG = setOf("-a", "-d", "-t", "-c", "-f", "-p", "--user", "--windowingMode", "--activityType", "--esn", "-R", "-P", "--start-profiler")
    private val TWO_ARGS = setOf("-e", "--es", "--ei", "--ez", "--el", "--ef", "--eu", "--ecn", "--eia", "--esa")

    /** Splits [line] into commands of words: quotes removed, `$N`/`${N}` expanded, redirections dropped. */
    private fun parse(line: String, pos: List<String>): List<List<String>> {
        val cmds = mutableListOf<List<String>>()
        var words = mutableListOf<String>()
        val w = StringBuilder(); var inWord = false
        fun endWord() { if (inWord) words.add(w.toString()); w.clear(); inWord = false }
        fun endCmd() { endWord(); if (words.isNotEmpty()) cmds.add(words); words = mutableListOf() }
        // Expands the variable at line[i] ('$'); returns the index after it.
        fun expand(i: Int): Int {
            val m = Regex("""\$(\{(\w+)}|(\d)|(\w+))""").matchAt(line, i) ?: run { w.append('$'); return i + 1 }
            val name = m.groupValues.drop(2).first { it.isNotEmpty() }
            // Only positional parameters expand. A named variable such as $HOME becomes empty
            // here, unlike sh, which reads it from the environment.
            w.append(name.toIntOrNull()?.let { pos.getOrNull(it) } ?: ""); inWord = true
            return m.range.last + 1
        }
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // An unclosed single quote takes the rest of the line, where sh would report a
                // syntax error.
                c == '\'' -> { val e = line.indexOf('\'', i + 1).takeIf { it >= 0 } ?: line.length; w.append(line, i + 1, e); inWord = true; i = e + 1 }
                c == '"' -> {
                    i++; inWord = true
                    while (i < line.length && line[i] != '"') {
                        if (line[i] == '$') { i = expand(i); continue }
                        // Inside double quotes, a backslash is always dropped here. sh keeps it
                        // unless it comes before $, `, ", \ or a newline.
                        if (line[i] == '\\' && i + 1 < line.length) i++
                        w.append(line[i]); i++
                    }
                    i++
                }
                c == '\\' && i + 1 < line.length -> { w.append(line[i + 1]); inWord = true; i += 2 }
                c == '$' -> i = expand(i)
                c == '#' && !inWord -> { i = line.indexOf('\n', i).takeIf { it >= 0 } ?: line.length }
                c == '>' || c == '<' -> {
                    // A redirection: drop its fd number, the operator and its target.
                    if (inWord && w.all { it.isDigit() }) { w.clear(); inWord = false }
                    endWord(); i++
                    while (i < line.length && line[i] in ">&") i++
                    while (i < line.length && line[i] == ' ') i++
                    while (i < line.length && !line[i].isWhitespace() && line[i] !in ";&|") i++
                }
                c == ';' || c == '\n' || c == '&' -> { endCmd(); i++ }
                c.isWhitespace() -> { endWord(); i++ }
                else -> { w.append(c); inWord = true; i++ }
            }
        }
        endCmd()
        return cmds
    }
}
