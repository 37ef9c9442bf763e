/*
 * Pairs an exception message with a LanlaTraVoiceErrorCode that callers branch on.
 */
package com.lanlatra.sdk.voice

public class LanlaTraVoiceException(
    public val code: LanlaTraVoiceErrorCode,
    message: String,
) : Exception(message)
