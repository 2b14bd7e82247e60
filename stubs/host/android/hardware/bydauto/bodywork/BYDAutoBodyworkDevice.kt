// A stand-in for the car's vendor bodywork device (not the real thing): door states by area
// ("bodywork.door<area>", closed unless set) and the sunshade, in the stand-in's memory.
package android.hardware.bydauto.bodywork

import android.content.Context
import android.hardware.bydauto.AutoFeature

class BYDAutoBodyworkDevice private constructor() {
    fun getDoorState(area: Int): Int = (AutoFeature.values["bodywork.door$area"] ?: 0.0).toInt()
    fun setSunshadeState(v: Int): Int = AutoFeature.set("bodywork.sunshade", v)

    companion object {
        private val instance = BYDAutoBodyworkDevice()
        @JvmStatic fun getInstance(ctx: Context?): BYDAutoBodyworkDevice = instance
    }
}
