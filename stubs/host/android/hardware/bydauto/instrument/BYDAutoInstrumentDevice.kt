// A stand-in for the car's vendor instrument device (not the real thing): the HUD glass as a
// switch ("instrument.hud") and the last navigation frame, in the stand-in's memory.
package android.hardware.bydauto.instrument

import android.content.Context
import android.hardware.bydauto.AutoFeature

class BYDAutoInstrumentDevice private constructor() {
    @Volatile private var frame = ""

    fun setHudState(state: Int): Int = AutoFeature.set("instrument.hud", state)
    fun sendHudFrame(kind: Int, seg: Int, routeM: Int, hour: Int, min: Int, road: String): Int {
        frame = "kind=$kind seg=${seg}m route=${routeM}m eta=$hour:%02d road=$road".format(min)
        return 0
    }
    fun getHudFrame(): String = frame

    companion object {
        const val HUD_OFF = 0
        const val HUD_ON = 1
        private val instance = BYDAutoInstrumentDevice()
        @JvmStatic fun getInstance(ctx: Context?): BYDAutoInstrumentDevice = instance
    }
}
