/*
 * Validates every voice setting when the object is built, so an instance exists only if all checks
 * pass. The init block checks both origins through requireCleanOrigin, then the identifiers, token
 * and language. The first failed check throws LanlaTraVoiceException with INVALID_CONFIGURATION.
 */
package com.lanlatra.sdk.voice

import com.lanlatra.sdk.LanlaTraSession
import java.net.URI

public data class LanlaTraVoiceConfiguration public constructor(
    public val apiOrigin: String,
    public val webSocketOrigin: String,
    public val integrationId: String,
    public val session: LanlaTraSession,
    public val language: String,
    public val credentialProvider: suspend () -> String,
) {
    init {
        requireCleanOrigin(apiOrigin, "apiOrigin", "https")
        requireCleanOrigin(webSocketOrigin, "webSocketOrigin", "wss")
        // Both ids must match REFERENCE, while the token is only checked for being non-blank.
        if (!REFERENCE.matches(integrationId) || !REFERENCE.matches(session.sessionId) || session.sessionToken.isBlank()) {
            throw LanlaTraVoiceException(LanlaTraVoiceErrorCode.INVALID_CONFIGURATION, "Voice configuration fields are invalid.")
        }
        // Trimming applies only to the emptiness test, and the length counts untrimmed characters,
        // so 33 characters fail even when mostly spaces.
        if (language.trim().isEmpty() || language.length > 32) {
            throw LanlaTraVoiceException(LanlaTraVoiceErrorCode.INVALID_CONFIGURATION, "Voice language is invalid.")
        }
    }

    // Accepts only a bare scheme://host[:port] origin, optionally with a trailing slash.
    private fun requireCleanOrigin(value: String, field: String, scheme: String) {
        val ok = runCatching { URI.create(value.trimEnd('/')) }.getOrNull().let { uri ->
            uri != null && !uri.host.isNullOrBlank() && uri.scheme == scheme && uri.userInfo == null && uri.query == null && uri.fragment == null && (uri.path.isEmpty() || uri.path == "/")
        }
        if (!ok) {
            throw LanlaTraVoiceException(LanlaTraVoiceErrorCode.INVALID_CONFIGURATION, "$field must be a clean $scheme origin.")
        }
    }

    public companion object {
        /**
         * Allows 1 to 256 letters, digits, underscores or hyphens, so "a-b_9" passes and "a.b"
         * fails.
         */
        internal val REFERENCE = Regex("^[A-Za-z0-9_-]{1,256}$")
    }
}
