/*
 * Passes the enabled flag straight to karaokeMode and returns the channel's String reply.
 */
package dev.baddad.trqbyd

import dev.baddad.trqbyd.executor.CarChannel

internal suspend fun karaokeModeCall(channel: CarChannel, enabled: Boolean): String =
    channel.karaokeMode(enabled)
