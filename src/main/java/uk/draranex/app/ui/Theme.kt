/*
 * Builds the app's dark Material 3 theme from the Yl palette and fonts. A fixed color scheme maps
 * palette entries to Material roles, and the typography starts from Material defaults with heading
 * and title styles switched to bold Rajdhani. YlTheme passes both to MaterialTheme, so composables
 * inside it read them through MaterialTheme.
 */
package uk.draranex.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Every call of YlTheme uses this one dark scheme, with no light variant. Primary and secondary
 * are both amber, with a near-black onPrimary for contrast on amber fills.
 */
private val YlColors = darkColorScheme(
    primary = Yl.Amber,
    onPrimary = Color(0xFF1A1206),
    primaryContainer = Yl.AmberDim,
    onPrimaryContainer = Yl.Amber,
    secondary = Yl.Amber,
    onSecondary = Color(0xFF1A1206),
    secondaryContainer = Yl.Metal1,
    onSecondaryContainer = Yl.Text,
    background = Yl.Page,
    onBackground = Yl.Text,
    surface = Yl.Page,
    onSurface = Yl.Text,
    surfaceVariant = Yl.Panel,
    onSurfaceVariant = Yl.Muted,
    error = Yl.Talk,
    onError = Color.White,
    outline = Yl.MetalLine,
)

/**
 * Display, headline and title styles and large labels use bold Rajdhani (Yl.Head);
 * the other styles keep the Material defaults.
 */
@Composable
fun YlTheme(content: @Composable () -> Unit) {
    val base = Typography()
    // Only weight and family change, so each style keeps its Material size, line height and
    // spacing.
    fun head(s: TextStyle) = s.copy(fontWeight = FontWeight.Bold, fontFamily = Yl.Head)
    val type = base.copy(
        displayLarge = head(base.displayLarge),
        displayMedium = head(base.displayMedium),
        displaySmall = head(base.displaySmall),
        headlineLarge = head(base.headlineLarge),
        headlineMedium = head(base.headlineMedium),
        headlineSmall = head(base.headlineSmall),
        titleLarge = head(base.titleLarge),
        titleMedium = head(base.titleMedium),
        titleSmall = head(base.titleSmall),
        // Button/tab labels — Rajdhani too.
        labelLarge = base.labelLarge.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Yl.Head),
    )
    MaterialTheme(colorScheme = YlColors, typography = type, content = content)
}
