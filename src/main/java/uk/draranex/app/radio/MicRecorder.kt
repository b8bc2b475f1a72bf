package uk.draranex.app.radio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * Captures microphone audio as 20 ms frames, and calls [onFrame] for each.
 *
 * Runs on a dedicated loop reading a reused buffer; no allocations per frame
 * beyond the copy we hand off.
 */
class MicRecorder(private val onFrame: (ByteArray) -> Unit) {

    @Volatile private var running = false
    private var thread: Thread? = null

    @SuppressLint("MissingPermission")
    fun start() {
        if (running) return
        running = true
        thread = Thread({
            val minBuf = AudioRecord.getMinBufferSize(
                AudioSpec.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                AudioSpec.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, AudioSpec.FRAME_BYTES * 10),
            )

            val buf = ByteArray(AudioSpec.FRAME_BYTES)
            try {
                record.startRecording()
                while (running) {
                    // read() may return fewer bytes than asked; accumulate a full frame.
                    var filled = 0
                    while (filled < buf.size && running) {
                        val n = record.read(buf, filled, buf.size - filled)
                        if (n <= 0) break
                        filled += n
                    }
                    if (filled == buf.size) onFrame(buf.copyOf())
                }
            } finally {
                runCatching { record.stop() }
                record.release()
            }
        }, "draranex-mic").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    fun stop() {
        running = false
        thread?.join(500)
        thread = null
    }
}
