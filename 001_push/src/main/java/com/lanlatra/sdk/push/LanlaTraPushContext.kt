/*
 * Validates every field when the context is built, so an instance that exists has checked
 * identifiers; bad input throws LanlaTraPushException with FIELD_INVALID.
 */
package com.lanlatra.sdk.push

data class LanlaTraPushContext(
    val accountScope: String,
    val integrationId: String,
    val sessionId: String,
    val conversationId: String? = null,
) {
    init {
        // A null conversationId passes, and only a present one must match REFERENCE.
        if (!isAccountScope(accountScope) ||
            !REFERENCE.matches(integrationId) ||
            !REFERENCE.matches(sessionId) ||
            (conversationId != null && !REFERENCE.matches(conversationId))
        ) {
            throw LanlaTraPushException(
                LanlaTraPushErrorCode.FIELD_INVALID,
                "Push context is invalid.",
            )
        }
    }
}
