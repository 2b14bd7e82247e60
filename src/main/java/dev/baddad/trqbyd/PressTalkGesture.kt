/*
 * Holds the talk state true for as long as a press lasts. The Compose state and SpeakerController
 * are both set when the press starts and both cleared when it ends.
 */
package dev.baddad.trqbyd

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import dev.baddad.trqbyd.speaker.SpeakerController

internal suspend fun PressGestureScope.pressTalk(spkTalking: MutableState<Boolean>, offset: Offset) {
    spkTalking.value = true
    SpeakerController.setTalking(true)
    // Suspends until the pointer is released or the gesture is cancelled, and talking is cleared
    // in either case.
    tryAwaitRelease()
    spkTalking.value = false
    SpeakerController.setTalking(false)
}
