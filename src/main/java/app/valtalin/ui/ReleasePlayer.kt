/*
 * Disposer that ends a local player's life: it saves progress, detaches the listener from both
 * players and then releases the ExoPlayer.
 */
package app.valtalin.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.cast.CastPlayer
import androidx.media3.exoplayer.ExoPlayer

internal class ReleasePlayer(private val player: ExoPlayer, private val l: PlayerListener, private val castPlayer: CastPlayer?, private val s: AppState, private val gen: Int, private val req: PlayReq, private val onTvState: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        // The save runs first, while the player has not yet been released.
        save(s, gen, req, castPlayer, player, onTvState)
        player.removeListener(l)
        castPlayer?.removeListener(l)
        player.release()
    }
}
