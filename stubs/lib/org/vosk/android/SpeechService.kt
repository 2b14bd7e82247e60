// Stand-in for vosk-android's SpeechService (the registry does not serve vosk-android): not the
// real library, a small working replacement. It records 16-bit mono PCM with AudioRecord at the
// recognizer's sample rate, feeds it to the real org.vosk.Recognizer (com.alphacephei:vosk) on a
// reader thread, and posts the results to the RecognitionListener on the main thread.
package org.vosk.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.IOException
import org.vosk.Recognizer

/**
 * Listens on the microphone until [stop]. The recorder is opened here, so a missing or busy
 * microphone throws [IOException] from the constructor.
 */
class SpeechService(private val recognizer: Recognizer, private val sampleRate: Float) {
    private val main = Handler(Looper.getMainLooper())
    // 0.2 s of samples per read.
    private val block = (sampleRate * 0.2f).toInt()
    private val recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate.toInt(),
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(block * 2,
            AudioRecord.getMinBufferSize(sampleRate.toInt(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)))
    private var thread: Thread? = null
    // Cleared by stop(); results already posted are dropped once it is false.
    @Volatile private var listening = false
    @Volatile private var resetPending = false

    init {
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            throw IOException("Failed to initialize the recorder: the microphone may be in use")
        }
    }

    /** Starts the reader thread; false when already listening. */
    fun startListening(listener: RecognitionListener): Boolean {
        if (thread != null) return false
        listening = true
        thread = Thread({ read(listener) }, "vosk-speech").also { it.start() }
        return true
    }

    /** Stops reading and releases the microphone; false when it was not listening. */
    fun stop(): Boolean {
        val t = thread ?: return false
        listening = false
        // AudioRecord.stop() unblocks a pending read; the join keeps the recognizer unused before
        // its owner closes it.
        runCatching { recorder.stop() }
        runCatching { t.join(1000) }
        thread = null
        recorder.release()
        return true
    }

    /** Drops what the recognizer has heard so far (done on the reader thread before its next block). */
    fun reset() { resetPending = true }

    private fun read(listener: RecognitionListener) {
        recorder.startRecording()
        if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            post { listener.onError(IOException("Failed to start recording: the microphone may be in use")) }
            return
        }
        val buf = ShortArray(block)
        while (listening) {
            val n = recorder.read(buf, 0, buf.size)
            if (!listening) break
            if (n < 0) { post { listener.onError(IOException("Audio read error $n")) }; break }
            if (resetPending) { resetPending = false; recognizer.reset() }
            // True at the end of a phrase: the full result, else the running partial.
            if (recognizer.acceptWaveForm(buf, n)) {
                val text = recognizer.result
                post { listener.onResult(text) }
            } else {
                val partial = recognizer.partialResult
                post { listener.onPartialResult(partial) }
            }
        }
    }

    private fun post(call: () -> Unit) { main.post { if (listening) call() } }
}
