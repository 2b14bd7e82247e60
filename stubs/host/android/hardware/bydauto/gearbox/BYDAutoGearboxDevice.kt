// A stand-in for the car's vendor gearbox device (not the real thing): the gear ("gearbox.gear":
// P=3, D=2, N=0, R=1) and parking brake ("gearbox.epb") in the stand-in's memory.
package android.hardware.bydauto.gearbox

import android.content.Context
import android.hardware.bydauto.AutoFeature

class BYDAutoGearboxDevice private constructor() {
    fun getCurrentGear(): Int = AutoFeature.get("gearbox.gear").toInt()
    fun isInReverseGear(): Boolean = getCurrentGear() == 1
    fun getEPBState(): Int = AutoFeature.get("gearbox.epb").toInt()

    companion object {
        private val instance = BYDAutoGearboxDevice()
        @JvmStatic fun getInstance(ctx: Context?): BYDAutoGearboxDevice = instance
    }
}
