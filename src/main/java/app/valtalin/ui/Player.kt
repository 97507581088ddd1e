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
import androidx.compose.runtime.MutableState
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
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import app.valtalin.data.ApiError
import app.valtalin.data.epName
import com.google.android.gms.cast.framework.CastContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(state: AppState, req: PlayReq) {
    val ctx = LocalContext.current
    // These remember(req) values reset when a different request is shown, so errors, the started
    // flag and the next episode never carry over.
    val errorState = remember(req) { mutableStateOf<String?>(null) }
    var error by errorState
    var errorTitle by remember(req) { mutableStateOf<String?>(null) }
    // Captured once without a key, so save() stops writing as soon as state.gen moves away from
    // the value seen on first composition.
    val gen = remember { state.gen }
    val startedState = remember(req) { mutableStateOf(false) }
    var started by startedState
    var controlsVisible by remember(req) { mutableStateOf(true) }
    val nextState = remember(req) { mutableStateOf(req.next) }
    var next by nextState

    val isTv = LocalIsTv.current
    // On TV devices no cast context is created, so castPlayer stays null and every cast path below
    // is skipped.
    val castCtx = remember { if (isTv) null else castContext(ctx) }
    val castPlayer = remember(castCtx) { castCtx?.let { CastPlayer(it) } }
    val onTvState = remember { mutableStateOf(false) }
    var onTv by onTvState
    val tvNameState = remember { mutableStateOf<String?>(null) }
    var showCastPicker by remember { mutableStateOf(false) }
    val mediaUrlState = remember(req) { mutableStateOf<String?>("") }
    var mediaUrl by mediaUrlState
    val playerViewState = remember { mutableStateOf<PlayerView?>(null) }
    var playerView by playerViewState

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
        RestoreSystemBars(controller)
    }

    // Both casting flags must hold; if castPlayer is null, the local player is used even when onTv
    // is set.
    fun active(): Player = if (onTv && castPlayer != null) castPlayer else player
    fun save() = save(state, gen, req, castPlayer, player, onTvState)

    DisposableEffect(player) { registerPlayerSave(state, gen, req, castPlayer, player, onTvState) }

    // One listener serves both players, so ending or erroring on the TV is handled the same as
    // locally; on dispose it saves, detaches and releases the local player.
    DisposableEffect(player) {
        attachPlayerListener(player, castPlayer, startedState, state, gen, req, onTvState, nextState, errorState)
    }

    DisposableEffect(castPlayer) {
        // The listener reads the current state when the session appears, not stale copies.
        castCtx?.let {
            attachCastSessionListener(castPlayer, state, player, req, it, mediaUrlState, startedState, onTvState, tvNameState, playerViewState)
        } ?: onDispose {}
    }

    // The player is touched on the main thread only, whichever thread the reply came back on.
    LaunchedEffect(req) { withContext(Dispatchers.Main.immediate) {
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
                toTv(castPlayer, state, player, req, castCtx, mediaUrlState, startedState, onTvState, tvNameState, playerViewState)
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
    } }

    LaunchedEffect(req) {
        // The lookup runs only when the request brought no next episode and has a non-blank label.
        if (next != null) return@LaunchedEffect
        if (req.label.isNullOrBlank()) return@LaunchedEffect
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
            // A new request brings a new player: the view follows it (or the TV while casting).
            update = { it.player = active() },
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
                    "Tocando em ${tvNameState.value ?: "sua TV"}",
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
                    if (!req.label.isNullOrBlank())
                        Text(epName(req.label), color = C.ink2, fontSize = 13.sp)
                }
                // The cast button appears only when the current address passes castable, matching
                // the check in toTv.
                if (castPlayer != null && castable(mediaUrl.orEmpty())) {
                    IconButton(onClick = { showCastPicker = true }) { CastIcon(onTvState).Content() }
                }
                // Saving first keeps the current position before the next episode's request
                // replaces this screen's state.
                next?.let { n ->
                    TextButton(onClick = {
                        save()
                        state.playEpisode(req.title, n, replace = true)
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
                subtitle = "Preparando ${req.display}",
                error = error,
                errorMessage = errorTitle ?: "Não deu para assistir",
            )
        }

        if (showCastPicker) {
            // The picker gets the current device name while casting and null otherwise; closing it
            // just clears the flag.
            CastPicker(if (onTv) tvNameState.value ?: "sua TV" else null) { showCastPicker = false }
        }
    }
}

/** Progresso em segundos do player ativo (o da TV enquanto transmite); só salva na mesma geração. */
internal fun save(s: AppState, gen: Int, req: PlayReq, castPlayer: CastPlayer?, player: ExoPlayer, onTv: MutableState<Boolean>) {
    if (s.gen != gen) return
    // Both casting flags must hold; if castPlayer is null, the local player is used even when onTv
    // is set.
    val p: Player = if (onTv.value && castPlayer != null) castPlayer else player
    // Positions are sent in seconds, e.g. 90500 ms of 2700000 ms becomes 90.5 and 2700.0; an
    // unknown or zero duration skips the save.
    val d = p.duration
    if (d > 0) s.saveProgress(req, p.currentPosition / 1000.0, d / 1000.0)
}

internal fun toTv(
    castPlayer: CastPlayer?,
    state: AppState,
    player: Player,
    req: PlayReq,
    castCtx: CastContext?,
    mediaUrlState: MutableState<String?>,
    started: MutableState<Boolean>,
    onTv: MutableState<Boolean>,
    tvName: MutableState<String?>,
    view: MutableState<PlayerView?>,
) {
    val mediaUrl = { mediaUrlState.value.orEmpty() }
    // Without a cast player nothing happens; without a usable address a toast is shown and
    // playback stays local.
    val cp = castPlayer ?: return
    if (mediaUrl().isEmpty() || !castable(mediaUrl())) {
        state.toast = "A TV não alcança este endereço do ValtaLin."
        return
    }
    // Continues from the local position once playback started, otherwise from the requested start,
    // e.g. start 120 becomes 120000 ms.
    val pos = if (started.value) player.currentPosition else (req.start * 1000).toLong()
    cp.setMediaItem(castItem(req, mediaUrl()), pos)
    cp.playWhenReady = true
    cp.prepare()
    // The local player is only paused, keeping its item prepared for toPhone to resume.
    player.pause()
    onTv.value = true
    // Marking started hides the FilmLeader even if the local player never reached READY.
    started.value = true
    // Any null along the session chain leaves the name null, and the UI then shows "sua TV".
    tvName.value = castCtx?.sessionManager?.currentCastSession?.castDevice?.friendlyName
    view.value?.apply {
        this.player = cp
        // A timeout of 0 with touch-hiding off keeps the controller shown while the TV plays.
        setControllerShowTimeoutMs(0)
        setControllerHideOnTouch(false)
        showController()
    }
}

internal fun toPhone(
    castPlayer: CastPlayer?,
    player: Player,
    onTv: MutableState<Boolean>,
    view: MutableState<PlayerView?>,
) {
    val cp = castPlayer ?: return
    // Read before the view is rebound so the local player can resume where the TV stopped.
    val pos = cp.currentPosition
    onTv.value = false
    view.value?.apply {
        this.player = player
        // Restores the 5-second auto-hide and touch-hiding that toTv turned off.
        setControllerShowTimeoutMs(PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS)
        setControllerHideOnTouch(true)
    }
    // A zero position leaves the local player where it was paused.
    if (pos > 0) player.seekTo(pos)
    player.playWhenReady = true
}
