/*
 * Renders the detail page for one Item as a single lazy list. The list has a header with backdrop,
 * poster, info line, actions (DetailButtons) and plot; then, for series, detailLazyListContent's
 * season picker and episode rows; then a grid of other items from the same group. DetailScreen
 * reads and acts through AppState. It uses progressOf for the resume point, seasonsCache and
 * seasons for episodes, and groupCache and loadGroup for siblings; playback and my list go
 * through DetailButtons and playEpisode. Local state is keyed to item.address, so opening
 * another item starts fresh. The first effect loads data, and the second reacts to seasons
 * arriving by selecting the season that holds the resumed episode.
 */
package app.valtalin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valtalin.data.ApiError
import app.valtalin.data.Item
import app.valtalin.data.Progress
import app.valtalin.data.Season
import app.valtalin.data.clock
import app.valtalin.data.runtime
import coil.compose.AsyncImage

/** Tela de detalhes: backdrop, capa + ficha, sinopse, temporadas/episódios. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DetailScreen(state: AppState, item: Item) {
    val isTv = LocalIsTv.current
    // Horizontal inset as a plain Int, used as edge.dp and also passed to EpisodeRow as indent,
    // which subtracts 8 from it.
    val edge = if (isTv) 48 else 16
    // May be null; its address is compared against episode addresses to place the Continue button,
    // the progress badge and the starting season.
    val progress = state.progressOf(item.address)
    // Seeded from the cache, so a revisit shows episodes at once, and the effect below skips the
    // fetch because seasons is already non-null.
    val seasonsState = remember(item.address) { mutableStateOf(state.seasonsCache[item.address]) }
    var seasons by seasonsState
    // Null means no error; the series section shows the message only when it is set.
    val errorState = remember(item.address) { mutableStateOf<String?>(null) }
    var error by errorState
    // Index into the seasons list, starting at the first season.
    val seasonState = remember(item.address) { mutableIntStateOf(0) }
    var season by seasonState

    // Runs on entry and again whenever item.address changes; the steps are sequential, so the
    // group load finishes before the seasons fetch begins.
    LaunchedEffect(item.address) {
        item.group?.let { state.loadGroup(it) }
        if (item.isSeries && seasons == null) {
            try {
                seasons = state.seasons(item)
            } catch (e: ApiError) {
                // When sessionLost reports the error as handled, no inline message is set;
                // otherwise the message, or "Erro" if it has none, replaces the loading text.
                // Exceptions other than ApiError are not caught here.
                if (!state.sessionLost(e)) error = e.message ?: "Erro"
            }
        }
    }
    // Ao abrir séries, pula direto ao episódio/temporada onde se parou.
    LaunchedEffect(seasons) {
        // Keyed on seasons, so this fires both for cached seasons and when the fetch completes;
        // null leaves the selection alone.
        val loaded = seasons ?: return@LaunchedEffect
        val idx = loaded.indexOfFirst { s -> s.episodes.any { it.address == progress?.address } }
        // A result of -1 means not found and 0 is already the default, so only positive indexes
        // move the selection. For example, progress in the third season gives idx 2.
        if (idx > 0) season = idx
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
        // Cabeçalho: backdrop/capa + ficha (no celular empilha; na TV lado a lado), sinopse e ações extras.
        item {
            Column {
                Box(Modifier.fillMaxWidth()) {
                    val backdrop = item.logo
                    if (backdrop != null) {
                        // The gradient fades to C.bg at 85% alpha so the Row drawn over it in the
                        // same Box stays readable.
                        Box(Modifier.fillMaxWidth().height(if (isTv) 360.dp else 220.dp)) {
                            AsyncImage(backdrop, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            Box(
                                Modifier.fillMaxSize().background(
                                    Brush.verticalGradient(listOf(Color.Transparent, C.bg.copy(alpha = 0.85f)))
                                )
                            )
                        }
                    }
                    // Shares the outer Box with the backdrop, so it overlaps the image and sits at
                    // its bottom edge.
                    Row(
                        Modifier.padding(horizontal = edge.dp, vertical = 28.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // Wrapped in a lambda so the same poster can go beside the text column on
                        // TV or beside the title on a phone. PosterCard draws the rating itself.
                        val poster: @Composable () -> Unit = {
                            PosterCard(item, Modifier.width(if (isTv) 140.dp else 100.dp), onClick = {})
                        }
                        if (isTv) poster()

                        // Director entries come first, then cast, shown as one comma-separated
                        // line.
                        val credits = item.director + item.cast
                        Column(Modifier.padding(start = if (isTv) 24.dp else 0.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (!isTv) { poster(); Spacer(Modifier.width(14.dp)) }
                                Text(
                                    item.name,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Black,
                                    color = C.ink,
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            // Year, rating, episodes or duration, and genres, each only when known.
                            Text(
                                metaLine(item),
                                fontSize = 13.sp,
                                color = C.ink2,
                            )
                            if (credits.isNotEmpty()) {
                                Spacer(Modifier.height(2.dp))
                                Text(credits.joinToString(", "), fontSize = 13.sp, color = C.ink2)
                            }
                            Spacer(Modifier.height(12.dp))
                            // Assistir / Continuar, Do início (movies) and Minha lista.
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                with(DetailButtons(progress, state, item, seasonsState)) { Content() }
                            }
                        }
                    }
                }
                Column(Modifier.padding(horizontal = edge.dp)) {
                    Text(item.description.orEmpty(), fontSize = 15.sp, color = C.ink2, lineHeight = 22.sp)
                }
            }
        }

        // Seletor de temporada (séries).
        if (item.isSeries) DetailLazyListContent(item, edge, state, progress, isTv, seasonsState, errorState, seasonState).invoke(this)

        // "Mais neste grupo" (mesma pasta-pai).
        val siblingGroup = item.group?.substringAfter('/')
        // The heading uses the text after the first '/' of the group ("Filmes/Ação" gives "Ação",
        // and a group without '/' is used whole). The siblings come from groupCache minus the
        // current item and are null until that group is cached.
        val sibs = item.group?.let { state.groupCache[it] }?.filter { it.address != item.address }
        // The section is drawn only when a group exists and has at least one other item.
        if (siblingGroup != null && !sibs.isNullOrEmpty()) {
            item {
                Column(Modifier.padding(top = 16.dp)) {
                    Text("MAIS EM ${siblingGroup.uppercase()}", color = C.accent, fontSize = 11.sp,
                         fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
                         modifier = Modifier.padding(horizontal = edge.dp))
                    val cols = if (isTv) 6 else 3
                    // Ceiling division: 7 siblings in 3 columns gives (7+2)/3 = 3 rows, the last
                    // holding one tile.
                    for (r in 0 until (sibs.size + cols - 1) / cols) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = edge.dp)) {
                            for (c in 0 until cols) {
                                // Empty cells get an equally weighted Spacer so tiles in a short
                                // last row keep the same width as full rows.
                                sibs.getOrNull(r * cols + c)?.let {
                                    // Opening a sibling changes item.address, which resets the
                                    // remembered state and reruns the load effect.
                                    PosterCard(it, Modifier.weight(1f).padding(2.dp)) { state.go(Screen.Detail(it)) }
                                } ?: Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Bloco de série da tela de detalhes: título "Episódios", carregando/erro, seletor de temporada
 * (duas ou mais) e as linhas de episódio da temporada escolhida. edge é a margem lateral em dp.
 */
