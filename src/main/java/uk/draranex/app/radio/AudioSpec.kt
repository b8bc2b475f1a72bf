package uk.draranex.app.radio

/** Shared 8 kHz / 16-bit mono PCM audio parameters. */
object AudioSpec {
    const val SAMPLE_RATE = 8000
    /** Bytes per 20 ms audio frame. */
    const val FRAME_BYTES = 320
    /** Frames to buffer before playback starts, smoothing network jitter. */
    const val JITTER_FRAMES = 3
}
