package uk.draranex.app.ui

/** One heard entry: time, source and target. */
data class Heard(val time: String, val source: String, val target: String)
