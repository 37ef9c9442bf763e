/*
 * Exception that carries a LanlaTraPushErrorCode alongside its message.
 */
package com.lanlatra.sdk.push

class LanlaTraPushException(
    val code: LanlaTraPushErrorCode,
    message: String,
) : Exception(message)
