/*
 * Compose screens for the app: sign-in, per-mode audio setup, choosing a network and target to
 * connect to, and the on-air radio panel. Every screen reads its state straight from a YlViewModel
 * and sends user actions back through its methods, keeping only small UI state such as field text
 * and menu flags in remember. The radio and audio setup screens share the push-to-talk button,
 * level meter, on-air timer and gain slider, so the transmit behaviour is the same on both.
 * Colours and fonts come from Yl, with a few local aliases at the top.
 */
package uk.draranex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import uk.draranex.app.data.Target

/**
 * Transmit red is an alias of Yl.Talk, so the PTT button, the meter's top segments, the urgent
 * timer and the loud meter zone all change together with that one theme value.
 */
private val TxRed = Yl.Talk
// Green headline colour while someone is being received.
private val RxGreen = Color(0xFF2FC58B)
/**
 * Idle and Amber resolve to the same colour; they are kept as separate names for idle controls and
 * warning text, and being internal they are visible to the rest of the module.
 */
internal val Idle = Yl.Amber
internal val Amber = Yl.Amber

// ===================== SCREENS =====================

@Composable private fun ErrorText(vm: YlViewModel) {
    // Nothing is composed while vm.error is null, so the screens can call this unconditionally
    // without leaving an empty gap.
    vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp)) }
}
/**
 * imePadding comes before verticalScroll, so the scrollable area shrinks above the on-screen
 * keyboard and a focused field near the bottom can still be scrolled into view.
 */
@Composable private fun Page(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        content()
    }
}
@Composable private fun PttButton(vm: YlViewModel, enabled: Boolean, size: Dp = 200.dp) {
    Box(
        Modifier.size(size).clip(CircleShape)
            .background(if (vm.tx) TxRed else if (enabled) Idle else Color.Gray)
            .pointerInput(enabled) {
                // Push-to-talk is valid only on a live call. Gating the whole press
                // gesture here (disabled => no press handler attached) guarantees the
                // transmit path can only ever open when the call is connected.
                if (enabled) detectTapGestures(onPress = { pttPress(vm) })
            },
        contentAlignment = Alignment.Center
    ) {
        // Dark text on the amber idle colour; white on red and grey.
        val label = if (vm.tx) "RELEASE\nTO LISTEN" else "HOLD\nTO TALK"
        val labelColour = if (!vm.tx && enabled) Color(0xFF1A1206) else Color.White
        Text(label, color = labelColour, fontSize = 24.sp, fontWeight = FontWeight.Bold,
            fontFamily = Yl.Head, textAlign = TextAlign.Center)
    }
}

/** Keys while the finger is down, and unkeys on release or cancel. */
private suspend fun PressGestureScope.pttPress(vm: YlViewModel) {
    // Keying happens on the first touch, before any release is awaited, so transmit begins as soon
    // as the finger lands.
    vm.ptt(true)
    tryAwaitRelease()
    vm.ptt(false)
}

