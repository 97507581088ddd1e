/*
 * Publishes a save callback on the shared AppState for as long as the effect lives, and returns a
 * disposer that removes it only if no later registration has replaced it.
 */
package app.valtalin.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.cast.CastPlayer
import androidx.media3.exoplayer.ExoPlayer

internal fun DisposableEffectScope.registerPlayerSave(s: AppState, gen: Int, req: PlayReq, castPlayer: CastPlayer?, player: ExoPlayer, onTv: MutableState<Boolean>): DisposableEffectResult {
    // The same instance is handed to dispose, which clears it only while it is still registered
    val f = { save(s, gen, req, castPlayer, player, onTv) }
    // This overwrites any earlier callback, so the most recent registration wins.
    s.playerSave = f
    return ClearPlayerSave(s, f)
}
