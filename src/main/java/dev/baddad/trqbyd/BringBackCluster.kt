package dev.baddad.trqbyd

import androidx.compose.runtime.MutableState
import dev.baddad.trqbyd.executor.CarChannel

/** Brings the cluster back, passing the last cast target. */
internal suspend fun bringBackCluster(car: CarChannel, lastCast: MutableState<String>): String =
    car.clusterBringBack(lastCast.value)
