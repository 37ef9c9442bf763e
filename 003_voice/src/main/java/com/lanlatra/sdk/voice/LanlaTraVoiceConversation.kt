/*
 * Runs one voice session at a time. start posts to the API for a voice session id, generation and
 * token, then opens the socket, checks microphone permission and sends a start control frame. It
 * then launches one coroutine that turns server frames into playback, state and events, and
 * another that forwards captured microphone chunks from a bounded channel. The running session's
 * socket, generation and jobs sit in an Active record held in active. fail and release compare
 * identity with that record, so a late failure from an ended session changes nothing. Errors leave
 * the state at FAILED, and stop returns it to IDLE.
 */
package com.lanlatra.sdk.voice

import android.content.Context
import com.lanlatra.sdk.LanlaTraVoiceCapability
import com.lanlatra.sdk.LanlaTraVoiceCapabilityState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

/**
 * A realtime voice conversation: starts a voice session over HTTPS, streams the microphone over a
 * WebSocket, plays the audio frames that come back and reports [events] and [state].
 */
public class LanlaTraVoiceConversation internal constructor(
    private val configuration: LanlaTraVoiceConfiguration,
    private val audio: LanlaTraVoiceAudioRuntime,
    private val httpTransport: LanlaTraVoiceHttpTransport,
    private val webSocketFactory: LanlaTraVoiceWebSocketFactory,
) : LanlaTraVoiceCapability {
    /** [client] carries both the start request and the socket, e.g. one that trusts a certificate of its own. */
    public constructor(
        context: Context,
        configuration: LanlaTraVoiceConfiguration,
        permissionRequester: suspend () -> Boolean,
        client: OkHttpClient = OkHttpClient(),
        httpTransport: LanlaTraVoiceHttpTransport = LanlaTraOkHttpVoiceHttpTransport(client),
        webSocketFactory: LanlaTraVoiceWebSocketFactory =
            LanlaTraOkHttpVoiceWebSocketFactory(client.newBuilder().pingInterval(20, TimeUnit.SECONDS).build()),
    ) : this(configuration, LanlaTraAndroidVoiceAudioRuntime(context, permissionRequester), httpTransport, webSocketFactory)

    /**
     * jobs is filled only after the socket connects, so release cancels whatever has been launched
     * by then.
     */
    private class Active(val socket: LanlaTraVoiceWebSocket, val generation: Long, val jobs: MutableList<Job> = mutableListOf())

    /**
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutableState = MutableStateFlow(LanlaTraVoiceCapabilityState.IDLE)
    /**
     * With replay, the last 256 events stay available to late subscribers. Extra buffer space lets
     * emit go on without suspending unless a subscriber falls 512 events behind.
     */
    private val mutableEvents = MutableSharedFlow<LanlaTraVoiceEvent>(replay = EVENT_REPLAY, extraBufferCapacity = EVENT_REPLAY)
    /**
     * Volatile because this is read and written from the capture thread and from IO coroutines.
     */
    @Volatile private var active: Active? = null

    override val state: StateFlow<LanlaTraVoiceCapabilityState> = mutableState.asStateFlow()
    public val events: SharedFlow<LanlaTraVoiceEvent> = mutableEvents.asSharedFlow()

    override suspend fun start() {
        // A second start while a session is set returns at once and leaves the running session as
        // it is.
        if (active != null) return
        mutableState.value = LanlaTraVoiceCapabilityState.CONNECTING
        try {
            val started = startSession()
            val socket = webSocketFactory.create(
                "${configuration.webSocketOrigin.trimEnd('/')}/v1/voice/sessions/${started.voiceSessionId}/socket",
                mapOf("Authorization" to "Bearer ${started.token}"),
                SUBPROTOCOL,
            )
            // active is set before connect, so a failure in connect, permission or prepare is
            // cleaned up by release in the catch block.
            val session = Active(socket, started.generation).also { active = it }
            socket.connect()
            // Permission is asked only after the socket connects, so a denial still goes through
            // the catch and closes that socket.
            if (!audio.requestRecordPermission()) {
                throw LanlaTraVoiceException(LanlaTraVoiceErrorCode.PERMISSION_DENIED, "Microphone permission was not granted.")
            }
            audio.prepare()
            socket.send(LanlaTraVoiceFrames.control("start", session.generation))
            // Bounded at 64 chunks. The capture callback uses trySend, so a full or closed channel
            // fails the session instead of blocking the capture thread.
            val outgoing = Channel<ByteArray>(OUTGOING_CHUNKS)
            session.jobs += scope.launch { receiveLoop(session) }
            session.jobs += scope.launch {
                runCatching { for (chunk in outgoing) socket.send(LanlaTraVoiceWebSocketMessage.Binary(chunk)) }
                    .onFailure { fail(session) }
            }
            audio.start { pcm ->
                LanlaTraVoiceFrames.validateInput(pcm)
                if (outgoing.trySend(pcm).isFailure) fail(session)
            }
        } catch (failure: Exception) {
            // If startSession or create threw, active is still null and there is nothing to
            // release.
            active?.let { release(it) }
            mutableState.value = LanlaTraVoiceCapabilityState.FAILED
            // Any exception other than LanlaTraVoiceException is replaced by a generic
            // REALTIME_UNAVAILABLE, and its own message is not kept.
            throw failure as? LanlaTraVoiceException
                ?: LanlaTraVoiceException(LanlaTraVoiceErrorCode.REALTIME_UNAVAILABLE, "The voice conversation could not start.")
        }
    }

    override fun setMuted(muted: Boolean) {
        audio.setMuted(muted)
    }

    /** Sends the stop control message, closes the socket and releases the audio. */
    override suspend fun stop() {
        val session = active ?: return
        // The stop frame is sent on a best-effort basis, so a broken socket still gets released
        // and the state returns to IDLE.
        runCatching { session.socket.send(LanlaTraVoiceFrames.control("stop", session.generation)) }
        release(session)
        mutableState.value = LanlaTraVoiceCapabilityState.IDLE
    }

    private suspend fun startSession(): LanlaTraVoiceStartResponse {
        val body = buildJsonObject {
            put("integrationId", configuration.integrationId)
            put("sessionId", configuration.session.sessionId)
            put("language", configuration.language)
        }
        // credentialProvider is called on every start, so each session asks for a fresh
        // credential. The session token goes in its own header.
        val response = httpTransport.post(
            "${configuration.apiOrigin.trimEnd('/')}/v1/voice/sessions",
            mapOf(
                "Authorization" to "Bearer ${configuration.credentialProvider()}",
                "X-LanlaTra-Session-Token" to configuration.session.sessionToken,
            ),
            body.toString(),
        )
        // 401 or 403 gives SESSION_EXPIRED, 429 or 500 and above gives REALTIME_UNAVAILABLE, and
        // any other status outside 200 to 299 gives INVALID_RESPONSE. For example, 404 is invalid
        // while 503 is unavailable.
        when {
            response.status == 401 || response.status == 403 ->
                throw LanlaTraVoiceException(LanlaTraVoiceErrorCode.SESSION_EXPIRED, "The voice session was not authorized.")
            response.status == 429 || response.status >= 500 ->
                throw LanlaTraVoiceException(LanlaTraVoiceErrorCode.REALTIME_UNAVAILABLE, "The voice service is unavailable.")
            response.status !in 200..299 ->
                throw LanlaTraVoiceException(LanlaTraVoiceErrorCode.INVALID_RESPONSE, "The voice service refused to start.")
        }
        // A body that is not JSON, or lacks a field, or has a field of the wrong type, turns into
        // null here. That case and ok = false both become INVALID_RESPONSE.
        val started = runCatching { parseStartResponse(Json.parseToJsonElement(response.body).jsonObject) }.getOrNull()
        if (started == null || !started.ok) {
            throw LanlaTraVoiceException(LanlaTraVoiceErrorCode.INVALID_RESPONSE, "The voice start response is invalid.")
        }
        return started
    }

    private suspend fun receiveLoop(session: Active) {
        try {
            // The loop ends only through an exception, such as the socket channel closing.
            // Cancellation from release also lands in the catch, but by then active no longer
            // points at this session, so fail does nothing.
            while (true) {
                when (val message = session.socket.receive()) {
                    is LanlaTraVoiceWebSocketMessage.Binary -> {
                        val frame = LanlaTraVoiceFrames.parseAudioFrame(message.value)
                        // A frame of another generation belongs to an earlier turn and is not played.
                        if (frame.generation != session.generation) continue
                        audio.enqueuePlayback(LanlaTraVoiceFrames.decodeMulaw(frame.payload))
                        mutableEvents.emit(LanlaTraVoiceEvent.Audio(frame.sequence))
                    }
                    is LanlaTraVoiceWebSocketMessage.Text -> textEvent(message.value)?.let { event ->
                        if (event is LanlaTraVoiceEvent.State) mutableState.value = event.value
                        mutableEvents.emit(event)
                    }
                }
            }
        } catch (_: Exception) {
            fail(session)
        }
    }

    /**
     * Text that is not JSON, or has an unknown type, gives null and is skipped. A known type with
     * a missing field makes getValue throw, and that ends the receive loop and fails the session.
     * A state name is matched to an entry ignoring case; if no entry matches, the message is
     * ignored.
     */
    private fun textEvent(text: String): LanlaTraVoiceEvent? {
        val value = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
        fun field(name: String) = value.getValue(name).jsonPrimitive
        return when (value["type"]?.jsonPrimitive?.content) {
            "state" -> LanlaTraVoiceCapabilityState.entries
                .firstOrNull { it.name.equals(field("state").content, ignoreCase = true) }
                ?.let { LanlaTraVoiceEvent.State(it) }
            "transcript" -> LanlaTraVoiceEvent.Transcript(
                final = field("final").boolean,
                revision = field("revision").long,
                turnId = field("turnId").content,
                text = field("text").content,
                language = field("language").content,
            )
            "error" -> LanlaTraVoiceEvent.ServerError(field("code").content)
            else -> null
        }
    }

    /** Ends a session that broke while running; a stopped one stays stopped. */
    private fun fail(session: Active) {
        // Identity check: if stop or a newer start has replaced this session, the failure is
        // ignored.
        if (active !== session) return
        // fail is not suspend and may run on the capture thread, so release is launched in scope
        // while the state changes to FAILED right away.
        scope.launch { release(session) }
        mutableState.value = LanlaTraVoiceCapabilityState.FAILED
    }

    private suspend fun release(session: Active) {
        // active is cleared only if it still holds this session, so releasing an old session never
        // drops a newer one. Socket close errors are ignored, so audio is always stopped.
        if (active === session) active = null
        session.jobs.forEach { it.cancel() }
        runCatching { session.socket.close() }
        audio.stop()
    }

    /**
     * Every field is required. getValue throws on a missing key, and boolean or long throws on a
     * value of the wrong type; startSession turns both into INVALID_RESPONSE.
     */
    private fun parseStartResponse(value: JsonObject): LanlaTraVoiceStartResponse {
        fun field(name: String) = value.getValue(name).jsonPrimitive
        return LanlaTraVoiceStartResponse(
            ok = field("ok").boolean,
            state = field("state").content,
            transport = field("transport").content,
            voiceSessionId = field("voiceSessionId").content,
            conversationId = field("conversationId").content,
            generation = field("generation").long,
            inputCodec = field("inputCodec").content,
            outputCodec = field("outputCodec").content,
            expiresAt = field("expiresAt").content,
            token = field("token").content,
            tokenExpiresAt = field("tokenExpiresAt").long,
        )
    }

    private companion object {
        /**
         * Passed to the socket factory along with the bearer token for the voice session.
         */
        const val SUBPROTOCOL = "lanlatra.voice.v1"
        const val OUTGOING_CHUNKS = 64
        const val EVENT_REPLAY = 256
    }
}
