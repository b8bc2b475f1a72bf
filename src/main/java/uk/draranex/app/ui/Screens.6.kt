package uk.draranex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Amber = Yl.Amber
private val Idle = Yl.Amber

/* ---- Connect ---- */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectScreen(vm: YlViewModel, hasMic: Boolean, askMic: () -> Unit) {
    val uri = LocalUriHandler.current
    var selectedId by remember { mutableStateOf(vm.store.lastNetworkId) }
    var mode by remember { mutableStateOf("dmr") }
    var modeMenu by remember { mutableStateOf(false) }

    // Modes offered = the modes the member actually has networks on.
    val modes = vm.networks.map { it.mode to it.modeLabel }.distinct()
    // A chosen mode with no networks falls back to the first listed mode; this is null only when
    // there are no networks at all.
    val curMode = mode.takeIf { m -> modes.any { it.first == m } } ?: modes.firstOrNull()?.first
    val modeNets = vm.networks.filter { it.mode == curMode }
    // The saved network id may belong to another mode, so fall back to the first network of the
    // current mode.
    val selected = modeNets.firstOrNull { it.id == selectedId } ?: modeNets.firstOrNull()
    // Keyed on the network id, so switching networks resets the target to that network's last
    // non-blank saved target, then to its default, then to empty.
    var target by remember(selected?.id) {
        val remembered = selected?.let { vm.store.lastTarget(it.id)?.takeIf { t -> t.isNotBlank() } }
        mutableStateOf(remembered ?: selected?.defaultTarget ?: "")
    }
    val prof = selected?.let { vm.audio[it.mode] }
    // Setup is needed only when this mode has an audio profile that is unchecked and has echo off.
    val needsSetup = prof != null && !prof.checked && !prof.echo
    Page("Connect") {
        vm.user?.let { u ->
            Text(u.callsign + if (u.name.isBlank()) "" else " \u00b7 " + u.name,
                style = MaterialTheme.typography.titleMedium)
            if (u.blocked)
                Text("Your account is blocked. Contact the DraraNex team.",
                    color = MaterialTheme.colorScheme.error)
            else if (!u.approved)
                Text("Your account is waiting for approval. You can set up your audio until then.",
                    color = Amber)
        }
        if (vm.networks.isEmpty())
            Text(if (vm.busy) "Loading networks…" else "No networks available.")
        // Mode picker — every mode you have a network on.
        if (modes.isNotEmpty()) {
            Box {
                OutlinedButton(onClick = { modeMenu = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(modes.firstOrNull { it.first == curMode }?.second.orEmpty())
                }
                DropdownMenu(expanded = modeMenu, onDismissRequest = { modeMenu = false }) {
                    modes.forEach { (m, l) ->
                        DropdownMenuItem(text = { Text(l) }, onClick = {
                            mode = m; modeMenu = false
                        })
                    }
                }
            }
        }
        // A single network with a reflector list: show its audio state, or else
        // a feature still missing on the website.
        val nets = modeNets
        // With exactly one network that has a reflector list, the network cards are hidden and a
        // status line is shown instead.
        val single = nets.size == 1 && nets.first().hosts
        if (single) {
            val n = nets.first()
            val a = vm.audio[n.mode]
            // The order matters: echo hides the setup hint, and the setup hint hides the
            // missing-feature hint.
            when {
                a?.echo == true ->
                    Text("Echo test is on for this mode (set on the website)",
                        color = Idle, fontSize = 13.sp)
                a?.checked == false ->
                    Text("Audio not set up on this phone yet", color = Amber, fontSize = 13.sp)
                n.missing != null ->
                    Text("Add ${n.missing} on the website", color = Amber, fontSize = 13.sp)
            }
        }
        if (!single) {
        nets.forEach { n ->
            val sel = selected?.id == n.id
            Card(onClick = { selectedId = n.id }, modifier = Modifier.fillMaxWidth(),
                colors = if (sel) CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer)
                else CardDefaults.cardColors()) { Text(n.modeLabel) }
        }
        }
        // Target: networks with a reflector list get a search; the others pick
        // from their own targets. Either way the target stays freely editable.
        if (selected != null && selected.hosts) {
            // Keyed on the network, so the search text clears when the network changes.
            var query by remember(selected.id) { mutableStateOf("") }
            // Runs again whenever the query or network changes, so every keystroke starts a new
            // search.
            LaunchedEffect(selected.id, query) { vm.searchHosts(selected, query) }
            OutlinedTextField(query, { query = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Search") }, singleLine = true)
            Column(modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp)
                .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                vm.hostResults.forEach { h ->
                    val sel = target.uppercase().startsWith(h.target.uppercase())
                    Card(onClick = {
                        target = h.target + if (selected.mode == "dstar") "C" else ""
                    }, modifier = Modifier.fillMaxWidth(),
                        colors = if (sel) CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer)
                        else CardDefaults.cardColors()) { Text(h.target) }
                }
                if (vm.hostResults.isEmpty())
                    Text("No reflectors found", color = Idle, fontSize = 13.sp)
            }
            // Only reflector targets are forced to upper case. Targets typed for other networks
            // keep their case.
            OutlinedTextField(target, { target = it.uppercase() },
                modifier = Modifier.fillMaxWidth(), label = { Text("Target") }, singleLine = true)
        } else if (selected != null) {
            TargetChips(selected.targets, target) { target = it }
            OutlinedTextField(target, { target = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Target") }, singleLine = true)
        }
        if (vm.status.isNotBlank())
            Text(vm.status, color = MaterialTheme.colorScheme.onSurfaceVariant)
        ErrorText(vm)
        if (!hasMic)
            OutlinedButton(onClick = askMic, modifier = Modifier.fillMaxWidth()) {
                Text("Allow microphone")
            }
        // needsSetup enables the button even without a target. A missing feature disables it
        // unless echo is on. Echo needs no target. Otherwise only reflector networks and DMR need
        // a non-blank target.
        val can = selected != null && vm.user?.blocked != true &&
            when {
                needsSetup -> true
                selected.missing != null && prof?.echo != true -> false
                prof?.echo == true -> true
                selected.hosts || selected.mode == "dmr" -> target.isNotBlank()
                else -> true
            }
        // The same call runs whether the label reads "Set up audio" or "Connect".
        Button(onClick = { selected?.let { vm.connect(it, target) } },
            modifier = Modifier.fillMaxWidth().height(52.dp), enabled = can) {
            Text(if (needsSetup) "Set up audio" else "Connect")
        }

        HorizontalDivider()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { vm.openAudioSetup() },
                modifier = Modifier.weight(1f)) { Text("Audio setup") }
            // Any exception from openUri, such as no app to open the link, is swallowed so the
            // screen keeps working.
            OutlinedButton(onClick = { runCatching { uri.openUri(vm.accountUrl) } },
                modifier = Modifier.weight(1f)) { Text("Account") }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { vm.refresh() },
                modifier = Modifier.weight(1f)) { Text("Refresh") }
            TextButton(onClick = { vm.signOut() },
                modifier = Modifier.weight(1f)) { Text("Sign out") }
        }
    }
}
