package dev.baddad.trqbyd

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.baddad.trqbyd.automation.ActRef
import dev.baddad.trqbyd.automation.RoutineStore
import dev.baddad.trqbyd.automation.Trigger
import dev.baddad.trqbyd.standin.CarStandIn
import dev.baddad.trqbyd.ui.Loc
import dev.baddad.trqbyd.util.LocaleManager
import kotlin.concurrent.thread
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home screen through MainActivity: its pages, a car control, the dashboard, routines, Arabic, assist. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class HomeScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun open(action: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(ctx, MainActivity::class.java).setAction(action))
    /** The tab comes before any page text of the same name. */
    private fun page(name: String) = rule.onAllNodesWithText(name).onFirst().performClick()
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun everyPageOpens() { open().use {
        mapOf("Controls" to "Driver window", "Dashboard" to "Live data", "Cluster" to "Bring back",
            "Routines" to "New routine", "Assistant" to "Speak", "AI speaker" to "Amplifier on",
            "Cinema" to "Player app", "System" to "Hands-free").forEach { (p, marker) ->
            page(p); rule.onNodeWithText(marker).assertExists()
        }
    } }

    @Test fun controlButtonDrivesTheCarAndShowsTheReply() {
        CarStandIn.start(); CarStandIn.reset()
        open().use {
            rule.onNodeWithText("Tilt").performScrollTo().performClick()
            waitFor("Sunroof: Tilt")
            assertEquals(3.0, CarStandIn.values["1001:1125122056"])
            // The Fan's "+" (after the A/C temp's) steps up from the car's level 3.
            rule.onAllNodesWithText("+")[1].performScrollTo().performClick()
            waitFor("Fan: 4 (confirmed)")
            assertEquals(4.0, CarStandIn.values["1000:1077936156"])
        }
    }

    @Test fun emptyDashboardShowsTheSnackbar() {
        CarStandIn.stop()
        // The adb port held by a car that hangs up at once: every read fails.
        CarStandIn.bind().use { port ->
            thread(isDaemon = true) { while (true) (runCatching { port.accept() }.getOrNull() ?: break).close() }
            open().use { page("Dashboard"); waitFor(ctx.getString(R.string.snack_dash_fail)) }
        }
    }

    @Test fun routineMadeInTheEditorIsStoredAndListed() { open().use {
        page("Routines")
        rule.onNodeWithText("Name").performTextInput("Drive lock")
        // Gear (the first signal) == D, then Doors: Lock from the catalogue.
        rule.onNodeWithText("D").performClick()
        rule.onNodeWithText("Doors").performScrollTo().performClick()
        rule.onNodeWithText("Lock").performScrollTo().performClick()
        rule.onNodeWithText("Save").performScrollTo().performClick()
        val r = RoutineStore.load(ctx).single()
        assertEquals("Drive lock", r.name)
        assertEquals(Trigger("gear", "==", 2.0), r.trigger)
        assertEquals(listOf(ActRef("Doors", "Lock")), r.actions)
        rule.onNodeWithText("When Gear == 2 → Doors: Lock").assertExists()
    } }

    @Test fun arabicMakesTheLayoutRightToLeft() { open().use {
        page("System")
        rule.onNodeWithText("العربية").performClick()
        rule.waitForIdle()
        assertEquals(LocaleManager.AR, LocaleManager.getLang(ctx))
        page("Controls")
        // A row's label leads: in Arabic it stands right of its buttons.
        val label = rule.onNodeWithText(Loc.tr("Sunroof", true)).fetchSemanticsNode().boundsInRoot
        val tilt = rule.onNodeWithText(Loc.tr("Tilt", true)).fetchSemanticsNode().boundsInRoot
        assertTrue("$label / $tilt", label.left > tilt.right)
    } }

    @Test fun assistLaunchListensOnTheAssistantPage() { open(Intent.ACTION_ASSIST).use {
        rule.onNodeWithText("Send").assertExists()
        // The single-shot listen ran: with no voice model here its error lands in the chat log.
        waitFor("Voice: ")
    } }

    companion object {
        @AfterClass @JvmStatic fun carAway() = CarStandIn.stop()
    }
}
