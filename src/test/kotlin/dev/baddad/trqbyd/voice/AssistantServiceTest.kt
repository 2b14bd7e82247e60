package dev.baddad.trqbyd.voice

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.BootReceiver
import dev.baddad.trqbyd.standin.CarStandIn
import dev.baddad.trqbyd.util.Prefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AssistantServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun voiceModelPresent() {
        // An extracted model folder, so the service does not download one (its files are not a
        // real model: the recognizer reports an error and the transcript is fed in directly).
        File(VoiceModels.modelDir(app, "en"), "conf").apply { parentFile!!.mkdirs(); writeText("x") }
    }

    private fun startService(intent: Intent = Intent(app, AssistantService::class.java)) =
        Robolectric.buildService(AssistantService::class.java, intent).create().startCommand(0, 1).get().also {
            // The service's speech engine reports itself ready, as the system's does.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            shadowOf(Looper.getMainLooper()).idle()
        }

    /** Runs main-looper work until [done] holds (coroutines hop to Dispatchers.IO and back). */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(done())
    }

    private fun spoken(): String? = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test fun bootStartsTheServiceAndHandsFreeOffStopsIt() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
                              "com.htc.intent.action.QUICKBOOT_POWERON", "android.intent.action.QUICKBOOT_POWERON")) {
            BootReceiver().onReceive(app, Intent(action))
            assertEquals(AssistantService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
        Prefs.setHandsFreeOn(app, false)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(AssistantService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // A service (re)started with hands-free off ends itself.
        assertTrue(shadowOf(startService()).isStoppedBySelf)
    }

    @Test fun wakePhrasesReachTheCarInEnglishAndArabic() {
        CarStandIn.start(); CarStandIn.reset()
        val service = startService()
        // Without the wake word, hands-free ignores what it hears.
        service.onFinal("close the trunk")
        service.onFinal("tee are cue open the trunk")
        waitFor { spoken() == "Trunk Open" }
        assertEquals(1.0, CarStandIn.values["1001:1125122080"])
        service.onFinal("يا سيارة افتح الأبواب")
        waitFor { spoken() == "Doors Unlock" }
        assertEquals(1.0, CarStandIn.values["1001:1276141590"])
        assertFalse(CarStandIn.commands.any { "setBackDoorElectricMode:3" in it })
        // The roof word holds the open atom: a close request still closes.
        service.onFinal("يا سيارة أغلق فتحة السقف")
        waitFor { spoken() == "Sunroof Close" }
        service.onFinal("tee are cue sing a song")
        waitFor { spoken() == "Sorry, I didn't understand." }
    }

    @Test fun wheelKeyIsLearnedAndListenNowOpensAnAppWithoutTheWakeWord() {
        val pkg = "com.example.maps"
        val comp = ComponentName(pkg, "$pkg.Main")
        val pm = shadowOf(app.packageManager)
        pm.addOrUpdateActivity(pm.addActivityIfNotPresent(comp).apply { nonLocalizedLabel = "Maps" })
        pm.addIntentFilterForActivity(comp, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val wheel = Robolectric.buildService(TrqWheelKeyService::class.java).create().get()
        // The system calls the protected onKeyEvent for each filtered key.
        val onKey = TrqWheelKeyService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }
        fun press() = onKey.invoke(wheel, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOICE_ASSIST)) as Boolean
        TrqWheelKeyService.learnMode = true
        assertTrue(press())
        assertEquals(KeyEvent.KEYCODE_VOICE_ASSIST, TrqWheelKeyService.captured.value)
        assertNull(shadowOf(app).nextStartedService)
        Prefs.setWheelKeycode(app, TrqWheelKeyService.captured.value!!)
        Prefs.setWheelEnabled(app, true)
        assertTrue(press())

        // The wheel's listen-now intent starts the service for one command, no wake word needed.
        val service = startService(shadowOf(app).nextStartedService)
        service.onFinal("open maps")
        waitFor { spoken() == "Opening maps" }
        assertEquals(pkg, shadowOf(app).nextStartedActivity.component!!.packageName)
    }

    companion object {
        @AfterClass @JvmStatic fun stopCar() = CarStandIn.stop()
    }
}
