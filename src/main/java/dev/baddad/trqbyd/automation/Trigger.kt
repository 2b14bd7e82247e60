package dev.baddad.trqbyd.automation

/**
 * One "when <signal> <op> <value>" condition.
 */
data class Trigger(val signal: String, val op: String, val value: Double)
