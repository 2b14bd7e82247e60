/*
 * Speaks short responses through the platform TextToSpeech engine, which sets ready and English
 * from its init callback.
 */
package dev.baddad.trqbyd.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Thin wrapper over the system TextToSpeech engine for spoken responses. */
class Tts(context: Context) {
    private var ready = false
    private val engine = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (ready) runCatching { setLanguage(Locale.ENGLISH) }
    }

    private fun setLanguage(locale: Locale) {
        runCatching { engine.setLanguage(locale) }
    }

    fun speak(text: String) {
        // Text sent before initialization succeeds, or blank text, is dropped rather than queued.
        if (!ready || text.isBlank()) return
        // QUEUE_FLUSH cuts off any utterance still playing.
        runCatching { engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "trqbyd") }
    }

    fun shutdown() {
        runCatching { engine.shutdown() }
    }
}
