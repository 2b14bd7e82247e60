/*
 * Suspends on the car channel's clusterTasks call and returns its String result unchanged.
 */
package dev.baddad.trqbyd

import dev.baddad.trqbyd.executor.CarChannel

internal suspend fun clusterTasks(car: CarChannel): String =
    car.clusterTasks()
