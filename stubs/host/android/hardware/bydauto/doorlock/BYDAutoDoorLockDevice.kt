// A stand-in for the car's vendor door-lock device (not the real thing): every area reports the
// door lock feature the Doors control writes (2 locked, 1 unlocked).
package android.hardware.bydauto.doorlock

import android.content.Context
import android.hardware.bydauto.AutoFeature

class BYDAutoDoorLockDevice private constructor() {
    fun getDoorLockStatus(area: Int): Int = AutoFeature.get("1001:1276141590").toInt()

    companion object {
        private val instance = BYDAutoDoorLockDevice()
        @JvmStatic fun getInstance(ctx: Context?): BYDAutoDoorLockDevice = instance
    }
}
