/*
 * One network entry from the API, with its selectable targets and optional missing note.
 */
package uk.draranex.app.data

data class Network(
    val id: Int, val mode: String, val modeLabel: String, val label: String,
    val defaultTarget: String, val missing: String?, val targets: List<Target>,
    val hosts: Boolean = false,
)
