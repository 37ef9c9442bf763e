/*
 * Builds outgoing JSON control messages and checks and unpacks binary voice frames. Any size or
 * header failure throws LanlaTraVoiceException with PROTOCOL_VIOLATION. parseAudioFrame splits a
 * 16-byte header from its payload, and decodeMulaw expands such a payload to 16-bit samples.
 * validateInput only checks outgoing input bytes. The object keeps no mutable state.
 */
package com.lanlatra.sdk.voice

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object LanlaTraVoiceFrames {
    const val HEADER_BYTES = 16
    const val MAXIMUM_INPUT_BYTES = 4096
    const val MAXIMUM_OUTPUT_BYTES = 8192
    const val MAXIMUM_CONTROL_BYTES = 8192

    /**
     * Generation and sequence come from unsigned 32-bit header fields, so Long holds them without
     * going negative.
     */
    data class AudioFrame(val generation: Long, val sequence: Long, val payload: ByteArray)

    private val json = Json { encodeDefaults = false }

    /**
     * A null draftId leaves the key out instead of writing a JSON null.
     */
    fun control(
        type: String,
        generation: Long,
        draftId: String? = null,
    ): LanlaTraVoiceWebSocketMessage.Text {
        val value =
            buildJsonObject {
                put("type", type)
                put("generation", generation)
                draftId?.let { put("draftId", it) }
            }
        val text = json.encodeToString(JsonElement.serializer(), value)
        // The limit counts UTF-8 bytes, not characters, so non-ASCII text in type or draftId
        // reaches it sooner.
        if (text.toByteArray(Charsets.UTF_8).size > MAXIMUM_CONTROL_BYTES) {
            throw LanlaTraVoiceException(
                LanlaTraVoiceErrorCode.PROTOCOL_VIOLATION,
                "Voice control message is too large.",
            )
        }
        return LanlaTraVoiceWebSocketMessage.Text(text)
    }

    fun parseAudioFrame(data: ByteArray): AudioFrame {
        // Accepts 17 to 8208 bytes: at least one payload byte after the header, and a payload no
        // larger than decodeMulaw accepts.
        if (data.size <= HEADER_BYTES || data.size > HEADER_BYTES + MAXIMUM_OUTPUT_BYTES) {
            throw LanlaTraVoiceException(
                LanlaTraVoiceErrorCode.PROTOCOL_VIOLATION,
                "Voice audio frame is outside the size limit.",
            )
        }
        // Header starts with the magic "DDVA" followed by fixed bytes 1, 1, 0, 0.
        if (
            data[0].toInt() != 0x44 ||
            data[1].toInt() != 0x44 ||
            data[2].toInt() != 0x56 ||
            data[3].toInt() != 0x41 ||
            data[4].toInt() != 1 ||
            data[5].toInt() != 1 ||
            data[6].toInt() != 0 ||
            data[7].toInt() != 0
        ) {
            throw LanlaTraVoiceException(
                LanlaTraVoiceErrorCode.PROTOCOL_VIOLATION,
                "Voice audio frame header is invalid.",
            )
        }
        // The payload is copied, so the frame shares no memory with data.
        return AudioFrame(
            generation = readUInt32(data, 8),
            sequence = readUInt32(data, 12),
            payload = data.copyOfRange(HEADER_BYTES, data.size),
        )
    }

    fun validateInput(data: ByteArray) {
        // Rejects empty, odd-length or over-4096-byte input, so 4096 passes while 4095 and 4098
        // fail.
        if (data.isEmpty() || data.size > MAXIMUM_INPUT_BYTES || data.size % 2 != 0) {
            throw LanlaTraVoiceException(
                LanlaTraVoiceErrorCode.PROTOCOL_VIOLATION,
                "Voice input frame is invalid.",
            )
        }
    }

    fun decodeMulaw(payload: ByteArray): ByteArray {
        if (payload.isEmpty() || payload.size > MAXIMUM_OUTPUT_BYTES) {
            throw LanlaTraVoiceException(
                LanlaTraVoiceErrorCode.PROTOCOL_VIOLATION,
                "Voice playback payload is outside the size limit.",
            )
        }
        // Each mu-law byte becomes one little-endian 16-bit PCM sample.
        return ByteArray(payload.size * 2).also { output ->
            payload.forEachIndexed { index, sample ->
                val value = sample.toInt().inv() and 0xFF
                // Input 0xFF inverts to 0 and decodes to 0. Input 0x00 inverts to 0xFF, giving
                // exponent 7 and magnitude 252; 252 shl 7 minus 132 is 32124, and the set top bit
                // makes it -32124.
                val exponent = (value ushr 4) and 0x07
                val magnitude = ((value and 0x0F) shl 3) + 0x84
                val decoded = (magnitude shl exponent) - 0x84
                val signed = if ((value and 0x80) == 0) decoded else -decoded
                output[index * 2] = signed.toByte()
                output[index * 2 + 1] = (signed shr 8).toByte()
            }
        }
    }

    /**
     * Reads four bytes big-endian into a Long, so FF FF FF FF gives 4294967295 rather than -1.
     */
    private fun readUInt32(
        data: ByteArray,
        offset: Int,
    ): Long =
        ((data[offset].toLong() and 0xFF) shl 24) or
            ((data[offset + 1].toLong() and 0xFF) shl 16) or
            ((data[offset + 2].toLong() and 0xFF) shl 8) or
            (data[offset + 3].toLong() and 0xFF)
}
