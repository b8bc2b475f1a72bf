package uk.draranex.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import uk.draranex.app.data.Target

@Composable
private fun GainSlider(vm: YlViewModel, label: String) {
    Column {
        // Locale.UK keeps a dot as the decimal separator, and the sign is always shown, e.g. "+3.5
        // dB".
        Text("$label: %+.1f dB".format(Locale.UK, vm.gainDb), fontSize = 14.sp)
        // Snapping truncates toward zero, so 3.7 previews as 3.5 and -3.7 as -3.5. Drags preview
        // each step, and the gain is committed once on release.
        Slider(
            value = vm.gainDb,
            // Snap the previewed gain to half-dB steps.
            onValueChange = { vm.previewGain((2 * it).toInt() / 2f) },
            onValueChangeFinished = { vm.commitGain() },
            valueRange = -12f..24f,
            enabled = vm.connected,
        )
    }
}

@Composable
private fun TargetChips(targets: List<Target>, selected: String, onPick: (String) -> Unit) {
    // An empty list draws no row at all.
    if (targets.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is highlighted when its target equals selected.
        targets.forEach { t ->
            FilterChip(
                selected = t.target == selected,
                onClick = { onPick(t.target) },
                label = { Text("${t.name} (${t.target})") },
            )
        }
    }
}
