package uk.draranex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val TxRed = Yl.talk
private val RxGreen = Color(0xFF2FC58B)
/**
 * Idle and Amber name the same colour.
 */
internal val Idle = Yl.amber
internal val Amber = Yl.amber

// ===================== SCREENS =====================

@Composable private fun ErrorText(vm: YlViewModel) {
    // Renders nothing while vm.error is null.
    vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp)) }
}
@Composable private fun Page(title: String, content: @Composable () -> Unit) {
    // Modifier order matters: imePadding before verticalScroll shrinks the scrolling area above
    // the keyboard, and the padding after it scrolls with the content.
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
    // Keying pointerInput on enabled restarts the gesture block whenever it flips, so the press
    // handler is attached or dropped as the call state changes.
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
        // The label colour follows the same precedence as the background: transmitting wins over
        // enabled, so a disabled button still shows white on red while vm.tx is set.
        val labelColour = if (!vm.tx && enabled) Color(0xFF1A1206) else Color.White
        Text(label, color = labelColour, fontSize = 24.sp, fontWeight = FontWeight.Bold,
            fontFamily = Yl.head, textAlign = TextAlign.Center)
    }
}
