/*
 * Shows the saved list as a home shelf. Focusing a card stores it in the shared focused state, and
 * clicking it opens that item's detail screen.
 */
package app.valtalin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.valtalin.data.Item

internal class MyListShelf(
    private val mine: List<Item>,
    private val gutter: Int,
    private val card: Int,
    private val s: AppState,
    private val focused: MutableState<Item?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Shelf(
            "Minha lista", mine, gutter, card,
            onFocus = { focused.value = it },
            onOpen = { s.go(Screen.Detail(it)) },
        )
    }
}
