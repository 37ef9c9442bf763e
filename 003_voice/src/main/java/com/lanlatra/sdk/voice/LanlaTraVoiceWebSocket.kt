/*
 * Suspending socket contract for connecting, sending and receiving single messages, and closing.
 */
package com.lanlatra.sdk.voice

interface LanlaTraVoiceWebSocket {
    suspend fun connect()

    suspend fun send(message: LanlaTraVoiceWebSocketMessage)

    suspend fun receive(): LanlaTraVoiceWebSocketMessage

    suspend fun close()
}
