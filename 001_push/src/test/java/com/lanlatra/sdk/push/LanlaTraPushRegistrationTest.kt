/*
 * Tests the input rules of push registrations. Each invalid token, installation id or context part
 * must throw LanlaTraPushException with FIELD_INVALID. Values right at each limit must be
 * accepted.
 */
package com.lanlatra.sdk.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LanlaTraPushRegistrationTest {
    private val context = LanlaTraPushContext("Acme Support: EU", "integration_1", "session-1")

    /**
     * Runs block and requires it to throw FIELD_INVALID, not just any push error.
     */
    private fun refused(block: () -> Unit) =
        assertEquals(LanlaTraPushErrorCode.FIELD_INVALID, assertThrows(LanlaTraPushException::class.java, block).code)

    @Test
    fun registrationCarriesPlatformAndDeviceToken() {
        // Here the platform comes out as fcm, the token's prefix, while deviceToken keeps the
        // whole token string.
        val registration = LanlaTraPushRegistration("install-7", LanlaTraPushToken("fcm:token/abc"), context)
        assertEquals("fcm", registration.platform)
        assertEquals("fcm:token/abc", registration.deviceToken)
    }

    @Test
    fun tokenRules() {
        // Refused: leading or trailing whitespace, an empty token, one character over
        // MAX_TOKEN_LENGTH, and a control character; exactly the limit and DEL pass.
        listOf(" t", "t\n", "", "x".repeat(MAX_TOKEN_LENGTH + 1), "a\u0001b").forEach { refused { LanlaTraPushToken(it) } }
        LanlaTraPushToken("x".repeat(MAX_TOKEN_LENGTH))
        LanlaTraPushToken("del\u007f")
    }

    @Test
    fun idAndScopeRules() {
        val token = LanlaTraPushToken("t")
        refused { LanlaTraPushRegistration("bad id", token, context) }
        // 257 characters is one over the id limit; the scope test below accepts exactly 256.
        refused { LanlaTraPushRegistration("x".repeat(257), token, context) }
        refused { LanlaTraPushContext("scope", "bad.id", "s") }
        refused { LanlaTraPushContext("scope", "i", "") }
        refused { LanlaTraPushContext("scope", "i", "s", conversationId = "c/1") }
        refused { LanlaTraPushContext("", "i", "s") }
        refused { LanlaTraPushContext("tab\there", "i", "s") }
        refused { LanlaTraPushContext("del\u007f", "i", "s") }
        refused { LanlaTraPushContext("x".repeat(257), "i", "s") }
        LanlaTraPushContext("x".repeat(256), "i", "s", conversationId = "c-1")
        assertEquals(null, LanlaTraPushContext("scope", "i", "s").conversationId)
    }
}
