/*
 * Disposer that clears AppState.playerSave only while it still holds this exact lambda, compared
 * by reference.
 */
package app.valtalin.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ClearPlayerSave(private val s: AppState, private val f: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        if (s.playerSave === f) s.playerSave = null
    }
}
