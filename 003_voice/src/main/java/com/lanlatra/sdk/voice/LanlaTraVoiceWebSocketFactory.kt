/*
 * Single-method factory that returns a socket for a URL, headers and subprotocol.
 */
package com.lanlatra.sdk.voice

fun interface LanlaTraVoiceWebSocketFactory {
    fun create(url: String, headers: Map<String, String>, subprotocol: String): LanlaTraVoiceWebSocket
}
