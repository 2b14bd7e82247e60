package dev.baddad.trqbyd

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import dev.baddad.trqbyd.update.Updater
import kotlinx.coroutines.CoroutineScope

/** Scarica e installa l'update. Setta pct a 0 all'avvio e a -1 alla fine, sia in caso di successo che di errore. */
suspend fun downloadUpdate(
    context: Context,
    info: Updater.UpdateInfo,
    pct: MutableState<Int>,
    pending: MutableState<Updater.UpdateInfo?>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    setPct(pct, 0)
    // Integer percent: 512 of 2048 bytes gives 25. A total of 0 or less never updates pct, so it
    // stays 0.
    val file = Updater.download(context, info) { done, total ->
        if (total > 0) setPct(pct, (done * 100 / total).toInt())
    }
    if (file != null) {
        // Pending is cleared only on success; after a failed download it stays set.
        setPct(pct, -1); setPending(pending, null)
        Updater.install(context, file)
    } else {
        setPct(pct, -1)
        showSnack(scope, snackbar, context.getString(R.string.snack_download_fail))
    }
}
