/*
 * Returns the channel's acAir text, calling it with false.
 */
package dev.baddad.trqbyd

import dev.baddad.trqbyd.executor.CarChannel

suspend fun readAcAir(channel: CarChannel): String =
    channel.acAir(false)
