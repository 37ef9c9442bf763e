/*
 * Turns a URL, headers and a subprotocol into an OkHttp request and wraps it, with one shared
 * client, in LanlaTraOkHttpVoiceWebSocket. The default client sends a WebSocket ping every 20
 * seconds.
 */
package com.lanlatra.sdk.voice

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Creates voice WebSockets backed by OkHttp. */
internal class LanlaTraOkHttpVoiceWebSocketFactory(
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .build(),
) : LanlaTraVoiceWebSocketFactory {
    override fun create(
        url: String,
        headers: Map<String, String>,
        subprotocol: String,
    ): LanlaTraVoiceWebSocket {
        val request =
            Request.Builder()
                .url(url)
                .apply {
                    headers.forEach { (name, value) -> header(name, value) }
                    // header replaces any value already set, so this subprotocol overrides a
                    // Sec-WebSocket-Protocol entry in the caller's headers.
                    header("Sec-WebSocket-Protocol", subprotocol)
                }
                .build()
        return LanlaTraOkHttpVoiceWebSocket(client, request)
    }
}
