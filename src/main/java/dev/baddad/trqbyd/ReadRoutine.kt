/*
 * Reads the signal on the IO dispatcher, then updates either the selected state or the shown value
 * and reports the result in a snackbar.
 */
package dev.baddad.trqbyd

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import dev.baddad.trqbyd.automation.Signal
import dev.baddad.trqbyd.executor.CarChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Legge il segnale della procedura e aggiorna lo stato scelto o il valore mostrato. */
suspend fun readRoutineValue(
    states: List<Pair<String, Int>>?, context: Context, sig: Signal, channel: CarChannel, stateIdx: MutableState<Int>, valText: MutableState<String>, scope: CoroutineScope, snackbar: SnackbarHostState,
) {
    // readSignalValue turns any thrown error into null.
    val v = withContext(Dispatchers.IO) { readSignalValue(channel, sig) }
    if (v != null) {
        // Exact Double match: v=2.0 selects state code 2; v=2.5 matches none, leaving the index
        // unchanged while success is still reported.
        if (states != null) states.indexOfFirst { it.second.toDouble() == v }.takeIf { it >= 0 }?.let { setStateIdx(stateIdx, it) }
        else setVal(valText, v.toLong().toString())
        showSnack(scope, snackbar, context.getString(R.string.routines_read_ok, sig.label, v.toLong()))
    } else showSnack(scope, snackbar, context.getString(R.string.routines_read_fail))
}