fun LazyListScope.detailLazyListContent(
    item: Item,
    edge: Int,
    state: AppState,
    progress: Progress?,
    isTv: Boolean,
    seasons: MutableState<List<Season>?>,
    err: MutableState<String?>,
    season: MutableIntState,
) {
    item { with(EpisodesHeader(edge)) { Content() } }
    // Copied to a local val so the null checks below can smart-cast it.
    val list = seasons.value
    // An error takes precedence over both the loading text and the episode list.
    if (err.value != null) item { with(EpisodeError(edge, err)) { Content() } }
    else if (list == null) item { with(EpisodesLoading(edge)) { Content() } }
    else {
        // The season picker appears only when there are at least two seasons.
        if (list.size > 1) item {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = edge.dp, vertical = 8.dp),
            ) {
                // Each chip sets the shared season index and is labelled T plus its season number.
                list.forEachIndexed { i, s ->
                    val sel = i == season.intValue
                    Button(
                        onClick = SetSeasonAction(i, season),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (sel) C.accent else C.raised,
                            contentColor = if (sel) C.accentInk else C.ink2,
                        ),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = if (isTv) 10.dp else 6.dp),
                    ) { Text("T${s.season}", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                    Spacer(Modifier.width(6.dp))
                }
            }
        }
        // getOrNull guards a season index past the end; an empty result renders no rows.
        val eps = list.getOrNull(season.intValue)?.episodes ?: emptyList()
        // Each row key includes the season, so switching seasons builds new rows instead
        // of reusing the previous season's.
        eps.forEachIndexed { idx, ep ->
            item(key = "ep-${season.intValue}-$idx") {
                // Progress applies only to the episode whose address matches the saved
                // one.
                val p = progress?.takeIf { it.address == ep.address }
                val frac = p?.let {
                    // A bar is drawn only for a started episode below 97%. For example,
                    // 600 of 1200 gives 0.5, while 1170 of 1200 gives 0.975 and therefore
                    // no bar.
                    if (it.position > 0 && it.duration > 0 && it.position / it.duration < 0.97)
                        (it.position / it.duration).toFloat() else null
                }
                // Season 1, episode 5 becomes "S01 E05". The detail shows the duration
                // text only when duration is positive.
                EpisodeRow(
                    title = "S${ep.season.toString().padStart(2, '0')} E${ep.episode.toString().padStart(2, '0')}",
                    subtitle = ep.label.takeIf { it.isNotEmpty() } ?: "Episódio ${ep.episode}",
                    detail = listOfNotNull(runtime(ep.duration).takeIf { ep.duration > 0 }, "tocar a partir daqui").joinToString(" · "),
                    badge = when {
                        p == null -> null
                        // A finished episode shows the watched mark; otherwise the badge
                        // offers to continue at the formatted position.
                        p.done -> "✓ visto"
                        else -> "↻ continuar ${clock(p.position)}"
                    },
                    progressFraction = frac,
                    indent = edge,
                    onClick = { state.playEpisode(item, ep) },
                )
            }
        }
    }
}

