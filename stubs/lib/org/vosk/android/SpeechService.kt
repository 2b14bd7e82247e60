package org.vosk.android

import org.vosk.Recognizer

// SKELETON: replaced by the stand-in (issue 6).
class SpeechService(private val recognizer: Recognizer, private val sampleRate: Float) {
    fun startListening(listener: RecognitionListener): Boolean = TODO()
    fun stop(): Boolean = TODO()
    fun reset() {}
}
