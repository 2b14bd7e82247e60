package dev.baddad.trqbyd.automation

/**
 * A watchable signal, identified by [key].
 */
data class Signal(
    val key: String,
    val label: String,
    val dev: Int = 0,
    val fid: Int = 0,
    val kind: String = "int",
    val deviceShort: String? = null,
    val getter: String? = null,
    val arg: Int? = null,
    val numeric: Boolean = false,
    val unit: String = "",
    val hint: String = "",
)
