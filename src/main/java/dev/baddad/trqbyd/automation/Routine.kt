/*
 * Holds one routine's trigger, actions and optional guard, and renders them as one readable line.
 */
package dev.baddad.trqbyd.automation

/**
 * A routine: condition (trigger) → a list of actions, with an optional guard.
 */
data class Routine(
    val id: String,
    var name: String,
    var enabled: Boolean,
    val trigger: Trigger,
    val actions: List<ActRef>,
    val guardSignal: String? = null,
    val guardOp: String = "==",
    val guardValue: Double = 0.0,
) {
    fun summary(): String {
        val sig = Signals.byKey(trigger.signal)
        // A value equal to its truncated Long prints without decimals, so 3.0 shows as 3 while 2.5
        // stays 2.5.
        val v = if (trigger.value == trigger.value.toLong().toDouble()) trigger.value.toLong().toString()
                else trigger.value.toString()
        val acts = actions.joinToString(", ") { "${it.control}: ${it.label}" }
        // An unknown signal key is shown as the raw key.
        return "When ${sig?.label ?: trigger.signal} ${trigger.op} $v → $acts"
    }
}
