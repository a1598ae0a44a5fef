/*
 * Holds the app's extra success color, plus a helper that returns a color with its alpha set to
 * fully opaque.
 */
package snr.keikopos.theme

import androidx.compose.ui.graphics.Color

/** Warna tambahan di luar skema Material. */
data class KeikoExtraColors(val success: Color)

object KeikoTheme {
    val extraColors = KeikoExtraColors(success = Color(0xFF1B7F3A))
}

/** Warna yang sama, dibuat tegas (tidak tembus pandang). */
fun isianTegas(warna: Color): Color = warna.copy(alpha = 1f)
