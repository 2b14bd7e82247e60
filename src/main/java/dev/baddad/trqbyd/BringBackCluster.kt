package dev.baddad.trqbyd

import dev.baddad.trqbyd.executor.CarChannel

/** Brings the cluster back, passing the last cast target. */
internal suspend fun bringBackCluster(car: CarChannel, lastCast: androidx.compose.runtime.MutableState<String>): String =
    car.clusterBringBack(lastCast.value)
