// Stand-in for vosk-android's RecognitionListener (the registry does not serve vosk-android):
// not the real library. It carries the callbacks that voice/VoiceController implements;
// SpeechService (beside it) calls them on the main thread with the recognizer's JSON.
package org.vosk.android

/** Receives the recognizer's results as JSON ({"partial": …} / {"text": …}) and its errors. */
interface RecognitionListener {
    fun onPartialResult(hypothesis: String?)
    fun onResult(hypothesis: String?)
    fun onFinalResult(hypothesis: String?)
    fun onError(exception: Exception?)
    fun onTimeout()
}
