package com.lanlatra.sdk

import kotlinx.coroutines.flow.StateFlow

/** Where a voice conversation stands. */
public enum class LanlaTraVoiceCapabilityState {
    IDLE,
    CONNECTING,
    LISTENING,
    SPEAKING,
    FAILED,
}

/** The widget's voice layer: a conversation that can be started, muted, followed and stopped. */
public interface LanlaTraVoiceCapability {
    public val state: StateFlow<LanlaTraVoiceCapabilityState>

    public suspend fun start()

    public fun setMuted(muted: Boolean)

    public suspend fun stop()
}
