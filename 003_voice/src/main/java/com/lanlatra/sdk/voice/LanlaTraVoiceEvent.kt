/*
 * Events form a sealed set, so a when over them can be exhaustive: capability state changes,
 * transcript revisions per turn, raw server error codes and audio sequence numbers.
 */
package com.lanlatra.sdk.voice

import com.lanlatra.sdk.LanlaTraVoiceCapabilityState

public sealed interface LanlaTraVoiceEvent {
    public data class State(public val value: LanlaTraVoiceCapabilityState) : LanlaTraVoiceEvent
    public data class Transcript(
        public val `final`: Boolean,
        public val revision: Long,
        public val turnId: String,
        public val text: String,
        public val language: String,
    ) : LanlaTraVoiceEvent
    /**
     * The server's code stays a raw string, not a LanlaTraVoiceErrorCode.
     */
    public data class ServerError(public val code: String) : LanlaTraVoiceEvent
    public data class Audio(public val sequence: Long) : LanlaTraVoiceEvent
}
