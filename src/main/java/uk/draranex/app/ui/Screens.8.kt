package uk.draranex.app.ui

// Small state helpers used by the radio screen: reading and writing its target
// and gain-visibility state, and tuning to the chosen target then clearing it.

private fun readRadioTarget(newTarget: androidx.compose.runtime.MutableState<String>): String =
    newTarget.value

private fun writeRadioTarget(newTarget: androidx.compose.runtime.MutableState<String>, value: String) {
    newTarget.value = value
}

private fun readShowGain(showGain: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showGain.value

private fun writeShowGain(showGain: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showGain.value = value
}

/**
 * Tunes to the entered target with no check for blank input, then resets the field.
 */
private fun tuneAndClearTarget(vm: YlViewModel, newTarget: androidx.compose.runtime.MutableState<String>) {
    // Read before clearing; swapping these steps would pass an empty string to tune.
    vm.tune(readRadioTarget(newTarget))
    writeRadioTarget(newTarget, "")
}
