package com.lanlatra.sdk.voice

/**
 * Failure categories carried by LanlaTraVoiceException; configuration checks raise
 * INVALID_CONFIGURATION.
 */
public enum class LanlaTraVoiceErrorCode {
    INVALID_CONFIGURATION,
    PERMISSION_DENIED,
    AUDIO_UNAVAILABLE,
    SESSION_EXPIRED,
    REALTIME_UNAVAILABLE,
    INVALID_RESPONSE,
    PROTOCOL_VIOLATION,
    STALE_FRAME,
    QUEUE_OVERLOADED,
    CANCELLED,
    UNSUPPORTED,
}