/** Linha de episódio/arquivo, acessível por D-pad (foco troca o fundo). */
@Composable
private fun EpisodeRow(
    title: String,
    subtitle: String,
    detail: String,
    badge: String?,
    progressFraction: Float?,
    indent: Int,
    onClick: () -> Unit,
) {
    // Shared with clickable so focus gained by D-pad navigation is observed here.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Focus outranks the progress tint, so the row being watched still highlights when focused.
    val bg = when {
        focused -> C.raised
        progressFraction != null -> C.accent.copy(alpha = 0.10f)
        else -> Color.Transparent
    }
    // The outer padding is indent minus 8 and the inner padding is 12, so content starts 4dp past
    // the page edge. An indent below 8 would give negative padding, which Compose rejects. clip
    // comes before background so the tint has rounded corners, and indication is null, so the
    // background is the only focus and press feedback.
    Column(
        Modifier
            .padding(horizontal = (indent - 8).dp)
            .fillMaxWidth()
            .widthIn(max = 900.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A fixed 52dp code column; the progress bar below starts at the same offset so it
            // lines up under the subtitle.
            Text(title, Modifier.width(52.dp), color = C.ink3, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, Modifier.weight(1f), color = if (focused) C.ink else C.ink2, fontSize = 15.sp)
            // The two trailing spaces separate the badge from the detail text.
            if (badge != null) Text("$badge  ", color = C.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(detail, color = C.ink3, fontSize = 13.sp)
        }
        if (progressFraction != null) {
            Box(Modifier.padding(start = 52.dp, top = 8.dp).fillMaxWidth().height(3.dp)
                .clip(RoundedCornerShape(2.dp)).background(Color(0x24FFFFFF))) {
                // Fills the track up to the fraction, which is always above 0 and below 0.97.
                Box(Modifier.fillMaxWidth(progressFraction).height(3.dp).background(C.accent))
            }
        }
    }
}
