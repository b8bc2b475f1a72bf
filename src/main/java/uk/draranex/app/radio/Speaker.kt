package uk.draranex.app.radio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Plays incoming downlink audio continuously.
 *
 * Frames arrive as 20 ms PCM chunks on the WebSocket thread. A bounded queue with a
 * small jitter buffer primes playback, then refills; and on underrun, drops
 * back to priming instead of audibly "tick"ing one missed frame at a time.
 */
class Speaker {

    private val queue = LinkedBlockingQueue<ByteArray>(200) // drop frames beyond ~4 s
    @Volatile private var running = true
    @Volatile private var primed = false

    private val track: AudioTrack = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build())
        .setAudioFormat(AudioFormat.Builder()
            .setSampleRate(AudioSpec.SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build())
        .setBufferSizeInBytes(AudioSpec.FRAME_BYTES * 16)
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()

    private val thread = Thread({
        track.play()
        while (running) {
            if (!primed) {
                // Hold off until the jitter buffer fills a little, then start.
                if (queue.size < AudioSpec.JITTER_FRAMES) {
                    Thread.sleep(10)
                    continue
                }
                primed = true
            }
            val frame = queue.poll(200, TimeUnit.MILLISECONDS)
            if (frame == null) {
                // Underrun (or idle): re-prime for a fraction of a second of buffer
                // rather than playing a single missing frame as a tick.
                primed = false
                continue
            }
            track.write(frame, 0, frame.size)
        }
        track.stop()
        track.release()
    }, "draranex-speaker").also { it.start() }

    /** Queue a 20 ms PCM frame for playback (called from the WebSocket thread). */
    fun write(frame: ByteArray) {
        // Drop the oldest if we've fallen far behind rather than growing latency.
        if (!queue.offer(frame)) {
            queue.poll()
            queue.offer(frame)
        }
    }

    /** Discard any pending audio (e.g. when we start transmitting). */
    fun flush() = queue.clear()

    fun release() {
        running = false
        thread.join(500)
    }
}
