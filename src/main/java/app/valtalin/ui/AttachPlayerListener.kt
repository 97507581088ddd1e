/*
 * Attaches one PlayerListener to both the local ExoPlayer and the optional CastPlayer, so events
 * from either player drive the same save, next-episode and error handling.
 */
package app.valtalin.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.cast.CastPlayer
import androidx.media3.exoplayer.ExoPlayer

import app.valtalin.data.Episode

internal fun DisposableEffectScope.attachPlayerListener(player: ExoPlayer, castPlayer: CastPlayer?, started: MutableState<Boolean>, s: AppState, gen: Int, req: PlayReq, onTv: MutableState<Boolean>, next: MutableState<Episode?>, error: MutableState<String?>): DisposableEffectResult {
    val l = PlayerListener(started, s, gen, req, castPlayer, player, onTv, next, error)
    player.addListener(l)
    castPlayer?.addListener(l)
    // The disposer saves progress, detaches this same listener instance from both players and then
    // releases the local player.
    return ReleasePlayer(player, l, castPlayer, s, gen, req, onTv)
}
