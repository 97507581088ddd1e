/*
 * Holds the app's fixed, fully opaque ARGB colours as named constants that composables read
 * directly, such as the placeholder card's C.surface fill.
 */
package app.valtalin.ui

import androidx.compose.ui.graphics.Color

/** Paleta de cores do app. */
object C {
    val bg        = Color(0xFF17130E)
    val surface   = Color(0xFF1E1A15)
    val raised    = Color(0xFF29241E)
    val line      = Color(0xFF38322B)
    val ink       = Color(0xFFF3EEE7)
    val ink2      = Color(0xFFC9C1B6)
    val ink3      = Color(0xFF9A9187)
    val accent    = Color(0xFFF4A62A)
    val accentInk = Color(0xFF2A1B05)
    val err       = Color(0xFFE5675A)
    val warn      = Color(0xFFF0B54A)
}
