package dev.baddad.trqbyd.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import dev.baddad.trqbyd.executor.CarChannel
import dev.baddad.trqbyd.logging.RemoteLogger
import dev.baddad.trqbyd.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hands-free assistant: a foreground service holding the microphone. While [Prefs.handsFreeOn]
 * it listens continuously with [VoiceController] on the [VoiceModels] model of
 * [Prefs.voiceLang] (downloaded when absent), constrained to [CommandParser.grammarFor]. A phrase
 * that addresses the assistant ([CommandParser.isWake]) is stripped of the wake word and run by
 * [VoiceBrain.handle]; the reply is spoken. [listenNow] takes one command without the wake word.
 */
class AssistantService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var car: CarChannel
    private lateinit var tts: Tts
    private var voice: VoiceController? = null
    private var voiceLang = ""
    private var listenJob: Job? = null
    /** True while the session takes one command without the wake word. */
    private var single = false

    override fun onCreate() {
        super.onCreate()
        car = CarChannel(this)
        tts = Tts(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every startForegroundService call is answered with startForeground first. Android 14
        // refuses a microphone service without the permission granted, or started from boot.
        runCatching { startForegroundCompat() }.onFailure {
            RemoteLogger.w("voice", "assistant_fg_fail", mapOf("e" to it.message))
            stopSelf(); return START_NOT_STICKY
        }
        val now = intent?.action == ACTION_LISTEN
        if (!now && !Prefs.handsFreeOn(this)) { stopSelf(); return START_NOT_STICKY }
        listen(single = now)
        return START_STICKY
    }

    /** Starts a session: continuous (wake word needed) or [single] (one command, no wake word). */
    private fun listen(single: Boolean) {
        val lang = Prefs.voiceLang(this)
        listenJob?.cancel()
        this.single = single
        listenJob = scope.launch {
            val dir = VoiceModels.ensure(this@AssistantService, lang) ?: run {
                RemoteLogger.w("voice", "assistant_no_model", mapOf("lang" to lang))
                stopSelf(); return@launch
            }
            // The loaded model is kept while the language stays the same.
            val v = voice.takeIf { lang == voiceLang }
                ?: VoiceController(dir.path).also { voice?.release(); voice = it; voiceLang = lang }
            RemoteLogger.i("voice", "assistant_listen", mapOf("lang" to lang, "single" to single))
            // An error (no usable model, no microphone) ends the service.
            v.start(CommandParser.grammarFor(lang), continuous = !single,
                onPartial = {},
                onFinal = { onFinal(it) },
                onError = { RemoteLogger.w("voice", "assistant_error", mapOf("e" to it)); stopSelf() })
        }
    }

    /** A final transcript: the command it holds is run and its reply spoken. */
    internal fun onFinal(text: String) {
        val wasSingle = single
        val command = when {
            wasSingle -> text
            CommandParser.isWake(text) -> CommandParser.stripWake(text)
            else -> return
        }
        scope.launch {
            val reply = runCatching {
                withContext(Dispatchers.IO) { VoiceBrain.handle(this@AssistantService, car, command) }
            }.onFailure { RemoteLogger.w("voice", "assistant_fail", mapOf("e" to it.message)) }
            reply.onSuccess { tts.speak(it ?: "Sorry, I didn't understand.") }
            // After a single command, hands-free resumes, or the service ends when it is off.
            if (wasSingle) { if (Prefs.handsFreeOn(this@AssistantService)) listen(single = false) else stopSelf() }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        voice?.release(); voice = null
        tts.shutdown()
        runCatching { car.close() }
        super.onDestroy()
    }

    private fun startForegroundCompat() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH, "Voice assistant", NotificationManager.IMPORTANCE_LOW))
        val notif = Notification.Builder(this, CH)
            .setContentTitle("Voice assistant listening")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .build()
        if (Build.VERSION.SDK_INT >= 30) {
            startForeground(NOTIF, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIF, notif)
        }
    }

    companion object {
        private const val CH = "trq_voice"; private const val NOTIF = 125
        private const val ACTION_LISTEN = "dev.baddad.trqbyd.voice.LISTEN_NOW"

        /** Starts hands-free listening when [Prefs.handsFreeOn]; with it off, stops the service. */
        fun start(ctx: Context) {
            if (Prefs.handsFreeOn(ctx)) ctx.startForegroundService(Intent(ctx, AssistantService::class.java))
            else stop(ctx)
        }

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, AssistantService::class.java)) }

        /** Takes one command now, without the wake word (the wheel key). */
        fun listenNow(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, AssistantService::class.java).setAction(ACTION_LISTEN))
        }
    }
}
