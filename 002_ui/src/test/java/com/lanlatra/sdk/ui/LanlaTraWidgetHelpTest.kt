/*
 * Drives the widget's help screen under Robolectric through Compose semantics: each test launches
 * ChatHostActivity, opens Help, and moves by tapping visible text, waiting for the next text
 * before acting. The tests cover an article action that starts a workflow with its prefill, an
 * option that adds a form card, a form held back by a bad value and then sent, and a procedure run
 * from service choice through date and confirmation to a priced result.
 */
package com.lanlatra.sdk.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class LanlaTraWidgetHelpTest : ChatWidgetTest() {
    private fun openHelp() {
        Robolectric.buildActivity(ChatHostActivity::class.java).setup()
        waitFor("Help")
        tap("Help")
    }

    private fun startWorkflowAndPick(option: String) {
        openHelp()
        // Waiting for this text first means the list is drawn before its Start nodes are counted;
        // a count of zero would make the index below -1.
        waitFor("Book a visit")
        // The article comes first in the list, the workflow's Start after it.
        compose.onAllNodesWithText("Start").fetchSemanticsNodes().size.let { compose.onAllNodesWithText("Start")[it - 1].performClick() }
        waitFor(option)
        tap(option)
    }

    /** Taps the first day cell that takes a tap, turning once to the next month where none does. */
    private fun pickDay() {
        // A day cell is an enabled node whose content description is a yyyy-mm-dd date, so
        // disabled days are passed over.
        val day = SemanticsMatcher("day") { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.any { Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) } == true
        } and isEnabled()
        val loading = hasText("Loading availability", substring = true)
        // Enabled days are judged only after any "Loading availability" text is gone; waitUntil
        // fails the test after ten seconds.
        compose.waitUntil(10_000) { compose.onAllNodes(loading).fetchSemanticsNodes().isEmpty() }
        // When the shown month has no enabled day, the › control moves on exactly once; a second
        // empty month makes the next wait time out.
        if (compose.onAllNodes(day).fetchSemanticsNodes().isEmpty()) tap("›")
        compose.waitUntil(10_000) { compose.onAllNodes(day).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(day).onFirst().performClick()
    }

    @Test
    fun articleOpensAndItsActionStartsItsWorkflowWithItsPrefill() {
        openHelp()
        tap("How do I book a visit?")
        waitFor("Start the booking workflow")
        tap("Start")
        waitFor("What would you like to do?")
        tap("Leave your details")
        // The article's prefill picked the contact way, which the workflow row leaves open.
        waitFor("Phone")
    }

    @Test
    fun workflowOptionPutsItsCardIntoTheConversation() {
        startWorkflowAndPick("Leave your details")
        waitFor("Your details")
        waitFor("Send details")
    }

    @Test
    fun formIsHeldBackByABadValueThenSubmitted() {
        startWorkflowAndPick("Leave your details")
        waitFor("Send details")
        compose.onNode(hasContentDescription("Name") and hasSetTextAction()).performTextInput("Ada")
        compose.onNode(hasContentDescription("Age") and hasSetTextAction()).performTextInput("3x")
        compose.onNode(hasContentDescription("Email") and hasSetTextAction()).performTextInput("ada@example.test")
        pickDay()
        // onNode needs exactly one match, so this only works while the form shows a single
        // toggleable field.
        compose.onNode(isToggleable()).performClick()
        tap("Contact by")
        tap("Phone")
        tap("Topics")
        tap("Care")
        // An age that is no number holds the form back, though the field is optional.
        compose.onNode(hasContentDescription("Send details")).assertIsNotEnabled()
        compose.onNode(hasContentDescription("Age") and hasSetTextAction()).performTextClearance()
        compose.onNode(hasContentDescription("Age") and hasSetTextAction()).performTextInput("36")
        compose.onNode(hasContentDescription("Send details")).assertIsEnabled().performClick()
        waitFor("Thanks, your answers were sent.")
        // The count matches the reply ChatServiceHelp.submitForm builds from the number of
        // submitted value keys, so changing which fields the form sends changes this number.
        waitFor("we got 8 answers")
    }

    @Test
    fun procedureWalksThroughChoiceDateAndConfirmToItsCommerceResult() {
        startWorkflowAndPick("Book an appointment")
        waitFor("Which service?")
        tap("Haircut")
        waitFor("Whose name")
        // Going back from the name step lands on the service choice, so the service has to be
        // picked again before a name can be typed.
        tap("Change date")
        waitFor("Which service?")
        tap("Haircut")
        waitFor("Whose name")
        compose.onNode(hasSetTextAction() and hasText("Whose name", substring = true)).performTextInput("Ada")
        tap("Continue")
        waitFor("Which day suits you?")
        pickDay()
        tap("Book this day")
        waitFor("Please check your booking.")
        waitFor("Ada")
        tap("Confirm booking")
        waitFor("Open checkout")
        // The result lies further down a scrolling list, so the list scrolls to its title before
        // its lines are awaited.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Booking for Ada"))
        waitFor("1 × Haircut: €35.00")
        compose.onNodeWithText("Total: €35.00").assertExists()
    }
}
