/*
 * Lays out the main play action, an optional restart action and a favourite toggle inside a flow
 * row. Which play button appears depends first on saved progress and then on whether the item is a
 * series. The favourite state is read from the app state on each composition.
 */
package app.valtalin.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import app.valtalin.data.Item
import app.valtalin.data.Progress
import app.valtalin.data.Season
import app.valtalin.data.epName

class DetailButtons(
    val progress: Progress?,
    val state: AppState,
    val item: Item,
    val seasons: MutableState<List<Season>?>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // Null while seasons have not loaded, when the season list is empty, or when the first
        // season has no episodes.
        val firstEp = seasons.value?.firstOrNull()?.episodes?.firstOrNull()
        // Saved progress takes precedence over the series and movie branches, so a series with
        // progress resumes instead of offering its first episode.
        if (progress != null) {
            Button(
                onClick = { state.resume(progress) },
            ) {
                Icon(Icons.Filled.PlayArrow, null)
                Text(
                    "Continuar" + (if (progress.isEpisode) " ${epName(progress.label)}" else ""),
                    fontWeight = FontWeight.Bold,
                )
            }
        } else if (item.isSeries) {
            // Stays disabled until a first episode exists, so clicks while seasons are still
            // loading do nothing.
            Button(onClick = { firstEp?.let { ep -> state.playEpisode(item, ep) } }, enabled = firstEp != null) {
                Icon(Icons.Filled.PlayArrow, null)
                Text(
                    "Assistir" + (firstEp?.let { " ${epName(it.label)}" } ?: ""),
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            Button(onClick = { state.playMovie(item) }) {
                Icon(Icons.Filled.PlayArrow, null, tint = C.accent)
                Text("Assistir", fontWeight = FontWeight.Bold)
            }
        }
        // The restart button appears only for movies that have progress; series never show it.
        if (progress != null && !item.isSeries) {
            OutlinedButton(onClick = { state.playMovie(item, true) }) {
                Icon(Icons.Filled.Replay, null)
                Text("Do início")
            }
        }
        // Read during composition, so the icon, tint and label follow isFav on every
        // recomposition.
        val inList = state.isFav(item)
        OutlinedButton(onClick = { state.toggleFav(item) }) {
            Icon(if (inList) Icons.Filled.Check else Icons.Filled.Add, null, tint = if (inList) C.accent else C.ink)
            Text(if (inList) " Na minha lista" else " Minha lista", color = if (inList) C.accent else C.ink)
        }
    }
}
