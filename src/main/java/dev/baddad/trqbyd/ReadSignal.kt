package dev.baddad.trqbyd

import dev.baddad.trqbyd.automation.Signal
import dev.baddad.trqbyd.automation.Signals
import dev.baddad.trqbyd.executor.CarChannel

/** Legge il segnale; ogni `Throwable` diventa `null`. */
suspend fun readSignalValue(channel: CarChannel, signal: Signal): Double? =
    runCatching { Signals.read(channel, signal) }.getOrNull()
