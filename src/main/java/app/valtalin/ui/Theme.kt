/*
 * Wraps composable content in a Material 3 dark theme built from values on C, and declares a
 * composition local that flags TV use.
 */
package app.valtalin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reads false wherever nothing provides a value; as a static local, changing the provided value
 * recomposes the whole subtree under it.
 */
val LocalIsTv = staticCompositionLocalOf { false }

@Composable
fun ValtaLinTheme(content: @Composable () -> Unit) {
    // Any color role not set here keeps its darkColorScheme default.
    val scheme = darkColorScheme(
        primary = C.accent, onPrimary = C.accentInk,
        background = C.bg, onBackground = C.ink,
        surface = C.surface, onSurface = C.ink,
        surfaceVariant = C.raised, onSurfaceVariant = C.ink2,
        outline = C.line,
        error = C.err,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}
