/*
 * Disposer that tears down the CastPlayer when the cast effect leaves composition.
 */
package app.valtalin.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.cast.CastPlayer

internal class ReleaseCast(private val castPlayer: CastPlayer?, private val onTvState: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        // The availability listener is removed first, so later session changes no longer reach it.
        castPlayer?.setSessionAvailabilityListener(null)
        // Remote playback is stopped only when it is on the TV.
        if (onTvState.value) castPlayer?.stop()
        castPlayer?.release()
    }
}
