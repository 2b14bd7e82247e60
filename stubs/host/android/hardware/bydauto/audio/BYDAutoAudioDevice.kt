// A stand-in for the car's vendor audio device (not the real thing): the ESS path and karaoke
// mode as values in the stand-in's memory ("audio.ess", "audio.karaoke").
package android.hardware.bydauto.audio

import android.content.Context
import android.hardware.bydauto.AutoFeature

class BYDAutoAudioDevice private constructor() {
    fun setEssState(v: Int): Int = AutoFeature.set("audio.ess", v)
    fun setKaraokeMode(v: Int): Int = AutoFeature.set("audio.karaoke", v)

    companion object {
        private val instance = BYDAutoAudioDevice()
        @JvmStatic fun getInstance(ctx: Context?): BYDAutoAudioDevice = instance
    }
}
