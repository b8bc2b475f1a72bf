/*
 * Per-mode audio settings parsed from the networks reply, keyed by mode.
 */
package uk.draranex.app.data

data class ModeAudio(val mode: String, val label: String, val gainDb: Float, val checked: Boolean, val echo: Boolean)
