/*
 * Drives the microphone and speaker for one voice session. prepare switches the audio manager to
 * communication mode, takes transient exclusive focus, and builds a 16 kHz mono PCM16 recorder
 * with optional echo cancelling and an 8 kHz mono PCM16 streaming player. start runs both and
 * hands the background thread a loop that passes copies of recorded chunks to the capture callback
 * until the recording flag clears, while enqueuePlayback writes incoming PCM to the player. Calls
 * are expected in the order prepare, start, then stop; stop, or a repeated prepare, releases
 * everything and restores the saved audio mode.
 */
package com.lanlatra.sdk.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Process
import java.util.Arrays
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/** Android microphone and speaker route for voice sessions. */
internal class LanlaTraAndroidVoiceAudioRuntime(
    context: Context,
    private val permissionRequester: suspend () -> Boolean,
) : LanlaTraVoiceAudioRuntime {
    private val appContext = context.applicationContext
    /**
     * Construction fails at once with AUDIO_UNAVAILABLE if the platform returns no audio service.
     */
    private val audioManager =
        appContext.getSystemService(AudioManager::class.java)
            ?: throw LanlaTraVoiceException(
                LanlaTraVoiceErrorCode.AUDIO_UNAVAILABLE,
                "Android audio service is unavailable.",
            )
    /**
     * Guards every mutable field below. The recording flag is atomic and the muted flag volatile
     * because the capture thread reads them without taking this lock.
     */
    private val lock = Any()
    /**
     * One worker thread, so capture loops run one at a time; it is a daemon so it does not keep
     * the process alive.
     */
    private val captureExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "lanlatra-voice-capture").apply { isDaemon = true }
        }
    private val recording = AtomicBoolean(false)
    private var audioRecord: AudioRecord? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var audioTrack: AudioTrack? = null
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Audio mode in effect before prepare switched it; null means there is nothing to restore.
     */
    private var originalMode: Int? = null
    @Volatile private var muted = false

    override suspend fun requestRecordPermission(): Boolean = permissionRequester()

    override fun prepare() {
        synchronized(lock) {
            releaseAudioLocked()
            val minInputBytes =
                AudioRecord.getMinBufferSize(
                    INPUT_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
            val minOutputBytes =
                AudioTrack.getMinBufferSize(
                    OUTPUT_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
            // getMinBufferSize returns a negative error code when the rate and format pair is
            // unsupported, so the pair is checked before anything is changed.
            if (minInputBytes <= 0 || minOutputBytes <= 0) {
                throw LanlaTraVoiceException(
                    LanlaTraVoiceErrorCode.AUDIO_UNAVAILABLE,
                    "Android audio format is unavailable.",
                )
            }

            try {
                // The mode is saved before it is switched so releaseAudioLocked can put it back,
                // including on the failure paths below.
                originalMode = audioManager.mode
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                requestAudioFocusLocked()
                // The buffer holds at least two capture reads: max(min, 8192), so a minimum of
                // 1280 bytes still gives 8192.
                audioRecord =
                    AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(INPUT_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .build(),
                        )
                        .setBufferSizeInBytes(
                            max(minInputBytes, INPUT_BUFFER_BYTES * 2),
                        )
                        .build()
                // error throws IllegalStateException, which the generic catch below maps to
                // AUDIO_UNAVAILABLE after releasing.
                if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                    error("AudioRecord is not initialized")
                }
                // create returns null when the device has no echo canceller, and the session then
                // goes on without one.
                echoCanceler = audioRecord?.let { AcousticEchoCanceler.create(it.audioSessionId) }
                echoCanceler?.enabled = true

                // The buffer is at least 16384 bytes, the largest chunk enqueuePlayback accepts,
                // about one second of 8 kHz mono 16-bit audio.
                audioTrack =
                    AudioTrack.Builder()
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        )
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(OUTPUT_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build(),
                        )
                        .setBufferSizeInBytes(max(minOutputBytes, OUTPUT_BUFFER_BYTES))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build()
                if (audioTrack?.state != AudioTrack.STATE_INITIALIZED) {
                    error("AudioTrack is not initialized")
                }
            } catch (failure: LanlaTraVoiceException) {
                releaseAudioLocked()
                throw failure
            } catch (_: SecurityException) {
                releaseAudioLocked()
                throw LanlaTraVoiceException(
                    LanlaTraVoiceErrorCode.PERMISSION_DENIED,
                    "Microphone permission was not granted.",
                )
            } catch (_: Exception) {
                releaseAudioLocked()
                throw LanlaTraVoiceException(
                    LanlaTraVoiceErrorCode.AUDIO_UNAVAILABLE,
                    "The Android audio route is unavailable.",
                )
            }
        }
    }

    override fun start(capture: (ByteArray) -> Unit) {
        synchronized(lock) {
            val record =
                audioRecord ?: throw LanlaTraVoiceException(
                    LanlaTraVoiceErrorCode.AUDIO_UNAVAILABLE,
                    "The Android recorder is not prepared.",
                )
            val track =
                audioTrack ?: throw LanlaTraVoiceException(
                    LanlaTraVoiceErrorCode.AUDIO_UNAVAILABLE,
                    "The Android player is not prepared.",
                )
            // A second start while recording returns without a new loop, and its capture callback
            // is never used.
            if (!recording.compareAndSet(false, true)) return
            try {
                record.startRecording()
                track.play()
            } catch (_: Exception) {
                // The flag is cleared so a later start can try again; the recorder and player stay
                // prepared.
                recording.set(false)
                throw LanlaTraVoiceException(
                    LanlaTraVoiceErrorCode.AUDIO_UNAVAILABLE,
                    "The Android audio engine could not start.",
                )
            }
            captureExecutor.execute {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                val buffer = ByteArray(INPUT_BUFFER_BYTES)
                // The capture thread reads this flag and the muted flag without the lock; clearing
                // the flag ends the loop after the current read.
                while (recording.get()) {
                    val count = try {
                        // A blocking read waits for data; an exception is treated like an error
                        // return.
                        record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                    } catch (_: Exception) {
                        -1
                    }
                    // A zero or negative count ends the loop for good.
                    if (count <= 0) break
                    // While muted, audio is still read and thrown away, so the recorder keeps
                    // draining.
                    if (!muted) {
                        // Drops a trailing odd byte so each chunk holds whole 16-bit samples, e.g.
                        // 4095 bytes gives 4094.
                        val usable = if (count % 2 == 0) count else count - 1
                        if (usable > 0) {
                            // A copy is passed because the buffer is reused by the next read.
                            capture(Arrays.copyOf(buffer, usable))
                        }
                    }
                }
            }
        }
    }

    override fun enqueuePlayback(pcm16: ByteArray) {
        // Checked before taking the lock: a chunk must be non-empty, at most 16384 bytes and of
        // even length, so 3 bytes or 16386 bytes are rejected.
        if (pcm16.isEmpty() || pcm16.size > OUTPUT_BUFFER_BYTES || pcm16.size % 2 != 0) {
            throw LanlaTraVoiceException(
                LanlaTraVoiceErrorCode.PROTOCOL_VIOLATION,
                "Voice playback PCM is invalid.",
            )
        }
        synchronized(lock) {
            val track =
                audioTrack ?: throw LanlaTraVoiceException(
                    LanlaTraVoiceErrorCode.AUDIO_UNAVAILABLE,
                    "The Android player is not prepared.",
                )
            // When the player is prepared but not started, the chunk is dropped without error.
            if (!recording.get()) return
            // The blocking write holds the lock until the data is queued, so clearPlayback,
            // setMuted and stop wait for it.
            val result = track.write(pcm16, 0, pcm16.size, AudioTrack.WRITE_BLOCKING)
            if (result < 0) {
                throw LanlaTraVoiceException(
                    LanlaTraVoiceErrorCode.AUDIO_UNAVAILABLE,
                    "The Android player rejected audio.",
                )
            }
        }
    }

    /**
     * Pause then flush throws away audio still queued in the player; playback resumes only if the
     * session is running.
     */
    override fun clearPlayback() {
        synchronized(lock) {
            audioTrack?.pause()
            audioTrack?.flush()
            if (recording.get()) {
                audioTrack?.play()
            }
        }
    }

    override fun setMuted(muted: Boolean) {
        // Written under the lock like the other fields; the volatile field lets the capture thread
        // see the change.
        synchronized(lock) { this.muted = muted }
    }

    override fun stop() {
        synchronized(lock) { releaseAudioLocked() }
    }

    /**
     * The empty listener means focus changes after the grant are ignored.
     */
    private fun requestAudioFocusLocked() {
        val request =
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setOnAudioFocusChangeListener {}
                .build()
        if (audioManager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            throw LanlaTraVoiceException(
                LanlaTraVoiceErrorCode.AUDIO_UNAVAILABLE,
                "Android audio focus was denied.",
            )
        }
        // Stored only once granted, so release abandons only a request that was actually granted.
        focusRequest = request
    }

    /**
     * Each step is skipped when its field is null, so calling it with nothing prepared changes
     * nothing; stop, pause and flush sit in runCatching so a failing call still lets release run.
     */
    private fun releaseAudioLocked() {
        // Cleared first so the capture loop stops asking for more data.
        recording.set(false)
        audioRecord?.let {
            runCatching { it.stop() }
            it.release()
        }
        audioRecord = null
        echoCanceler?.release()
        echoCanceler = null
        audioTrack?.let {
            runCatching { it.pause() }
            runCatching { it.flush() }
            it.release()
        }
        audioTrack = null
        focusRequest?.let(audioManager::abandonAudioFocusRequest)
        focusRequest = null
        originalMode?.let { audioManager.mode = it }
        originalMode = null
    }

    /**
     * Rates are in Hz and sizes in bytes; a 4096-byte read at 16 kHz mono 16-bit is 2048 samples,
     * or 128 ms.
     */
    private companion object {
        const val INPUT_RATE = 16_000
        const val OUTPUT_RATE = 8_000
        const val INPUT_BUFFER_BYTES = 4_096
        const val OUTPUT_BUFFER_BYTES = 16_384
    }
}
