package com.lanlatra.sdk.push

/** What the host answers when asked for permission to show notifications. */
enum class LanlaTraPushAuthorizationStatus {
    AUTHORIZED,
    DENIED,
    NOT_DETERMINED,
}
