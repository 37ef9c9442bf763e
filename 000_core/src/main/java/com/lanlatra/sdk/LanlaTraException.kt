package com.lanlatra.sdk

public enum class SdkErrorCode {
    ATTACHMENT_POLICY_FAILED,
    OUTBOX_CORRUPT,
    NETWORK,
    SESSION_EXPIRED,
    INVALID_RESPONSE,
}

public class LanlaTraException(
    public val code: SdkErrorCode,
    message: String,
) : Exception(message)
