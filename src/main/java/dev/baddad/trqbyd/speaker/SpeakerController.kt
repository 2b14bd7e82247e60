package dev.baddad.trqbyd.speaker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.NoiseSuppressor

import androidx.core.content.ContextCompat

import dev.baddad.trqbyd.executor.CarChannel
import dev.baddad.trqbyd.logging.RemoteLogger
import dev.baddad.trqbyd.util.Prefs
import dev.baddad.trqbyd.voice.AssistantService

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Interior Amplifier — captures the mic and plays it amplified on the car's speakers
 * through the exterior stream.
 *
 * Loudness comes from software gain + LoudnessEnhancer + the exterior stream pushed to max.
 * A noise GATE keeps it usable: the block peak of the mic gates the output, so there is
 * silence instead of amplified cabin noise when nobody is talking.
 *
 * While running, hands-free is suspended: AssistantService is stopped and restarted on stop().
 */
object SpeakerController {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var thread: Thread? = null
    @Volatile private var running = false
    @Volatile private var volume: Int = 75
    @Volatile private var boost = false
    @Volatile private var holdMode = false
    @Volatile private var talking = false
    // Software gain multiplier applied to the captured samples.
    @Volatile private var swGain = 1f
    private var enhancer: LoudnessEnhancer? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var savedStreamVol = -1
    private var rec: AudioRecord? = null
    private var track: AudioTrack? = null
    @Volatile private var pausedAssistant = false
    // Legacy stream type used for the exterior output.
    private const val EXT_STREAM = 15

    /**
     * True from start() until stop(), including the start-up delay before audio opens.
     */
    val active get() = running

    // Noise gate: block peak that opens the output, and how many blocks it stays open after.
    private const val GATE = 1100
    private const val GATE_HANG = 12

    /** Engage Interior Amplifier: capture the mic and play it on the exterior stream. */
    fun start(ctx: Context) {
        if (running) return
        val app = ctx.applicationContext
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            RemoteLogger.w("speaker", "no_mic_permission"); return
        }
        volume = Prefs.speakerVolume(app); boost = Prefs.speakerBoost(app)
        holdMode = Prefs.speakerHold(app); talking = false
        // Reset so ducking or a loud run from an earlier session does not carry into this one.
        duck = 1f; loudRun = 0
        running = true

        // Stop the assistant while amplifying if hands-free is on; stop() restarts it.
        pausedAssistant = Prefs.handsFreeOn(app)
        // Recorded so stop() restarts the assistant only if this call stopped it.
        if (pausedAssistant) {
            AssistantService.stop(app)
            RemoteLogger.i("speaker", "assistant_paused")
        }

        // Push the exterior stream to max and take audio focus on it; stop() restores the
        // old volume.
        runCatching {
            val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val ext = am.getStreamMaxVolume(EXT_STREAM)
            // The saved volume is what stop() restores. Its -1 sentinel means "nothing captured",
            // so a failure here leaves the stream untouched on stop.
            savedStreamVol = am.getStreamVolume(EXT_STREAM)
            am.setStreamVolume(EXT_STREAM, ext, 0)
            val focus = @Suppress("DEPRECATION")
                am.requestAudioFocus(null, EXT_STREAM, AudioManager.AUDIOFOCUS_GAIN)
            // MUSIC stream level, logged only.
            val mv = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            val mx = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            RemoteLogger.i("speaker", "strm_vol",
                mapOf("was" to savedStreamVol, "max" to ext, "focus" to focus, "music" to "$mv/$mx"))
        }.onFailure { RemoteLogger.w("speaker", "strm_vol_fail", mapOf("e" to it.message)) }
        // Enable the ESS path on the car channel in the background.
        scope.launch { runCatching { CarChannel(app).essEnable(true) } }
        logOutputs(app)

