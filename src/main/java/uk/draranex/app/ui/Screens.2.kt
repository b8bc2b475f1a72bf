package uk.draranex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// This part of the screens file holds two small composables: a level meter made of
// twenty bars with a caption, and a transmit timer line. It relies on the app's
// colour holder, level model and view model declared elsewhere in the package.

private val TxRed = Yl.talk
private val RxGreen = Color(0xFF2FC58B)
internal val Amber = Yl.amber

/** Segmented -60..0 dB meter with a plain-language label; no dBFS numbers are shown. */
@Composable
private fun LevelMeter(level: Level, active: Boolean) {
    // Maps -60..0 dB onto 0..1, so -30 dB gives 0.5. Values outside that range clamp, and an
    // inactive meter always reads 0.
    val norm = if (!active) 0f else ((level.rmsDb + 60f) / 60f).coerceIn(0f, 1f)
    // Any zone other than "loud" or "good" falls back to amber.
    val barColor = when (level.zone) { "loud" -> TxRed; "good" -> RxGreen; else -> Amber }
    // Number of bar segments; the last four light up red.
    val segs = 20
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().height(20.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            // Truncates, so 0.5 lights 10 bars and all 20 light only at 0 dB.
            val lit = (segs * norm).toInt()
            repeat(segs) { i ->
                val on = i < lit
                Box(modifier = Modifier.weight(1f).fillMaxHeight().clip(MaterialTheme.shapes.extraSmall).background(if (!on) Yl.amberDim else if (i >= segs - 4) TxRed else barColor))
            }
        }
        // Clipping reports "Too loud" even when the zone says otherwise.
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
    // Clamped so the count never goes negative once txSeconds passes tot; e.g. tot 200 and 31 s on
    // air give 169 s.
    val left = (vm.tot - vm.txSeconds).coerceAtLeast(0f)
    // Under 15 s left, the line turns red.
    val urgent = left < 15f
    Text(text = String.format(Locale.UK, "On air %d s · %d s left", vm.txSeconds.toInt(), left.toInt()), color = if (urgent) TxRed else MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
}
