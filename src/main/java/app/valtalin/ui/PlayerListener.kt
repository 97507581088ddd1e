/*
 * Reacts to player events for one PlayReq. It marks playback as started, and saves progress
 * whenever playback stops or ends. At the end it moves on to the next episode or leaves the
 * screen, and it turns player errors into text state.
 */
package app.valtalin.ui

import androidx.compose.runtime.MutableState
import androidx.media3.cast.CastPlayer
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import app.valtalin.data.Episode
import app.valtalin.data.epName

internal class PlayerListener(private val startedState: MutableState<Boolean>, private val s: AppState, private val gen: Int, private val req: PlayReq, private val castPlayer: CastPlayer?, private val player: ExoPlayer, private val onTvState: MutableState<Boolean>, private val nextState: MutableState<Episode?>, private val errorState: MutableState<String?>) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Playing sets started but never clears it; any change to not playing, such as pause,
        // buffering or stop, triggers a save.
        if (isPlaying) startedState.value = true
        else save(s, gen, req, castPlayer, player, onTvState)
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            // Saving first stores the final position before playEpisode or back changes the
            // screen.
            save(s, gen, req, castPlayer, player, onTvState)
            // next is read only when playback ends, so a value set during playback is the one
            // used.
            val next = nextState.value
            if (next != null) {
                s.toast = "Próximo: ${epName(next.label)}"
                s.playEpisode(req.title, next, replace = true)
            } else s.back()
        }
    }

    override fun onPlayerError(e: PlaybackException) {
        // Only the error code name is shown, not the exception message.
        errorState.value = "O vídeo não abriu (${e.errorCodeName})."
    }
}
