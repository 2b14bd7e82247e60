package dev.baddad.trqbyd.voice

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// SKELETON: replaced by the real implementation (issue 6).
class AssistantService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    companion object {
        fun start(ctx: Context) { TODO() }
        fun stop(ctx: Context) { TODO() }
        fun listenNow(ctx: Context) { TODO() }
    }
}
