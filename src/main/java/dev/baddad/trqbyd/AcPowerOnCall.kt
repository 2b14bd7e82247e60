/*
 * Forwards acPower(true) to the channel and returns its String reply unchanged.
 */
package dev.baddad.trqbyd

import dev.baddad.trqbyd.executor.CarChannel

internal suspend fun acPowerOnCall(channel: CarChannel): String = channel.acPower(true)
