package com.lanlatra.sdk.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanlatra.sdk.LanlaTraConfiguration
import com.lanlatra.sdk.stubs.AndroidKeyStoreStandIn
import com.lanlatra.sdk.stubs.ChatServiceStandIn
import com.lanlatra.sdk.stubs.StandInTls
import com.lanlatra.sdk.stubs.VoiceServiceStandIn
import com.lanlatra.sdk.voice.LanlaTraVoiceConfiguration
import com.lanlatra.sdk.voice.LanlaTraVoiceConversation
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

class VoiceHostActivity : LanlaTraWidgetActivity() {
    override fun createLanlaTraWidgetController(): LanlaTraWidgetController {
        val client = LanlaTraAndroidClientFactory.create(this, LanlaTraConfiguration(chatOrigin, "integration_1", "scope-voice"))
        val factory = LanlaTraWidgetActivityVoiceFactory { activity, widgetClient, settings ->
            val session = widgetClient.session()
            val origin = voiceOrigin ?: return@LanlaTraWidgetActivityVoiceFactory null
            LanlaTraVoiceConversation(
                activity,
                LanlaTraVoiceConfiguration(origin, origin.replace("https://", "wss://"), "integration_1", session, settings.language) { "secret" },
                { true },
                StandInTls.trustingClient(),
            )
        }
        return LanlaTraWidgetController(this, client, factory.takeIf { voiceOrigin != null })
    }

    companion object {
        lateinit var chatOrigin: String
        var voiceOrigin: String? = null
    }
}

@RunWith(RobolectricTestRunner::class)
class LanlaTraWidgetVoiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val chat = ChatServiceStandIn()
    private val voice = VoiceServiceStandIn("secret")

    init {
        AndroidKeyStoreStandIn.install()
        VoiceHostActivity.chatOrigin = chat.origin
    }

    @After
    fun close() {
        chat.close()
        voice.close()
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun voiceControlStartsAndStopsTheHostsVoiceConversation() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, start: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                for (index in 0 until size) data[start + index] = if (index % 4 < 2) 0x10 else -0x10
                return size
            }
        })
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        VoiceHostActivity.voiceOrigin = voice.origin
        Robolectric.buildActivity(VoiceHostActivity::class.java).setup()
        waitFor("Voice: off")
        compose.onNodeWithText("Voice: off").performClick()
        waitFor("Voice: speaking")
        compose.waitUntil(10_000) { played.get() > 0 }
        compose.onNodeWithText("Voice: speaking").performClick()
        waitFor("Voice: off")
        val afterStop = played.get()
        Thread.sleep(300)
        assertEquals(afterStop, played.get())
    }

    @Test
    fun hostWithoutAFactoryShowsNoVoiceControl() {
        VoiceHostActivity.voiceOrigin = null
        Robolectric.buildActivity(VoiceHostActivity::class.java).setup()
        waitFor("Messages")
        assertTrue(compose.onAllNodes(hasText("Voice", substring = true)).fetchSemanticsNodes().isEmpty())
    }
}
