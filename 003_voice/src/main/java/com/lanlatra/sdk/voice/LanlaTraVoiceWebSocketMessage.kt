/*
 * A socket message is either text or bytes. Binary overrides equality and hashing to compare array
 * contents, because arrays otherwise compare by reference.
 */
package com.lanlatra.sdk.voice

sealed interface LanlaTraVoiceWebSocketMessage {
    data class Text(val value: String) : LanlaTraVoiceWebSocketMessage

    data class Binary(val value: ByteArray) : LanlaTraVoiceWebSocketMessage {
        override fun equals(other: Any?): Boolean = other is Binary && value.contentEquals(other.value)

        override fun hashCode(): Int = value.contentHashCode()
    }
}
