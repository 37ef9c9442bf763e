/*
 * Robolectric tests for the messages screen, run through ChatHostActivity and the service, compose
 * rule and waitFor that come from ChatWidgetTest. Each test launches the activity and taps
 * Messages. attach answers the document picker by delivering a result Intent that points at a file
 * written to the app's files dir. The tests cover a send and its reply, a refused send followed by
 * Retry, picking and removing attachments, opening a sent file from the transcript, and a pending
 * send that outlives a restart. Reply wording is matched by text, and the byte counts in the
 * replies are the lengths of the texts written here.
 */
package com.lanlatra.sdk.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class LanlaTraWidgetMessagesTest : ChatWidgetTest() {
    /**
     * Returns the activity controller so callers can stop or destroy it and reach the activity.
     */
    private fun openMessages() = Robolectric.buildActivity(ChatHostActivity::class.java).setup().also {
        waitFor("Messages")
        compose.onNodeWithText("Messages").performClick()
    }

    /** Taps Attach and answers the document picker with a local file holding [text]. */
    private fun attach(activity: Activity, name: String, text: String) {
        val file = File(activity.filesDir, name).apply { writeText(text) }
        compose.onNodeWithText("Attach").performClick()
        // This pops the intent that the Attach tap started for a result. Answering it with
        // RESULT_OK and a file URI is what adds the attachment, and waitFor(name) makes sure its
        // chip is shown before the test goes on.
        val picker = shadowOf(activity).nextStartedActivityForResult
        val picked = Uri.fromFile(file)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitFor(name)
    }

    @Test
    fun typedMessageIsSentAndAnsweredAndAFailedSendIsRetried() {
        openMessages()
        // "hello there widget" has three words, which matches the reply text the test waits for.
        compose.onNode(hasSetTextAction()).performTextInput("hello there widget")
        compose.onNodeWithText("Send").performClick()
        waitFor("Got your message of 3 words")

        // While refuseSends is set, sends fail and the message shows Retry. Clearing it before the
        // Retry tap lets the same message go through.
        service.refuseSends = true
        compose.onNode(hasSetTextAction()).performTextInput("second try")
        compose.onNodeWithText("Send").performClick()
        waitFor("Retry")
        service.refuseSends = false
        compose.onNodeWithText("Retry").performClick()
        // The reply quotes the first word of the retried message, which proves that "second try"
        // was the text sent.
        waitFor("starting with \"second\"")
    }

    @Test
    fun attachmentsArePickedRemovedAndSentThenOpenedFromTheTranscript() {
        val activity = openMessages().get()
        attach(activity, "drop.txt", "not this one")
        compose.onNodeWithText("Remove").performClick()
        attach(activity, "note.txt", "hello attachment")
        // Only note.txt should remain after Remove, so no node may still show drop.txt.
        assertEquals(0, compose.onAllNodes(hasText("drop.txt")).fetchSemanticsNodes().size)
        compose.onNode(hasSetTextAction()).performTextInput("see file")
        compose.onNodeWithText("Send").performClick()
        // "hello attachment" is 5 + 1 + 10 = 16 bytes, and that is the size the reply reports.
        waitFor("1 attachment(s) of 16 bytes")

        compose.onNodeWithText("note.txt").performClick()
        waitFor("note.txt · ready")
        // Tapping the sent file starts a viewer activity through the application. Its URI uses the
        // FileProvider authority, and reading it back returns the exact bytes that were attached.
        val viewer = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("com.lanlatra.sdk.ui.lanlatra.fileprovider", viewer.data!!.authority)
        assertEquals("hello attachment", activity.contentResolver.openInputStream(viewer.data!!)!!.use { it.reader().readText() })
    }

    @Test
    fun pendingSendAndAttachmentsSurviveARestart() {
        val first = openMessages()
        service.refuseSends = true
        attach(first.get(), "kept.txt", "kept bytes")
        compose.onNode(hasSetTextAction()).performTextInput("after restart")
        compose.onNodeWithText("Send").performClick()
        waitFor("Retry")
        // The send is left pending with kept.txt when the first activity is destroyed.
        first.pause().stop().destroy()

        // The restarted widget sends the pending message again, and offers Retry while that fails.
        val second = openMessages().get()
        // On restart the pending message and its attachment are shown again, and Retry appears
        // because sends are still refused.
        waitFor("Retry")
        waitFor("after restart")
        waitFor("kept.txt")
        // A file attached while the send is pending stays for the next send.
        attach(second, "late.txt", "late")
        service.refuseSends = false
        compose.onNodeWithText("Retry").performClick()
        // The retry sends only kept.txt ("kept bytes" = 10 bytes). late.txt was added while the
        // send was pending, so it goes with the next Send and is reported as 4 bytes.
        waitFor("1 attachment(s) of 10 bytes")
        compose.onNodeWithText("Send").performClick()
        waitFor("1 attachment(s) of 4 bytes")
    }
}
