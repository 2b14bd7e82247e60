package dev.baddad.trqbyd

import androidx.compose.foundation.ScrollState

/** Scroll the chat log to the bottom (latest message). */
internal suspend fun scrollChatToEnd(chatScroll: ScrollState) {
    // The target is read once, so content added mid-animation isn't followed.
    chatScroll.animateScrollTo(chatScroll.maxValue)
}
