package dev.baddad.trqbyd

import dev.baddad.trqbyd.executor.CarChannel

/** Turns the cluster's navigation listener on. */
internal suspend fun enableNav(car: CarChannel): String =
    car.enableNavListener()