        // Short delay before the audio loop starts.
        val t = Thread {
            // An interrupt from stop() during this sleep ends the thread before any audio opens.
            if (runCatching { Thread.sleep(450) }.isFailure) return@Thread
            runCatching { loop() }.onFailure { RemoteLogger.e("speaker", "loop_fail", mapOf("e" to it.message)) }
            // Audio that fails to open, or a read error, ends the loop on its own: stop() undoes start().
            if (running) stop(app)
        }
        t.isDaemon = true; t.start(); thread = t
        RemoteLogger.i("speaker", "start", mapOf("vol" to volume))
    }

    fun stop(ctx: Context) {
        if (!running) return
        // Cleared first so the loop sees it and exits before the record, track and effects below
        // are released. The join waits at most 500 ms.
        running = false
        runCatching { thread?.interrupt(); thread?.join(500) }
        thread = null
        runCatching { enhancer?.release() }; enhancer = null
        runCatching { aec?.release() }; aec = null
        runCatching { ns?.release() }; ns = null
        rec?.let { runCatching { if (it.state == AudioRecord.STATE_INITIALIZED) it.stop() }; runCatching { it.release() } }; rec = null
        track?.let { runCatching { if (it.state == AudioTrack.STATE_INITIALIZED) it.stop() }; runCatching { it.release() } }; track = null
        scope.launch { runCatching { CarChannel(ctx.applicationContext).essEnable(false) } }
        // Restore the exterior stream volume + drop audio focus.
        if (savedStreamVol >= 0) {
            runCatching {
                val am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.setStreamVolume(EXT_STREAM, savedStreamVol, 0)
                @Suppress("DEPRECATION") am.abandonAudioFocus(null)
            }
            savedStreamVol = -1
        }
        if (pausedAssistant) {
            pausedAssistant = false
            AssistantService.start(ctx.applicationContext)
        }
        RemoteLogger.i("speaker", "stop")
    }

    fun setVolume(ctx: Context, pct: Int) {
        // Clamped to 0..100 before being persisted and applied.
        volume = pct.coerceIn(0, 100)
        Prefs.setSpeakerVolume(ctx.applicationContext, volume); applyVolume()
    }

    /** Persisted panel-state readers. */
    fun volume(ctx: Context): Int = Prefs.speakerVolume(ctx.applicationContext)
    fun boost(ctx: Context): Boolean = Prefs.speakerBoost(ctx.applicationContext)
    fun holdToTalk(ctx: Context): Boolean = Prefs.speakerHold(ctx.applicationContext)

    /** Turn the extra gain on/off. Persisted and applied to the running output immediately. */
    fun setBoost(ctx: Context, on: Boolean) {
        boost = on
        Prefs.setSpeakerBoost(ctx.applicationContext, on)
        applyVolume()
        RemoteLogger.i("speaker", "boost", mapOf("on" to on))
    }

    /** Switch between open-mic and push-to-talk; persisted. */
    fun setHold(ctx: Context, on: Boolean) {
        holdMode = on
        Prefs.setSpeakerHold(ctx.applicationContext, on)
        // Leaving hold mode clears any stuck talk flag, so re-entering it starts muted.
        if (!on) talking = false
    }

    /** Hold-to-talk: audio passes only while this is true. */
    fun setTalking(on: Boolean) { talking = on }

    // Enhancer gain ceiling in millibels. Without the enhancer the software multiplier
    // ranges ~0.3 → ~2.2 (~2.7 on BOOST); the gate still silences the floor and a soft
    // clipper (softClip) bends the peaks instead of hard-clipping them.
    private const val MAX_GAIN_MB_NORMAL = 1500 // ~+15 dB ceiling
    // Howl protector: a block peak above HOWL_PEAK for HOWL_HOLD consecutive blocks ducks
    // the gain; it recovers gradually once the peaks drop.
    private const val HOWL_PEAK = 12000
    private const val HOWL_HOLD = 16
    @Volatile private var loudRun = 0 // consecutive blocks above HOWL_PEAK
    @Volatile private var duck = 1f   // tripped-state gain (multiplied into swGain), restores gradually

    private fun applyVolume() {
        if (enhancer != null) {
            // LoudnessEnhancer adds gain up to MAX_GAIN_MB_NORMAL; the track stays at unity.
            runCatching { enhancer?.setTargetGain(((volume / 100f) * MAX_GAIN_MB_NORMAL).roundToInt()) }
            runCatching { track?.setVolume(1f) }
            swGain = if (boost) 1.6f else 1f    // headroom beyond unity ONLY on BOOST
        } else {
            // Software-only: scale by volume, with more headroom on BOOST.
            swGain = (volume / 100f) * (if (boost) 2.4f else 1.9f) + 0.3f
        }
    }

    /** Soft clipper: identity below [SOFT_KNEE], smooth saturation toward full scale above.
     *  Continuous at the knee. */
    private const val SOFT_KNEE = 24_000f
    /**
     * Worked example: x = 30000 gives over = 6000 and span = 8767, so 24000 + 8767 × 6000/15000 ≈
     * 27506. At the knee over = 0, so the output is exactly 24000. Above it the output only
     * approaches 32767, and coerceIn keeps the Short conversion in range.
     */
    private fun softClip(x: Float): Short {
        val a = abs(x)
        if (a <= SOFT_KNEE) return x.toInt().toShort()
        val over = a - SOFT_KNEE
        // Rolloff toward 32767 with a gentle knee.
        val span = 32767f - SOFT_KNEE
        val shaped = SOFT_KNEE + span * (over / (over + 9_000f))
        val sign = if (x < 0f) -1f else 1f
        return (sign * shaped).toInt().coerceIn(-32768, 32767).toShort()
    }

    /** Log the current output devices as type/address/product name. */
    private fun logOutputs(ctx: Context) =
        runCatching {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val s = outs.joinToString(";") { d ->
                "${d.type}/${runCatching { d.address }.getOrNull() ?: ""}/${d.productName}"
            }
            // Truncated so the log entry stays bounded with many devices.
            RemoteLogger.i("speaker", "outs", mapOf("d" to s.take(360)))
        }

    private fun loop() {
        val (ar, at) = openAudio() ?: return
        rec = ar; track = at
        // LoudnessEnhancer on the track's session; if it fails, applyVolume uses software gain.
        enhancer = runCatching {
            LoudnessEnhancer(at.audioSessionId).apply { enabled = true }
        }.onFailure { RemoteLogger.w("speaker", "enh_fail", mapOf("e" to it.message)) }.getOrNull()
        // Called again here because the enhancer now exists. Any earlier call while stopped took
        // the software-only branch.
        applyVolume()
        val n = 2048
        val buf = ShortArray(n)
        var diagBlocks = 0; var diagPeak = 0; var diagWritten = 0L
        ar.startRecording(); at.play()
        var holdLeft = 0
        while (running) {
            val got = ar.read(buf, 0, n)
            if (got <= 0) {
                // A negative code is an error and ends the loop. A zero read just retries.
                if (got < 0) { RemoteLogger.e("speaker", "read_err", mapOf("code" to got)); break }
                continue
            }
            var peak = 0
            for (i in 0 until got) { val a = abs(buf[i].toInt()); if (a > peak) peak = a }

            // Howl protector on the raw block peak (before gain/clip).
            if (peak > HOWL_PEAK) {
                loudRun++
                if (loudRun >= HOWL_HOLD) {
                    // Sixteen blocks of 2048 samples at 48 kHz is about 0.68 s of continuous loud
                    // input (about 2 s at 16 kHz). The duck stays at 0.28 for as long as the run
                    // continues.
                    duck = 0.28f
                }
            } else {
                loudRun = 0
                // Recovery from 0.28 takes 12 quiet blocks (0.28 + 12 × 0.06 = 1.0), and
                // coerceAtMost stops it overshooting 1.
                if (duck < 1f) duck = (duck + 0.06f).coerceAtMost(1f)
            }

            // Gate → silence with a hang. Held mode: push-to-talk flag only; off: mic gate +
            // hang so the line doesn't stutter on gaps between syllables.
            val active = if (holdMode) talking else {
                // Any block peak at or above GATE reopens the gate for GATE_HANG more blocks.
                // Twelve blocks is about 0.5 s at 48 kHz.
                if (peak >= GATE) { holdLeft = GATE_HANG; true }
                else if (holdLeft > 0) { holdLeft--; true }
                else false
            }

            if (active) {
                val g = swGain * duck
                // With a unity gain the samples are written unchanged, so softClip is skipped.
                if (g != 1f) for (i in 0 until got) buf[i] = softClip(buf[i].toFloat() * g)
            } else {
                // Only the samples read this time are zeroed. The rest of buf is never written.
                buf.fill(0, 0, got)
            }
            val wrote = at.write(buf, 0, got)

            // First 90 blocks: log the peak, the samples written and the play state.
            if (diagBlocks < 90) {
                diagBlocks++
                if (peak > diagPeak) diagPeak = peak
                diagWritten += if (wrote > 0) wrote else 0
                if (diagBlocks == 90) RemoteLogger.i("speaker", "cap_diag",
                    mapOf("peak" to diagPeak, "written" to diagWritten,
                        "playState" to at.playState))
            }
        }
    }

    private fun openAudio(): Pair<AudioRecord, AudioTrack>? {
        // Try the capture sources in order, each at 48k then 16k; the first record/track
        // pair that initializes is used.
        val attr = exteriorAttributes()
        // Up to six attempts: three sources × two rates. Record and track always share the same
        // rate, so samples pass straight through.
        for (source in intArrayOf(MediaRecorder.AudioSource.CAMCORDER,
                                  MediaRecorder.AudioSource.VOICE_RECOGNITION,
                                  MediaRecorder.AudioSource.MIC))        // fallback
            for (sr in intArrayOf(48000, 16000)) {
            val inMin = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val outMin = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val ar = runCatching {
                AudioRecord(source, sr, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(inMin, 4096))
            }.getOrNull() ?: continue
            if (ar.state != AudioRecord.STATE_INITIALIZED) { runCatching { ar.release() }; continue }
            // Mono 16-bit track on the exterior attributes.
            val at = AudioTrack(attr,
                AudioFormat.Builder().setSampleRate(sr).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                maxOf(outMin, 4096), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
            if (at.state != AudioTrack.STATE_INITIALIZED) {
                // The record is released with the track, so a failed pairing leaks neither.
                runCatching { ar.release() }; runCatching { at.release() }; continue
            }
            // Pin the track volume to max; extra gain comes from the enhancer / software.
            runCatching { at.setVolume(AudioTrack.getMaxVolume()) }
            // Echo canceller and noise suppressor: both best-effort, released in stop().
            aec = runCatching {
                if (AcousticEchoCanceler.isAvailable())
                    AcousticEchoCanceler.create(ar.audioSessionId)?.apply { enabled = true }
                else null
            }.getOrNull()
            ns = runCatching {
                if (NoiseSuppressor.isAvailable())
                    NoiseSuppressor.create(ar.audioSessionId)?.apply { enabled = true }
                else null
            }.getOrNull()
            RemoteLogger.i("speaker", "audio_open",
                mapOf("src" to source, "rate" to sr, "aec" to (aec != null), "ns" to (ns != null),
                      "exattrs" to (attr.contentType == 6)))
            return ar to at
        }
        RemoteLogger.e("speaker", "audio_init_fail"); return null
    }

    /** Attributes on the exterior legacy stream, with flags and content type set
     *  reflectively. Falls back to plain media attributes if that fails. */
    private fun exteriorAttributes(): AudioAttributes {
        return runCatching {
            val a = AudioAttributes.Builder()
                .setLegacyStreamType(EXT_STREAM).build()
            // Each field is set in its own runCatching, so a failure on one still leaves the other
            // applied to the already-built instance.
            runCatching {
                val f = AudioAttributes::class.java.getDeclaredField("mFlags")
                f.isAccessible = true
                f.setInt(a, 18432)
            }
            runCatching {
                val f = AudioAttributes::class.java.getDeclaredField("mContentType")
                f.isAccessible = true
                // Content type 6 has no public constant.
                f.setInt(a, 6)
            }
            a
        }.getOrElse { AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build() }
    }

}
