package uk.draranex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import uk.draranex.app.data.Target

// Green headline colour while someone is being received.
private val RxGreen = Color(0xFF2FC58B)

/** The radio panel: the transceiver body, PTT and tuning controls. */
@Composable
fun RadioScreen(vm: YlViewModel, hasMic: Boolean) {
    // Plain remember keeps the typed text across recompositions but not across a configuration
    // change.
    var newTarget by remember { mutableStateOf("") }
    var showGain by remember { mutableStateOf(false) }
    val net = vm.current
    // This is null when there is no network or the target is not in its list, such as a dialled
    // member ID. The header then shows only "TG <number>".
    val tgName = net?.targets?.find { it.target == vm.target }?.name

    // imePadding sits before verticalScroll, so the scrollable area shrinks above the keyboard and
    // the tune field can be scrolled into view.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The transceiver body with rounded corners.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Brush.verticalGradient(listOf(Yl.metal1, Yl.metal2)))
                .border(1.dp, Yl.metalLine, RoundedCornerShape(22.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Plate bar: the wordmark and the connection status LED.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "DRARANEX",
                    color = Yl.text,
                    fontFamily = Yl.head,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    letterSpacing = 4.sp,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                Box(
                    Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(if (vm.connected) Yl.green else Yl.amber),
                )
                Spacer(Modifier.size(6.dp))
                Text(
                    text = if (vm.connected) "ON AIR" else "NO SIGNAL",
                    color = Yl.muted,
                    fontFamily = Yl.head,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 11.sp,
                    letterSpacing = 3.sp,
                )
            }

            // The LCD panel: mode, target and status in amber.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Yl.lcdBg)
                    .border(2.dp, Color.Black, RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Header: mode + target left, the boxed TX span right.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With no network the label is empty, and the bordered box still draws around
                    // two spaces.
                    Text(
                        " ${(net?.modeLabel ?: "").uppercase()} ",
                        color = Yl.amber,
                        fontFamily = Yl.lcd,
                        fontSize = 20.sp,
                        modifier = Modifier.border(1.dp, Yl.amber, RoundedCornerShape(4.dp)),
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = "TG ${vm.target}${if (tgName != null) " $tgName" else ""}",
                        color = Yl.amber,
                        fontFamily = Yl.lcd,
                        fontSize = 22.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The boxed TX badge appears only while transmitting, taking space from the
                    // weighted TG text.
                    if (vm.tx) {
                        Text(
                            " TX ",
                            color = Color(0xFF1A1206),
                            fontFamily = Yl.lcd,
                            fontSize = 22.sp,
                            modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(Yl.amber),
                        )
                    }
                }
                // Headline: ON AIR on transmit, the talker's name while someone is audible.
                Text(
                    text = when {
                        // Order matters here: our own transmit wins over an audible talker, and a
                        // talker wins over the idle states.
                        vm.tx -> "ON AIR"
                        // rxSource is a property of vm, so Kotlin cannot smart-cast it after the
                        // null check. The elvis operator keeps the type non-null and shows an
                        // empty headline if the value turns null between the two reads.
                        vm.rxSource != null -> vm.rxSource ?: ""
                        vm.connected -> "STANDING BY"
                        else -> "NO SIGNAL"
                    },
                    color = if (vm.rxSource != null && !vm.tx) RxGreen else Yl.amber,
                    fontFamily = Yl.lcd,
                    fontSize = 52.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Detail line: connection status and the network label.
                Text(
                    text = "${if (vm.connected) vm.status else "Connecting…"}" +
                        (if (vm.echo) " · echo test" else "") + " · ${net?.label ?: ""}",
                    color = Yl.amber.copy(alpha = 0.85f),
                    fontFamily = Yl.lcd,
                    fontSize = 20.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        LevelMeter(vm.level, vm.tx)
        TxTimer(vm)

        Box(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // PTT needs both a live connection and microphone permission. Either one missing
            // disables it.
            PttButton(vm = vm, enabled = vm.connected && hasMic)
        }

        if (!hasMic) Text("Microphone permission is needed to transmit.", color = MaterialTheme.colorScheme.error)
        ErrorText(vm)

        TextButton(onClick = { showGain = !showGain }) {
            // Locale.UK keeps the decimal point a dot on every device. %+ always prints the sign,
            // so 2.0 reads "Mic gain +2.0 dB" and -0.5 reads "-0.5 dB".
            Text(if (showGain) "Hide mic gain" else "Mic gain %+.1f dB".format(Locale.UK, vm.gainDb))
        }
        if (showGain) GainSlider(vm, "Mic gain (saved for this mode on this phone)")

        // Chips stay clickable while disconnected, but taps are dropped until the link is up.
        net?.let { TargetChips(it.targets, vm.target) { t -> if (vm.connected) vm.tune(t) } }

        // Tune to any number (group/TG or dialled member ID).
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = newTarget, onValueChange = { newTarget = it },
                label = { Text("Talkgroup or ID") },
                singleLine = true, modifier = Modifier.weight(1f),
            )
            // Go is enabled while connected and the field has any non-space text. The digit
            // filtering happens in tuneToTyped.
            Button(onClick = { tuneToTyped(vm, newTarget) }, enabled = vm.connected && newTarget.isNotBlank()) { Text("Go") }
        }
        Spacer(Modifier.height(4.dp))
        // Disconnect is always enabled, even while still connecting.
        OutlinedButton(onClick = { vm.disconnect() }, modifier = Modifier.fillMaxWidth()) { Text("Disconnect") }
    }
}

/**
 * A chip is selected only when its target equals current exactly, so a dialled ID outside the list
 * leaves every chip unselected.
 */
@Composable private fun TargetChips(targets: List<Target>, current: String, onPick: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        targets.forEach { t ->
            FilterChip(selected = t.target == current, onClick = { onPick(t.target) }, label = { Text(t.name) })
        }
    }
}

// Tunes to the digits typed into the field, if there are any.
private fun tuneToTyped(vm: YlViewModel, s: String) {
    // Keeps only the digits, so "TG 91" becomes "91". Input with no digits, such as "abc", tunes
    // nothing even though Go was enabled by isNotBlank.
    val digits = s.filter { it.isDigit() }
    if (digits.isNotEmpty()) vm.tune(digits)
}
