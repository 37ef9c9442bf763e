/*
 * Drives LanlaTraVoiceConversation under Robolectric against VoiceServiceStandIn: the shadow
 * AudioRecord is fed a synthetic tone, and every buffer given to the shadow AudioTrack is
 * captured. The first test checks event order, the transcript and that playback follows the tone.
 * The others check that a refused credential or token, a denied microphone and bad HTTP start
 * replies each make start() throw a specific LanlaTraVoiceErrorCode, and that a stale audio frame
 * is never played. Where a test needs to control the replies, a fake HTTP transport or WebSocket
 * goes in through the constructor.
 */
package com.lanlatra.sdk.voice

import com.lanlatra.sdk.LanlaTraSession
import com.lanlatra.sdk.LanlaTraVoiceCapabilityState
import com.lanlatra.sdk.stubs.StandInTls
import com.lanlatra.sdk.stubs.VoiceServiceStandIn
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class LanlaTraVoiceConversationTest {
    private val service = VoiceServiceStandIn("secret")
    private val context = RuntimeEnvironment.getApplication()
    private val socketOrigin = service.origin.replace("https://", "wss://")

    private fun configuration(credential: String = "secret") =
        LanlaTraVoiceConfiguration(service.origin, socketOrigin, "integration_1", LanlaTraSession("session-1", "t"), "en") { credential }

    @After
    fun close() = service.close()

    @Test
    fun conversationEchoesTheMicrophoneThroughPlayback() = runBlocking {
        // 0.5 s of a 500 Hz tone at 16 kHz, read by the recorder in 4096-byte chunks.
        val tone = ShortArray(8000) { (8000 * sin(2 * PI * 500 * it / 16_000)).toInt().toShort() }
        // Little-endian PCM: byte 2k is the low byte of tone[k] and byte 2k+1 is its high byte, so
        // byte 1 is tone[0] shr 8.
        val toneBytes = ByteArray(tone.size * 2) { (tone[it / 2].toInt() shr (8 * (it % 2))).toByte() }
        var offset = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, start: Int, size: Int, blocking: Boolean): Int {
                // Hands out at most size bytes per read; once offset reaches 16000, every read
                // returns 0.
                val count = minOf(size, toneBytes.size - offset)
                toneBytes.copyInto(data, start, offset, offset + count)
                offset += count
                return count
            }
        })
        val played = ByteArrayOutputStream()
        // Each buffer written to an AudioTrack is appended under the same lock that the final read
        // takes.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played.write(data) } }

        // { true } reports the microphone permission as granted; the noMicrophone case below
        // passes { false }.
        val voice = LanlaTraVoiceConversation(context, configuration(), { true }, StandInTls.trustingClient())
        voice.start()
        // Waits up to 10 s for the audio event with sequence 3, which is the fourth one.
        withTimeout(10_000) { voice.events.first { it is LanlaTraVoiceEvent.Audio && it.sequence == 3L } }
        voice.setMuted(true)
        voice.stop()

        assertEquals(LanlaTraVoiceCapabilityState.IDLE, voice.state.value)
        val events = voice.events.replayCache
        assertEquals(LanlaTraVoiceEvent.State(LanlaTraVoiceCapabilityState.LISTENING), events[0])
        assertEquals(LanlaTraVoiceEvent.State(LanlaTraVoiceCapabilityState.SPEAKING), events[1])
        assertEquals(listOf(0L, 1L, 2L, 3L), events.filterIsInstance<LanlaTraVoiceEvent.Audio>().map { it.sequence })
        // 128 ms matches one 4096-byte read: 2048 samples at 16 kHz.
        assertTrue((events[3] as LanlaTraVoiceEvent.Transcript).text.startsWith("heard 128 ms"))
        // Each played sample is the mean of two captured ones, within mu-law's step.
        val pcm = synchronized(played) { played.toByteArray() }
        // 8000 played bytes are 4000 samples, half of the 8000 captured, since each output sample
        // stands for two inputs.
        assertEquals(8000, pcm.size)
        for (index in 0 until 4000) {
            val sample = ((pcm[index * 2 + 1].toInt() shl 8) or (pcm[index * 2].toInt() and 0xFF)).toShort().toInt()
            val expected = (tone[index * 2] + tone[index * 2 + 1]) / 2
            // The tolerance is the larger of 32 and a sixteenth of the expected value; an expected
            // 4000 allows 250.
            assertTrue("sample $index: $sample vs $expected", abs(sample - expected) <= maxOf(32, abs(expected) / 16))
        }
    }

    @Test
    fun refusedCredentialOrTokenEndsInAnError() = runBlocking {
        val refused = LanlaTraVoiceConversation(context, configuration("wrong"), { true }, StandInTls.trustingClient())
        // A credential the service rejects surfaces as SESSION_EXPIRED from start().
        assertEquals(LanlaTraVoiceErrorCode.SESSION_EXPIRED, startFailure(refused))
        val socketFactory = LanlaTraOkHttpVoiceWebSocketFactory(StandInTls.trustingClient())
        // The HTTP start keeps the right credential while the socket factory swaps in a forged
        // Authorization header, so the refusal is expected from the socket, leaving the state
        // FAILED.
        val wrongToken = LanlaTraVoiceConversation(
            context, configuration(), { true }, StandInTls.trustingClient(),
            webSocketFactory = { url, _, subprotocol -> socketFactory.create(url, mapOf("Authorization" to "Bearer forged"), subprotocol) },
        )
        assertEquals(LanlaTraVoiceErrorCode.SESSION_EXPIRED, startFailure(wrongToken))
        assertEquals(LanlaTraVoiceCapabilityState.FAILED, wrongToken.state.value)
        val noMicrophone = LanlaTraVoiceConversation(context, configuration(), { false }, StandInTls.trustingClient())
        assertEquals(LanlaTraVoiceErrorCode.PERMISSION_DENIED, startFailure(noMicrophone))
    }

    @Test
    fun startStatusesAndBodiesMapToErrorCodes() = runBlocking {
        // Each case gets its own conversation, with a transport that returns the one canned
        // response for every post, whatever the URL or body.
        mapOf(
            LanlaTraVoiceHttpResponse(403, "") to LanlaTraVoiceErrorCode.SESSION_EXPIRED,
            LanlaTraVoiceHttpResponse(429, "") to LanlaTraVoiceErrorCode.REALTIME_UNAVAILABLE,
            LanlaTraVoiceHttpResponse(503, "") to LanlaTraVoiceErrorCode.REALTIME_UNAVAILABLE,
            LanlaTraVoiceHttpResponse(404, "") to LanlaTraVoiceErrorCode.INVALID_RESPONSE,
            LanlaTraVoiceHttpResponse(200, "<html>") to LanlaTraVoiceErrorCode.INVALID_RESPONSE,
            LanlaTraVoiceHttpResponse(200, """{"ok":true}""") to LanlaTraVoiceErrorCode.INVALID_RESPONSE,
        ).forEach { (response, code) ->
            val transport = object : LanlaTraVoiceHttpTransport {
                override suspend fun post(url: String, headers: Map<String, String>, body: String) = response
            }
            val voice = LanlaTraVoiceConversation(context, configuration(), { true }, httpTransport = transport)
            assertEquals(response.toString(), code, startFailure(voice))
        }
    }

    @Test
    fun staleGenerationFramesAreNotPlayed() = runBlocking {
        // Unlimited capacity, so the test's sends never suspend; receive() then yields the queued
        // messages in order.
        val incoming = Channel<LanlaTraVoiceWebSocketMessage>(Channel.UNLIMITED)
        val socket = object : LanlaTraVoiceWebSocket {
            override suspend fun connect() = Unit
            override suspend fun send(message: LanlaTraVoiceWebSocketMessage) = Unit
            override suspend fun receive() = incoming.receive()
            override suspend fun close() = Unit
        }
        val played = mutableListOf<Int>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played += data.size } }
        val voice = LanlaTraVoiceConversation(context, configuration(), { true }, StandInTls.trustingClient(), webSocketFactory = { _, _, _ -> socket })
        voice.start()
        // By the layout that LanlaTraVoiceFramesTest checks, the last eight bytes give generation
        // 0 and sequence 9; with 10 payload bytes, this frame is expected to be dropped as stale.
        val header = byteArrayOf(0x44, 0x44, 0x56, 0x41, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9)
        incoming.send(LanlaTraVoiceWebSocketMessage.Binary(header + ByteArray(10)))
        incoming.send(LanlaTraVoiceWebSocketMessage.Text("""{"type":"error","code":"overloaded"}"""))
        // ServerError must be the first event, so the stale frame raised no Audio event before it.
        assertEquals(LanlaTraVoiceEvent.ServerError("overloaded"), withTimeout(5_000) { voice.events.first() })
        voice.stop()
        // Nothing may reach the AudioTrack either.
        assertEquals(emptyList<Int>(), played)
    }

    /**
     * Returns the code of the LanlaTraVoiceException that start() throws; a start that succeeds
     * fails through error(), and one that runs longer than 10 s fails through the uncaught
     * timeout.
     */
    private suspend fun startFailure(voice: LanlaTraVoiceConversation): LanlaTraVoiceErrorCode =
        try {
            withTimeout(10_000) { voice.start() }
            error("started")
        } catch (failure: LanlaTraVoiceException) {
            failure.code
        }
}
