/*
 * Builds the browse screens: a home page of catalog rows under a featured hero, an explore page
 * filtered by group, and a search page. HomeScreen decides which groups to show and asks AppState
 * to load them. It then reads the cached results back to choose its hero. ExploreScreen and
 * SearchScreen both pass a group or a query to Catalog, which pages items from state.api into a
 * grid, 60 at a time, as the user scrolls near the end. Catalog's list, match count and error are
 * remembered per group and query pair, so changing either starts a fresh, empty listing.
 */
package app.valtalin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.valtalin.data.ApiError
import app.valtalin.data.Item

import coil.compose.AsyncImage

/**
 * Preferred home rows in display order, each pairing a catalog group name with the caption shown
 * above it; a row appears only if the catalog has a group of exactly that name.
 */
private val homeRows = listOf(
    "Filmes/Lançamentos" to "Lançamentos",
    "Séries/Recentes" to "Séries novas",
    "Filmes/Ação" to "Ação",
    "Filmes/Comédia" to "Comédia",
    "Séries/Netflix" to "Séries da Netflix",
    "Filmes/Terror" to "Terror",
    "Filmes/Nacional" to "Filmes nacionais",
    "Novelas/Todas Novelas" to "Novelas",
    "Filmes/Infantil" to "Para as crianças",
    "Séries/Prime Video" to "Séries do Prime Video",
    "Filmes/Romance" to "Romance",
    "Animes/Todos Animes" to "Animes",
    "Doramas/Todos Doramas" to "Doramas",
    "Filmes/Suspense" to "Suspense",
)

/** Tela inicial: linhas dos grupos do catálogo. */
@Composable
fun HomeScreen(state: AppState) {
    val tv = LocalIsTv.current
    // Side padding and card width in dp are larger on TV, 48 and 150 instead of 16 and 118.
    val pad = if (tv) 48 else 16
    val cardWidth = if (tv) 150 else 118
    val available = state.groups.map { it.name }.toSet()
    // Keeps the homeRows order and drops groups the catalog lacks. If none match, it falls back to
    // the first ten groups and shows each slash as an arrow, so "Filmes/Ação" gets the caption
    // "Filmes › Ação".
    val rows = homeRows.filter { it.first in available }
        .ifEmpty { state.groups.take(10).map { it.name to it.name.replace("/", " › ") } }
    // The poster in focus (set by FocusItemHandler); on TV it takes the hero's place.
    val hero = remember { mutableStateOf<Item?>(null) }
    // Destaque padrão: primeiro item da primeira linha com arte e descrição.
    val heroItem = rows.firstOrNull()
        ?.let { state.groupCache[it.first] }
        ?.firstOrNull { it.logo != null && it.description != null }
    // Keyed on rows, so the loads rerun only when the list of rows changes, not on every
    // recomposition. The hero reads state.groupCache, so it stays null until the first row's group
    // is cached. It also stays null if that group has no item with both a logo and a description.
    LaunchedEffect(rows) { rows.forEach { state.loadGroup(it.first) } }

    // Entries in order: hero, optional notice, continue-watching rail, my-list rail, the group
    // rows, and a placeholder when the catalog has no groups.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
        item { HomeFeaturedItem(tv, heroItem, state, pad, hero).invoke(this) }
        // The notice entry exists only while state.notice is non-null.
        state.notice?.let { msg ->
            item { with(HomeMessageItem(pad, msg, tv)) { Content() } }
        }
        // The rails read state.prefs.progress and state.myList directly, so each appears only
        // while it has entries.
        val progress = state.prefs.progress
        if (progress.isNotEmpty()) {
            item { with(ContinueWatchingShelf(progress, pad, cardWidth, state, hero)) { Content() } }
        }
        val mine = state.myList
        if (mine.isNotEmpty()) {
            item { with(MyListShelf(mine, pad, cardWidth, state, hero)) { Content() } }
        }
        // Lazy list keys must be unique; they are the group names here, which are distinct in
        // homeRows.
        items(rows.size, key = { rows[it].first }) { i ->
            HomeShelfItem(rows, state, pad, cardWidth, hero).invoke(this, i)
        }
        // With no groups, rows is empty as well (both the filter and the fallback yield nothing),
        // so this placeholder is the only content after the hero and rails.
        if (state.groups.isEmpty()) {
            item { with(EmptyCatalogMessage(state, pad)) { Content() } }
        }
    }
}

