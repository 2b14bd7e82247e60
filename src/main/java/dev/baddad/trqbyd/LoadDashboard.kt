package dev.baddad.trqbyd

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import dev.baddad.trqbyd.executor.CarChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pulls the live runtime map + the wider car_status snapshot. A failed
 * status read keeps the previous snapshot; an empty dashboard shows a
 * snackbar.
 */
internal suspend fun loadDashboard(
    context: Context,
    busy: MutableState<Boolean>,
    car: CarChannel,
    dash: MutableState<Map<String, String>>,
    carExtra: MutableState<Map<String, String>>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    busy.value = true
    try {
        // A failed read clears the map instead of keeping stale values, so the emptiness check
        // below fires.
        runCatching { car.readDashboard() }.onSuccess { dash.value = it }.onFailure { dash.value = emptyMap() }
        runCatching { car.carStatus() }.onSuccess { carExtra.value = it }
        // Also true when the read succeeds but returns no entries.
        if (dash.value.isEmpty()) {
            // showSnackbar suspends until dismissed, so launching it lets busy reset right away.
            scope.launch { snackbar.showSnackbar(context.getString(R.string.snack_dash_fail)) }
        }
    } finally {
        // In finally so busy is cleared even if a read throws.
        busy.value = false
    }
}
