package dev.baddad.trqbyd

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import dev.baddad.trqbyd.executor.CarChannel
import dev.baddad.trqbyd.voice.Tts
import dev.baddad.trqbyd.voice.VoiceController

/** Rilascia voce, TTS e canale quando l'effetto viene smaltito; gli errori di chiusura del canale sono ignorati. */
class VoiceDisposer(private val voice: MutableState<VoiceController?>, private val tts: Tts, private val scope: DisposableEffectScope, private val car: CarChannel) : DisposableEffectResult {
    override fun dispose() {
        // Only close() is guarded. If release() or shutdown() throws, the steps after it are
        // skipped.
        voice.value?.release(); voice.value = null; tts.shutdown(); runCatching { car.close() }
    }
}
