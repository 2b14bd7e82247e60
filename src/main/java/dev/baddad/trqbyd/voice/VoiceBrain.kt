package dev.baddad.trqbyd.voice

import android.content.Context
import dev.baddad.trqbyd.executor.CarChannel
import dev.baddad.trqbyd.executor.CommandRunner
import dev.baddad.trqbyd.logging.RemoteLogger
import dev.baddad.trqbyd.util.Prefs

/**
 * The shared command brain:
 *  1. deterministic parse via CommandParser -> run it -> spoken ack
 *  2. otherwise -> "open <app>" launches a matching app
 *  3. otherwise -> null  (caller shows/ speaks a "didn't understand")
 * It also hosts the local Gemma chat engine used by [chat].
 */
object VoiceBrain {
    /**
     * Only read or written under this object's monitor, through reset and chatEngine.
     */
    private var gemma: GemmaEngine? = null

    /** Drop the cached engine so the next chat() reloads (e.g. after switching model). */
    @Synchronized fun reset() { gemma?.close(); gemma = null }

    fun chatReady(c: Context): Boolean = GemmaModels.isReady(c, Prefs.gemmaVariant(c))

    /** The loaded conversational engine, or null. */
    @Synchronized private fun chatEngine(c: Context): GemmaEngine? {
        // Checked before the cache, so a cached engine is not returned once the model is no longer
        // ready.
        if (!chatReady(c)) return null
        if (gemma == null) {
            val e = GemmaEngine(GemmaModels.modelFile(c, Prefs.gemmaVariant(c)).absolutePath)
            // A failed load is closed and not cached, so the next call tries loading again.
            if (e.ensureLoaded(c)) gemma = e else e.close()
        }
        return gemma
    }

    /** Multi-turn chat with car context. */
    suspend fun chat(c: Context,
                     message: String,
                     carContext: String,
                     arabic: Boolean): String {
        // The fallback text follows the arabic flag, as the engine's reply does.
        val e = chatEngine(c) ?: return if (arabic) "نموذج المساعد غير محمّل. نزّله من صفحة النظام."
        else "Assistant model not loaded — download it on the System page."
        return e.chat(message, carContext, arabic) ?: if (arabic) "تعذّر الحصول على رد." else "Couldn't get a reply."
    }

    // "open <app>" / "launch <app>" / "افتح <app>" / "شغّل <app>" -> unknown
    // command fallback (after CommandParser finds no match).
    private val OPEN_VERB = Regex(
        "^(?:open|launch|start|run|افتح|شغّل|شغل)\\s+(.+)$", RegexOption.IGNORE_CASE)

    private fun appNameFrom(t: String): String? =
        OPEN_VERB.find(t.trim())?.groupValues?.get(1)?.trim()?.ifBlank { null }

    /** Returns the spoken confirmation, or null if unrecognized. */
    suspend fun handle(context: Context, car: CarChannel, transcript: String): String? {
        val t = transcript.trim()
        // Vosk emits [unk] for out-of-vocabulary speech -- treat that as no
        // speech, not an unrecognized command.
        if (t.isBlank() || t.equals("[unk]", ignoreCase = true)) return null

        // Parser matches take priority, so a phrase CommandParser knows is never treated as an app
        // name.
        CommandParser.match(t)?.let { sc ->
            RemoteLogger.i("voice", "match", mapOf("text" to t, "spoken" to sc.spoken))
            CommandRunner.run(context, car, sc)
            return sc.spoken
        }

        val named = appNameFrom(t)
        // If no app launches, this falls through to null and the caller treats it as not
        // understood.
        if (named != null && AppLauncher.launch(context, named)) {
            RemoteLogger.i("voice", "open_app", mapOf("name" to named))
            return "Opening $named"
        }

        return null
    }
}
