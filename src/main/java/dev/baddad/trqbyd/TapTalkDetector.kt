/*
 * Sets up tap detection in which every press runs pressTalk, so holding a finger on the element
 * drives the talk state.
 */
package dev.baddad.trqbyd

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.tapTalk(spkTalking: MutableState<Boolean>) {
    // Only onPress is supplied, so taps and long presses get no other handling.
    detectTapGestures(onPress = { offset -> pressTalk(spkTalking, offset) })
}
