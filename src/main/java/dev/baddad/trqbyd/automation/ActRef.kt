package dev.baddad.trqbyd.automation

/** Reference to a control and its label. */
data class ActRef(val control: String, val label: String)
