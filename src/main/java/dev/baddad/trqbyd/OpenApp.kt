package dev.baddad.trqbyd

import dev.baddad.trqbyd.executor.CarChannel
import dev.baddad.trqbyd.executor.ClusterApps

/** Opens the app's component on the main display. */
internal suspend fun openApp(car: CarChannel, app: ClusterApps.AppEntry): String =
    car.openOnMain(app.component)
