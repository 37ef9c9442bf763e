/*
 * Tests for WidgetProcedureCard on its own. show renders the card into a fresh ComponentActivity
 * from a mutable state holder, so a test can push a changed action and let it recompose, and every
 * request the card emits is recorded in requests. One test checks that a calendar step asks for
 * the current month's availability, keeps Book disabled until that month is loaded, and then books
 * the chosen day with the newest runUpdatedAt. The other checks that a checkout link is offered
 * only for an https URL with no user info.
 */
package com.lanlatra.sdk.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.lanlatra.sdk.LanlaTraProcedureAction
import com.lanlatra.sdk.LanlaTraProcedureActionRequest
import com.lanlatra.sdk.LitopisDateValue
import com.lanlatra.sdk.WidgetCopy
import com.lanlatra.sdk.WidgetSpacing
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class WidgetProcedureCardTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val requests = mutableListOf<LanlaTraProcedureActionRequest>()
    /**
     * The key "procedure.action.book" maps to "Book", which is the label the tests find and tap.
     */
    private val copy = WidgetCopy("Send", "Pick a date", mapOf("procedure.action.book" to "Book"))
    /**
     * Taken in UTC to match the action's timeZone and earliestDate, so today is the first day the
     * calendar can offer.
     */
    private val today = LocalDate.now(ZoneOffset.UTC)
    private val date = LanlaTraProcedureAction(
        "card", "Visit", "visit", "run-1", "7", "date", "date", "date", "collecting",
        timeZone = "UTC", calendarMode = true, earliestDate = LitopisDateValue(today.year, today.monthValue, today.dayOfMonth),
    )

    /**
     * The card is given state.value, so assigning state.value later recomposes the same card with
     * the new action.
     */
    private fun show(action: LanlaTraProcedureAction) = mutableStateOf(action).also { state ->
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            WidgetProcedureCard(state.value, "en", copy, Color.Blue, Color.White, 8.dp, WidgetSpacing()) { request: LanlaTraProcedureActionRequest -> requests += request }
        }
    }

    @Test
    fun laterStepsNameTheirRunAndConfirmWaitsForTheMonthsAvailability() {
        val state = show(date)
        compose.waitForIdle()
        // The first seven characters of an ISO date give the month, so yyyy-MM-dd becomes yyyy-MM.
        val month = today.toString().take(7)
        // Rendering alone must emit exactly one availability request, for today's month, carrying
        // run "run-1" and update "7".
        assertEquals(LanlaTraProcedureActionRequest("availability", month, null, "run-1", "7", "date", "date", "UTC", "en"), requests.single())
        compose.onNodeWithText("Book").assertIsNotEnabled()
        // This simulates loaded availability with today as the only open day. runUpdatedAt moves
        // to "8" so the test can check which update the booking refers to.
        state.value = date.copy(runUpdatedAt = "8", dateAvailabilityMonth = month, calendarAvailabilityLoaded = true, availableDates = setOf(today.toString()))
        compose.onNode(hasContentDescription(today.toString())).assertIsEnabled().performClick()
        compose.onNodeWithText("Book").assertIsEnabled().performClick()
        // The booking carries runUpdatedAt "8", so the card uses the latest action and not the one
        // it first rendered.
        assertEquals(LanlaTraProcedureActionRequest("calendar_date", today.toString(), null, "run-1", "8", "date", "date", "UTC", "en"), requests.last())
    }

    @Test
    fun onlyHttpsCheckoutLinksAreOffered() {
        // An http link is not offered, and neither is an https link with a user part. Only the
        // plain https link shows "Open checkout".
        val state = show(date.copy(phase = "completed", calendarMode = false, hostedCheckoutUrl = "http://pay.example.test/1"))
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText("Open checkout")).fetchSemanticsNodes().size)
        state.value = state.value.copy(hostedCheckoutUrl = "https://user@pay.example.test/1")
        assertEquals(0, compose.onAllNodes(hasText("Open checkout")).fetchSemanticsNodes().size)
        state.value = state.value.copy(hostedCheckoutUrl = "https://pay.example.test/1")
        compose.onNodeWithText("Open checkout").assertExists()
    }
}
