/*
 * Bridges cast session availability to the toTv and toPhone helpers, passing along the shared
 * AppState, players, cast context and Compose state holders they update.
 */
package app.valtalin.ui

import androidx.compose.runtime.MutableState
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.google.android.gms.cast.framework.CastContext

internal class CastSessionListener(private val castPlayer: CastPlayer?, private val s: AppState, private val player: ExoPlayer, private val req: PlayReq, private val castCtx: CastContext, private val mediaUrlState: MutableState<String?>, private val startedState: MutableState<Boolean>, private val onTvState: MutableState<Boolean>, private val tvNameState: MutableState<String?>, private val viewState: MutableState<PlayerView?>) : SessionAvailabilityListener {
    override fun onCastSessionAvailable() {
        // This runs every time a session becomes available, without checking onTv first.
        toTv(castPlayer, s, player, req, castCtx, mediaUrlState, startedState, onTvState, tvNameState, viewState)
    }

    override fun onCastSessionUnavailable() {
        // Playback is handed back to the phone only if it was actually on the TV, so a session
        // that ends while playing locally changes nothing.
        if (onTvState.value) toPhone(castPlayer, player, onTvState, viewState)
    }
}
