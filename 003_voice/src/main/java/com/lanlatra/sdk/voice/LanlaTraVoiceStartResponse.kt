/*
 * Holds the fields of a voice session start reply, including generation, codecs, and a token with
 * its expiry.
 */
package com.lanlatra.sdk.voice

data class LanlaTraVoiceStartResponse(
    val ok: Boolean,
    val state: String,
    val transport: String,
    val voiceSessionId: String,
    val conversationId: String,
    val generation: Long,
    val inputCodec: String,
    val outputCodec: String,
    val expiresAt: String,
    val token: String,
    val tokenExpiresAt: Long,
)
