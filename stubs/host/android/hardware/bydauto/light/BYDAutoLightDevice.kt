// A stand-in for the car's vendor light device (not the real thing): its state is the daytime
// lights feature in the stand-in's memory.
package android.hardware.bydauto.light

import android.content.Context
import android.hardware.bydauto.AutoFeature

class BYDAutoLightDevice private constructor() {
    fun setDayTimeLightState(v: Int): Int = AutoFeature.set("1004:1125122118", v)

    companion object {
        private val instance = BYDAutoLightDevice()
        @JvmStatic fun getInstance(ctx: Context?): BYDAutoLightDevice = instance
    }
}
