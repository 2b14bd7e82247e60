package dev.baddad.trqbyd.voice

import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/**
 * Vosk offline recognizer. The [model] is loaded lazily on the first [start]
 * and kept for reuse until [release].
 */
class VoiceController(private val modelPath: String) {
    private var model: Model? = null  // lazy: a bad/missing model must not crash init
    private var recognizer: Recognizer? = null
    private var speech: SpeechService? = null

    /**
     * Starts listening, optionally constrained to [grammar]. Errors are
     * reported through [onError] instead of being thrown.
     */
    fun start(grammar: String?,
              continuous: Boolean = false,
              onPartial: (String) -> Unit,
              onFinal: (String) -> Unit,
              onError: (String) -> Unit) {
        // Tear down any previous session first so its SpeechService and recognizer are not left
        // running.
        stop()
        try {
            // Cached after the first successful load. If the constructor throws, model stays null
            // and the next start retries.
            val m = model ?: Model(modelPath).also { model = it }
            val rec = if (grammar != null) {
                // Constrained grammar: far more accurate for fixed commands.
                // Fall back to open vocabulary if the grammar can't load
                // rather than failing the whole recognizer.
                runCatching { Recognizer(m, 16000.0f, grammar) }
                    .getOrElse { Recognizer(m, 16000.0f) }
            } else {
                // Open vocabulary.
                Recognizer(m, 16000.0f)
            }
            recognizer = rec
            val s = SpeechService(rec, 16000.0f)
            speech = s
            s.startListening(object : RecognitionListener {
                override fun onPartialResult(hypothesis: String?) {
                    onPartial(textOf(hypothesis, "partial"))
                }
                override fun onResult(hypothesis: String?) {
                    val t = textOf(hypothesis, "text")
                    // A blank onResult is ignored and does not end a single-shot session.
                    if (t.isNotBlank()) {
                        // Single-shot: stop after the first complete phrase, before the callback,
                        // so a session it starts is not torn down.
                        if (!continuous) stop()
                        onFinal(t)
                    }
                }
                override fun onFinalResult(hypothesis: String?) {
                    val t = textOf(hypothesis, "text")
                    // Unlike onResult, this ends a single-shot session even when the text is
                    // blank.
                    if (!continuous) stop()
                    if (t.isNotBlank()) onFinal(t)
                }
                // Errors end the session even in continuous mode, before the callback may start again.
                override fun onError(e: Exception?) { stop(); onError(e?.message ?: "speech error") }
                override fun onTimeout() { if (!continuous) stop() }
            })
        } catch (t: Throwable) {
            // Bad/missing model or no mic -- report the error instead of crashing.
            stop()
            // The session is already torn down, so the callback may call start again.
            onError(t.message ?: t.toString())
        }
    }

    /** Stop the current session but keep the Model loaded for reuse. */
    fun stop() {
        runCatching { speech?.stop() }
        speech = null
        runCatching { recognizer?.close() }
        recognizer = null
    }

    /** Reset the speech service's recognition state, if a session is active. */
    fun reset() {
        runCatching { speech?.reset() }
    }

    /** Stop the session and release the model. */
    fun release() {
        stop()
        // Closed after stop, which releases the recognizer built on this model.
        runCatching { model?.close() }
        model = null
    }

    /**
     * Null or malformed JSON gives "". For example, {"partial":"open maps"} with key "partial"
     * gives "open maps".
     */
    private fun textOf(hypothesis: String?, key: String): String =
        runCatching { JSONObject(hypothesis ?: "{}").optString(key, "") }.getOrDefault("")
}
