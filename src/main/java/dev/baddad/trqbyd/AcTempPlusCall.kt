/*
 * Calls acTemp with true and a step of +1, returning the channel's String reply.
 */
package dev.baddad.trqbyd

import dev.baddad.trqbyd.executor.CarChannel

internal suspend fun acTempPlusCall(channel: CarChannel): String = channel.acTemp(true, +1)
