/*
 * Shows full-screen video playback for one play request, fetching the stream address from the API,
 * playing it locally with ExoPlayer and handing it to a Cast receiver when a session is available.
 * State keyed on req resets whenever a new request arrives, while cast state (onTv, tvName)
 * survives it. toTv and toPhone move playback between the two players and rebind the shared
 * PlayerView, reading and writing the composable's state through the lambdas passed to them.
 * Progress is saved through save(), which always reads whichever player is active, on end, on
 * skip, on dispose, every 15 seconds and through state.playerSave.
 */
package app.valtalin.ui

import android.app.Activity
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.valtalin.data.ApiError
import app.valtalin.data.epName
import com.google.android.gms.cast.framework.CastContext
import kotlinx.coroutines.delay

@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(state: AppState, req: PlayReq) {
    val ctx = LocalContext.current
    // These remember(req) values reset when a different request is shown, so errors, the started
    // flag and the next episode never carry over.
    var error by remember(req) { mutableStateOf<String?>(null) }
    var errorTitle by remember(req) { mutableStateOf<String?>(null) }
    // Captured once without a key, so save() stops writing as soon as state.gen moves away from
    // the value seen on first composition.
    val gen = remember { state.gen }
    var started by remember(req) { mutableStateOf(false) }
    var controlsVisible by remember(req) { mutableStateOf(true) }
    var next by remember(req) { mutableStateOf(req.next) }

    val isTv = LocalIsTv.current
    // On TV devices no cast context is created, so castPlayer stays null and every cast path below
    // is skipped.
    val castCtx = remember { if (isTv) null else castContext(ctx) }
    val castPlayer = remember(castCtx) { castCtx?.let { CastPlayer(it) } }
    var onTv by remember { mutableStateOf(false) }
    var tvName by remember { mutableStateOf<String?>(null) }
    var showCastPicker by remember { mutableStateOf(false) }
    var mediaUrl by remember(req) { mutableStateOf("") }
    var playerView by remember { mutableStateOf<PlayerView?>(null) }

    // A fresh ExoPlayer is built per request; the effects keyed on player release it and restart
    // the save loop when req changes.
    val player = remember(req) {
        ExoPlayer.Builder(ctx).build().apply {
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setPreferredAudioLanguage("pt")
                .build()
        }
    }

    // Keyed on Unit, so the system bars stay hidden across request changes and reappear only when
    // the screen leaves composition.
    DisposableEffect(Unit) {
        val act = ctx as? Activity
        val window = act?.window
        val controller =
            window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        controller?.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }

    // Both casting flags must hold; if castPlayer is null, the local player is used even when onTv
    // is set.
    fun active(): Player = if (onTv && castPlayer != null) castPlayer else player
    // Positions are sent in seconds, e.g. 90500 ms of 2700000 ms becomes 90.5 and 2700.0; an
    // unknown or zero duration skips the save.
    fun save() {
        if (state.gen != gen) return
        val p = active()
        val d = p.duration
        if (d > 0) state.saveProgress(req, p.currentPosition / 1000.0, d / 1000.0)
    }

    DisposableEffect(player) {
        val saver = { save() }
        state.playerSave = saver
        // The saver is cleared only if it is still this one, so a saver registered by a newer
        // screen is not removed.
        onDispose { if (state.playerSave === saver) state.playerSave = null }
    }

    DisposableEffect(player) {
        // One listener object serves both players, so ending or erroring on the TV is handled the
        // same as locally.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(ps: Int) {
                if (ps == Player.STATE_READY) started = true
                if (ps == Player.STATE_ENDED) {
                    save()
                    // Saves before moving on, so the finished episode's final position is stored
                    // before the next request replaces this one.
                    next?.let { state.playEpisode(req.title, it, autoplay = true) }
                }
            }
            override fun onPlayerError(e: PlaybackException) {
                error = e.message ?: "Erro"
            }
        }
        player.addListener(listener)
        castPlayer?.addListener(listener)
        // save() runs before release because it reads position and duration from the player.
        onDispose {
            save()
            player.removeListener(listener)
            castPlayer?.removeListener(listener)
            player.release()
        }
    }

    DisposableEffect(castPlayer) {
        if (castPlayer != null) {
            castPlayer.setSessionAvailabilityListener(object : SessionAvailabilityListener {
                override fun onCastSessionAvailable() {
                    // The listener is created once, so values are passed as lambdas that read the
                    // current state when the session appears, not stale copies.
                    toTv(castPlayer, state, player, req, castCtx, { mediaUrl }, { started },
                        { started = it }, { onTv = it }, { tvName = it }, playerView)
                }
                override fun onCastSessionUnavailable() {
                    // Only switches back if playback had actually moved to the TV.
                    if (onTv) toPhone(castPlayer, player, { onTv = it }, playerView)
                }
            })
        }
        onDispose {
            castPlayer?.setSessionAvailabilityListener(null)
            // Stops remote playback on leaving only when this screen was casting.
            if (onTv) castPlayer?.stop()
        }
    }

    LaunchedEffect(req) {
        try {
            val s = state.api.play(req.display, req.address)
            // An empty media_url falls back to local_url; the chosen address is kept in mediaUrl
            // for casting and the cast button.
            val url = s.media_url.ifEmpty { s.local_url }
            mediaUrl = url
            player.setMediaItem(MediaItem.fromUri(url))
            // req.start is in seconds; starts of 10 seconds or less play from the beginning, e.g.
            // 42.5 seeks to 42500 ms.
            if (req.start > 10) player.seekTo((req.start * 1000).toLong())
            player.prepare()
            // With a session already open, playback goes straight to the TV and the local player
            // is prepared but never set to play.
            if (castPlayer != null && castPlayer.isCastSessionAvailable) {
                toTv(castPlayer, state, player, req, castCtx, { mediaUrl }, { started },
                    { started = it }, { onTv = it }, { tvName = it }, playerView)
            } else {
                player.playWhenReady = true
            }
        } catch (e: ApiError) {
            // Errors that sessionLost handles show nothing here; a 429 gets a fixed message, other
            // errors their own message.
            if (!state.sessionLost(e)) {
                if (e.code == "kids_forbidden") errorTitle = "Fora do perfil infantil"
                error = if (e.status == 429)
                    "Muitas transmissões ao mesmo tempo no ValtaLin. Tente daqui a pouco."
                else e.message ?: "Erro"
            }
        }
    }

    LaunchedEffect(req) {
        // The lookup runs only when the request brought no next episode and has a non-blank label.
        if (next != null) return@LaunchedEffect
        val lbl = req.label
        if (lbl.isNullOrBlank()) return@LaunchedEffect
        // A failed lookup is swallowed and leaves next null, which just hides the skip button.
        runCatching {
            val seasons = state.seasons(req.title)
            next = state.nextEpisode(seasons, req.address)
        }
    }

    LaunchedEffect(player) {
        // Runs until the player key changes or the screen leaves, saving every 15 seconds only
        // while the active player is playing.
        while (true) {
            delay(15_000)
            if (active().isPlaying) save()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { c ->
                PlayerView(c).apply {
                    this.player = player
                    keepScreenOn = true
                    setShowSubtitleButton(true)
                    setShowNextButton(false)
                    setShowPreviousButton(false)
                    // Keeps controlsVisible in step with the PlayerView controller so the top bar
                    // appears and hides with it.
                    setControllerVisibilityListener(
                        PlayerView.ControllerVisibilityListener { vis ->
                            controlsVisible = vis == View.VISIBLE
                        },
                    )
                    requestFocus()
                    // Stored so cast handoffs can swap which player this view shows.
                    playerView = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        if (onTv) {
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Filled.CastConnected, null,
                    Modifier.size(56.dp), tint = C.accent,
                )
                Text(
                    req.display, Modifier.padding(top = 14.dp),
                    color = C.ink, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "Tocando em ${tvName ?: "sua TV"}",
                    Modifier.padding(top = 4.dp),
                    color = C.ink2, fontSize = 14.sp,
                )
            }
        }

        // The top bar waits for playback to start, so it never overlaps the FilmLeader shown while
        // loading.
        if (controlsVisible && started) {
            Row(
                Modifier.fillMaxWidth()
                    .background(
                        Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent)),
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { state.back() }) { Text("←", color = C.ink) }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(
                        req.title.cleanName, color = C.ink, fontSize = 17.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    val lbl = req.label
                    if (!lbl.isNullOrBlank())
                        Text(epName(req.label), color = C.ink2, fontSize = 13.sp)
                }
                // The cast button appears only when the current address passes castable, matching
                // the check in toTv.
                if (castPlayer != null && castable(mediaUrl)) {
                    IconButton(onClick = { showCastPicker = true }) {
                        Icon(
                            if (onTv) Icons.Filled.CastConnected else Icons.Filled.Cast,
                            "Assistir na TV",
                            tint = if (onTv) C.accent else C.ink,
                        )
                    }
                }
                // Saving first keeps the current position before the next episode's request
                // replaces this screen's state.
                next?.let { n ->
                    TextButton(onClick = {
                        save()
                        state.playEpisode(req.title, n, autoplay = true)
                    }) {
                        Icon(Icons.Filled.SkipNext, null, tint = C.ink)
                        Text(" Próximo: ${epName(n.label)}", color = C.ink)
                    }
                }
            }
        }

        // FilmLeader also stays up over a started player once an error is set.
        if (!started || error != null) {
            FilmLeader(
                title = "Preparando ${req.display}",
                error = error,
                errorTitle = errorTitle ?: "Não deu para assistir",
            )
        }

        if (showCastPicker) {
            // The picker gets the current device name while casting and null otherwise; closing it
            // just clears the flag.
            CastPicker(if (onTv) tvName ?: "sua TV" else null) { showCastPicker = false }
        }
    }
}