@Composable
fun Hero(
    state: AppState,
    item: Item,
    pad: Int,
    tv: Boolean,
) {
    // Saved progress for this address picks both the caption and the main button: continue when
    // present, otherwise watch.
    val progress = state.progressOf(item.address)
    val backdrop = item.logo
    // Phones get at least 320 dp of height; on TV there is no minimum, so the height follows the
    // content.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = if (tv) 0.dp else 320.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Layers are drawn in order. First the blurred, faded backdrop, then a left-to-right fade
        // from C.bg that keeps the text side dark. Next a top-to-bottom fade starting 200 px down,
        // and last the text and buttons.
        if (backdrop != null) {
            AsyncImage(
                backdrop,
                null,
                Modifier
                    .matchParentSize()
                    .blur(40.dp)
                    .alpha(0.45f),
                contentScale = ContentScale.Crop,
            )
        }
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            C.bg,
                            C.bg.copy(0.55f),
                            C.bg.copy(0.2f),
                        ),
                    ),
                ),
        )
        Box(
            Modifier
                .matchParentSize()
                .background(Brush.verticalGradient(listOf(Color.Transparent, C.bg), startY = 200f)),
        )
        Row(
            Modifier.padding(start = pad.dp, end = pad.dp, top = 16.dp, bottom = 20.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (progress != null) "Continuar assistindo" else "Em destaque",
                    color = C.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    item.cleanName,
                    color = C.ink,
                    fontSize = if (tv) 28.sp else 40.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = if (tv) 32.sp else 44.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    metaLine(item),
                    color = C.ink2,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
                item.description?.let { desc ->
                    Text(
                        desc,
                        color = C.ink2,
                        fontSize = 14.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .widthIn(max = 640.dp),
                    )
                }
                Row(
                    Modifier.padding(top = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = {
                            when {
                                // Saved progress resumes playback, a series opens its Detail
                                // screen, and any other item plays as a movie.
                                progress != null -> state.resume(progress)
                                item.isSeries -> state.go(Screen.Detail(item))
                                else -> state.playMovie(item)
                            }
                        },
                    ) {
                        Icon(Icons.Filled.PlayArrow, null)
                        Text(
                            if (progress != null) "Continuar" else "Assistir",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    OutlinedButton(onClick = { state.go(Screen.Detail(item)) }) {
                        Text("Ver detalhes")
                    }
                }
            }
            // On phones the backdrop is repeated as a 200 by 300 dp poster to the right of the
            // text; TV layouts leave it out.
            if (!tv && backdrop != null) {
                Spacer(Modifier.width(32.dp))
                AsyncImage(
                    backdrop,
                    null,
                    Modifier
                        .width(200.dp)
                        .height(300.dp)
                        .clip(RoundedCornerShape(14.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

@Composable
fun ExploreScreen(state: AppState, initialGroup: String?) {
    val tv = LocalIsTv.current
    val pad = if (tv) 48 else 12
    // An empty selection stands for "Tudo" and reaches Catalog as null. The state is remembered
    // without a key, so a later change of initialGroup does not reset the chosen chip.
    val grp = remember { mutableStateOf(initialGroup ?: "") }
    Column(Modifier.fillMaxSize()) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = pad.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { ExploreAllChip(grp).invoke(this) }
            // Chips are keyed by group name, and a chip shows as selected when its name equals the
            // current selection.
            items(state.groups.size, key = { state.groups[it].name }) { i ->
                ExploreItem(state.groups, grp).invoke(this, i)
            }
        }
        // Catalog remembers its listing per group, so tapping another chip discards the loaded
        // items and starts again from the first page.
        Catalog(state, grp.value.ifEmpty { null }, null, pad)
    }
}

@Composable
internal fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, maxLines = 1) },
        colors =
            FilterChipDefaults.filterChipColors(
                labelColor = C.ink2,
                selectedContainerColor = C.accent,
                selectedLabelColor = C.accentInk,
            ),
    )
}

/** Grade paginada com rolagem infinita (60 itens por página). */
@Composable
fun Catalog(
    state: AppState,
    group: String?,
    query: String?,
    pad: Int,
) {
    val tv = LocalIsTv.current
    // All listing state is remembered per group and query pair. A new pair therefore starts from
    // an empty list, with matched at -1 meaning the total is not known yet.
    val items = remember(group, query) { mutableStateListOf<Item>() }
    val matched = remember(group, query) { mutableStateOf(-1) }
    val loading = remember(group, query) { mutableStateOf(false) }
    val err = remember(group, query) { mutableStateOf("") }
    // The grid state is not keyed, so the effect below scrolls it back to the top when the source
    // changes.
    val grid = rememberLazyGridState()

    suspend fun page() {
        // Returns while a request is running or once every match is loaded. Example: with matched
        // 130 and 120 items, the next call asks for offset 120 and gets 10. Every later call then
        // returns at once.
        if (loading.value || (matched.value >= 0 && items.size >= matched.value)) return
        loading.value = true
        try {
            // Using the current size as the offset makes each page continue where the list ends.
            val page = state.api.vod(group, query, limit = 60, offset = items.size)
            items.addAll(page.items)
            matched.value = page.matched
            err.value = ""
        } catch (e: ApiError) {
            // Errors for which state.sessionLost returns true leave err unchanged; others store
            // their message, or "Erro" when it has none. Only ApiError is caught here.
            if (!state.sessionLost(e)) {
                err.value = e.message ?: "Erro"
            }
        } finally {
            // Cleared however the request ends, cancelled too (the user scrolled away from the
            // end), so the next page can be requested.
            loading.value = false
        }
    }

    LaunchedEffect(group, query) {
        // Scrolls to the top before the first page of the new group or query is fetched.
        grid.scrollToItem(0)
        page()
    }
    val nearEnd by remember(items) {
        // True once the last visible cell is within 12 of the list end; with 60 items that is
        // index 48. An empty grid also yields true (0 >= -12), which is why the effect checks
        // isNotEmpty. The remember key rebuilds this derived state whenever the list instance
        // changes.
        derivedStateOf { (grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= items.size - 12 }
    }
    // Runs when nearEnd changes or the source changes; the guard at the top of page stops
    // overlapping requests and requests past the total.
    LaunchedEffect(nearEnd, group, query) {
        if (nearEnd && items.isNotEmpty()) page()
    }
    // The error replaces the grid only when nothing has loaded; if a later page fails, the items
    // already loaded stay on screen.
    if (err.value.isNotEmpty() && items.isEmpty()) {
        Text("Não deu para carregar. ${err.value}", Modifier.padding(pad.dp), color = C.ink2)
        return
    }
    // A match count of 0 from the server gets a message that depends on whether this is a search
    // or a category.
    if (matched.value == 0) {
        Text(
            if (query != null) "Nada encontrado para “$query”." else "Esta categoria está vazia.",
            Modifier.padding(pad.dp),
            color = C.ink2,
        )
        return
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(if (tv) 150.dp else 108.dp),
        state = grid,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = pad.dp, end = pad.dp, top = 8.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The key joins the address with the position, so an address repeated across pages still
        // gets its own key.
        itemsIndexed(items, key = { i, it -> it.address + i }) { i, _ ->
            CatalogItem(items, state).invoke(this, i)
        }
    }
}

@Composable
fun SearchScreen(state: AppState) {
    val tv = LocalIsTv.current
    val pad = if (tv) 48 else 12
    // text follows every keystroke in the field. query is fed from text through snapshotFlow, and
    // only query is passed to Catalog.
    val text = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val req = remember { FocusRequester() }
    // Requests focus once, on first composition, so typing can start at once.
    LaunchedEffect(Unit) { req.requestFocus() }
    LaunchedEffect(Unit) { snapshotFlow { text.value }.collect(SearchQueryCollector(query)) }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier =
                Modifier
                    .padding(horizontal = pad.dp, vertical = 8.dp)
                    .fillMaxWidth()
                    .focusRequester(req),
            placeholder = { Text("Buscar filmes, séries, canais…") },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            singleLine = true,
        )
        // With fewer than two characters a hint is shown instead. Each new query value gives
        // Catalog a new key pair, which resets its list and fetches again from offset 0.
        if (query.value.length >= 2) {
            Catalog(state, null, query.value, pad)
        } else {
            Text("Digite pelo menos 2 letras do título.", Modifier.padding(pad.dp), color = C.ink3)
        }
    }
}
