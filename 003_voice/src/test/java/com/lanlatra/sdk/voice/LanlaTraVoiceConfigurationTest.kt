/*
 * Checks that LanlaTraVoiceConfiguration accepts a well-formed set of values and refuses each
 * malformed one with INVALID_CONFIGURATION. A helper builds a configuration from valid defaults,
 * so each case changes just one argument.
 */
package com.lanlatra.sdk.voice

import com.lanlatra.sdk.LanlaTraSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LanlaTraVoiceConfigurationTest {
    private fun configuration(
        api: String = "https://voice.example.test",
        socket: String = "wss://voice.example.test/",
        integration: String = "integration_1",
        session: LanlaTraSession = LanlaTraSession("session-1", "token"),
        language: String = "en-US",
    ) = LanlaTraVoiceConfiguration(api, socket, integration, session, language) { "credential" }

    @Test
    fun cleanConfigurationIsAccepted() {
        assertEquals("en-US", configuration().language)
        // Shows the accepted edges: a localhost origin with an explicit port, and a language of
        // exactly 32 characters.
        configuration(api = "https://localhost:8443", language = "x".repeat(32))
    }

    @Test
    fun everythingElseIsRefused() {
        // Each lambda breaks one field: plain http, a path, user info, a query or an empty host in
        // the API origin; a ws or https socket; a space in the integration id; a blank session id
        // or token; and a blank language or a space-led one of 33 characters.
        listOf(
            { configuration(api = "http://voice.example.test") },
            { configuration(api = "https://voice.example.test/v1") },
            { configuration(api = "https://user@voice.example.test") },
            { configuration(api = "https://voice.example.test?q=1") },
            { configuration(api = "https:///") },
            { configuration(socket = "ws://voice.example.test") },
            { configuration(socket = "https://voice.example.test") },
            { configuration(integration = "bad id") },
            { configuration(session = LanlaTraSession("", "token")) },
            { configuration(session = LanlaTraSession("s", " ")) },
            { configuration(language = "  ") },
            { configuration(language = " " + "x".repeat(32)) },
        ).forEach { build ->
            assertEquals(LanlaTraVoiceErrorCode.INVALID_CONFIGURATION, assertThrows(LanlaTraVoiceException::class.java) { build() }.code)
        }
    }
}
