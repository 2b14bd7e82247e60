/*
 * Evaluates a comparison given as an operator string; "==" and "!=" treat values less than 0.5
 * apart as equal, and any unknown operator gives false.
 */
package dev.baddad.trqbyd.automation

/** Comparison operators. */
object Ops {
    val ALL = listOf("==", "!=", "<", ">", "<=", ">=")

    fun eval(cur: Double, op: String, v: Double): Boolean = when (op) {
        "<" -> cur < v
        ">" -> cur > v
        "<=" -> cur <= v
        ">=" -> cur >= v
        "==" -> kotlin.math.abs(cur - v) < 0.5
        "!=" -> kotlin.math.abs(cur - v) >= 0.5
        else -> false
    }
}
