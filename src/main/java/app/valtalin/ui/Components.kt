/*
 * Builds the catalog's Compose building blocks for a focus-driven UI: poster cards, horizontal
 * shelves of them, a metadata string and a full-screen preparing/error screen. Shelf shows
 * placeholder boxes while its list is null, then one PosterCard per Item, asking progressOf for
 * each card's Progress and passing focus and clicks back to the caller with that Item. PosterCard
 * tracks its own focus through an interaction source, and that focus drives its zoom, border and
 * title colour. FilmLeader runs a one-second tick counter that drives both the 3-2-1 countdown and
 * the rotating phrases, and it stops ticking once an error is passed.
 */
package app.valtalin.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valtalin.data.Item
import app.valtalin.data.Progress
import app.valtalin.data.epName
import app.valtalin.data.runtime
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/** Cantos arredondados dos pôsteres de catálogo. */
internal val posterShape = RoundedCornerShape(10.dp)

/**
 * Draws one 2:3 poster with its title and a context line below. The whole column is the click
 * target, and because indication is null, the only focus feedback is the zoom, border and title
 * colour drawn here.
 */
@Composable
fun PosterCard(
    item: Item,
    modifier: Modifier = Modifier,
    progress: Progress? = null,
    onFocus: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The same source is handed to clickable below, so focus on that column is what
    // collectIsFocusedAsState reports. The remember call keeps it across recompositions.
    val source = remember { MutableInteractionSource() }
    // Each focus change restarts the LaunchedEffect keyed on focused. It calls onFocus only when
    // focus is gained, not when it is lost.
    val focused by source.collectIsFocusedAsState()
    // Foco grande e suave.
    val zoom by animateFloatAsState(
        if (focused) 1.06f else 1f,
        animationSpec = tween(180),
        label = "zoom",
    )
    // Avisa quem chamou quando o pôster ganha foco.
    LaunchedEffect(focused) { if (focused) onFocus?.invoke() }

    Column(
        modifier = modifier.clickable(interactionSource = source, indication = null, onClick = onClick),
    ) {
        // Scale is applied before clip and border, so the clipped image and its border grow
        // together by 6% when focused. The border also thickens from 1.dp to 3.dp and switches to
        // the accent colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .scale(zoom)
                .clip(posterShape)
                .background(C.raised)
                .border(
                    if (focused) 3.dp else 1.dp,
                    if (focused) C.accent else C.line,
                    posterShape,
                ),
        ) {
            // Fallback: iniciais do título (a logo carrega por cima).
            Text(
                text = item.cleanName.take(2).uppercase(),
                modifier = Modifier.align(Alignment.Center),
                color = C.ink3,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // The image is composed after the initials and fills the box with Crop, so it paints
            // over them. The initials stay visible only while there is no image drawn, including
            // when logo is null and no AsyncImage is composed at all.
            item.logo?.let {
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The series badge and the rating pill sit in opposite top corners, so both can show
            // at once.
            if (item.isSeries) Badge("SÉRIE", Modifier.align(Alignment.TopStart).padding(6.dp))
            // Nota: pill discreta no canto superior direito.
            item.rating?.let { r ->
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xC0000000))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Star, null, tint = C.accent, modifier = Modifier.size(11.dp))
                    // The rating gets one decimal and the point becomes a comma, e.g. 8.46 gives "
                    // 8,5". The leading space separates it from the star icon.
                    Text(" %.1f".format(r).replace('.', ','), color = C.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            progress?.let {
                // Faixa de progresso discreta.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(8.dp)
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(0x40FFFFFF)),
                ) {
                    // The inner bar's width is the progress fraction of the track, e.g. 0.25 fills
                    // a quarter of the track left after its 8.dp padding.
                    Box(Modifier.fillMaxWidth(it.fraction).height(4.dp).background(C.accent))
                }
            }
        }
        // Long titles wrap to two lines and then end in an ellipsis.
        Text(
            item.cleanName,
            modifier = Modifier.padding(top = 8.dp),
            color = if (focused) C.ink else C.ink2,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Linha de contexto sob o título: "Ano · Gêneros" (filmes), "Ano · N episódios" (séries) ou,
        // quando há progresso, "faltam X min" (precedido do episódio, se houver). Só aparece se não estiver vazia.
        val subLine = progress?.let {
            // Progress takes priority over the item's own metadata. Without progress, a series
            // with year 2019 and 10 episodes gives "2019 · 10 episódios". A film with a null year
            // and null genres gives an empty string.
            val ep = if (it.isEpisode) "${epName(it.label)} · " else ""
            "${ep}faltam ${it.minutesLeft} min"
        } ?: if (item.isSeries) listOfNotNull(item.year, "${item.episodes} episódios").joinToString(" · ")
        else listOfNotNull(item.year, item.genres).joinToString(" · ")
        // Only the film branch can yield an empty string, since the series branch always contains
        // the episode count.
        if (subLine.isNotEmpty()) {
            Text(
                subLine,
                color = C.ink3,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The caller's modifier comes first, so any position or padding it carries stays outside the
 * translucent pill. The pill uses the same colour and shape as the rating pill.
 */
@Composable
fun Badge(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xC0000000))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = C.ink,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Draws a titled horizontal row of posters. contentPadding and posterWidth are plain ints that are
 * read as dp, and contentPadding also indents the title so it lines up with the first poster.
 */
@Composable
fun Shelf(
    title: String,
    items: List<Item>?,
    contentPadding: Int,
    posterWidth: Int,
    progressOf: (Item) -> Progress? = NoProgress,
    onFocus: (Item) -> Unit = {},
    onOpen: (Item) -> Unit,
) {
    Column(modifier = Modifier.padding(top = 22.dp)) {
        Text(
            title,
            modifier = Modifier.padding(start = contentPadding.dp, bottom = 10.dp),
            color = C.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        // A null list means not loaded yet and shows placeholders. An empty list instead shows the
        // title over an empty row.
        if (items == null) {
            // Esqueleto enquanto não há itens.
            LazyRow(
                contentPadding = PaddingValues(horizontal = contentPadding.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Eight fixed boxes with the real posters' width, ratio and shape keep the row's
                // height stable before data arrives.
                items(8) { ShelfPosterPlaceholder(posterWidth)(this, it) }
            }
        } else {
            LazyRow(
                contentPadding = PaddingValues(horizontal = contentPadding.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Keys combine the item's address with its index. LazyRow needs each key to be
                // unique within the row.
                items(items.size, key = ShelfItemKey({ i, it -> it.address + i }, items), contentType = ShelfContentType(items)) {
                    ShelfItemContent(items, posterWidth, progressOf, onFocus, onOpen)(this, it)
                }
            }
        }
    }
}

/** Linha de metadados: ano, nota, episódios ou duração e gêneros, separados por "   ·   ". */
fun metaLine(item: Item): String = listOfNotNull(
    item.year,
    item.rating?.let { r -> "★ " + "%.1f".format(r).replace('.', ',') },
    if (item.isSeries) "${item.episodes} episódios" else item.durationSec?.let(::runtime),
    item.genres,
).joinToString("   ·   ")

/** Frases exibidas enquanto a sessão é preparada (trocam a cada 3 s). */
private val sessionLines = listOf(
    "Apagando as luzes…",
    "Estourando a pipoca…",
    "Ajustando o projetor…",
    "Abrindo as cortinas…",
    "Achando a melhor poltrona…",
)

/**
 * Tela cheia enquanto a sessão é montada: contagem regressiva 3-2-1 sobre um leader de cinema
 * e frases rotativas.
 * `error != null` → sem a varredura: um "!", a mensagem de erro e o próprio erro no lugar do subtítulo.
 */
@Composable
fun FilmLeader(
    subtitle: String,
    modifier: Modifier = Modifier,
    error: String? = null,
    errorMessage: String = "Não deu para assistir",
) {
    // tick increases once per second while there is no error. The countdown shows 3 - tick % 3, so
    // ticks 0, 1, 2, 3 show 3, 2, 1, 3 again.
    var tick by remember { mutableIntStateOf(0) }
    // The loop condition reads the error captured for this effect, so with an error the body
    // returns at once. A change of error cancels the running loop at its delay and starts a new
    // effect. tick is not reset when that happens.
    LaunchedEffect(error) { while (error == null) { delay(1000); tick++ } }
    // spin runs from 0 to 360 linearly every 1000 ms. That is the same period as tick, but the two
    // are not synchronised.
    val spin by rememberInfiniteTransition(label = "leader")
        .animateFloat(0f, 360f, infiniteRepeatable(tween(1000, easing = LinearEasing)), label = "sweep")
    Column(
        modifier = modifier.fillMaxSize().background(Color(0xF217130E)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(Modifier.size(150.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                // r is the radius of the largest circle that fits the canvas. The inner rings are
                // drawn at 0.88 and 0.68 of r.
                val r = size.minDimension / 2f
                drawCircle(Color(0xFF2A241C), r)                         // celulose do leader
                drawCircle(Color(0xFF1F1A14), r * 0.88f)                 // olho
                // With no topLeft or size, the arc covers the whole canvas. It starts at 12
                // o'clock and sweeps clockwise by spin degrees, so spin = 90 fills the top-right
                // quarter.
                if (error == null) drawArc(                              // varredura
                    color = C.accent.copy(alpha = 0.28f),
                    startAngle = -90f, sweepAngle = spin, useCenter = true,
                )
                val sight = Color(0xFF5A5249)                            // mira (estática)
                drawCircle(sight, r * 0.88f, style = Stroke(width = 3f))
                drawCircle(sight, r * 0.68f, style = Stroke(width = 3f))
                drawLine(sight, Offset(center.x, center.y - r * 0.88f), Offset(center.x, center.y + r * 0.88f), strokeWidth = 3f)
                drawLine(sight, Offset(center.x - r * 0.88f, center.y), Offset(center.x + r * 0.88f, center.y), strokeWidth = 3f)
            }
            // The hand is drawn pointing straight up to 0.9 r, and the rotate modifier turns it by
            // spin. Because both start at 12 o'clock, it tracks the wedge's leading edge.
            if (error == null) Canvas(Modifier.fillMaxSize().rotate(spin)) {
                drawLine(C.accent, center, Offset(center.x, center.y - size.minDimension / 2f * 0.9f), strokeWidth = 5f)
            }
            // Sem erro: contagem 3-2-1 em laço. Com erro: um "!".
            Text(
                text = if (error == null) (3 - tick % 3).toString() else "!",
                color = C.ink,
                fontSize = 64.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        // The phrase below changes every three ticks, once per 3-2-1 cycle. Ticks 0–2 show the
        // first phrase and 3–5 the second, and after 15 ticks the list starts over.
        Spacer(Modifier.height(26.dp))
        // Sem erro: frases rotativas. Com erro: a mensagem de erro.
        Text(
            text = if (error == null) sessionLines[(tick / 3) % sessionLines.size] else errorMessage,
            color = C.ink,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // With an error, the error text replaces the subtitle here, while the headline above shows
        // errorMessage.
        Text(
            text = error ?: subtitle,
            color = C.ink2,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 32.dp),
        )
    }
}
