package dev.baddad.trqbyd

import dev.baddad.trqbyd.executor.CarChannel

/**
 * Passes true with a delta of -1; acTempPlusCall differs only in sign.
 */
private suspend fun acTempMinusCall(channel: CarChannel): String = channel.acTemp(true, -1)
