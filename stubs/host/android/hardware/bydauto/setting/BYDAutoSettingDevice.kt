// A stand-in for the car's vendor setting device (not the real thing): the door lock and tailgate
// write their features, the other settings their own values ("setting.<method>"), in memory.
package android.hardware.bydauto.setting

import android.content.Context
import android.hardware.bydauto.AutoFeature

class BYDAutoSettingDevice private constructor() {
    fun setDoorLock(v: Int): Int = AutoFeature.set("1001:1276141590", v)
    fun setBackDoorElectricMode(v: Int): Int = AutoFeature.set("1001:1125122080", v)
    fun setRearViewMirrorFlip(v: Int): Int = own("setRearViewMirrorFlip", v)
    fun setSteeringWheelHeatingState(v: Int): Int = own("setSteeringWheelHeatingState", v)
    fun setSmartWelcomeLightState(v: Int): Int = own("setSmartWelcomeLightState", v)
    fun setLockReplayAvmVideo(v: Int): Int = own("setLockReplayAvmVideo", v)
    fun setCarRecorderRecording(v: Int): Int = own("setCarRecorderRecording", v)
    fun setAvmDrivingRecorderSwitchState(v: Int): Int = own("setAvmDrivingRecorderSwitchState", v)
    private fun own(method: String, v: Int) = AutoFeature.set("setting.$method", v)

    companion object {
        private val instance = BYDAutoSettingDevice()
        @JvmStatic fun getInstance(ctx: Context?): BYDAutoSettingDevice = instance
    }
}
