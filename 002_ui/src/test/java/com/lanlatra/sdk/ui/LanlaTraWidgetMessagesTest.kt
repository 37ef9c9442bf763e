package com.lanlatra.sdk.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lanlatra.sdk.LanlaTraConfiguration
import com.lanlatra.sdk.stubs.AndroidKeyStoreStandIn
import com.lanlatra.sdk.stubs.ChatServiceStandIn
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

class ChatHostActivity : LanlaTraWidgetActivity() {
    override fun createLanlaTraWidgetController() =
        LanlaTraWidgetController(this, LanlaTraAndroidClientFactory.create(this, LanlaTraConfiguration(origin, "integration_1", "scope-chat")))

    companion object {
        lateinit var origin: String
    }
}

@RunWith(RobolectricTestRunner::class)
class LanlaTraWidgetMessagesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val service = ChatServiceStandIn()

    init {
        AndroidKeyStoreStandIn.install()
        ChatHostActivity.origin = service.origin
    }

    @After
    fun close() = service.close()

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun typedMessageIsSentAndAnsweredAndAFailedSendIsRetried() {
        Robolectric.buildActivity(ChatHostActivity::class.java).setup()
        waitFor("Messages")
        compose.onNodeWithText("Messages").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("hello there widget")
        compose.onNodeWithText("Send").performClick()
        waitFor("Got your message of 3 words")

        service.refuseSends = true
        compose.onNode(hasSetTextAction()).performTextInput("second try")
        compose.onNodeWithText("Send").performClick()
        waitFor("Retry")
        service.refuseSends = false
        compose.onNodeWithText("Retry").performClick()
        waitFor("starting with \"second\"")
    }
}
