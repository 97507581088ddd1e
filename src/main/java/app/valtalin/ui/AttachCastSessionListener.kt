/*
 * Installs a listener that moves playback to the TV when a cast session appears and back to the
 * phone when it ends, and returns a disposer that detaches it.
 */
package app.valtalin.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.cast.CastPlayer
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.google.android.gms.cast.framework.CastContext

internal fun DisposableEffectScope.attachCastSessionListener(castPlayer: CastPlayer?, s: AppState, player: ExoPlayer, req: PlayReq, castCtx: CastContext, mediaUrl: MutableState<String?>, started: MutableState<Boolean>, onTv: MutableState<Boolean>, tvName: MutableState<String?>, view: MutableState<PlayerView?>): DisposableEffectResult {
    // With a null CastPlayer nothing is installed, but ReleaseCast is still returned, and every
    // one of its calls skips a null player.
    castPlayer?.setSessionAvailabilityListener(CastSessionListener(castPlayer, s, player, req, castCtx, mediaUrl, started, onTv, tvName, view))
    return ReleaseCast(castPlayer, onTv)
}
