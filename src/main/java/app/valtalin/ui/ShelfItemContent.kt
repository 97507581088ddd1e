/*
 * Renders the card at a lazy-row index: it reads the item, sizes a PosterCard to cardWidth dp,
 * asks progressOf for that item's progress and hands the card focus and open actions bound to that
 * item.
 */
package app.valtalin.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.valtalin.data.Item
import app.valtalin.data.Progress

/** Desenha o cartão de um item na LazyRow da prateleira. */
class ShelfItemContent(
    private val items: List<Item>,
    private val cardWidth: Int,
    private val progressOf: (Item) -> Progress?,
    private val onFocus: (Item) -> Unit,
    private val onOpen: (Item) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Each action is remembered by its callback and item, so recomposing the same slot reuses
        // it instead of building a new closure.
        PosterCard(
            item = item,
            modifier = Modifier.width(cardWidth.dp),
            progress = progressOf(item),
            onFocus = remember(onFocus, item) { ShelfFocusAction(onFocus, item) },
            onClick = remember(onOpen, item) { ShelfOpenAction(onOpen, item) },
        )
    }
}