/** Segmented -60..0 dB meter with a plain-language label; no dBFS numbers are shown. */
@Composable
private fun LevelMeter(level: Level, active: Boolean) {
    // Maps -60..0 dB linearly onto 0..1 and clamps it; for example, rmsDb -30 gives (30/60) = 0.5,
    // while anything at or below -60 gives 0 and anything above 0 gives 1. An inactive meter is
    // always 0.
    val norm = if (!active) 0f else ((level.rmsDb + 60f) / 60f).coerceIn(0f, 1f)
    // Any zone other than "loud" or "good", including an unknown one, is drawn in amber.
    val barColor = when (level.zone) { "loud" -> TxRed; "good" -> RxGreen; else -> Amber }
    // Number of bar segments; the last four light up red.
    val segs = 20
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().height(20.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            // Truncates toward zero, so norm 0.5 lights 10 of 20 segments and only a full-scale
            // level of 1.0 lights all 20; segments 16 to 19 show red whatever the zone.
            val lit = (segs * norm).toInt()
            repeat(segs) { i ->
                val on = i < lit
                Box(modifier = Modifier.weight(1f).fillMaxHeight().clip(MaterialTheme.shapes.extraSmall).background(if (!on) Yl.AmberDim else if (i >= segs - 4) TxRed else barColor))
            }
        }
        // Clipping is reported as "Too loud" even when the zone says "good", because that check
        // comes first in the when.
        Text(
            text = if (!active) "Level meter: hold to talk" else when { level.clipped || level.zone == "loud" -> "Too loud"; level.zone == "good" -> "Good level"; else -> "Too quiet" },
            color = if (active) barColor else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}

/** On-air countdown in plain language: "On air 31 s · 169 s left". */
@Composable
private fun TxTimer(vm: YlViewModel) {
    if (!vm.tx) return
    // Clamped at zero so the display never goes negative once txSeconds passes tot; for example,
    // tot 200 and txSeconds 31.4 give 168.6, shown as 168 because toInt truncates.
    val left = (vm.tot - vm.txSeconds).coerceAtLeast(0f)
    // Under 15 seconds remaining the line turns transmit red as a warning.
    val urgent = left < 15f
    Text(text = String.format(Locale.UK, "On air %d s · %d s left", vm.txSeconds.toInt(), left.toInt()), color = if (urgent) TxRed else MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun GainSlider(vm: YlViewModel, label: String) {
    Column {
        // The + flag always prints a sign, so 3.5 shows as "+3.5 dB" and zero as "+0.0 dB".
        Text("$label: %+.1f dB".format(Locale.UK, vm.gainDb), fontSize = 14.sp)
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
    // An empty list composes nothing, so no empty scroll row is left on the screen.
    if (targets.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is selected only when its target equals the current one exactly; picking a chip
        // just reports its target and leaves the state to the caller.
        targets.forEach { t ->
            FilterChip(
                selected = t.target == selected,
                onClick = { onPick(t.target) },
                label = { Text("${t.name} (${t.target})") },
            )
        }
    }
}

@Composable
fun SignInScreen(vm: YlViewModel) {
    // Server and email start from the stored values, but password and app code always start empty.
    var server by remember { mutableStateOf(vm.store.serverUrl) }
    var email by remember { mutableStateOf(vm.store.email) }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    val uriHandler = LocalUriHandler.current
    Page("DraraNex") {
        Text("Sign in with your DraraNex account. Your app code is on your account page on the website.")
        OutlinedTextField(server, { server = it }, label = { Text("Server URL") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // The app code is upper-cased as it is typed, so the length check below counts the
        // upper-cased text.
        OutlinedTextField(code, { code = it.uppercase() }, label = { Text("App code") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        ErrorText(vm)
        // Enabled only when not busy, the email contains an '@', the password is non-empty and the
        // code has at least 8 characters; "a@b" with a 7-character code stays disabled.
        Button(onClick = { vm.signIn(server, email, password, code) },
            enabled = !vm.busy && email.contains('@') && password.isNotEmpty() && code.length >= 8,
            modifier = Modifier.fillMaxWidth()) {
            // The spinner sits next to the label while busy; at the same time busy disables the
            // button, so a second sign-in cannot start.
            if (vm.busy) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.padding(end = 8.dp))
            Text("Sign in")
        }
        // Opening the link fails when no app can handle it; that is ignored.
        TextButton(onClick = { runCatching { uriHandler.openUri(server.trimEnd('/') + "/account/signup") } }) {
            Text("No account yet? Create one")
        }
    }
}

@Composable
fun AudioSetupScreen(vm: YlViewModel, hasMic: Boolean, askMic: () -> Unit) {
    // vm.audio is looked up by the selected setup mode; c is null when no mode is selected or no
    // profile exists for it.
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

        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping a mode chip starts a check for that mode; the tick marks modes already
            // checked on this phone.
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

        // While a playback source is present this line replaces the normal status text.
        Text(
            if (vm.rxSource != null) "Playing you back…" else vm.status,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The meter is active only while transmitting; at other times it shows the hold-to-talk
        // hint and no lit segments.
        LevelMeter(vm.level, vm.tx)
        TxTimer(vm)

        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            PttButton(vm, enabled = vm.connected && hasMic, size = 170.dp)
        }

        GainSlider(vm, "$label mic gain")

        vm.overAdvice?.let {
            Text(it, fontWeight = FontWeight.SemiBold)
        }
        ErrorText(vm = vm)

        // Saving needs a live connection, at least one completed over and no transmission in
        // progress, so the level cannot be saved in the middle of a transmission.
        val good = vm.connected && vm.oversDone > 0 && !vm.tx
        Button(
            onClick = vm::audioGood,
            enabled = good,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) { Text("Sounds good, save for $label") }

        TextButton(vm::leaveAudioSetup) { Text("Done setting up") }
    }
}

/* ---- Connect ---- */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectScreen(vm: YlViewModel, hasMic: Boolean, askMic: () -> Unit) {
    val uri = LocalUriHandler.current
    // The network selection starts from the stored last network and the mode from "dmr"; both are
    // corrected below if they do not match the available networks.
    var selectedId by remember { mutableStateOf(vm.store.lastNetworkId) }
    var mode by remember { mutableStateOf("dmr") }
    var modeMenu by remember { mutableStateOf(false) }

    // Modes offered = the modes the member actually has networks on.
    val modes = vm.networks.map { it.mode to it.modeLabel }.distinct()
    // Falls back to the first available mode when the chosen one has no network; with no networks
    // at all curMode is null, modeNets is empty and selected is null.
    val curMode = mode.takeIf { m -> modes.any { it.first == m } } ?: modes.firstOrNull()?.first
    val modeNets = vm.networks.filter { it.mode == curMode }
    // A stored network id from another mode, or one that no longer exists, falls back to the first
    // network of the current mode.
    val selected = modeNets.firstOrNull { it.id == selectedId } ?: modeNets.firstOrNull()
    // Keyed on the selected network id, so switching networks re-initialises the target: a
    // non-blank stored target for that network wins, then the network's default target, then an
    // empty string.
    var target by remember(selected?.id) {
        val remembered = selected?.let { vm.store.lastTarget(it.id).takeIf { t -> t.isNotBlank() } }
        mutableStateOf(remembered ?: selected?.defaultTarget ?: "")
    }
    val prof = selected?.let { vm.audio[it.mode] }
    // Setup is needed only when a profile exists for the mode and is neither checked nor in
    // echo-test mode; a missing profile never counts as needing setup.
    val needsSetup = prof != null && !prof.checked && !prof.echo
    Page("Connect") {
        vm.user?.let { u ->
            Text(u.callsign + if (u.name.isBlank()) "" else " \u00b7 " + u.name,
                style = MaterialTheme.typography.titleMedium)
            // The blocked check comes first, so a blocked account that is also unapproved shows
            // only the blocked message.
            if (u.blocked)
                Text("Your account is blocked. Contact the DraraNex team.",
                    color = MaterialTheme.colorScheme.error)
            else if (!u.approved)
                Text("Your account is waiting for approval. You can set up your audio until then.",
                    color = Amber)
        }
        if (vm.networks.isEmpty())
            // An empty list reads as loading while busy, and as having no networks otherwise.
            Text(if (vm.busy) "Loading networks…" else "No networks available.")
        // Mode picker — every mode you have a network on.
        if (modes.isNotEmpty()) {
            Box {
                OutlinedButton(onClick = { modeMenu = true }, modifier = Modifier.fillMaxWidth()) {
                    // The button shows the label of the current mode, or nothing when no mode
                    // matches.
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
        // With exactly one network that has a reflector list, the network cards are hidden and a
        // status line is shown instead.
        val single = modeNets.size == 1 && modeNets.first().hosts
        // Only the first matching branch of the when is shown, so echo beats unset audio, and
        // unset audio beats a missing item; a null audio profile skips the first two branches.
        if (single) {
            val n = modeNets.first()
            val a = vm.audio[n.mode]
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
        // Each card sets selectedId, which changes selected and, through the keyed remember,
        // resets the target.
        modeNets.forEach { n ->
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
            // The search text is reset whenever the selected network changes.
            var query by remember(selected.id) { mutableStateOf("") }
            // Restarts on every change of network or query, cancelling the previous search
            // coroutine; an empty query also runs a search as soon as the network is shown.
            LaunchedEffect(selected.id, query) { vm.searchHosts(selected.mode, query) }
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
            // In the reflector branch the typed target is forced to upper case; the plain target
            // field below keeps the text as typed.
            OutlinedTextField(target, { target = it.uppercase() },
                modifier = Modifier.fillMaxWidth(), label = { Text("Target") }, singleLine = true)
        } else if (selected != null) {
            // Chips and the field share the same target state, so tapping a chip overwrites
            // whatever was typed.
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
        // The branch order decides the result: setup-needed always allows the button, even when
        // something is missing; a missing item blocks it unless echo is on; echo allows it with
        // any target; reflector and dmr networks need a non-blank target; everything else is
        // allowed. A null selected or a blocked user disables it before the when is reached.
        val can = selected != null && vm.user?.blocked != true &&
            when {
                needsSetup -> true
                selected.missing != null && prof?.echo != true -> false
                prof?.echo == true -> true
                selected.hosts || selected.mode == "dmr" -> target.isNotBlank()
                else -> true
            }
        // The same call is used whether the label reads "Set up audio" or "Connect".
        Button(onClick = { selected?.let { vm.connect(it, target) } },
            modifier = Modifier.fillMaxWidth().height(52.dp), enabled = can) {
            Text(if (needsSetup) "Set up audio" else "Connect")
        }

        HorizontalDivider()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { vm.openAudioSetup() },
                modifier = Modifier.weight(1f)) { Text("Audio setup") }
            // An account URL that no app can open is ignored by runCatching.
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

/** The radio panel: the transceiver body, PTT and tuning controls. */
@Composable
fun RadioScreen(vm: YlViewModel, hasMic: Boolean) {
    var newTarget by remember { mutableStateOf("") }
    var showGain by remember { mutableStateOf(false) }
    // net is null while there is no current network; the header, detail line and target chips then
    // show empty labels or are left out.
    val net = vm.current
    // The talkgroup name comes from the network's own target list, and is only found when the
    // tuned target matches an entry exactly.
    val tgName = net?.targets?.find { it.target == vm.target }?.name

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
                .background(Brush.verticalGradient(listOf(Yl.Metal1, Yl.Metal2)))
                .border(1.dp, Yl.MetalLine, RoundedCornerShape(22.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Plate bar: the wordmark and the connection status LED.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "DRARANEX",
                    color = Yl.Text,
                    fontFamily = Yl.Head,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    letterSpacing = 4.sp,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // The LED is green when connected and amber otherwise, matching the ON AIR / NO
                // SIGNAL text beside it.
                Box(
                    Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(if (vm.connected) Yl.Green else Yl.Amber),
                )
                Spacer(Modifier.size(6.dp))
                Text(
                    text = if (vm.connected) "ON AIR" else "NO SIGNAL",
                    color = Yl.Muted,
                    fontFamily = Yl.Head,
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
                    .background(Yl.LcdBg)
                    .border(2.dp, Color.Black, RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Header: mode + target left, the boxed TX span right.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        " ${(net?.modeLabel ?: "").uppercase()} ",
                        color = Yl.Amber,
                        fontFamily = Yl.Lcd,
                        fontSize = 20.sp,
                        modifier = Modifier.border(1.dp, Yl.Amber, RoundedCornerShape(4.dp)),
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = "TG ${vm.target}${if (tgName != null) " $tgName" else ""}",
                        color = Yl.Amber,
                        fontFamily = Yl.Lcd,
                        fontSize = 22.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    if (vm.tx) {
                        Text(
                            " TX ",
                            color = Color(0xFF1A1206),
                            fontFamily = Yl.Lcd,
                            fontSize = 22.sp,
                            modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(Yl.Amber),
                        )
                    }
                }
                // Headline: ON AIR on transmit, the talker's name while someone is audible.
                Text(
                    text = when {
                        // Transmit has the highest priority, then a heard talker, then the
                        // connected idle state; the elvis keeps the Text argument non-null.
                        vm.tx -> "ON AIR"
                        vm.rxSource != null -> vm.rxSource ?: ""
                        vm.connected -> "STANDING BY"
                        else -> "NO SIGNAL"
                    },
                    color = if (vm.rxSource != null && !vm.tx) RxGreen else Yl.Amber,
                    fontFamily = Yl.Lcd,
                    fontSize = 52.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Detail line: connection status and the network label.
                Text(
                    text = "${if (vm.connected) vm.status else "Connecting…"}" +
                        (if (vm.echo) " · echo test" else "") + " · ${net?.label ?: ""}",
                    color = Yl.Amber.copy(alpha = 0.85f),
                    fontFamily = Yl.Lcd,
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
            // Unlike the audio setup screen this uses the default 200 dp size, with the same
            // connected-and-microphone gating.
            PttButton(vm = vm, enabled = vm.connected && hasMic)
        }

        if (!hasMic) Text("Microphone permission is needed to transmit.", color = MaterialTheme.colorScheme.error)
        ErrorText(vm)

        TextButton(onClick = { showGain = !showGain }) {
            // The collapsed button still shows the current gain, formatted with the same signed
            // one-decimal style as the slider.
            Text(if (showGain) "Hide mic gain" else "Mic gain %+.1f dB".format(Locale.UK, vm.gainDb))
        }
        if (showGain) GainSlider(vm, "Mic gain (saved for this mode on this phone)")

        // Chip taps are ignored while disconnected rather than the chips being disabled, so they
        // still show the current selection.
        net?.let { RadioTargetChips(it.targets, vm.target) { t -> if (vm.connected) vm.tune(t) } }

        // Tune to any number (group/TG or dialled member ID).
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = newTarget, onValueChange = { newTarget = it },
                label = { Text("Talkgroup or ID") },
                singleLine = true, modifier = Modifier.weight(1f),
            )
            // Go is enabled for any non-blank text, but tuneToTyped keeps only digits, so input
            // with no digits tunes nothing; the field is not cleared after tuning.
            Button(onClick = { tuneToTyped(vm, newTarget) }, enabled = vm.connected && newTarget.isNotBlank()) { Text("Go") }
        }
        // Last heard, newest first.
        vm.heard.forEach { h ->
            Text("${h.time}  ${h.source}  TG ${h.target}", color = Yl.Muted, fontFamily = Yl.Lcd, fontSize = 16.sp)
        }
        Spacer(Modifier.height(4.dp))
        // Disconnect is always enabled, including while the connection is still being set up.
        OutlinedButton(onClick = { vm.disconnect() }, modifier = Modifier.fillMaxWidth()) { Text("Disconnect") }
    }
}

@Composable private fun RadioTargetChips(targets: List<Target>, current: String, onPick: (String) -> Unit) {
    // Unlike TargetChips there is no early return, so an empty list leaves an empty scroll row,
    // and chips show only the name.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        targets.forEach { t ->
            FilterChip(selected = t.target == current, onClick = { onPick(t.target) }, label = { Text(t.name) })
        }
    }
}

// Tunes to the digits typed into the field, if there are any.
private fun tuneToTyped(vm: YlViewModel, s: String) {
    // Every non-digit is removed, so "TG 91" becomes "91" and "abc" becomes empty, which skips the
    // tune call.
    val digits = s.filter { it.isDigit() }
    if (digits.isNotEmpty()) vm.tune(digits)
}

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

private fun tuneAndClearTarget(vm: YlViewModel, newTarget: androidx.compose.runtime.MutableState<String>) {
    vm.tune(readRadioTarget(newTarget))
    writeRadioTarget(newTarget, "")
}
