/*
 * Bundles an installation id, a checked token and a context into one record handed to
 * LanlaTraPushRegistrationSink.
 */
package com.lanlatra.sdk.push

data class LanlaTraPushRegistration(
    val installationId: String,
    val token: LanlaTraPushToken,
    val context: LanlaTraPushContext,
) {
    init {
        if (!REFERENCE.matches(installationId)) {
            throw LanlaTraPushException(
                LanlaTraPushErrorCode.FIELD_INVALID,
                "Push installation id is invalid.",
            )
        }
    }

    /**
     * Platform is fixed to fcm whatever the token; deviceToken only exposes the token's string.
     */
    val platform: String get() = "fcm"
    val deviceToken: String get() = token.value
}
