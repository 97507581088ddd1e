/*
 * Draws the cast button from the shared onTv state, showing the connected icon with the accent
 * tint while playback is on the TV.
 */
package app.valtalin.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// --- Cast na TV ------------------------------------------------------------

internal class CastIcon(private val onTvState: MutableState<Boolean>) {
    @Composable
    fun Content() {
        // Reading onTvState.value here makes Compose redraw the icon whenever that state
        // changes.
        Icon(
            if (onTvState.value) Icons.Filled.CastConnected else Icons.Filled.Cast,
            "Transmitir para a TV",
            tint = if (onTvState.value) C.accent else C.ink
        )
    }
}
