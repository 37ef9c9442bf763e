/*
 * Push token string, checked once at construction.
 */
package com.lanlatra.sdk.push

data class LanlaTraPushToken(val value: String) {
    init {
        // Fails on surrounding whitespace, on an empty value, on more than MAX_TOKEN_LENGTH chars,
        // or on any char below 0x20, so a trailing newline fails.
        if (value != value.trim() ||
            value.isEmpty() ||
            value.length > MAX_TOKEN_LENGTH ||
            value.any { it.code < 0x20 }
        ) {
            throw LanlaTraPushException(LanlaTraPushErrorCode.FIELD_INVALID, "Push token is invalid.")
        }
    }
}
