package uk.draranex.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun AudioSetupScreen(vm: YlViewModel, hasMic: Boolean, askMic: () -> Unit) {
    // Null when no profile exists for the selected mode; if no mode is selected, the label ends up
    // empty.
    val c = vm.audio[vm.setupMode]
    // Falls back to the raw mode name when no audio profile exists for it yet
    val label = c?.label ?: vm.setupMode?.uppercase(Locale.ROOT).orEmpty()
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        Arrangement.spacedBy(12.dp),
    ) {
        Text("Audio setup", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text(
            "Each mode is set up once on this phone before you go on air. Hold the button, say a few words at your " +
                "normal level, then listen back. Adjust the mic gain until the meter stays green.",
        )

        // Scrolls sideways so a long list of modes stays on one row instead of being clipped.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping a chip starts a check for that mode; modes already checked show a tick.
            vm.liveModes.forEach { m ->
                FilterChip(
                    selected = m.mode == vm.setupMode,
                    onClick = { vm.startCheck(m.mode) },
                    label = { Text(if (m.checked) "${m.label} ✓" else m.label) },
                )
            }
        }

        if (!hasMic) {
            OutlinedButton(askMic, Modifier.fillMaxWidth()) { Text("Enable microphone") }
        }

        // While a playback source is set, this message replaces the status text.
        Text(
            if (vm.rxSource != null) "Playing you back…" else vm.status,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        LevelMeter(vm.level, vm.tx)
        TxTimer(vm)

        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Push-to-talk stays disabled until connected and the microphone is granted.
            PttButton(vm, enabled = vm.connected && hasMic, size = 170.dp)
        }

        GainSlider(vm, "$label mic gain")

        // Shown only while advice is present.
        vm.overAdvice?.let {
            Text(it, fontWeight = FontWeight.SemiBold)
        }
        ErrorText(vm = vm)

        // Saving needs a live connection, at least one completed over, and no transmission in
        // progress, so a profile is never saved mid-over or without a test.
        val good = vm.connected && vm.oversDone > 0 && !vm.tx
        Button(
            onClick = vm::audioGood,
            enabled = good,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) { Text("Sounds good, save for $label") }

        TextButton(vm::leaveAudioSetup) { Text("Done setting up") }
    }
}
