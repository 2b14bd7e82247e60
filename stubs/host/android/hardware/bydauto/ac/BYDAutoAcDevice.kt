// A stand-in for the car's vendor A/C device (not the real thing): its state is the A/C power
// feature in the stand-in's memory.
package android.hardware.bydauto.ac

import android.content.Context
import android.hardware.bydauto.AutoFeature

class BYDAutoAcDevice private constructor() {
    fun setAcStartState(v: Int): Int = AutoFeature.set("1000:1077936144", v)

    companion object {
        private val instance = BYDAutoAcDevice()
        @JvmStatic fun getInstance(ctx: Context?): BYDAutoAcDevice = instance
    }
}
