/*
 * Stand-in for androidx.media3.cast (media3-cast is not served here). The real CastPlayer drives a
 * Chromecast; this one is a Player (media3's SimpleBasePlayer does the plumbing) that keeps the
 * state a receiver would report: the item, play/pause, and a position that runs on the clock
 * while playing. The TV's media duration is not known here, so duration stays unset. It hears the
 * CastContext stand-in's session manager and tells its SessionAvailabilityListener when a session
 * opens or ends. Only the members the app calls.
 */
package androidx.media3.cast

import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.UnstableApi
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

interface SessionAvailabilityListener {
    fun onCastSessionAvailable()
    fun onCastSessionUnavailable()
}

@UnstableApi
class CastPlayer(private val castContext: CastContext) : SimpleBasePlayer(Looper.getMainLooper()) {
    private var availability: SessionAvailabilityListener? = null
    private var item: MediaItem? = null
    private var playWhenReady = false
    private var playbackState = Player.STATE_IDLE
    // Position at the last change, and when that was (elapsedRealtime).
    private var positionMs = 0L
    private var sinceMs = SystemClock.elapsedRealtime()

    private val sessions = object : SessionManagerListener {
        override fun onSessionStarted(session: CastSession) { availability?.onCastSessionAvailable() }
        override fun onSessionEnded(session: CastSession) {
            mark()
            playbackState = Player.STATE_IDLE
            invalidateState()
            availability?.onCastSessionUnavailable()
        }
    }

    init { castContext.sessionManager.addSessionManagerListener(sessions) }

    val isCastSessionAvailable: Boolean get() = castContext.sessionManager.currentCastSession != null

    fun setSessionAvailabilityListener(listener: SessionAvailabilityListener?) { availability = listener }

    private fun running() = playWhenReady && playbackState == Player.STATE_READY

    private fun now(): Long = positionMs + if (running()) SystemClock.elapsedRealtime() - sinceMs else 0

    /** Fixes the running position before a change of state. */
    private fun mark() {
        positionMs = now()
        sinceMs = SystemClock.elapsedRealtime()
    }

    override fun getState(): State {
        val b = State.Builder()
            .setAvailableCommands(
                Player.Commands.Builder().addAll(
                    Player.COMMAND_PLAY_PAUSE, Player.COMMAND_PREPARE, Player.COMMAND_STOP,
                    Player.COMMAND_SET_MEDIA_ITEM, Player.COMMAND_CHANGE_MEDIA_ITEMS,
                    Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_TIMELINE,
                    Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, Player.COMMAND_RELEASE,
                ).build(),
            )
            .setPlayWhenReady(playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        val current = item ?: return b.setPlaybackState(Player.STATE_IDLE).build()
        return b.setPlaylist(listOf(MediaItemData.Builder(current.mediaId.ifEmpty { "cast" }).setMediaItem(current).build()))
            .setPlaybackState(playbackState)
            .setContentPositionMs { now() }
            .build()
    }

    override fun handleSetMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long): ListenableFuture<*> {
        item = mediaItems.getOrNull(startIndex.coerceAtLeast(0))
        positionMs = startPositionMs.coerceAtLeast(0)
        sinceMs = SystemClock.elapsedRealtime()
        return Futures.immediateVoidFuture()
    }

    override fun handlePrepare(): ListenableFuture<*> {
        mark()
        if (item != null) playbackState = Player.STATE_READY
        return Futures.immediateVoidFuture()
    }

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        mark()
        this.playWhenReady = playWhenReady
        return Futures.immediateVoidFuture()
    }

    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        this.positionMs = positionMs.coerceAtLeast(0)
        sinceMs = SystemClock.elapsedRealtime()
        return Futures.immediateVoidFuture()
    }

    override fun handleStop(): ListenableFuture<*> {
        mark()
        playbackState = Player.STATE_IDLE
        return Futures.immediateVoidFuture()
    }

    override fun handleRelease(): ListenableFuture<*> {
        castContext.sessionManager.removeSessionManagerListener(sessions)
        availability = null
        return Futures.immediateVoidFuture()
    }
}
