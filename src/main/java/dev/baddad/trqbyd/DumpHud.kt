package dev.baddad.trqbyd

import dev.baddad.trqbyd.executor.CarChannel

/**
 * Scarica le costanti HUD ignorando ogni errore.
 */
suspend fun dumpHudQuietly(channel: CarChannel) {
    // Every Throwable is swallowed, cancellation included.
    runCatching { channel.dumpHudConsts() }
}
