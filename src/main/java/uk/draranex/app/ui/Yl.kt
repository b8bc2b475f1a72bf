/*
 * Holds the app's fixed colors and two bundled font families as shared values. The theme's color
 * scheme and typography read them, and other UI code can use them directly. Every color is an
 * opaque ARGB value.
 */
package uk.draranex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import uk.draranex.app.R

/** Theme palette and fonts. */
object Yl {
    val Page = Color(0xFF0B0D11)
    val Amber = Color(0xFFFFB547)
    val AmberDim = Color(0xFF6B4A17)
    /**
     * LcdBg, Metal2, Green, OkText and Danger are not in the color scheme, so they are reached
     * only by direct reference.
     */
    val LcdBg = Color(0xFF140E05)
    val Metal1 = Color(0xFF2B313A)
    val Metal2 = Color(0xFF171A20)
    val MetalLine = Color(0xFF3A424E)
    val Text = Color(0xFFE6ECF7)
    val Muted = Color(0xFF8B9AB5)
    val Panel = Color(0xFF111A2E)
    val Green = Color(0xFF39E37A)
    val OkText = Color(0xFF7FF0BD)
    val Talk = Color(0xFFFF5A3C)
    val Danger = Color(0xFFB8341F)

    /** VT323 display font. */
    val Lcd = FontFamily(Font(R.font.vt323, FontWeight.Normal))
    /** Rajdhani, used for headings and large labels. */
    val Head = FontFamily(
        Font(R.font.rajdhani_semibold, FontWeight.SemiBold),
        Font(R.font.rajdhani_bold, FontWeight.Bold),
    )
}
