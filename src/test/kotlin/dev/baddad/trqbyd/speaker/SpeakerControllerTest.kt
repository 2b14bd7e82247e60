/*
 * Checks how SpeakerController works with hands-free. With hands-free on, start stops
 * AssistantService and stop starts it again. A volume of 140 is read back clamped to 100. Stopping
 * inside the start-up delay opens no audio, judged from RemoteLogger lines written after a marker.
 */
package dev.baddad.trqbyd.speaker

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.logging.RemoteLogger
import dev.baddad.trqbyd.util.Prefs
import dev.baddad.trqbyd.voice.AssistantService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeakerControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun amplifierPausesHandsFreeAndKeepsTheClampedVolume() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Prefs.setHandsFreeOn(app, true)
        SpeakerController.setVolume(app, 140)
        // Marker line: only log lines written after it are searched below.
        RemoteLogger.i("test", "amplifier")
        SpeakerController.start(app)
        // Starting the amplifier stops the hands-free service.
        assertEquals(AssistantService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        SpeakerController.stop(app)
        assertEquals(AssistantService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(100, SpeakerController.volume(app))
        // Stopped within the start-up delay: no audio opens afterwards.
        Thread.sleep(700)
        // takeLastWhile keeps only the lines after the marker, and none of them may contain
        // "/speaker audio_".
        assertTrue(RemoteLogger.recentLines().takeLastWhile { "test amplifier" !in it }.none { "/speaker audio_" in it })
    }
}
