/*
 * Unit-tests LanlaTraVoiceFrames: JSON control messages, parsing of binary audio frames, the size
 * rules on microphone input and mu-law decoding to 16-bit little-endian PCM. Every refused input
 * must throw LanlaTraVoiceException with PROTOCOL_VIOLATION.
 */
package com.lanlatra.sdk.voice

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LanlaTraVoiceFramesTest {
    /**
     * An 8-byte header, then generation bytes FF FF FF FF (read unsigned as 4294967295), then
     * sequence bytes 00 00 01 02 (big-endian 258), then a payload counting 0, 1, 2 and so on.
     */
    private fun frame(payload: Int, header: ByteArray = byteArrayOf(0x44, 0x44, 0x56, 0x41, 1, 1, 0, 0)) =
        header + byteArrayOf(-1, -1, -1, -1, 0, 0, 1, 2) + ByteArray(payload) { it.toByte() }

    private fun violation(block: () -> Unit) =
        assertEquals(LanlaTraVoiceErrorCode.PROTOCOL_VIOLATION, assertThrows(LanlaTraVoiceException::class.java, block).code)

    @Test
    fun controlMessagesAndAudioFrames() {
        assertEquals("""{"type":"start","generation":7}""", LanlaTraVoiceFrames.control("start", 7).value)
        assertEquals("""{"type":"stop","generation":7,"draftId":"d"}""", LanlaTraVoiceFrames.control("stop", 7, "d").value)
        val parsed = LanlaTraVoiceFrames.parseAudioFrame(frame(3))
        assertEquals(4_294_967_295L, parsed.generation)
        assertEquals(258L, parsed.sequence)
        assertArrayEquals(byteArrayOf(0, 1, 2), parsed.payload)
        LanlaTraVoiceFrames.validateInput(ByteArray(4096))
    }

    @Test
    fun frameHeaderAndSizeLimits() {
        // A payload of 8192 bytes is the largest accepted; 0 and 8193 are refused, as is a change
        // to the fourth header byte or to the fifth.
        LanlaTraVoiceFrames.parseAudioFrame(frame(8192))
        violation { LanlaTraVoiceFrames.parseAudioFrame(frame(0)) }
        violation { LanlaTraVoiceFrames.parseAudioFrame(frame(8193)) }
        violation { LanlaTraVoiceFrames.parseAudioFrame(frame(1, byteArrayOf(0x44, 0x44, 0x56, 0x42, 1, 1, 0, 0))) }
        violation { LanlaTraVoiceFrames.parseAudioFrame(frame(1, byteArrayOf(0x44, 0x44, 0x56, 0x41, 2, 1, 0, 0))) }
        // A type of 8192 characters makes the control message too long, so it is refused.
        violation { LanlaTraVoiceFrames.control("x".repeat(8192), 1) }
    }

    @Test
    fun inputMustBeWholeSamplesWithinLimit() {
        // Input must be non-empty and an even byte count (3 bytes is one and a half samples), with
        // at most 4096 bytes, so 4098 fails.
        violation { LanlaTraVoiceFrames.validateInput(ByteArray(0)) }
        violation { LanlaTraVoiceFrames.validateInput(ByteArray(3)) }
        violation { LanlaTraVoiceFrames.validateInput(ByteArray(4098)) }
    }

    @Test
    fun mulawDecodesToLittleEndianPcm() {
        // Standard mu-law: 0xFF and 0x7F are the two zeros, and 0x00 and 0x80 are the negative and
        // positive extremes; an empty input or one over 8192 bytes is refused.
        val pcm = LanlaTraVoiceFrames.decodeMulaw(byteArrayOf(0xFF.toByte(), 0x00, 0x80.toByte(), 0x7F))
        val samples = (0 until 4).map { ((pcm[it * 2 + 1].toInt() shl 8) or (pcm[it * 2].toInt() and 0xFF)).toShort().toInt() }
        assertEquals(listOf(0, -32124, 32124, 0), samples)
        violation { LanlaTraVoiceFrames.decodeMulaw(ByteArray(0)) }
        violation { LanlaTraVoiceFrames.decodeMulaw(ByteArray(8193)) }
    }
}
