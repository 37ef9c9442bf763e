/*
 * Error categories carried by LanlaTraPushException; every shown validation check uses
 * FIELD_INVALID.
 */
package com.lanlatra.sdk.push

enum class LanlaTraPushErrorCode {
    FIELD_INVALID,
    SESSION_EXPIRED,
    NETWORK,
}
