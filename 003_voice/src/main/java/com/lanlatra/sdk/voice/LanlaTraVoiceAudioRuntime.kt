package com.lanlatra.sdk.voice

/** Microphone capture and speaker playback for a voice conversation. */
internal interface LanlaTraVoiceAudioRuntime {
    suspend fun requestRecordPermission(): Boolean

    fun prepare()

    /** Starts capture; [capture] gets each chunk of 16 kHz 16-bit PCM on the capture thread. */
    fun start(capture: (ByteArray) -> Unit)

    /** Queues 8 kHz 16-bit PCM for playback. */
    fun enqueuePlayback(pcm16: ByteArray)

    fun clearPlayback()

    fun setMuted(muted: Boolean)

    fun stop()
}
