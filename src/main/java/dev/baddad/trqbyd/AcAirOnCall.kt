/*
 * Forwards acAir(true) to the channel and returns its String reply.
 */
package dev.baddad.trqbyd

import dev.baddad.trqbyd.executor.CarChannel

internal suspend fun acAirOnCall(channel: CarChannel): String = channel.acAir(true)
