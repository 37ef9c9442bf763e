/*
 * Robolectric tests for the voice control in the chat widget. When a factory is set on
 * ChatHostActivity, tapping the control starts a LanlaTraVoiceConversation against
 * VoiceServiceStandIn, and tapping it again stops it. The microphone is fed through
 * ShadowAudioRecord, and bytes reaching playback are counted through ShadowAudioTrack. Without a
 * factory, no control whose text contains "Voice" is shown. The voice service is closed after each
 * test.
 */
package com.lanlatra.sdk.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanlatra.sdk.stubs.StandInTls
import com.lanlatra.sdk.stubs.VoiceServiceStandIn
import com.lanlatra.sdk.voice.LanlaTraVoiceConfiguration
import com.lanlatra.sdk.voice.LanlaTraVoiceConversation
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class LanlaTraWidgetVoiceTest : ChatWidgetTest() {
    private val voice = VoiceServiceStandIn("secret")

    @After
    fun closeVoice() = voice.close()

    @Test
    fun voiceControlStartsAndStopsTheHostsVoiceConversation() {
        // Each read sleeps 20 ms to pace capture and fills the chunk with two bytes of 0x10
        // followed by two of -0x10. As little-endian 16-bit samples, that alternates 0x1010 (4112)
        // and 0xF0F0 (-3856), so the input is never silent.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, start: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                for (index in 0 until size) data[start + index] = if (index % 4 < 2) 0x10 else -0x10
                return size
            }
        })
        val played = AtomicInteger()
        // The listener adds up the size of every buffer written to any AudioTrack, which shows
        // whether audio reached playback.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        ChatHostActivity.voiceFactory = LanlaTraWidgetActivityVoiceFactory { activity, client, settings ->
            LanlaTraVoiceConversation(
                activity,
                LanlaTraVoiceConfiguration(voice.origin, voice.origin.replace("https://", "wss://"), "integration_1", client.session(), settings.language) { "secret" },
                { true },
                StandInTls.trustingClient(),
            )
        }
        Robolectric.buildActivity(ChatHostActivity::class.java).setup()
        waitFor("Voice: off")
        compose.onNodeWithText("Voice: off").performClick()
        waitFor("Voice: speaking")
        // This waits up to 10 s for the first played bytes, so the test checks that audio came
        // back and not only that the state label changed.
        compose.waitUntil(10_000) { played.get() > 0 }
        compose.onNodeWithText("Voice: speaking").performClick()
        waitFor("Voice: off")
        val afterStop = played.get()
        Thread.sleep(300)
        // The count must not grow during 300 ms after stopping, which shows that playback ended
        // with the conversation.
        assertEquals(afterStop, played.get())
    }

    @Test
    fun hostWithoutAFactoryShowsNoVoiceControl() {
        Robolectric.buildActivity(ChatHostActivity::class.java).setup()
        waitFor("Messages")
        assertTrue(compose.onAllNodes(hasText("Voice", substring = true)).fetchSemanticsNodes().isEmpty())
    }
}
