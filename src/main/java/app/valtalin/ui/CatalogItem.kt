/*
 * Draws the grid cell at index i as a poster card with the item's progress from AppState, and
 * clicking it goes to the item's detail screen.
 */
package app.valtalin.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import app.valtalin.data.Item

internal class CatalogItem(
    private val items: List<Item>,
    private val s: AppState,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, i: Int) {
        val item = items[i]
        val progress = s.progressOf(item.address)
        PosterCard(item, onClick = { s.go(Screen.Detail(item)) }, progress = progress)
    }
}