private fun toTv(
    castPlayer: CastPlayer?,
    state: AppState,
    player: Player,
    req: PlayReq,
    castCtx: CastContext?,
    mediaUrl: () -> String,
    started: () -> Boolean,
    setStarted: (Boolean) -> Unit,
    setOnTv: (Boolean) -> Unit,
    setTvName: (String?) -> Unit,
    playerView: View?,
) {
    // Without a cast player nothing happens; without a usable address a toast is shown and
    // playback stays local.
    val cp = castPlayer ?: return
    if (mediaUrl().isEmpty() || !castable(mediaUrl())) {
        state.setToast("A TV não alcança este endereço do ValtaLin.")
        return
    }
    // Continues from the local position once playback started, otherwise from the requested start,
    // e.g. start 120 becomes 120000 ms.
    val pos = if (started()) player.currentPosition else (req.start * 1000).toLong()
    cp.setMediaItem(castItem(req, mediaUrl()), pos)
    cp.playWhenReady = true
    cp.prepare()
    // The local player is only paused, keeping its item prepared for toPhone to resume.
    player.pause()
    setOnTv(true)
    // Marking started hides the FilmLeader even if the local player never reached READY.
    setStarted(true)
    // Any null along the session chain leaves the name null, and the UI then shows "sua TV".
    setTvName(castCtx?.sessionManager?.currentCastSession?.castDevice?.friendlyName)
    (playerView as? PlayerView)?.apply {
        this.player = cp
        // A timeout of 0 with touch-hiding off keeps the controller shown while the TV plays.
        setControllerShowTimeoutMs(0)
        setControllerHideOnTouch(false)
        showController()
    }
}

private fun toPhone(
    castPlayer: CastPlayer?,
    player: Player,
    setOnTv: (Boolean) -> Unit,
    playerView: View?,
) {
    val cp = castPlayer ?: return
    // Read before the view is rebound so the local player can resume where the TV stopped.
    val pos = cp.currentPosition
    setOnTv(false)
    (playerView as? PlayerView)?.apply {
        this.player = player
        // Restores the 5-second auto-hide and touch-hiding that toTv turned off.
        setControllerShowTimeoutMs(5000)
        setControllerHideOnTouch(true)
    }
    // A zero position leaves the local player where it was paused.
    if (pos > 0) player.seekTo(pos)
    player.playWhenReady = true
}
