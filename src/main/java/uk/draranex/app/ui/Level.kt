package uk.draranex.app.ui

/** Audio level readings in dB, with a zone label and a clip flag. */
data class Level(
    val rmsDb: Float = -90f,
    val peakDb: Float = -90f,
    val zone: String = "quiet",
    val clipped: Boolean = false,
)
