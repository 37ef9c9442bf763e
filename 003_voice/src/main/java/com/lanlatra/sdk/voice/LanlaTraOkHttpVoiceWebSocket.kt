/*
 * Adapts OkHttp's callback WebSocket to suspend calls. connect opens the socket and suspends until
 * the listener's onOpen or onFailure settles opened. Listener callbacks put incoming messages into
 * an unbounded channel that receive drains in arrival order. Closing or failure closes that
 * channel with an exception, so a pending or later receive throws it. send needs connect to have
 * run first.
 */
package com.lanlatra.sdk.voice

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** A voice WebSocket on OkHttp; incoming messages wait in order until [receive] takes them. */
internal class LanlaTraOkHttpVoiceWebSocket(
    private val client: OkHttpClient,
    private val request: Request,
) : LanlaTraVoiceWebSocket {
    private val opened = CompletableDeferred<Unit>()
    /**
     * Being unbounded, trySend from OkHttp's reader thread never fails for lack of space; it fails
     * only once the channel is closed.
     */
    private val incoming = Channel<LanlaTraVoiceWebSocketMessage>(Channel.UNLIMITED)
    private var socket: WebSocket? = null

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            opened.complete(Unit)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            incoming.trySend(LanlaTraVoiceWebSocketMessage.Text(text))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            incoming.trySend(LanlaTraVoiceWebSocketMessage.Binary(bytes.toByteArray()))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering with the peer's code completes the close handshake. Closing incoming with
            // a cause makes receive throw REALTIME_UNAVAILABLE.
            webSocket.close(code, null)
            incoming.close(closed("The voice socket was closed ($code)."))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A refused upgrade with 401 or 403 means the token is not accepted.
            val failure = if (response?.code == 401 || response?.code == 403) {
                LanlaTraVoiceException(LanlaTraVoiceErrorCode.SESSION_EXPIRED, "The voice socket refused the session token.")
            } else {
                closed("The voice socket failed.")
            }
            // If the socket already opened, this completion has no effect, so connect sees only
            // failures during the handshake and later failures reach callers through receive.
            opened.completeExceptionally(failure)
            incoming.close(failure)
        }
    }

    override suspend fun connect() {
        // Stored before waiting, so send works as soon as the socket opens.
        socket = client.newWebSocket(request, listener)
        opened.await()
    }

    override suspend fun send(message: LanlaTraVoiceWebSocketMessage) {
        val socket = socket ?: throw closed("The voice socket is not connected.")
        val queued = when (message) {
            is LanlaTraVoiceWebSocketMessage.Text -> socket.send(message.value)
            is LanlaTraVoiceWebSocketMessage.Binary -> socket.send(message.value.toByteString())
        }
        // OkHttp's send returns false when the socket is closing or closed, or when its outgoing
        // buffer is full, and both cases are reported as a closed socket.
        if (!queued) throw closed("The voice socket is closed.")
    }

    override suspend fun receive(): LanlaTraVoiceWebSocketMessage = incoming.receive()

    override suspend fun close() {
        socket?.close(1000, null)
        // Closing without a cause makes a waiting receive throw ClosedReceiveChannelException,
        // which ends any receive loop.
        incoming.close()
    }

    private fun closed(message: String) = LanlaTraVoiceException(LanlaTraVoiceErrorCode.REALTIME_UNAVAILABLE, message)
}
