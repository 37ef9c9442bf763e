/*
 * Stand-in for the realtime voice service that the SDK's voice part talks to (the real service
 * cannot be had here). It runs on this machine over HTTPS and WSS (MockWebServer with a
 * certificate made by okhttp-tls); its port is the setting `lanlatra.voice.port` (0: any free port).
 * It starts voice sessions and echoes the PCM it receives as 8 kHz mu-law DDVA frames, with state and
 * transcript messages derived from what it received.
 */
package com.lanlatra.sdk.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString

class VoiceServiceStandIn(
    /** The credential that start requests must carry as `Authorization: Bearer …`. */
    private val credential: String,
    port: Int = System.getProperty("lanlatra.voice.port", "0").toInt(),
) : AutoCloseable {
    private class Session(val id: String, val generation: Long, val token: String)

    private val sessions = ConcurrentHashMap<String, Session>()
    private val server = MockWebServer()

    /** `https://localhost:port`, also the WSS origin as `wss://localhost:port`. */
    val origin: String
        get() = "https://localhost:${server.port}"

    init {
        server.useHttps(StandInTls.server.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(port)
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        if (request.method == "POST" && path == "/v1/voice/sessions") {
            if (request.getHeader("Authorization") != "Bearer $credential") return MockResponse().setResponseCode(401)
            val body = runCatching { Json.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrNull()
                ?: return MockResponse().setResponseCode(400)
            val session = Session(UUID.randomUUID().toString(), Random.nextLong(1, 0xFFFF_FFFFL), UUID.randomUUID().toString())
            sessions[session.id] = session
            val now = System.currentTimeMillis()
            return MockResponse().setHeader("Content-Type", "application/json").setBody(
                buildJsonObject {
                    put("ok", true)
                    put("state", "ready")
                    put("transport", "websocket")
                    put("voiceSessionId", session.id)
                    put("conversationId", body["sessionId"]?.jsonPrimitive?.content ?: "")
                    put("generation", session.generation)
                    put("inputCodec", "pcm16le/16000")
                    put("outputCodec", "mulaw/8000")
                    put("expiresAt", java.time.Instant.ofEpochMilli(now + 600_000).toString())
                    put("token", session.token)
                    put("tokenExpiresAt", now + 600_000)
                }.toString(),
            )
        }
        val socketPath = Regex("^/v1/voice/sessions/([^/]+)/socket$").find(path)
        if (request.method == "GET" && socketPath != null) {
            val session = sessions[socketPath.groupValues[1]] ?: return MockResponse().setResponseCode(404)
            if (request.getHeader("Authorization") != "Bearer ${session.token}") return MockResponse().setResponseCode(401)
            if (request.getHeader("Sec-WebSocket-Protocol") != SUBPROTOCOL) return MockResponse().setResponseCode(400)
            return MockResponse()
                .setHeader("Sec-WebSocket-Protocol", SUBPROTOCOL)
                .withWebSocketUpgrade(EchoListener(session))
        }
        return MockResponse().setResponseCode(404)
    }

    /** Answers each PCM chunk with the same sound at 8 kHz in mu-law, and reports what it heard. */
    private class EchoListener(private val session: Session) : WebSocketListener() {
        private var sequence = 0L
        private var receivedSamples = 0L
        private var peak = 0

        override fun onOpen(webSocket: WebSocket, response: Response) = Unit

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val control = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            when (control?.get("type")?.jsonPrimitive?.content) {
                "start" -> webSocket.send(state("listening"))
                "stop" -> {
                    webSocket.send(transcript(final = true))
                    webSocket.close(1000, "stopped")
                }
                else -> webSocket.send(buildJsonObject { put("type", "error"); put("code", "unknown_control") }.toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val pcm = bytes.toByteArray()
            if (receivedSamples == 0L) webSocket.send(state("speaking"))
            // 16 kHz to 8 kHz: the mean of each pair of little-endian 16-bit samples.
            val pairs = pcm.size / 4
            val mulaw = ByteArray(pairs) { index ->
                val first = sample(pcm, index * 4)
                val second = sample(pcm, index * 4 + 2)
                peak = maxOf(peak, kotlin.math.abs(first), kotlin.math.abs(second))
                encodeMulaw((first + second) / 2)
            }
            receivedSamples += pcm.size / 2
            if (mulaw.isEmpty()) return
            val header = ByteArray(HEADER_BYTES)
            "DDVA".toByteArray().copyInto(header)
            header[4] = 1
            header[5] = 1
            putUInt32(header, 8, session.generation)
            putUInt32(header, 12, sequence++)
            webSocket.send((header + mulaw).toByteString())
            webSocket.send(transcript(final = false))
        }

        private fun state(value: String) = buildJsonObject { put("type", "state"); put("state", value) }.toString()

        private fun transcript(final: Boolean) = buildJsonObject {
            put("type", "transcript")
            put("final", final)
            put("revision", sequence)
            put("turnId", session.id)
            put("text", "heard ${receivedSamples * 1000 / 16_000} ms of audio, peak $peak")
            put("language", "en")
        }.toString()
    }

    override fun close() = server.shutdown()

    companion object {
        const val SUBPROTOCOL = "lanlatra.voice.v1"
        private const val HEADER_BYTES = 16

        private fun sample(pcm: ByteArray, offset: Int): Int =
            ((pcm[offset + 1].toInt() shl 8) or (pcm[offset].toInt() and 0xFF)).toShort().toInt()

        private fun putUInt32(target: ByteArray, offset: Int, value: Long) {
            for (index in 0 until 4) target[offset + index] = (value ushr (24 - 8 * index)).toByte()
        }

        /** G.711 mu-law: sign, a 3-bit exponent and a 4-bit mantissa of the biased magnitude, inverted. */
        fun encodeMulaw(sample: Int): Byte {
            val sign = if (sample < 0) 0x80 else 0
            val magnitude = minOf(kotlin.math.abs(sample), 32_635) + 0x84
            var exponent = 7
            while (exponent > 0 && magnitude and (0x4000 shr (7 - exponent)) == 0) exponent--
            val mantissa = (magnitude shr (exponent + 3)) and 0x0F
            return (sign or (exponent shl 4) or mantissa).inv().toByte()
        }
    }
}
