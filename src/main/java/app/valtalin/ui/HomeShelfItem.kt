/*
 * Renders one Home shelf per lazy-list index: it reads the key and title pair at that index,
 * fetches that row's items from state.groupCache and passes them to Shelf with focus and open
 * handlers.
 */
package app.valtalin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.valtalin.data.Item

/** Fileira da Home: chave do grupo + título da fileira. */
class HomeShelfItem(
    private val items: List<Pair<String, String>>,
    private val state: AppState,
    private val gutter: Int,
    private val card: Int,
    private val focused: MutableState<Item?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (rowKey, rowTitle) = items[index]
        val rowItems = state.groupCache[rowKey]
        // The onFocus handler keeps the first focused holder it saw, while the onOpen handler is
        // recreated whenever state changes.
        Shelf(
            rowTitle,
            rowItems,
            gutter,
            card,
            onFocus = remember { FocusItemHandler(focused) },
            onOpen = remember(state) { OpenDetailHandler(state) },
        )
    }
}
