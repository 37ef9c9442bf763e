package com.lanlatra.sdk.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.lanlatra.sdk.LanlaTraConfiguration
import com.lanlatra.sdk.stubs.AndroidKeyStoreStandIn
import com.lanlatra.sdk.stubs.ChatServiceStandIn
import org.junit.After
import org.junit.Rule

/** A host app's activity on the chat service stand-in. */
class ChatHostActivity : LanlaTraWidgetActivity() {
    override fun createLanlaTraWidgetController() =
        LanlaTraWidgetController(this, LanlaTraAndroidClientFactory.create(this, LanlaTraConfiguration(origin, "integration_1", "scope-chat")), voiceFactory)

    companion object {
        lateinit var origin: String
        var voiceFactory: LanlaTraWidgetActivityVoiceFactory? = null
    }
}

/** The widget tests' helper: the chat service stand-in, the device's key store, and a user's eyes and taps. */
abstract class ChatWidgetTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected val service = ChatServiceStandIn()

    init {
        AndroidKeyStoreStandIn.install()
        ChatHostActivity.origin = service.origin
        ChatHostActivity.voiceFactory = null
    }

    @After
    fun closeService() = service.close()

    protected fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()
}
